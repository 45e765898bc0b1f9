/*
 * Draws the app's one working screen in Compose: a grid of saved cards with a drawer and an add
 * button, a detail view of a tapped card, an editor for that card, and a naming dialog for a new
 * photo. Two remembered values decide which of the first three shows: the selected card and an
 * editing flag, and close clears both. The cards come from the view model's allCards flow. Every
 * change goes back through a view model call rather than touching the list here: add, delete,
 * crop, backup export and backup import. The photo dialog sits beside that choice and opens once
 * the camera has written a picture.
 */
package de.jalralia.shoppingcards.ui

import android.graphics.BitmapFactory
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import androidx.lifecycle.viewmodel.compose.viewModel
import de.jalralia.shoppingcards.R
import de.jalralia.shoppingcards.data.ShoppingCard
import java.io.File
import kotlinx.coroutines.launch

/** The store logos that a card can show: every drawable of R but the launcher art. */
private val LOGOS = R.drawable::class.java.fields.map { it.name }.filterNot { it.startsWith("ic_launcher") }.sorted()

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ShoppingCardScreen(viewModel: ShoppingCardViewModel = viewModel()) {
    // Recomposes whenever the view model publishes a new list; the grid takes its size and order
    // from this list as it is.
    val cards by viewModel.allCards.collectAsState()
    // Kept as a MutableState holder rather than a delegated var, so the holder itself can be
    // handed to ShoppingCardGridItem below.
    val selectedCard = remember { mutableStateOf<ShoppingCard?>(null) }
    var editing by remember { mutableStateOf(false) }
    // Non-null only between a successful shot and Save or Cancel; while it is set, the naming
    // dialog shows over whatever screen is current.
    var photo by remember { mutableStateOf<Uri?>(null) }
    val context = LocalContext.current
    // One fixed path in the cache for every shot, so each new photo is written over the last one.
    val photoFile = remember { File(context.cacheDir, "photos/photo.jpg") }
    // TakePicture reports true only when the camera saved a picture; a cancelled shot leaves photo
    // null, so no dialog opens.
    val takePicture = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) {
        if (it) photo = Uri.fromFile(photoFile)
    }
    // CreateDocument lets the user pick where the zip goes; a cancelled picker gives null, and
    // then nothing is exported.
    val export = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/zip")) {
        it?.let(viewModel::exportBackup)
    }
    // OpenDocument takes the list of MIME types to offer; as with export, the null Uri of a
    // cancelled pick is dropped.
    val import = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { it?.let(viewModel::importBackup) }
    val drawerState = rememberDrawerState(DrawerValue.Closed)
    val scope = rememberCoroutineScope()
    val card = selectedCard.value
    // Resets both values together, so leaving the editor never lands on the detail view. It serves
    // Close, Cancel, Delete, a successful Save and the back key.
    val close = {
        editing = false
        selectedCard.value = null
    }
    // Enabled only while a card is open. Back from the detail view or the editor returns to the
    // grid, and back from the grid is left to the system.
    BackHandler(card != null, close)
    // With a card set and editing true, the editor wins. With a card set alone, the detail view
    // shows. A null card always gives the grid, whatever editing holds.
    when {
        card != null && editing -> CardEditor(card, viewModel, close)
        card != null -> Column(Modifier.fillMaxSize().systemBarsPadding().padding(16.dp)) {
            CardImage(card, Modifier.fillMaxWidth())
            Row(Modifier.padding(vertical = 8.dp)) {
                CardLogo(card.logoResName)
                Text(card.name, Modifier.padding(start = 8.dp), style = MaterialTheme.typography.headlineSmall)
            }
            Row {
                // Only flips the flag; the card stays selected, so the next composition takes the
                // editor branch.
                TextButton(onClick = { editing = true }) { Text("Edit") }
                // Asks the view model to remove the card and closes at once, without waiting for
                // the removal to finish.
                TextButton(onClick = { viewModel.deleteCard(card); close() }) { Text("Delete") }
                TextButton(onClick = close) { Text("Close") }
            }
        }
        else -> ModalNavigationDrawer(drawerState = drawerState, drawerContent = {
            ModalDrawerSheet {
                // Each drawer entry launches its lambda with the drawer state in the remembered
                // scope and, in the same click, opens the system picker. BackupTest checks that
                // the drawer is gone afterwards. The file name given to export is only the
                // picker's suggestion.
                NavigationDrawerItem(label = { Text("Export backup") }, selected = false, onClick = {
                    scope.launch(block = CloseDrawerLambda(drawerState))
                    export.launch("shoppingcards-backup.zip")
                })
                NavigationDrawerItem(label = { Text("Import backup") }, selected = false, onClick = {
                    scope.launch(block = CloseDrawerLambda2(drawerState))
                    import.launch(arrayOf("application/zip"))
                })
            }
        }) {
            // The add button first creates the photos folder so the camera has somewhere to write.
            // It then hands the camera a FileProvider content Uri for photoFile, because a plain
            // file Uri cannot be shared with another app.
            Scaffold(
                topBar = {
                    TopAppBar(title = { Text(stringResource(R.string.app_name)) }, navigationIcon = {
                        IconButton(onClick = { scope.launch(block = OpenDrawerLambda(drawerState)) }) {
                            Icon(Icons.Filled.Menu, "Menu")
                        }
                    })
                },
                floatingActionButton = {
                    FloatingActionButton(onClick = {
                        photoFile.parentFile?.mkdirs()
                        takePicture.launch(FileProvider.getUriForFile(context, "de.jalralia.shoppingcards.fileprovider", photoFile))
                    }) { Icon(Icons.Filled.Add, "Add card") }
                },
            ) { padding ->
                val gridItem = ShoppingCardGridItem(cards, selectedCard)
                // Adaptive(150.dp) fits as many columns of at least 150 dp as the width allows; a
                // 360 dp wide grid gets two, since 360 / 150 rounds down to 2. The Scaffold
                // padding keeps the first row clear of the top bar.
                LazyVerticalGrid(GridCells.Adaptive(150.dp), contentPadding = padding) {
                    // The key lambda reads each card's id and the span lambda gives every card one
                    // cell. Both, like the content type, are given the same cards list that count
                    // comes from.
                    items(
                        count = cards.size,
                        key = ItemKeyByIndex({ it.id }, cards),
                        span = ItemSpanByIndex({ GridItemSpan(1) }, cards),
                        contentType = ItemContentTypeByIndex(DefaultItemContentType, cards),
                        itemContent = { gridItem(this, it) },
                    )
                }
            }
        }
    }
    // The dialog is composed only while photo holds a Uri. When Save or Cancel clears photo, this
    // block leaves composition and its remembered name and logo are dropped, so the next photo
    // starts with an empty name and no logo.
    photo?.let { uri ->
        val name = remember { mutableStateOf("") }
        val logo = remember { mutableStateOf<String?>(null) }
        // Tapping outside the dialog or pressing Cancel discards the photo. Save adds the card
        // only for a non-blank name; a single space keeps the dialog open and saves nothing.
        AlertDialog(
            onDismissRequest = { photo = null },
            confirmButton = {
                TextButton(onClick = {
                    if (name.value.isNotBlank()) {
                        viewModel.addCard(name.value, uri, logo.value)
                        photo = null
                    }
                }) { Text("Save") }
            },
            dismissButton = { TextButton(onClick = { photo = null }) { Text("Cancel") } },
            text = { Column { CardFields(name, logo) } },
        )
    }
}

