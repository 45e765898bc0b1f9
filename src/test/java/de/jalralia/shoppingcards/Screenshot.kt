/*
 * Opens the main screen with three saved cards and writes the whole window to a PNG. The path
 * comes from the screenshot system property and falls back to target/screen.png.
 */
package de.jalralia.shoppingcards

import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File
import org.junit.Test

/** The README's start command: MainActivity with three saved cards, its screen written to a PNG. */
class Screenshot : AppTest() {
    @Test
    fun screen() {
        start(card("Lidl Plus", "lidl"), card("dm", "dm"), card("Payback", "payback"))
        await("Payback")
        scenario.onActivity {
            val view = it.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            // Paints the decor view and all its children into a bitmap of the window's laid-out
            // size.
            view.draw(Canvas(bitmap))
            File(System.getProperty("screenshot", "target/screen.png")).outputStream().use { out ->
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
            }
        }
    }
}
