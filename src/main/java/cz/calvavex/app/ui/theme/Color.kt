package cz.calvavex.app.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Brand colours of the app; each has two names because callers spell them both ways (the JVM
 * names of the second ones differ only so the two getters do not clash).
 */
val BlueUK = Color(0xFF1A3B73)
@get:JvmName("getBlueUKAlias")
val blueUK get() = BlueUK

val RedUK = Color(0xFFB3192E)
@get:JvmName("getRedUKAlias")
val redUK get() = RedUK

val GrayUk = Color(0xFF6E6E6E)
@get:JvmName("getGrayUkAlias")
val grayUk get() = GrayUk
