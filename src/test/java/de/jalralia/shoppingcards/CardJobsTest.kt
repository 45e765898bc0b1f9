/*
 * Covers the card jobs through the UI and the view model: adding with a photo, opening and closing
 * a card, editing with a gesture, deleting, and updating a card that was never saved. add follows
 * a user's steps: tap add, let answer write the camera's JPEG, type a name, optionally tap a logo
 * by its resource name, then press Save. The checks read cards.json and the JPEGs in filesDir as
 * well as the screen.
 */
package de.jalralia.shoppingcards

import android.graphics.BitmapFactory
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.lifecycle.ViewModelProvider
import de.jalralia.shoppingcards.ui.ShoppingCardViewModel
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class CardJobsTest : AppTest() {
    private fun add(name: String, logo: String?) {
        click("Add card")
        answer()
        // At this point the dialog's name field is the only node with a set-text action.
        rule.onNode(hasSetTextAction()).performTextInput(name)
        logo?.let(::click)
        click("Save")
    }

    @Test
    fun addTakesAPhotoAndSavesItUnderTheNameAndLogo() {
        start()
        add(" ", null)
        // Save still showing means the dialog stayed open.
        assertTrue("a blank name saves nothing", shown("Save"))
        click("Cancel")
        add("Banana", "action")
        add("apple", null)
        await("apple")
        // apple comes before Banana, so the sort ignores case; a plain ordinal sort would put the
        // capital B first.
        assertEquals(listOf("apple", "Banana"), gridOrder("Banana", "apple"))
        assertTrue(shown("action"))
        val cards = savedCards()
        assertEquals(listOf("apple" to null, "Banana" to "action"), cards.map { it.name to it.logoResName })
        // Each saved image keeps the 80 pixel width that writeJpeg gave the camera output.
        cards.forEach { assertEquals(80, BitmapFactory.decodeFile(File(files, it.imageFileName).path).width) }
    }

    @Test
    fun tappingACardShowsItUntilClosedOrBack() {
        start(card("apple"))
        click("apple")
        await("Delete")
        click("Close")
        await("Add card")
        click("apple")
        await("Edit")
        // Back goes through the activity's dispatcher, where the enabled BackHandler of the open
        // card takes it.
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        await("Add card")
    }

    @Test
    fun editBakesTheGestureIntoTheImageAndResetsTheTransform() {
        // The card starts with a transform other than the default, so the reset to 1, 0, 0, 0
        // checked below is a real change.
        start(card("apple").copy(scale = 2f, rotation = 10f))
        val image = File(files, "apple.jpg")
        val before = BitmapFactory.decodeFile(image.path)
        click("apple")
        click("Edit")
        // Drags across the photo, which fills the top of the editor.
        rule.onRoot().performTouchInput { swipe(Offset(40f, 100f), Offset(240f, 100f)) }
        // A single space makes the name blank, so the Save that follows must keep the editor open.
        rule.onNode(hasSetTextAction()).performTextReplacement(" ")
        click("Save")
        assertTrue("a blank name saves nothing", shown("Cancel"))
        rule.onNode(hasSetTextAction()).performTextReplacement("avocado")
        click("Save")
        eventually { savedCards().single().name == "avocado" }
        await("avocado")
        val after = BitmapFactory.decodeFile(image.path)
        // The crop keeps the image size, but the pixel at (2, 2) must differ once the drag is
        // baked in.
        assertEquals(before.width to before.height, after.width to after.height)
        assertNotEquals(before.getPixel(2, 2), after.getPixel(2, 2))
        val card = savedCards().single()
        assertEquals(listOf(1f, 0f, 0f, 0f), listOf(card.scale, card.rotation, card.offsetX, card.offsetY))
    }

    @Test
    fun deleteRemovesTheCardAndItsImage() {
        start(card("apple"), card("Banana"), card("cherry"))
        click("apple")
        click("Delete")
        await("apple", present = false)
        // The removal is written later, so the list and image checks are polled.
        eventually { savedCards().map { it.name } == listOf("Banana", "cherry") && !File(files, "apple.jpg").exists() }
        // Two deletes in a row: the second must read the list that the first left.
        scenario.onActivity {
            val viewModel = ViewModelProvider(it)[ShoppingCardViewModel::class.java]
            // Deletes Banana and cherry back to back without waiting in between.
            viewModel.allCards.value.forEach(viewModel::deleteCard)
        }
        eventually { savedCards().isEmpty() }
    }

    @Test
    fun updateCardIgnoresAnIdThatIsNotInTheList() {
        start(card("apple"))
        await("apple")
        scenario.onActivity {
            val viewModel = ViewModelProvider(it)[ShoppingCardViewModel::class.java]
            val cards = viewModel.allCards.value
            // ghost was never saved, so the list must come back unchanged.
            viewModel.updateCard(card("ghost"))
            assertEquals(cards, viewModel.allCards.value)
        }
    }
}
