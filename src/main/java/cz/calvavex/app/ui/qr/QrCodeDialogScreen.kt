/*
 * Shows a dimmed overlay with a QR code that is rebuilt about every 30 seconds, but only while the
 * authorization guard returns true. A keyed effect builds the payload from the destination args by
 * inserting a one-time password, encodes it on a background dispatcher, and stores the bitmap in
 * Compose state. The card shows a spinner until that state holds a bitmap. Tapping the background
 * or the close button pops the back stack, while taps on the white card are absorbed. The helpers
 * at the end turn text into a ZXing BitMatrix and then into a black-and-white ARGB bitmap.
 */
package cz.calvavex.app.ui.qr

import android.graphics.Bitmap
import android.graphics.Color as AndroidColor
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.MultiFormatWriter
import com.google.zxing.common.BitMatrix
import cz.calvavex.app.R
import cz.calvavex.app.ui.SecurityViewModel
import cz.calvavex.app.ui.composables.rememberAuthorizationGuard
import cz.calvavex.app.ui.theme.redUK
import dev.turingcomplete.kotlinonetimepassword.GoogleAuthenticator
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

/**
 * Upper bound for the white card. The actual side is the smallest of the available width, the
 * available height and this value.
 */
private val QrContainerMaxSize = 340.dp

// Width and height of the generated QR bitmap in pixels.
private const val QrBitmapSize = 1024

// The QR code contains a time-based token (TOTP); it is regenerated after this many seconds.
private const val QrRefreshSeconds = 30

@Composable
fun QrCodeDialogScreen(
    navigator: NavController,
    args: QrCodeDialogScreenDestination,
    securityViewModel: SecurityViewModel
) {
    // Null means no bitmap has been generated yet, or encoding returned null. Both cases show the
    // spinner.
    var qrBitmap by remember { mutableStateOf<Bitmap?>(null) }
    val backgroundInteractionSource = remember { MutableInteractionSource() }
    val allowed = rememberAuthorizationGuard(navigator, securityViewModel)

    // Returning here skips both the refresh effect and the whole UI, so no password is generated
    // while access is denied.
    if (!allowed) return

    // Keyed on args, so new args cancel this loop and start a fresh one. Each pass generates a new
    // password.
    LaunchedEffect(args) {
        while (isActive) {
            val qrCodeContent = resolveQrContent(args)
            // Generate the (expensive) bitmap off the main thread.
            qrBitmap = withContext(Dispatchers.Default) {
                qrCodeContent.toQrCodeBitmap(QrBitmapSize)
            }
            // Waits in 1-second steps, 30 in total. After cancellation the repeat skips its
            // remaining steps, and the outer while loop then exits.
            repeat(QrRefreshSeconds) {
                if (!isActive) return@repeat
                delay(1_000L)
            }
        }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.6f))
            .clickable(
                interactionSource = backgroundInteractionSource,
                indication = null
            ) {
                // This is the only dismissal path besides the close button. The null indication
                // suppresses the ripple across the whole overlay.
                navigator.popBackStack()
            }
            .padding(24.dp),
        contentAlignment = Alignment.Center
    ) {
        BoxWithConstraints(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center
        ) {
            // The outer padding is applied before these constraints. On a 320dp-wide screen,
            // maxWidth is 272dp and the card is 272dp. On a wide screen the card is capped at
            // 340dp.
            val containerSize = minOf(maxWidth, maxHeight, QrContainerMaxSize)
            val cardInteractionSource = remember { MutableInteractionSource() }

            // The empty clickable consumes taps on the card, so they never reach the background
            // handler that pops the back stack.
            Box(
                modifier = Modifier
                    .size(containerSize)
                    .background(Color.White, shape = RoundedCornerShape(12.dp))
                    .clickable(
                        interactionSource = cardInteractionSource,
                        indication = null
                    ) { }
                    .padding(16.dp),
                contentAlignment = Alignment.Center
            ) {
                // Shows the spinner whenever the state is null, including after a failed encoding.
                qrBitmap?.let {
                    Image(
                        bitmap = it.asImageBitmap(),
                        contentDescription = stringResource(id = R.string.qr_code_title),
                        modifier = Modifier
                            .fillMaxSize()
                            // Keep the QR code square.
                            .aspectRatio(1f)
                    )
                } ?: CircularProgressIndicator(color = redUK)
            }
        }

        IconButton(
            onClick = { navigator.popBackStack() },
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(top = 12.dp)
        ) {
            Icon(
                imageVector = Icons.Rounded.Close,
                contentDescription = null,
                tint = MaterialTheme.colorScheme.onSurface
            )
        }
    }
}

/**
 * Builds the QR code payload from the `qrCodeScheme` template, replacing `{totp}` with a
 * time-based one-time password derived from `totpSecret` (encoded as UTF-8). Without a secret,
 * `{totp}` resolves to an empty string; a blank scheme yields an empty payload.
 */
private fun resolveQrContent(args: QrCodeDialogScreenDestination): String {
    // Null when the args carry no secret. The secret string's UTF-8 bytes are passed to the
    // authenticator as they are.
    val totp = args.totpSecret?.let {
        GoogleAuthenticator(it.toByteArray(Charsets.UTF_8)).generate()
    }
    // A whitespace-only scheme becomes empty. Every "{totp}" occurrence is replaced, so
    // "id:{totp}" with password 123456 gives "id:123456".
    return args.qrCodeScheme.ifBlank { "" }.replace("{totp}", totp.orEmpty())
}

/** Encodes this string as a QR code bitmap of [size] x [size] pixels. */
internal fun String.toQrCodeBitmap(size: Int): Bitmap? {
    // MARGIN 1 keeps a one-module quiet zone around the code instead of ZXing's wider default.
    val bitMatrix: BitMatrix = try {
        MultiFormatWriter().encode(
            this,
            BarcodeFormat.QR_CODE,
            size,
            size,
            mapOf(EncodeHintType.MARGIN to 1)
        )
    } catch (e: IllegalArgumentException) {
        // ZXing rejects some input this way, for example an empty payload. The caller then stores
        // null and keeps showing the spinner.
        return null
    }

    return bitMatrix.toBitmap()
}

private fun BitMatrix.toBitmap(): Bitmap {
    // Row-major buffer: index = y * width + x. With width 1024, pixel (5, 2) is at index 2053.
    val pixels = IntArray(width * height)
    for (y in 0 until height) {
        val offset = y * width
        for (x in 0 until width) {
            pixels[offset + x] = if (get(x, y)) AndroidColor.BLACK else AndroidColor.WHITE
        }
    }
    return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply {
        // The stride equals the width because the rows are packed with no gaps.
        setPixels(pixels, 0, width, 0, 0, width, height)
    }
}

/** URI-encodes this value (null as an empty string) for use in a navigation route. */
internal fun String?.encodeRouteValue(): String = Uri.encode(this.orEmpty())
