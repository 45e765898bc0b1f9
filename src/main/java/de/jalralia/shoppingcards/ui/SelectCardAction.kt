/*
 * A click action that writes one fixed card into a shared MutableState, so readers of that state
 * see the card as selected.
 */
package de.jalralia.shoppingcards.ui

import androidx.compose.runtime.MutableState
import de.jalralia.shoppingcards.data.ShoppingCard

internal class SelectCardAction(
    private val card: ShoppingCard,
    private val selectedCard: MutableState<ShoppingCard?>,
) : () -> Unit {

    /**
     * Calling the object as a function has the same effect as calling select() directly.
     */
    override fun invoke() {
        select()
    }

    fun select() {
        selectedCard.value = card
    }
}
