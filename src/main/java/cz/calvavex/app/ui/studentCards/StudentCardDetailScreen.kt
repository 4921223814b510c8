/*
 * Renders the detail screen for one student card: a scaffold behind an authorization guard that
 * shows a card drawn upright with the holder's data, plus a pill badge counting down offline
 * validity. A one-second ticker in StudentCardDetailScreen updates an epoch-millis state. The
 * Instant derived from it flows down to VerticalStudentCard and StudentCardDetailValidityBadge, so
 * both re-check expiry on every tick. The card picks its background and text layout from the card
 * type and places each element as fractions of its measured size. It loads the photo through Coil,
 * and once expired it turns grey and drops the security shimmer.
 */
package cz.calvavex.app.ui.studentCards

import android.net.Uri
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ColorMatrix
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import coil.compose.SubcomposeAsyncImage
import coil.request.CachePolicy
import coil.request.ImageRequest
import cz.calvavex.app.App
import cz.calvavex.app.R
import cz.calvavex.app.ui.SecurityViewModel
import cz.calvavex.app.ui.composables.rememberAuthorizationGuard
import cz.calvavex.app.ui.theme.grayUk
import cz.calvavex.app.ui.theme.redUK
import cz.calvavex.app.utils.dateFormat
import java.time.ZoneId
import kotlinx.coroutines.delay
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.datetime.toJavaInstant

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun StudentCardDetailScreen(
    navigator: NavController,
    studentCard: StudentCard,
    securityViewModel: SecurityViewModel,
    modifier: Modifier = Modifier
) {
    // Epoch millis are kept in a Long state so the ticker below can write them. Each write causes
    // recomposition of everything that reads now.
    val nowEpochMillis = remember { mutableLongStateOf(Clock.System.now().toEpochMilliseconds()) }
    // Keyed on the millis value, so a new Instant is built only when the ticker has written a
    // different value, not on every unrelated recomposition.
    val now = remember(nowEpochMillis.longValue) {
        Instant.fromEpochMilliseconds(nowEpochMillis.longValue)
    }
    val authorized = rememberAuthorizationGuard(navigator, securityViewModel)

    // Ticks once a second so the remaining validity counts down live.
    LaunchedEffect(Unit) {
        // The loop has no exit of its own. It ends when the effect leaves composition, which
        // cancels the coroutine at delay. The ticks are what make the card switch to its expired
        // look while the screen is open.
        while (true) {
            nowEpochMillis.longValue = Clock.System.now().toEpochMilliseconds()
            delay(1000L)
        }
    }

    // Until the guard reports authorized, the screen draws nothing at all, not even the scaffold.
    if (!authorized) {
        return
    }

    // The column's modifier order matters. The tint is drawn first, so it also fills the area
    // behind the app bar. The inner padding is applied before verticalScroll, so scrolling content
    // stays below the bar. The 24dp padding comes after verticalScroll, so it scrolls along with
    // the content.
    Scaffold(
        modifier = modifier,
        topBar = {
            CenterAlignedTopAppBar(
                title = {
                    Text(
                        text = stringResource(R.string.student_cards_title),
                        color = Color.White
                    )
                },
                navigationIcon = {
                    NavigateUpIconButton(navigator)
                },
                actions = { SettingsIconButton(navigator) },
                colors = TopAppBarDefaults.largeTopAppBarColors(
                    containerColor = redUK,
                    titleContentColor = Color.White
                )
            )
        },
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(grayUk.copy(alpha = 0.12f))
                .padding(innerPadding)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 24.dp, vertical = 24.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Spacer(modifier = Modifier.height(64.dp))
            // The card fills the width but is capped at 340dp. Its height then follows from the
            // aspect ratio inside VerticalStudentCard.
            VerticalStudentCard(
                studentCard,
                now,
                Modifier
                    .fillMaxWidth()
                    .widthIn(max = 340.dp)
            )
            Spacer(modifier = Modifier.height(18.dp))
            StudentCardDetailValidityBadge(studentCard, now)
        }
    }
}

/**
 * Stacks the layers of the card in drawing order: background image, photo, text rows, then the
 * shimmer on top. Every position is relative to the card's own size, so the layout scales with the
 * available width.
 */