/**
 * Shared by the new-card dialog and the editor. It writes straight into the caller's state
 * holders, so each caller reads the current name and logo when Save is tapped.
 */
@Composable
private fun CardFields(name: MutableState<String>, logo: MutableState<String?>) {
    OutlinedTextField(name.value, { name.value = it }, label = { Text("Name") }, singleLine = true)
    Row(Modifier.horizontalScroll(rememberScrollState()).padding(vertical = 8.dp)) {
        TextButton(onClick = { logo.value = null }) { Text("None") }
        // Each logo is its own tap target, with a black border only when it equals the chosen
        // name. None sets the choice back to null, which CardLogo draws as nothing.
        LOGOS.forEach { res ->
            val selected = Modifier.border(2.dp, if (logo.value == res) Color.Black else Color.Transparent)
            CardLogo(res, selected.padding(4.dp).size(40.dp).clickable { logo.value = res })
        }
    }
}

/** Pinch, twist and drag on the photo; Save bakes them into the image through cropAndSaveCard. */
@Composable
private fun CardEditor(card: ShoppingCard, viewModel: ShoppingCardViewModel, onClose: () -> Unit) {
    // Both texts and the transform start from the card's saved values and live only while the
    // editor is shown, so Cancel simply drops them.
    val name = remember { mutableStateOf(card.name) }
    val logo = remember { mutableStateOf(card.logoResName) }
    // Zoom multiplies the scale, so a saved scale of 2 and a pinch of 1.5 give 3. Turn adds
    // degrees and pan adds pixels to the offset.
    var scale by remember { mutableFloatStateOf(card.scale) }
    var rotation by remember { mutableFloatStateOf(card.rotation) }
    var offset by remember { mutableStateOf(Offset(card.offsetX, card.offsetY)) }
    // The laid-out size of the image box before the graphics layer transforms it. It stays zero
    // until the first layout and goes to cropAndSaveCard along with the transform.
    var size by remember { mutableStateOf(IntSize.Zero) }
    Column(Modifier.fillMaxSize().systemBarsPadding().padding(16.dp)) {
        // Modifier order matters here. Width, clip and black background apply to the untransformed
        // box, and graphicsLayer, which comes last, moves only the drawn photo. A shrunk or turned
        // photo therefore shows black around it, and an enlarged one is cut off at the box edge.
        CardImage(
            card,
            Modifier.fillMaxWidth().clipToBounds().background(Color.Black).onSizeChanged { size = it }
                .pointerInput(Unit) {
                    // pointerInput(Unit) starts the detector once and never restarts it; it still
                    // works on current values because it writes through the state delegates.
                    detectTransformGestures { _, pan, zoom, turn ->
                        scale *= zoom
                        rotation += turn
                        offset += pan
                    }
                }
                .graphicsLayer(scaleX = scale, scaleY = scale, rotationZ = rotation, translationX = offset.x, translationY = offset.y),
        )
        CardFields(name, logo)
        Row {
            TextButton(onClick = {
                if (name.value.isNotBlank()) {
                    // Passes the unsaved name and logo with the transform and the measured size.
                    // CardJobsTest expects the saved card to come back with scale 1 and no
                    // rotation or offset once the gesture is baked in.
                    viewModel.cropAndSaveCard(card, name.value, scale, rotation, offset.x, offset.y, size.width, size.height, logo.value)
                    onClose()
                }
            }) { Text("Save") }
            TextButton(onClick = onClose) { Text("Cancel") }
        }
    }
}

