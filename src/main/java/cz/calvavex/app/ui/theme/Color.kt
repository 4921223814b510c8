package cz.calvavex.app.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Brand colours of the app.
 */
val blueUK = Color(0xFF1A3B73)

/**
 * Action buttons, top bars and an expired offline validity use this red.
 */
val redUK = Color(0xFFB3192E)

/**
 * Screens use this gray at 12 % alpha as their background tint.
 */
val grayUk = Color(0xFF6E6E6E)