@Composable
private fun VerticalStudentCard(
    card: StudentCard,
    now: Instant,
    modifier: Modifier = Modifier
) {
    val style = card.verticalCardStyle()
    val expired = card.isExpired(now)
    // A saturation of 0 turns the matrix into a greyscale filter. It is remembered because it
    // never changes.
    val grayscaleMatrix = remember {
        ColorMatrix().apply {
            setToSaturation(0f)
        }
    }

    Card(
        modifier = modifier,
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(
            containerColor = Color.Transparent
        ),
        elevation = CardDefaults.cardElevation(defaultElevation = 6.dp)
    ) {
        // With aspectRatio fixed, maxHeight equals maxWidth divided by the ratio. For example, a
        // width of 340dp gives a height of about 508.6dp, which every fractional offset below is
        // measured against.
        BoxWithConstraints(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(VerticalStudentCardAspectRatio)
                .clip(RoundedCornerShape(12.dp))
        ) {
            val cardWidth = maxWidth
            val cardHeight = maxHeight
            // The filter applies only to the background and the photo. The text is white either
            // way, and the shimmer is left out entirely when the card is expired.
            val colorFilter = if (expired) ColorFilter.colorMatrix(grayscaleMatrix) else null

            Image(
                painter = painterResource(style.backgroundRes),
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.FillBounds,
                colorFilter = colorFilter
            )
            // The photo starts at 0.3 of the width and is 0.4 wide, which leaves 0.3 on each side,
            // so it sits centred. At a width of 340dp it starts at 102dp and is 136dp wide, and
            // its height then comes from the photo ratio.
            VerticalCardPhoto(
                imageUrl = card.photoUrl,
                colorFilter = colorFilter,
                modifier = Modifier
                    .offsetBy(cardWidth, cardHeight, 0.3f, 0.12f)
                    .width(cardWidth * 0.4f)
                    .aspectRatio(VerticalStudentCardPhotoAspectRatio)
            )
            // The layout is chosen by verticalCardStyle. Only the employee layout differs in which
            // rows it shows.
            when (style.layout) {
                VerticalStudentCardLayout.Student -> StudentVerticalCardContent(card, cardWidth, cardHeight)
                VerticalStudentCardLayout.Employee -> EmployeeVerticalCardContent(card, cardWidth, cardHeight)
            }
            // Drawn last, so it lies over everything else. matchParentSize keeps it from changing
            // the size of the box.
            if (!expired) {
                VerticalCardSecurityShimmer(
                    cardWidth = cardWidth,
                    cardHeight = cardHeight,
                    modifier = Modifier.matchParentSize()
                )
            }
        }
    }
}

@Composable
private fun StudentVerticalCardContent(
    card: StudentCard,
    cardWidth: Dp,
    cardHeight: Dp
) {
    val holderName = card.holderName()
    // Each row starts at 0.08 of the width and is 0.84 wide, so 0.08 remains on the right and
    // centred text lands in the middle of the card.
    val contentWidth = cardWidth * 0.84f

    VerticalCardText(
        text = holderName,
        modifier = Modifier.offsetBy(cardWidth, cardHeight, 0.08f, 0.54f).width(contentWidth)
    )
    // Only a null organization skips this row. A blank name still gets a row, which
    // VerticalCardText shows as a dash.
    card.organizationName?.let { organizationName ->
        VerticalCardText(
            text = organizationName,
            modifier = Modifier.offsetBy(cardWidth, cardHeight, 0.08f, 0.59f).width(contentWidth)
        )
    }
    // A missing number becomes an empty string, which VerticalCardText renders as a dash, so the
    // row is never dropped.
    VerticalCardText(
        text = card.personNumber?.toString().orEmpty(),
        modifier = Modifier.offsetBy(cardWidth, cardHeight, 0.08f, 0.73f).width(contentWidth)
    )
    VerticalCardText(
        text = card.escEsi.orEmpty(),
        modifier = Modifier.offsetBy(cardWidth, cardHeight, 0.08f, 0.815f).width(contentWidth)
    )
    VerticalCardText(
        text = card.validFrom.toDisplayDate(),
        modifier = Modifier.offsetBy(cardWidth, cardHeight, 0.08f, 0.92f).width(contentWidth)
    )
}

@Composable
private fun EmployeeVerticalCardContent(
    card: StudentCard,
    cardWidth: Dp,
    cardHeight: Dp
) {
    // Unlike the student layout, a blank department is treated like a missing one, so its row is
    // omitted.
    val departmentName = card.organizationName.takeIfNotBlank()
    val holderName = card.holderName()
    val contentWidth = cardWidth * 0.84f

    VerticalCardText(
        text = holderName,
        modifier = Modifier.offsetBy(cardWidth, cardHeight, 0.08f, 0.54f).width(contentWidth)
    )
    // The employee layout shares the student row positions but has no escEsi row.
    departmentName?.let { value ->
        VerticalCardText(
            text = value,
            modifier = Modifier.offsetBy(cardWidth, cardHeight, 0.08f, 0.59f).width(contentWidth)
        )
    }
    VerticalCardText(
        text = card.personNumber?.toString().orEmpty(),
        modifier = Modifier.offsetBy(cardWidth, cardHeight, 0.08f, 0.73f).width(contentWidth)
    )
    VerticalCardText(
        text = card.validFrom.toDisplayDate(),
        modifier = Modifier.offsetBy(cardWidth, cardHeight, 0.08f, 0.92f).width(contentWidth)
    )
}

