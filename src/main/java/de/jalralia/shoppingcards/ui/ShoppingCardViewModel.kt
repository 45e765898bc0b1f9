/*
 * Keeps the list of shopping cards in memory and in a JSON file in the app's files directory, with
 * each card's image stored as a JPEG file in the same directory. The list is loaded once when the
 * view model is built. Adding, updating, deleting and cropping each build a new list from the
 * current state and pass it to saveCards, which publishes it sorted by lowercase name and then
 * writes it to disk. Backups zip the JSON and the top-level .jpg files, and importing unpacks a
 * zip into the files directory and reloads the list. Cropping bakes zoom, rotation and offset into
 * the image file and resets those fields on the card.
 */
package de.jalralia.shoppingcards.ui

import android.app.Application
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import de.jalralia.shoppingcards.data.ShoppingCard
import java.io.File
import java.io.FileOutputStream
import java.util.UUID
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

class ShoppingCardViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Shared by loading, saving and export. The name matches the zip entry that export writes, so
     * an import restores it to the same path.
     */
    private val cardsFile = File(application.filesDir, "cards.json")
    
    /**
     * Only this class writes it; observers get the read-only allCards.
     */
    private val _allCards = MutableStateFlow<List<ShoppingCard>>(emptyList())
    // One write at a time, in the order that the edits were made.
    private val savingDispatcher = Dispatchers.IO.limitedParallelism(1)
    val allCards: StateFlow<List<ShoppingCard>> = _allCards

    init {
        // Loading is asynchronous, so allCards stays an empty list until the file has been read.
        loadCards()
    }

    private fun loadCards() {
        // A missing file leaves the list empty and creates nothing.
        viewModelScope.launch(Dispatchers.IO) {
            if (cardsFile.exists()) {
                try {
                    val jsonString = cardsFile.readText()
                    // Unparsable JSON becomes an empty list, and the file is kept aside so that the
                    // next save does not lose its cards. Read errors fall to the outer catch and
                    // leave the current list unchanged.
                    val cardsList = try {
                        Json.decodeFromString<List<ShoppingCard>>(jsonString)
                    } catch (e: Exception) {
                        cardsFile.copyTo(File(cardsFile.path + ".unreadable"), overwrite = true)
                        emptyList()
                    }
                    // Same sort key as saveCards, so the order does not change between a load and
                    // a save.
                    _allCards.value = cardsList.sortedBy { it.name.lowercase() }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

    private fun saveCards(cards: List<ShoppingCard>) {
        // State is published at once, so that the next edit reads this list. A failed write
        // leaves the file as it was.
        val sortedCards = cards.sortedBy { it.name.lowercase() }
        _allCards.value = sortedCards
        viewModelScope.launch(savingDispatcher) {
            try {
                // Encodes the snapshot captured before the launch, so later edits cannot change
                // what this write contains.
                val jsonString = Json.encodeToString(sortedCards)
                cardsFile.writeText(jsonString)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    fun exportBackup(uri: Uri) {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val appContext = getApplication<Application>().applicationContext
                // If the resolver returns null, nothing is written and no error is reported.
                appContext.contentResolver.openOutputStream(uri)?.use { output ->
                    ZipOutputStream(output).use { zipOut ->
                        // Save JSON
                        if (cardsFile.exists()) {
                            zipOut.putNextEntry(ZipEntry("cards.json"))
                            zipOut.write(cardsFile.readBytes())
                            zipOut.closeEntry()
                        }
                        // Save images
                        val filesDir = appContext.filesDir
                        // Only files directly in filesDir are included. If listFiles returns null,
                        // the images are skipped and the zip holds just the JSON.
                        filesDir.listFiles()?.forEach { file ->
                            if (file.name.endsWith(".jpg")) {
                                zipOut.putNextEntry(ZipEntry(file.name))
                                zipOut.write(file.readBytes())
                                zipOut.closeEntry()
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    fun importBackup(uri: Uri) {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val appContext = getApplication<Application>().applicationContext
                appContext.contentResolver.openInputStream(uri)?.use { input ->
                    ZipInputStream(input).use { zipIn ->
                        val filesDirPath = appContext.filesDir.canonicalPath + File.separator
                        var entry = zipIn.nextEntry
                        while (entry != null) {
                            // No parent directories are created. An entry inside a folder that
                            // does not exist makes FileOutputStream throw, which ends the import
                            // in the outer catch without a reload.
                            val outFile = File(appContext.filesDir, entry.name)
                            // Skip entries that would end up outside the files directory
                            if (outFile.canonicalPath.startsWith(filesDirPath)) {
                                // Existing files with the same name, cards.json included, are
                                // overwritten.
                                FileOutputStream(outFile).use { output ->
                                    zipIn.copyTo(output)
                                }
                            }
                            zipIn.closeEntry()
                            entry = zipIn.nextEntry
                        }
                    }
                }
                // Reload lists
                loadCards()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    fun addCard(name: String, imageUri: Uri, logoResName: String?) {
        // The list is read only after the image has been saved, so it reflects any edits made in
        // the meantime.
        viewModelScope.launch {
            val imagePath = saveImageToInternalStorage(imageUri)
            if (imagePath != null) {
                val newCard = ShoppingCard(name = name, imageFileName = imagePath, logoResName = logoResName)
                val currentList = _allCards.value.toMutableList()
                // The position is temporary, because saveCards re-sorts by name.
                currentList.add(0, newCard)
                saveCards(currentList)
            }
        }
    }

    private suspend fun saveImageToInternalStorage(uri: Uri): String? {
        return withContext(Dispatchers.IO) {
            val appContext = getApplication<Application>().applicationContext
            // A random name avoids collisions. Only the bare name is stored on the card and
            // resolved against filesDir when used.
            val filename = "${UUID.randomUUID()}.jpg"
            val file = File(appContext.filesDir, filename)
            try {
                appContext.contentResolver.openInputStream(uri)?.use { inputStream ->
                    val options = BitmapFactory.Options().apply {
                        inMutable = true
                    }
                    // Every image is re-encoded as JPEG at quality 90, whatever its source format.
                    val originalBitmap = BitmapFactory.decodeStream(inputStream, null, options)
                    if (originalBitmap != null) {
                        FileOutputStream(file).use { fos ->
                            originalBitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos)
                        }
                    }
                }
                // Returns null when the stream could not be opened or decoded, because no file was
                // written. In that case addCard adds no card.
                filename.takeIf { file.exists() }
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }
        }
    }

    fun deleteCard(card: ShoppingCard) {
        viewModelScope.launch {
            val currentList = _allCards.value.toMutableList()
            // Removes every entry with this id, not just the first.
            currentList.removeAll { it.id == card.id }
            // The list is published before the image is deleted, so no card is shown that points
            // to a missing file.
            saveCards(currentList)

            // Delete image file
            withContext(Dispatchers.IO) {
                val file = File(getApplication<Application>().filesDir, card.imageFileName)
                if (file.exists()) {
                    file.delete()
                }
            }
        }
    }

    /**
     * Runs on the caller's thread and reads the current state synchronously. An unknown id leaves
     * the list and the file untouched.
     */
    fun updateCard(updatedCard: ShoppingCard) {
        val currentList = _allCards.value.toMutableList()
        val index = currentList.indexOfFirst { it.id == updatedCard.id }
        if (index != -1) {
            currentList[index] = updatedCard
            saveCards(currentList)
        }
    }

    fun cropAndSaveCard(
        card: ShoppingCard,
        name: String,
        scale: Float,
        rotation: Float,
        offsetX: Float,
        offsetY: Float,
        viewWidth: Int,
        viewHeight: Int,
        logoResName: String?
    ) {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val file = File(getApplication<Application>().filesDir, card.imageFileName)
                if (!file.exists()) return@launch

                val options = BitmapFactory.Options().apply { inMutable = true }
                val originalBitmap = BitmapFactory.decodeFile(file.absolutePath, options) ?: return@launch

                val bmpWidth = originalBitmap.width
                val bmpHeight = originalBitmap.height

                // The output has the source's size. Any area the transformed image does not cover
                // stays black.
                val resultBitmap = Bitmap.createBitmap(bmpWidth, bmpHeight, Bitmap.Config.ARGB_8888)
                val canvas = Canvas(resultBitmap)
                
                // Fill background with black
                canvas.drawColor(android.graphics.Color.BLACK)

                // The post operations apply in order around the bitmap centre. For example, with a
                // 1000x500 bitmap, a view width of 500 and an offsetX of 10, the ratio is 2. The
                // centre (500,250) goes to (0,0), is unchanged by scale and rotation, moves to
                // (20, offsetY*2) and ends at (520, 250+offsetY*2).
                val matrix = Matrix()
                // Move image center to origin
                matrix.postTranslate(-originalBitmap.width / 2f, -originalBitmap.height / 2f)
                // Apply zoom
                matrix.postScale(scale, scale)
                // Apply rotation
                matrix.postRotate(rotation)
                // Apply offset, scaled from view to bitmap pixels
                val ratio = bmpWidth.toFloat() / viewWidth
                // The ratio comes from the widths only and is applied to both axes.
                matrix.postTranslate(offsetX * ratio, offsetY * ratio)
                // Translate to bitmap center
                matrix.postTranslate(bmpWidth / 2f, bmpHeight / 2f)

                val paint = Paint(Paint.FILTER_BITMAP_FLAG or Paint.DITHER_FLAG)
                canvas.drawBitmap(originalBitmap, matrix, paint)

                // Overwrites the source file under the same name, so the card's imageFileName
                // stays valid.
                FileOutputStream(file).use { out ->
                    resultBitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)
                }

                originalBitmap.recycle()
                resultBitmap.recycle()

                // Update entry in JSON list
                // Reset scale, rotation, offsets to 0/1.0 because crop is baked in
                val updatedCard = card.copy(
                    name = name,
                    scale = 1f,
                    rotation = 0f,
                    offsetX = 0f,
                    offsetY = 0f,
                    logoResName = logoResName,
                    lastModified = System.currentTimeMillis()
                )
                // Runs on Main like the other edits, so its read-modify-write of the list does not
                // interleave with theirs.
                withContext(Dispatchers.Main) {
                    updateCard(updatedCard)
                }
            } catch (e: OutOfMemoryError) {
                e.printStackTrace()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
}
