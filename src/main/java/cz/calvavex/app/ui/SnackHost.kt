/*
 * Shows the snack held in the shared state, and dismissing sets it back to null.
 */
package cz.calvavex.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
fun SnackHost(snackState: MutableState<AppSnack?>) {
    // The action reads the state when clicked, so it does nothing once the snack is cleared.
    AppSnackbarHost(
        snack = snackState.value,
        onDismiss = { snackState.value = null },
        onPrimaryAction = {
            snackState.value?.onPrimaryAction?.invoke()
        }
    )
}
