/*
 * Checks that saved cards show in name order ignoring case, whatever order cards.json holds them
 * in.
 */
package de.jalralia.shoppingcards

import org.junit.Assert.assertEquals
import org.junit.Test

class MainActivityTest : AppTest() {
    @Test
    fun startShowsSavedCardsSortedByNameIgnoringCase() {
        start(card("cherry"), card("Banana"), card("apple"))
        await("apple")
        assertEquals(listOf("apple", "Banana", "cherry"), gridOrder("cherry", "Banana", "apple"))
    }
}