/**
 * A null or blank URL shows the fallback icon without starting any request. Otherwise Coil loads
 * the image, showing a shimmer while it loads and the fallback on error.
 */
@Composable
fun VerticalCardPhoto(
    imageUrl: String?,
    colorFilter: ColorFilter? = null,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    Box(
        modifier = modifier
            .background(Color(0xFFE3E5E5))
            .padding(4.dp),
        contentAlignment = Alignment.Center
    ) {
        if (imageUrl.isNullOrBlank()) {
            VerticalCardPhotoFallback()
        } else {
            // Remembered per context and URL so recomposition does not rebuild the request. Using
            // the URL as both the memory and the disk cache key means the same URL is served from
            // cache wherever it appears.
            val request = remember(context, imageUrl) {
                ImageRequest.Builder(context)
                    .data(imageUrl)
                    .memoryCacheKey(imageUrl)
                    .diskCacheKey(imageUrl)
                    .memoryCachePolicy(CachePolicy.ENABLED)
                    .diskCachePolicy(CachePolicy.ENABLED)
                    .networkCachePolicy(CachePolicy.ENABLED)
                    .build()
            }

            SubcomposeAsyncImage(
                model = request,
                contentDescription = null,
                imageLoader = App.appModule.studentCardImageLoader,
                modifier = Modifier.fillMaxSize(),
                loading = {
                    VerticalCardPhotoShimmer(modifier = Modifier.fillMaxSize())
                },
                error = {
                    VerticalCardPhotoFallback()
                },
                contentScale = ContentScale.Crop,
                colorFilter = colorFilter
            )
        }
    }
}

@Composable
fun VerticalCardPhotoFallback() {
    Icon(
        imageVector = ImageVector.vectorResource(R.drawable.user),
        contentDescription = null,
        modifier = Modifier.fillMaxSize(0.72f),
        tint = grayUk.copy(alpha = 0.5f)
    )
}

@Composable
fun VerticalCardPhotoShimmer(modifier: Modifier = Modifier) {
    // The sweep runs in fixed pixels from -250 to 500 over 1200ms and then restarts. It does not
    // scale with the box, so on a large box the band covers only part of the width.
    val transition = rememberInfiniteTransition(label = "vertical-card-photo-shimmer")
    val progress by transition.animateFloat(
        initialValue = -250f,
        targetValue = 500f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 1_200, easing = LinearEasing),
            repeatMode = RepeatMode.Restart
        ),
        label = "vertical-card-photo-shimmer-offset"
    )
    // The gradient runs diagonally over 240px horizontally and 120px vertically, centred on
    // progress. A light band therefore slides across the grey base.
    val shimmerBrush = Brush.linearGradient(
        colors = listOf(
            Color(0xFFE1E4E8),
            Color(0xFFF8F9FA),
            Color(0xFFE1E4E8)
        ),
        start = Offset(progress - 120f, 0f),
        end = Offset(progress + 120f, 120f)
    )

    Box(modifier = modifier.background(shimmerBrush))
}

/**
 * Draws a faint white diagonal band that sweeps across the whole card over and over. It is scaled
 * to the card's pixel size so the band fully enters and leaves the card whatever its size.
 */
