/*
 * Draws the body of the alert dialog destination: the title and description taken from the
 * destination's arguments, then one close button at the end of a row. Shape, colour and elevation
 * come from AlertDialogDefaults, so the navigation dialog window shows a Material-styled alert.
 */
package cz.calvavex.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialogDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import cz.calvavex.app.R

/**
 * Body of the alert dialog destination. The destination itself is the dialog window, so a tap
 * outside or Back leaves it as the close button does.
 */
@Composable
fun AlertDialogScreen(
    navController: NavHostController,
    args: AlertDialogScreenDestination
) {
    Surface(
        shape = AlertDialogDefaults.shape,
        color = AlertDialogDefaults.containerColor,
        tonalElevation = AlertDialogDefaults.TonalElevation
    ) {
        // 24 dp inner padding and 16 dp gaps between title, description and the button row.
        Column(modifier = Modifier.padding(24.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
            Text(args.title, style = MaterialTheme.typography.headlineSmall)
            Text(args.description, style = MaterialTheme.typography.bodyMedium)
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                // Popping the back stack removes this dialog entry, and nothing is passed back to
                // the screen underneath.
                Button({ navController.popBackStack() }) {
                    Text(stringResource(R.string.common_button_close))
                }
            }
        }
    }
}
