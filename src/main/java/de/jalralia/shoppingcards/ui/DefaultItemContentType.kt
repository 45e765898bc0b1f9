/*
 * Gives every card the same null content type, so the grid treats all its items as one kind.
 */
package de.jalralia.shoppingcards.ui

import de.jalralia.shoppingcards.data.ShoppingCard

internal object DefaultItemContentType : (ShoppingCard) -> Any? {

    /**
     * Ignores the card, so every card yields the same null.
     */
    override fun invoke(item: ShoppingCard): Any? =
        null
}