/**
 * A grid cell: a 100 dp tall strip of the photo above the logo and name, with the whole card as
 * one tap target that runs onClick.
 */
@Composable
fun ShoppingCardItem(shoppingCard: ShoppingCard, onClick: () -> Unit) {
    Card(onClick = onClick, modifier = Modifier.padding(8.dp)) {
        CardImage(shoppingCard, Modifier.fillMaxWidth().height(100.dp))
        Row(Modifier.padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            CardLogo(shoppingCard.logoResName)
            Text(shoppingCard.name, Modifier.padding(start = 8.dp))
        }
    }
}

/** The card's photo from filesDir, read again when the crop rewrites the file and lastModified. */
@Composable
private fun CardImage(card: ShoppingCard, modifier: Modifier) {
    val context = LocalContext.current
    val bitmap = remember(card.imageFileName, card.lastModified) {
        // Read as a stream: decodeFile under Robolectric, the host here, creates a missing file, such as a deleted card's.
        runCatching { File(context.filesDir, card.imageFileName).inputStream().use(BitmapFactory::decodeStream) }
            .getOrNull()?.asImageBitmap()
    }
    // Draws nothing when the file is missing or does not decode, so such a card shows only its
    // text. FillWidth fits the photo to the width and lets the height follow its aspect.
    if (bitmap != null) Image(bitmap, card.name, modifier, contentScale = ContentScale.FillWidth)
}

@Composable
private fun CardLogo(logoResName: String?, modifier: Modifier = Modifier.size(24.dp)) {
    val context = LocalContext.current
    // getIdentifier returns 0 when no drawable has that name, and a null name also maps to 0, so
    // an unknown or missing logo never reaches painterResource.
    val id = logoResName?.let { context.resources.getIdentifier(it, "drawable", context.packageName) } ?: 0
    // The resource name doubles as the content description, which is how the tests find and tap a
    // logo.
    if (id != 0) Image(painterResource(id), logoResName, modifier)
}
