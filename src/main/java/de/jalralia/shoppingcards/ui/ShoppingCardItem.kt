package de.jalralia.shoppingcards.ui

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Card
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import de.jalralia.shoppingcards.data.ShoppingCard
import java.io.File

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
internal fun CardImage(card: ShoppingCard, modifier: Modifier) {
    val context = LocalContext.current
    val bitmap = remember(card.imageFileName, card.lastModified) {
        BitmapFactory.decodeFile(File(context.filesDir, card.imageFileName).path)?.asImageBitmap()
    }
    if (bitmap != null) Image(bitmap, null, modifier, contentScale = ContentScale.FillWidth)
}

@Composable
internal fun CardLogo(logoResName: String?, modifier: Modifier = Modifier.size(24.dp)) {
    val context = LocalContext.current
    val id = logoResName?.let { context.resources.getIdentifier(it, "drawable", context.packageName) } ?: 0
    if (id != 0) Image(painterResource(id), logoResName, modifier)
}
