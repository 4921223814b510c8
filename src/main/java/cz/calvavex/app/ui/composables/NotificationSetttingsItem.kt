/*
 * Builds a settings row that shows whether notifications are on and, when tapped, opens the system
 * notification settings screen for this app. NotificationSettingsItem reads the Context during
 * composition and hands it to openAppNotificationSettings from its click handler. That function
 * picks the intent form by Android version and starts it.
 */
package cz.calvavex.app.ui.composables

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.unit.dp
import cz.calvavex.app.R
import cz.calvavex.app.ui.theme.grayUk

/**
 * Builds and launches an intent to the system's notification settings page for this app,
 * identifying the app by context.packageName in both branches.
 */
fun openAppNotificationSettings(context: Context) {
    val intent = Intent()
    // ACTION_APP_NOTIFICATION_SETTINGS and EXTRA_APP_PACKAGE exist as Settings constants only from
    // API 26 (O), so this branch is taken only on those versions.
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
        intent.action = android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS
        intent.putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, context.packageName)
    } else {
        // Below API 26 the action is given as a literal string, and the app is identified by both
        // package name and UID under the extra keys app_package and app_uid.
        intent.action = "android.settings.APP_NOTIFICATION_SETTINGS"
        intent.putExtra("app_package", context.packageName)
        intent.putExtra("app_uid", context.applicationInfo.uid)
    }
    context.startActivity(intent)
}

@Composable
fun NotificationSettingsItem(
    enabled: Boolean,
    modifier: Modifier = Modifier,
    title: String = stringResource(R.string.notification),
) {
    // Read here because the click lambda runs outside composition and cannot read LocalContext
    // itself.
    val context = LocalContext.current
    Row(
        modifier = modifier
            .background(color = Color.White)
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 8.dp)
            .clickable { openAppNotificationSettings(context) },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The content description always uses the notification string, even when a different title
        // is passed in.
        Icon(
            imageVector = ImageVector.vectorResource(R.drawable.notification),
            contentDescription = stringResource(R.string.notification),
            modifier = Modifier.size(24.dp),
            tint = grayUk,
        )
        // weight(1f) gives the text column all the width left after the icon, status label and
        // arrow, which keeps those at the row's end.
        Column(modifier = Modifier
            .padding(horizontal = 16.dp)
            .weight(1f)) {
            BlueHeaderSettingText(title)
            Text(text = stringResource(R.string.notification_info_text), color = grayUk)
        }
        // enabled only chooses between the on and off labels; the row stays clickable in both
        // cases.
        Text(text = stringResource(if (enabled) R.string.on else R.string.off))
        Icon(
            imageVector = Icons.AutoMirrored.Filled.KeyboardArrowRight,
            contentDescription = stringResource(R.string.next)
        )
    }
}
