/*
 * Hosts the app's Compose UI inside the app theme: it shows a splash screen first, and once the
 * splash calls its finished callback, it switches to the shopping card screen for the rest of the
 * activity's life.
 */
package de.jalralia.shoppingcards

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.enableEdgeToEdge
import androidx.activity.compose.setContent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import de.jalralia.shoppingcards.ui.ShoppingCardScreen
import de.jalralia.shoppingcards.ui.SplashScreen
import de.jalralia.shoppingcards.ui.theme.ShoppingCardTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            ShoppingCardTheme {
                // The flag is kept with remember only, so it is not saved if the activity is
                // recreated, and the splash would show again.
                var showSplash by remember { mutableStateOf(true) }
                
                if (showSplash) {
                    SplashScreen(onFinished = { showSplash = false })
                } else {
                    ShoppingCardScreen()
                }
            }
        }
    }
}
