package cz.calvavex.app.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

/**
 * Shows the given snack at the bottom of the screen until the user acts on it, dismisses it or it
 * times out.
 * The action runs before onDismiss, so it still sees the snack it belongs to.
 */
@Composable
fun AppSnackbarHost(
    snack: AppSnack?,
    onDismiss: () -> Unit,
    onPrimaryAction: () -> Unit
) {
    // Remembered, so a snackbar being shown survives recomposition.
    val hostState = remember { SnackbarHostState() }
    // rememberUpdatedState lets the running effect call the latest lambdas without restarting when
    // the caller passes new ones.
    val currentOnDismiss by rememberUpdatedState(onDismiss)
    val currentOnPrimaryAction by rememberUpdatedState(onPrimaryAction)

    // A new snack cancels the effect for the old one; the old snackbar is dropped and onDismiss is
    // not called for it.
    LaunchedEffect(snack) {
        if (snack != null) {
            val result = hostState.showSnackbar(
                message = snack.message,
                actionLabel = snack.actionLabel,
                withDismissAction = true,
                duration = SnackbarDuration.Long
            )
            if (result == SnackbarResult.ActionPerformed) {
                currentOnPrimaryAction()
            }
            // Called after an action, a dismiss and a timeout alike.
            currentOnDismiss()
        }
    }

    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.BottomCenter) {
        SnackbarHost(hostState, modifier = Modifier.navigationBarsPadding())
    }
}
