/*
 * Wraps content in MaterialTheme with its default colours, type and shapes.
 */
package de.jalralia.shoppingcards.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

@Composable
fun ShoppingCardTheme(content: @Composable () -> Unit) {
    MaterialTheme(content = content)
}