@Composable
private fun VerticalCardSecurityShimmer(
    cardWidth: Dp,
    cardHeight: Dp,
    modifier: Modifier = Modifier
) {
    val density = LocalDensity.current
    val cardWidthPx = with(density) { cardWidth.toPx() }
    val cardHeightPx = with(density) { cardHeight.toPx() }
    // Travelling from -travel to 2 times travel moves the band from fully before the card to past
    // its far edge. For a card of 300 by 449px, progress goes from -449 to 898 every 1600ms.
    val travelPx = maxOf(cardWidthPx, cardHeightPx)
    val transition = rememberInfiniteTransition(label = "vertical-card-security-shimmer")
    val progress by transition.animateFloat(
        initialValue = -travelPx,
        targetValue = travelPx * 2f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 1_600, easing = LinearEasing),
            repeatMode = RepeatMode.Restart
        ),
        label = "vertical-card-security-shimmer-offset"
    )
    // The band reaches half the card height on each side of progress, from the top-left offset to
    // the bottom-right. This makes the stripe slant across the full height.
    val shimmerWidthPx = 0.5f * cardHeightPx
    val shimmerBrush = Brush.linearGradient(
        colors = listOf(
            Color.Transparent,
            Color.White.copy(alpha = 0.12f),
            Color.White.copy(alpha = 0.34f),
            Color.White.copy(alpha = 0.12f),
            Color.Transparent
        ),
        start = Offset(progress - shimmerWidthPx, 0f),
        end = Offset(progress + shimmerWidthPx, cardHeightPx)
    )

    Box(modifier = modifier.background(shimmerBrush))
}

@Composable
private fun VerticalCardText(
    text: String,
    modifier: Modifier,
    fontSize: Int = 15
) {
    // Blank text shows as a dash. Long values are cut to one line with an ellipsis so they cannot
    // push into the next row.
    Text(
        text = text.ifBlank { "-" },
        modifier = modifier,
        color = Color.White,
        fontSize = fontSize.sp,
        fontWeight = FontWeight.SemiBold,
        textAlign = TextAlign.Center,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis
    )
}

