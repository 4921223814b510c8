/*
 * Builds a single light colour scheme from the brand colours and applies it through MaterialTheme;
 * no dark or dynamic scheme is chosen.
 */
package cz.calvavex.app.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Any colour role not set here keeps its lightColorScheme default.
 */
private val UKKeyColorScheme = lightColorScheme(
    primary = blueUK,
    onPrimary = Color.White,
    secondary = redUK,
    onSecondary = Color.White,
    tertiary = grayUk,
    background = Color.White,
    surface = Color.White,
)

/**
 * The app's Material3 theme: always light, in the university's colours.
 */
@Composable
fun UKKeyTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = UKKeyColorScheme,
        content = content
    )
}
