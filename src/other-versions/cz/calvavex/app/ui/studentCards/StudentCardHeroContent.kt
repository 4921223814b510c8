/*
 * Draws the stacked face of a card inside a BoxWithConstraints: a full-size background image, then
 * the content for the style's layout, then an optional security shimmer, then a gray veil on
 * expired cards. cardStyle supplies both the background resource and the layout that picks one
 * content composable, and every child gets the container's maxWidth and maxHeight. Expiry drives
 * three things together: the grayscale colour filter on the background and content, suppression of
 * the shimmer, and the translucent overlay.
 */
package cz.calvavex.app.ui.studentCards

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ColorMatrix
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import cz.calvavex.app.ui.theme.grayUk

/**
 * grayScale is wrapped in a ColorMatrix, which expects 20 floats forming a 4x5 matrix, and is only
 * applied when isExpired.
 */
private class StudentCardHeroContent(
    private val cardStyle: StudentCardStyle,
    private val isExpired: Boolean,
    private val grayScale: FloatArray,
    private val studentCard: StudentCard,
    private val showSecurityShimmer: Boolean,
) {
    @Composable
    fun BoxWithConstraintsScope.invoke() {
        // FillBounds stretches the background to the box without keeping its aspect ratio, and
        // because it is drawn first, every later child paints over it.
        Image(
            painter = painterResource(cardStyle.backgroundRes),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.FillBounds,
            colorFilter = if (isExpired) ColorFilter.colorMatrix(ColorMatrix(grayScale)) else null,
        )

        // Each layout branch gets the same filter as the background, so an expired card greys out
        // as a whole and not just behind its text.
        when (cardStyle.layout) {
            StudentCardLayout.StudentUk -> StudentUkCardContent(
                studentCard = studentCard,
                containerWidth = maxWidth,
                containerHeight = maxHeight,
                colorFilter = if (isExpired) ColorFilter.colorMatrix(ColorMatrix(grayScale)) else null,
            )

            StudentCardLayout.EmployeeUk -> EmployeeUkCardContent(
                studentCard = studentCard,
                containerWidth = maxWidth,
                containerHeight = maxHeight,
                colorFilter = if (isExpired) ColorFilter.colorMatrix(ColorMatrix(grayScale)) else null,
            )

            StudentCardLayout.Isic -> IsicStudentCardContent(
                studentCard = studentCard,
                containerWidth = maxWidth,
                containerHeight = maxHeight,
                colorFilter = if (isExpired) ColorFilter.colorMatrix(ColorMatrix(grayScale)) else null,
            )

            StudentCardLayout.Itic -> IticStudentCardContent(
                studentCard = studentCard,
                containerWidth = maxWidth,
                containerHeight = maxHeight,
                colorFilter = if (isExpired) ColorFilter.colorMatrix(ColorMatrix(grayScale)) else null,
            )

            StudentCardLayout.StudentAlive -> StudentAliveStudentCardContent(
                studentCard = studentCard,
                containerWidth = maxWidth,
                containerHeight = maxHeight,
                colorFilter = if (isExpired) ColorFilter.colorMatrix(ColorMatrix(grayScale)) else null,
            )

            StudentCardLayout.EmployeeAlive -> EmployeeAliveStudentCardContent(
                studentCard = studentCard,
                containerWidth = maxWidth,
                containerHeight = maxHeight,
                colorFilter = if (isExpired) ColorFilter.colorMatrix(ColorMatrix(grayScale)) else null,
            )
        }

        // The shimmer is left out on expired cards even when showSecurityShimmer is true.
        if (showSecurityShimmer && !isExpired) {
            StudentCardSecurityShimmer(
                containerWidth = maxWidth,
                containerHeight = maxHeight,
                modifier = Modifier.fillMaxSize(),
            )
        }

        // Drawn last, this 24% alpha gray layer sits over the content and gives the already
        // desaturated card a further dimming.
        if (isExpired) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(grayUk.copy(alpha = 0.24f)),
            )
        }
    }
}
