/*
 * Turns a span function over cards into one over grid indexes by looking each index up in a fixed
 * card list.
 */
package de.jalralia.shoppingcards.ui

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import de.jalralia.shoppingcards.data.ShoppingCard

internal class ItemSpanByIndex(
    private val span: LazyGridItemSpanScope.(ShoppingCard) -> GridItemSpan,
    private val items: List<ShoppingCard>,
) : LazyGridItemSpanScope.(Int) -> GridItemSpan {

    /**
     * The grid's span scope is passed through as the receiver, so span can read values such as
     * maxLineSpan from it.
     */
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan =
        scope.span(items[index])
}
