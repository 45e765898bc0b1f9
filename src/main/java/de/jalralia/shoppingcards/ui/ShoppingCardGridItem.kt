/*
 * Supplies grid item content that draws the card at a given index with ShoppingCardItem. A click
 * on that item marks the card as selected in the shared state. Items and selectedCard are fixed at
 * construction, and the grid supplies only the index.
 */
package de.jalralia.shoppingcards.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import de.jalralia.shoppingcards.data.ShoppingCard

internal class ShoppingCardGridItem(
    private val items: List<ShoppingCard>,
    private val selectedCard: MutableState<ShoppingCard?>,
) : @Composable LazyGridItemScope.(Int) -> Unit {

    @Composable
    override fun invoke(scope: LazyGridItemScope, index: Int) {
        // An index beyond items fails here.
        val card: ShoppingCard = items[index]
        // Keyed on card, the action is reused across recompositions and rebuilt only when a
        // different card appears at this index.
        val onClick = remember(card) { SelectCardAction(card = card, selectedCard = selectedCard) }
        ShoppingCardItem(
            shoppingCard = card,
            onClick = onClick,
        )
    }
}
