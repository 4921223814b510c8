/*
 * Gives each student card type its background and layout, and draws the card face that the pager
 * shows for one card. StudentCardHero asks cardStyle for the background and layout, then checks
 * expiry against the instant the caller passes in. That instant is refreshed by the caller, so a
 * card can turn gray while it is on screen without any new data. The layout also decides which
 * number is printed under the holder's name.
 */
package cz.calvavex.app.ui.studentCards

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ColorMatrix
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cz.calvavex.app.R
import cz.calvavex.app.ui.theme.grayUk
import kotlinx.datetime.Instant

/**
 * Only the UK student and employee cards have a vertical card for the detail screen.
 */
internal val StudentCard.hasCardDetail: Boolean
    get() = cardType == StudentCardType.STUD || cardType == StudentCardType.ZAME

/**
 * The when has no else branch, so it must cover every StudentCardType. A new card type does not
 * compile until it gets a background and a layout here.
 */
internal fun StudentCard.cardStyle(): StudentCardStyle = when (cardType) {
    StudentCardType.STUD -> StudentCardStyle(R.drawable.card_student_h, StudentCardLayout.StudentUk)
    StudentCardType.ZAME -> StudentCardStyle(R.drawable.card_zamestnanec_h, StudentCardLayout.EmployeeUk)
    // The Isic and Itic layouts chosen here make StudentCardHero print the licence number instead
    // of the person number.
    StudentCardType.ISIC -> StudentCardStyle(R.drawable.card_studend_isic, StudentCardLayout.Isic)
    StudentCardType.ITIC -> StudentCardStyle(R.drawable.card_zamesnanec_itic, StudentCardLayout.Itic)
    StudentCardType.STUD_ALIVE -> StudentCardStyle(R.drawable.card_student_alive, StudentCardLayout.StudentAlive)
    StudentCardType.ALIVE -> StudentCardStyle(R.drawable.card_zamestanec_alive, StudentCardLayout.EmployeeAlive)
}

/**
 * The card face shown in the pager: background of its type, holder and number, gray when expired.
 * A null onClick leaves the card not clickable.
 */
@Composable
internal fun StudentCardHero(
    studentCard: StudentCard,
    now: Instant,
    isSelected: Boolean,
    onClick: (() -> Unit)?,
    modifier: Modifier = Modifier,
) {
    val style = studentCard.cardStyle()
    // Expiry is measured against the now parameter, not the system clock. A caller that passes a
    // fresh instant each second gets the gray look as soon as the card runs out.
    val isExpired = studentCard.isExpired(now)
    // The matrix is remembered so it is built once, not on every recomposition. A saturation of 0
    // removes all colour, which turns the background into grayscale.
    val grayscaleMatrix = remember { ColorMatrix().apply { setToSaturation(0f) } }
    // Cards beside the selected one are drawn slightly smaller.
    val scale by animateFloatAsState(if (isSelected) 1f else 0.92f, label = "student-card-hero-scale")
    // ISIC and ITIC cards carry their licence number, the UK and ALIVE cards the person number.
    val number = when (style.layout) {
        // Either branch can give null, for example an ISIC card without a licence number; the Text
        // below shows "-" in that case.
        StudentCardLayout.Isic, StudentCardLayout.Itic -> studentCard.licenceNumber
        else -> studentCard.personNumber?.toString()
    }

    // The container is transparent, so only the clipped background image shows. Elevation rises
    // from 2dp to 6dp for the selected card.
    Card(
        modifier = modifier
            .fillMaxWidth()
            .graphicsLayer {
                // The scale is applied in graphicsLayer, so it changes only drawing, not layout.
                // Each pager page keeps its measured size while an unselected card is drawn at
                // 92%.
                scaleX = scale
                scaleY = scale
            }
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = Color.Transparent),
        elevation = CardDefaults.cardElevation(defaultElevation = if (isSelected) 6.dp else 2.dp),
    ) {
        // The height follows from the width: a card 300dp wide is 300 / 1.585, about 189dp high.
        // The clip rounds the image corners to match the card shape.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(StudentCardHeroAspectRatio)
                .clip(RoundedCornerShape(12.dp)),
        ) {
            // FillBounds stretches the drawable to exactly the box, ignoring the drawable's own
            // proportions. The colour filter is only set for an expired card.
            Image(
                painter = painterResource(style.backgroundRes),
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.FillBounds,
                colorFilter = if (isExpired) ColorFilter.colorMatrix(grayscaleMatrix) else null,
            )
            Column(
                modifier = Modifier
                    .align(Alignment.BottomStart)
                    .padding(16.dp),
            ) {
                Text(
                    text = studentCard.holderName(),
                    color = Color.White,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // Both a null number and a blank one (for example "  ") show as "-".
                Text(
                    text = number?.takeIf { it.isNotBlank() } ?: "-",
                    color = Color.White,
                    fontSize = 13.sp,
                    maxLines = 1,
                )
            }
            // The overlay is declared after the Column, so it is drawn over the text as well as
            // over the grayscale image.
            if (isExpired) {
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(grayUk.copy(alpha = 0.24f)),
                )
            }
        }
    }
}

/**
 * Width to height of a payment-card sized card (85.6 x 54 mm).
 */
private const val StudentCardHeroAspectRatio = 1.585f
