/*
 * Serializable record of one card with its image, transform values and last-modified time.
 */
package de.jalralia.shoppingcards.data

import java.util.UUID
import kotlinx.serialization.Serializable

@Serializable
data class ShoppingCard(
    val id: String = UUID.randomUUID().toString(),
    val name: String,
    val imageFileName: String,
    val rotation: Float = 0f,
    val scale: Float = 1f,
    val offsetX: Float = 0f,
    val offsetY: Float = 0f,
    val lastModified: Long = System.currentTimeMillis(),
    val logoResName: String? = null
)
