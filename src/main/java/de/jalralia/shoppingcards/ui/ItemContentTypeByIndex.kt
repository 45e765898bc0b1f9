/*
 * Turns a content-type function over cards into one over indexes by looking each index up in a
 * fixed list.
 */
package de.jalralia.shoppingcards.ui

import de.jalralia.shoppingcards.data.ShoppingCard

internal class ItemContentTypeByIndex(
    private val contentType: (ShoppingCard) -> Any?,
    private val items: List<ShoppingCard>,
) : (Int) -> Any? {

    /**
     * An index outside items fails at items[index], so contentType never runs for it.
     */
    override fun invoke(index: Int): Any? =
        contentType(items[index])
}
