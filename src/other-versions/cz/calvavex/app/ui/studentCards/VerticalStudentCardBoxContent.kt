/*
 * Draws a vertical student card inside a BoxWithConstraints and sizes every element from the box's
 * maxWidth and maxHeight. Layers stack in call order: the background, then the photo, then the
 * text for the chosen layout. Last comes either a security shimmer for a valid card or a
 * translucent gray wash for an expired one. On an expired card, grayScale is also applied as a
 * color filter to the background and the photo.
 */
package cz.calvavex.app.ui.studentCards

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ColorMatrix
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import cz.calvavex.app.ui.theme.grayUk

/**
 * The composable reads grayScale only when isExpired is true.
 */
@Composable
internal fun BoxWithConstraintsScope.VerticalStudentCardBoxContent(
    style: VerticalStudentCardStyle,
    isExpired: Boolean,
    grayScale: ColorMatrix,
    studentCard: StudentCard,
) {
    // FillBounds stretches the drawable to fill the card exactly and ignores the drawable's own
    // aspect ratio.
    Image(
        painter = painterResource(style.backgroundRes),
        contentDescription = null,
        modifier = Modifier.fillMaxSize(),
        contentScale = ContentScale.FillBounds,
        colorFilter = if (isExpired) ColorFilter.colorMatrix(grayScale) else null,
    )

    // The photo's width is 32% of the card's width, and its height follows from the 0.7777778
    // ratio. For example, a 300 dp wide card gives a photo 96 dp wide and about 123.4 dp tall.
    VerticalCardPhoto(
        photoUrl = studentCard.photoUrl,
        colorFilter = if (isExpired) ColorFilter.colorMatrix(grayScale) else null,
        modifier = Modifier
            .offsetBy(maxWidth, maxHeight, 0.34f, 0.145f)
            .width(maxWidth * 0.32f)
            .aspectRatio(0.7777778f),
    )

    // Both layouts receive the measured card size, so their text positions scale with the card.
    when (style.layout) {
        VerticalStudentCardLayout.Student -> StudentVerticalCardContent(
            studentCard = studentCard,
            cardWidth = maxWidth,
            cardHeight = maxHeight,
        )

        VerticalStudentCardLayout.Employee -> EmployeeVerticalCardContent(
            studentCard = studentCard,
            cardWidth = maxWidth,
            cardHeight = maxHeight,
        )
    }

    // The shimmer is drawn after the text, so it sits on top of it.
    if (!isExpired) {
        VerticalCardSecurityShimmer(
            cardWidth = maxWidth,
            cardHeight = maxHeight,
            modifier = Modifier.fillMaxSize(),
        )
    }

    // As the last child, this 24% alpha gray tints every layer beneath it, including the text that
    // the grayscale filters don't reach.
    if (isExpired) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(grayUk.copy(alpha = 0.24f)),
        )
    }
}
