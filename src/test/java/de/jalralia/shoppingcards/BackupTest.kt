/*
 * Checks backup export and import end to end: each test opens the drawer, answers the picker with
 * a zip Uri, then inspects the zip or the grid and filesDir.
 */
package de.jalralia.shoppingcards

import android.net.Uri
import androidx.compose.ui.test.assertIsNotDisplayed
import androidx.compose.ui.test.onNodeWithText
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

class BackupTest : AppTest() {
    /**
     * Kept in the parent of filesDir, so the backup never lands among the files it is made from or
     * restored into.
     */
    private val zip get() = File(files.parentFile, "backup.zip")

    /**
     * Writes the entries into the zip exactly as given, names such as ../x included, then imports
     * that zip through the menu.
     */
    private fun importZip(vararg entries: Pair<String, ByteArray>) {
        ZipOutputStream(zip.outputStream()).use { out ->
            entries.forEach { (name, bytes) -> out.putNextEntry(ZipEntry(name)); out.write(bytes) }
        }
        click("Menu")
        click("Import backup")
        answer(Uri.fromFile(zip))
    }

    @Test
    fun exportWritesCardsJsonAndEveryImage() {
        start(card("apple"), card("Banana"))
        click("Menu")
        click("Export backup")
        answer(Uri.fromFile(zip))
        // Export finishes later, so this waits until the zip holds three entries; opening a zip
        // that is still being written throws and counts as not yet.
        eventually { ZipFile(zip).use { it.size() == 3 } }
        val names = ZipFile(zip).use { file -> file.entries().toList().map { it.name }.toSet() }
        assertEquals(setOf("cards.json", "apple.jpg", "Banana.jpg"), names)
        // The drawer must have closed after the export was chosen.
        rule.onNodeWithText("Export backup").assertIsNotDisplayed()
    }

    @Test
    fun importShowsTheCardsAndSkipsEntriesOutsideTheFiles() {
        start()
        val jpeg = ByteArrayOutputStream().also(::writeJpeg).toByteArray()
        val json = Json.encodeToString(listOf(card("apple"), card("Banana"))).toByteArray()
        // Extracted as written, ../x would land at files.parentFile/x; the last assertion checks
        // that no file appears there.
        importZip("cards.json" to json, "apple.jpg" to jpeg, "Banana.jpg" to jpeg, "../x" to jpeg)
        await("apple")
        await("Banana")
        assertFalse(File(files.parentFile, "x").exists())
    }

    @Test
    fun importingUnparsableCardsEmptiesTheGrid() {
        start(card("apple"))
        // [{ is not valid JSON, so no cards can be read: the grid must empty and the raw bytes
        // must be kept under another name.
        importZip("cards.json" to "[{".toByteArray())
        await("apple", present = false)
        assertEquals("the unreadable cards are kept aside", "[{", File(files, "cards.json.unreadable").readText())
    }
}
