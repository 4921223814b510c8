/*
 * Draws a white rounded card holding a grey user icon on the left and, to its right, the name in
 * the settings title style above the e-mail in grey. Both values are nullable and are passed in by
 * the authentication tab.
 */
package cz.calvavex.app.ui.composables

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.unit.dp
import cz.calvavex.app.R
import cz.calvavex.app.ui.theme.grayUk

/**
 * Card with the signed-in user's name and e-mail; a missing value shows as an empty line.
 */
@Composable
fun UserCardItem(userName: String?, email: String?, modifier: Modifier = Modifier) {
    // clip comes before background, so the white fill follows the rounded corners; padding comes
    // after, so it falls inside the white area.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(Color.White)
            .padding(16.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A 40 dp grey icon with a content description for screen readers.
        Icon(
            imageVector = ImageVector.vectorResource(R.drawable.user),
            contentDescription = stringResource(R.string.user),
            modifier = Modifier.size(40.dp),
            tint = grayUk
        )
        // The horizontal padding separates the text from the icon.
        Column(modifier = Modifier.padding(horizontal = 16.dp)) {
            BlueHeaderSettingText(userName ?: "")
            // Plain Text in grey, below the name.
            Text(text = email ?: "", color = grayUk)
        }
    }
}
