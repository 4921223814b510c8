/*
 * Holds one label and value pair, with the color used to draw the value.
 */
package cz.calvavex.app.ui.studentCards

import androidx.compose.ui.graphics.Color

internal data class DetailsRowData(
    val label: String,
    val value: String,
    val valueColor: Color = Color.Black,
)
