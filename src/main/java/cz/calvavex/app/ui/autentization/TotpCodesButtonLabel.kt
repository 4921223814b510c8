/*
 * Gives the row content for a button: white, semibold text from the totp_codes_button string
 * resource.
 */
package cz.calvavex.app.ui.autentization

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import cz.calvavex.app.R

/**
 * This is a composable lambda value rather than a function, so callers can pass it directly as a
 * RowScope content slot.
 */
val totpCodesButtonLabel: @Composable RowScope.() -> Unit = {
  Text(text = stringResource(id = R.string.totp_codes_button), color = Color.White, fontWeight = FontWeight.SemiBold)
}
