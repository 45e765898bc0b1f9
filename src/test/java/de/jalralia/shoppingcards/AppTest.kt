/*
 * Base for the app's Robolectric tests. Each test launches the real activity through start, then
 * drives the Compose UI by visible text or content description and polls with eventually for work
 * the app finishes later. start, savedCards and writeJpeg all work in the app's filesDir, so tests
 * set up and check the same cards.json and JPEGs that the app reads. answer replies to the camera
 * or picker intent that the app launched last, so it must follow the click that opened it.
 * gridOrder ranks names by y * 10000 + x: a name at (0, 200) scores 2000000 and sorts after one at
 * (160, 0), which scores 160.
 */
package de.jalralia.shoppingcards

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import de.jalralia.shoppingcards.data.ShoppingCard
import java.io.File
import java.io.OutputStream
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import org.junit.After
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Starts MainActivity as a person does, and stands in for the camera and the document picker. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    /**
     * An empty rule, because ActivityScenario launches the activity by hand.
     */
    @get:Rule
    val rule = createEmptyComposeRule()
    val files: File get() = ApplicationProvider.getApplicationContext<Context>().filesDir
    /**
     * Set only by start; close after each test reads it, so every test must call start.
     */
    lateinit var scenario: ActivityScenario<MainActivity>

    /**
     * The image name follows the card name: card("apple") points at apple.jpg, which start writes.
     */
    fun card(name: String, logo: String? = null) = ShoppingCard(name = name, imageFileName = "$name.jpg", logoResName = logo)

    /** Saves the cards as the app does, cards.json and a JPEG each, and starts the app past its splash. */
    fun start(vararg cards: ShoppingCard) {
        cards.forEach { card -> File(files, card.imageFileName).outputStream().use { writeJpeg(it) } }
        // Called with no cards, start writes no cards.json, so the app starts without one.
        if (cards.isNotEmpty()) File(files, "cards.json").writeText(Json.encodeToString(cards.toList()))
        // The factory that makes view models keeps the first Application it sees, and each test has a new one.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        scenario = ActivityScenario.launch(MainActivity::class.java)
        // Returns once the add button shows, which happens only on the grid screen.
        await("Add card")
    }

    @After
    fun close() = scenario.close()

    fun savedCards(): List<ShoppingCard> = Json.decodeFromString(File(files, "cards.json").readText())

    private fun node(text: String) = hasText(text) or hasContentDescription(text)

    /**
     * Returns false rather than failing when nothing matches, so it can be polled.
     */
    fun shown(text: String) = rule.onAllNodes(node(text)).fetchSemanticsNodes().isNotEmpty()

    /** Waits for the app's coroutines; each poll runs what they posted to the main looper, and a half-written file is not yet. */
    fun eventually(condition: () -> Boolean) = rule.waitUntil(5000) {
        rule.waitForIdle()
        // An exception counts as false, so the poll keeps retrying until the 5000 ms limit.
        runCatching(condition).getOrDefault(false)
    }

    fun await(text: String, present: Boolean = true) = eventually { shown(text) == present }

    fun click(text: String) {
        await(text)
        // Waits first, so a click right after a screen change does not fail before the node is
        // composed.
        rule.onNode(node(text)).performClick()
    }

    /** The names in the order that the grid shows them, row by row. */
    fun gridOrder(vararg names: String) =
        names.sortedBy { rule.onNode(hasText(it)).fetchSemanticsNode().positionInRoot.run { y * 10000 + x } }

    /** Answers the intent that the app started last: a camera writes a JPEG to its output, a picker returns [data]. */
    fun answer(data: Uri? = null) = scenario.onActivity { activity ->
        val request = shadowOf(activity).nextStartedActivityForResult
        // Only a camera request carries EXTRA_OUTPUT, and only then is a JPEG written there;
        // picker requests skip this step.
        @Suppress("DEPRECATION")
        request.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)?.let { output ->
            activity.contentResolver.openOutputStream(output)!!.use { writeJpeg(it) }
        }
        // Always answers RESULT_OK, which TakePicture turns into true; a null data argument gives
        // an Intent with no data.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(data))
    }

    fun writeJpeg(out: OutputStream) {
        // 80 by 60 solid blue at quality 90; tests check the saved width of 80 to see that this
        // image reached the card.
        Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }
            .compress(Bitmap.CompressFormat.JPEG, 90, out)
    }
}