@Composable
private fun StudentCardDetailValidityBadge(studentCard: StudentCard, now: Instant) {
    // Cards without an offline end date get no badge at all, even when their tone marks them
    // expired.
    if (studentCard.offlineValidTo == null) {
        return
    }

    val isExpired = studentCard.isExpired(now)
    val text = if (isExpired) {
        stringResource(R.string.student_cards_validity_expired)
    } else {
        // The formatted remaining time is inserted into the string resource. It changes every
        // second because now comes from the ticker.
        stringResource(
            R.string.student_cards_validity_expires_in,
            studentCard.remainingValidityText(now)
        )
    }

    Card(
        modifier = Modifier.widthIn(max = 300.dp),
        shape = RoundedCornerShape(50),
        colors = CardDefaults.cardColors(
            containerColor = Color.White
        ),
        elevation = CardDefaults.cardElevation(defaultElevation = if (isExpired) 0.dp else 2.dp)
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(
                imageVector = ImageVector.vectorResource(R.drawable.validity_timer),
                contentDescription = null,
                modifier = Modifier.size(14.dp),
                tint = redUK
            )
            Text(
                text = text,
                color = if (isExpired) redUK else grayUk,
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
    }
}

@Preview(showBackground = true, backgroundColor = 0xFFFFFFFF, widthDp = 412, heightDp = 915)
@Composable
private fun StudentCardDetailStudPreview() {
    StudentCardDetailPreviewSurface(StudentCardType.STUD)
}

@Preview(showBackground = true, backgroundColor = 0xFFFFFFFF, widthDp = 412, heightDp = 915)
@Composable
private fun StudentCardDetailZamePreview() {
    StudentCardDetailPreviewSurface(StudentCardType.ZAME)
}

/**
 * Uses a fixed instant so the preview shows the same state every time. It reuses the card and
 * badge composables without the scaffold or the authorization guard.
 */
@Composable
private fun StudentCardDetailPreviewSurface(cardType: StudentCardType) {
    val card = previewDetailStudentCard(cardType)
    val now = Instant.parse("2026-01-01T00:00:00Z")

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(grayUk.copy(alpha = 0.12f))
            .padding(horizontal = 24.dp, vertical = 24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        VerticalStudentCard(
            card = card,
            now = now,
            modifier = Modifier
                .fillMaxWidth()
                .widthIn(max = 340.dp)
        )
        Spacer(modifier = Modifier.height(18.dp))
        StudentCardDetailValidityBadge(card, now)
    }
}

private fun previewDetailStudentCard(cardType: StudentCardType): StudentCard {
    // Builds a sample card with every field filled. Only ZAME gets the code ZAME, every other type
    // gets STUD, and the id is derived from the enum ordinal.
    return StudentCard(
        cardId = cardType.ordinal.toLong() + 1,
        personNumber = 888777,
        cardTypeCode = if (cardType == StudentCardType.ZAME) "ZAME" else "STUD",
        cardTypeName = cardType.name,
        organizationName = "Fakulta filozoficka",
        validFrom = Instant.parse("2026-01-01T00:00:00Z"),
        validTo = Instant.parse("2026-12-31T00:00:00Z"),
        licenceNumber = "84729103",
        escEsi = "escESItest",
        barcode = "S420001046976K",
        offlineValidTo = Instant.parse("2026-12-31T00:00:00Z"),
        firstName = "Klara",
        lastName = "Novakova",
        birthDate = Instant.parse("2001-01-01T00:00:00Z"),
        licenceValidTo = Instant.parse("2026-12-31T00:00:00Z"),
        cardType = cardType,
        action = StudentCardAction.ShowQrCode,
        tone = StudentCardTone.Active,
        qrCodeScheme = null
    )
}

private data class VerticalStudentCardStyle(
    val backgroundRes: Int,
    val layout: VerticalStudentCardLayout
)

/**
 * Only ZAME selects the employee background and layout. Every other card type falls through to the
 * student ones.
 */
private fun StudentCard.verticalCardStyle(): VerticalStudentCardStyle {
    return when (cardType) {
        StudentCardType.ZAME -> VerticalStudentCardStyle(
            backgroundRes = R.drawable.card_zame_v,
            layout = VerticalStudentCardLayout.Employee
        )

        else -> VerticalStudentCardStyle(
            backgroundRes = R.drawable.card_stud_v,
            layout = VerticalStudentCardLayout.Student
        )
    }
}

/**
 * Converts fractions of the card size into a dp offset. For example, 0.08 of 340dp gives an x
 * offset of 27.2dp.
 */
private fun Modifier.offsetBy(width: Dp, height: Dp, startFraction: Float, topFraction: Float): Modifier {
    return offset(
        x = width * startFraction,
        y = height * topFraction
    )
}

/**
 * Drops null or blank name parts before joining them with a space. If both are missing, the empty
 * result becomes a dash. A blank first name with a last name of X gives just X.
 */
internal fun StudentCard.holderName(): String {
    return listOfNotNull(
        firstName.takeIfNotBlank(),
        lastName.takeIfNotBlank()
    ).joinToString(" ").ifBlank { "-" }
}

private fun String?.takeIfNotBlank(): String? {
    return if (isNullOrBlank()) null else this
}

/**
 * A null date becomes a dash. Otherwise the instant is converted in the device's default time
 * zone, so the shown day can differ between devices near midnight UTC.
 */
internal fun Instant?.toDisplayDate(): String {
    if (this == null) {
        return "-"
    }
    return toJavaInstant()
        .atZone(ZoneId.systemDefault())
        .format(dateFormat)
}

/**
 * A card counts as expired if its tone says so, or if its offline end is at or before now. With no
 * offline end, only the tone decides, because the null comparison is not equal to true.
 */
internal fun StudentCard.isExpired(now: Instant): Boolean {
    return tone == StudentCardTone.Expired || offlineValidTo?.let { it <= now } == true
}

/**
 * A negative remainder is clamped to zero, so a passed deadline reads all zeros. The day part
 * appears only when at least one whole day remains. For example, 90061 seconds gives 1d 01h 01m
 * 01s, while 3725 seconds gives 01h 02m 05s.
 */
private fun StudentCard.remainingValidityText(now: Instant): String {
    val offlineEnd = offlineValidTo ?: return "00h 00m 00s"
    val remainingMillis = (offlineEnd.toEpochMilliseconds() - now.toEpochMilliseconds()).coerceAtLeast(0L)
    val totalSeconds = remainingMillis / 1000
    val days = totalSeconds / 86_400
    val hours = totalSeconds % 86_400 / 3_600
    val minutes = totalSeconds % 3_600 / 60
    val seconds = totalSeconds % 60
    return if (days > 0) {
        "${days}d ${hours.toPaddedTime()}h ${minutes.toPaddedTime()}m ${seconds.toPaddedTime()}s"
    } else {
        "${hours.toPaddedTime()}h ${minutes.toPaddedTime()}m ${seconds.toPaddedTime()}s"
    }
}

/**
 * Pads to at least two digits, so 7 becomes 07. Larger values are never cut, so 123 stays 123.
 */
private fun Long.toPaddedTime(): String {
    return toString().padStart(2, '0')
}

/**
 * The width-to-height ratio passed to aspectRatio for the whole card.
 */
private const val VerticalStudentCardAspectRatio = 0.6685083f

/**
 * The width-to-height ratio passed to aspectRatio for the photo box.
 */
private const val VerticalStudentCardPhotoAspectRatio = 0.7777778f

/**
 * Null becomes an empty string before encoding. Uri.encode then percent-escapes reserved
 * characters, for example a space becomes %20, so the value can sit inside a navigation route.
 */
fun encodeRouteValue(value: String?): String = Uri.encode(value.orEmpty())
