/*
 * Draws a back-chevron icon button that calls navigateUp on the given controller when tapped,
 * leaving the back-stack handling to the navigation library.
 */
package cz.calvavex.app.ui.studentCards

import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource
import androidx.navigation.NavController
import cz.calvavex.app.R

@Composable
internal fun NavigateUpIconButton(
    navigator: NavController,
) {
    IconButton(onClick = { navigator.navigateUp() }) {
        // A null contentDescription marks the icon as decorative, so accessibility services
        // announce no label for it.
        Icon(
            painter = painterResource(R.drawable.ic_chevron_back),
            contentDescription = null,
        )
    }
}
