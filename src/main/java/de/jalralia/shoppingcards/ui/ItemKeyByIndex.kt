/*
 * Turns a key function over cards into one over indexes by looking each index up in a fixed list.
 */
package de.jalralia.shoppingcards.ui

import de.jalralia.shoppingcards.data.ShoppingCard

internal class ItemKeyByIndex(
    private val key: (ShoppingCard) -> Any,
    private val items: List<ShoppingCard>,
) : (Int) -> Any {

    /**
     * The key comes only from the card, not from its index.
     */
    override fun invoke(index: Int): Any =
        key(items[index])
}
