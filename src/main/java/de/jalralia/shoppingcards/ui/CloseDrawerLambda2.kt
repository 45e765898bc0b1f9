/*
 * Same as CloseDrawerLambda: a suspend function with a CoroutineScope receiver that closes the
 * given drawer.
 */
package de.jalralia.shoppingcards.ui

import androidx.compose.material3.DrawerState
import kotlinx.coroutines.CoroutineScope

internal class CloseDrawerLambda2(
    private val drawerState: DrawerState,
) : suspend CoroutineScope.() -> Unit {

    /**
     * The scope argument is unused, and the call returns when close() returns.
     */
    override suspend fun invoke(scope: CoroutineScope): Unit =
        drawerState.close()
}
