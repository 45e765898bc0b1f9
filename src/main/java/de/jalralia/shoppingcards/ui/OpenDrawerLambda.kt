/*
 * Wraps a DrawerState in a suspend function with a CoroutineScope receiver that opens the drawer
 * when run.
 */
package de.jalralia.shoppingcards.ui

import androidx.compose.material3.DrawerState
import kotlinx.coroutines.CoroutineScope

internal class OpenDrawerLambda(
    private val drawerState: DrawerState,
) : suspend CoroutineScope.() -> Unit {

    /**
     * The scope argument is unused, and the drawer state alone performs the open.
     */
    override suspend fun invoke(scope: CoroutineScope): Unit =
        drawerState.open()
}
