/*
 * Fixed text styles in the brand colours; each wraps one Text with its own colour, size and
 * weight, leaving only the text, a modifier and sometimes alignment to the caller.
 */
package cz.calvavex.app.ui.composables

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp
import cz.calvavex.app.ui.theme.blueUK
import cz.calvavex.app.ui.theme.grayUk

/**
 * Body text in the brand blue.
 */
@Composable
fun BlueBaseText(text: String, modifier: Modifier = Modifier, textAlign: TextAlign? = null) {
    // 16 sp blue; a null textAlign keeps Text's default alignment.
    Text(text = text, modifier = modifier, color = blueUK, fontSize = 16.sp, textAlign = textAlign)
}

/**
 * Screen heading in the brand blue.
 */
@Composable
fun BlueHeaderText(text: String, modifier: Modifier = Modifier, textAlign: TextAlign? = null) {
    // The largest style here, 24 sp bold.
    Text(
        text = text,
        modifier = modifier,
        color = blueUK,
        fontSize = 24.sp,
        fontWeight = FontWeight.Bold,
        textAlign = textAlign
    )
}

/**
 * Title of one settings row.
 */
@Composable
fun BlueHeaderSettingText(text: String, modifier: Modifier = Modifier) {
    // Body size, 16 sp, but bold.
    Text(text = text, modifier = modifier, color = blueUK, fontSize = 16.sp, fontWeight = FontWeight.Bold)
}

/**
 * Small grey caption above a list item.
 */
@Composable
fun GrayHeaderText(text: String, modifier: Modifier = Modifier) {
    // The smallest style, 12 sp semi-bold grey.
    Text(text = text, modifier = modifier, color = grayUk, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
}
