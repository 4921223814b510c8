/*
 * Adds a TOTP account by scanning its QR code with the camera. The camera preview offers frames to
 * a one-slot shared flow. A collector in the screen takes frames from that flow, decodes them with
 * ZXing off the main thread and hands the first decoded text to the view model. The view model's
 * result either closes the scanner, with a duplicate flag left for the previous screen when the
 * account already exists, or opens an unknown-code dialog that pauses scanning. The camera
 * permission is requested on first composition and checked again on each resume. A denial shows a
 * button into the app's system settings.
 */
package cz.calvavex.app.ui.totpCodes

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import android.view.SurfaceHolder
import android.view.SurfaceView
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.LifecycleResumeEffect
import androidx.navigation.NavController
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.LuminanceSource
import com.google.zxing.MultiFormatReader
import com.google.zxing.ReaderException
import com.google.zxing.common.HybridBinarizer
import cz.calvavex.app.App
import cz.calvavex.app.R
import cz.calvavex.app.di.totpCodesViewModel
import cz.calvavex.app.ui.theme.redUK
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.withContext

/**
 * Frames on their way to the scanner's decode step. The camera offers each preview frame here; a
 * device without a camera (and a test) can offer a QR image the same way. Only the newest frame
 * waits while one is being decoded.
 */
object TotpQrScannerFrames {
    /**
     * One extra slot with DROP_OLDEST means emitting never waits. Say frames A, B and C arrive
     * while another frame is being decoded: B replaces A, C replaces B, and C is decoded next.
     * There is no replay, so frames offered while nobody collects are lost.
     */
    private val _frames = MutableSharedFlow<LuminanceSource>(
        extraBufferCapacity = 1,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )
    val frames: SharedFlow<LuminanceSource> = _frames.asSharedFlow()

    /**
     * With DROP_OLDEST, tryEmit always returns true, so the camera never blocks on a slow decode.
     */
    fun offer(frame: LuminanceSource): Boolean = _frames.tryEmit(frame)
}

/**
 * The reader looks only for QR codes, and TRY_HARDER trades speed for a more thorough search. This
 * is why decoding runs on Dispatchers.Default.
 */
private val QrDecodeHints = mapOf(
    DecodeHintType.POSSIBLE_FORMATS to listOf(BarcodeFormat.QR_CODE),
    DecodeHintType.TRY_HARDER to true,
)

/**
 * The text of the QR code in the frame, or null when the frame holds no readable QR code.
 */
fun decodeQr(frame: LuminanceSource): String? = try {
    // A new reader is built for each frame. HybridBinarizer turns the luminance into black and
    // white before the QR search. Every ReaderException becomes null; any other exception is
    // passed on to the caller.
    MultiFormatReader().decode(BinaryBitmap(HybridBinarizer(frame)), QrDecodeHints).text
} catch (e: ReaderException) {
    null
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TOTPQRCodeScannerScreen(
    navigator: NavController,
    model: TOTPCodesViewModel = totpCodesViewModel(
        dataStoreRepository = App.appModule.dataStoreRepository
    ),
) {
    val context = LocalContext.current
    // This is a lambda, so each call reads the permission again instead of keeping the result from
    // the first composition.
    val isGranted = {
        ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
    }
    var hasPermission by remember { mutableStateOf(isGranted()) }
    var permissionDenied by remember { mutableStateOf(false) }
    // Set while a decoded text is being saved, so later frames are not decoded meanwhile.
    var processing by remember { mutableStateOf(false) }
    var unknownCode by remember { mutableStateOf(false) }
    // The request's result sets both flags. A refusal switches the body to the explanation and the
    // settings button.
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        hasPermission = granted
        permissionDenied = !granted
    }

    LaunchedEffect(Unit) {
        // This runs once, on first composition, and asks only when the permission is not granted
        // yet.
        if (!hasPermission) permissionLauncher.launch(Manifest.permission.CAMERA)
    }
    // The permission may have been granted in the system settings meanwhile.
    LifecycleResumeEffect(Unit) {
        // A resume can only turn the permission on here; it never sets hasPermission back to
        // false.
        if (isGranted()) {
            hasPermission = true
            permissionDenied = false
        }
        // Nothing is started on resume, so there is nothing to undo on pause or dispose.
        onPauseOrDispose { }
    }

    // Every decoded text goes through here: a valid new code is saved and the scanner closes; the
    // same account again closes it with the list's duplicate dialog; anything else is unknown.
    val onDecoded: (String) -> Unit = { text ->
        processing = true
        model.saveTotpCodeUri(text) { result ->
            when (result) {
                TotpCodeSaveResult.Saved -> navigator.popBackStack()
                TotpCodeSaveResult.AlreadyExists -> {
                    // The flag must be set before popBackStack; after the pop,
                    // previousBackStackEntry would point at a different entry.
                    navigator.previousBackStackEntry?.savedStateHandle?.set(TotpDuplicateCodeDialogKey, true)
                    navigator.popBackStack()
                }
                TotpCodeSaveResult.Invalid -> {
                    unknownCode = true
                    // processing is cleared here, but unknownCode still stops decoding until the
                    // dialog is dismissed.
                    processing = false
                }
            }
        }
    }

    if (hasPermission) {
        // The collector exists only while the permission is held. Without it, no frame is read,
        // even if one is offered.
        LaunchedEffect(Unit) {
            TotpQrScannerFrames.frames.collect { frame ->
                if (processing || unknownCode) return@collect
                // A frame with no readable QR code ends this round, and the next frame is tried.
                val text = withContext(Dispatchers.Default) { decodeQr(frame) } ?: return@collect
                // The flags are read again after the decode, because they may have changed while
                // it ran on the other dispatcher.
                if (!processing && !unknownCode) onDecoded(text)
            }
        }
    }

    Scaffold(
        topBar = {
            CenterAlignedTopAppBar(
                title = { Text(text = stringResource(R.string.totp_qr_scanner_title)) },
                navigationIcon = {
                    IconButton(
                        onClick = { navigator.navigateUp() },
                        content = {
                            Icon(
                                imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                                contentDescription = stringResource(R.string.common_clickable_back)
                            )
                        }
                    )
                },
                colors = TopAppBarDefaults.largeTopAppBarColors(
                    containerColor = redUK,
                    titleContentColor = Color.White
                )
            )
        },
    ) { innerPadding ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black)
                .padding(innerPadding),
            contentAlignment = Alignment.Center,
        ) {
            if (hasPermission) {
                // The aspect ratio is QrFrameHeight over QrFrameWidth, the reverse of the size set
                // on the surface below.
                TotpQrCameraPreview(Modifier.fillMaxWidth().aspectRatio(QrFrameHeight.toFloat() / QrFrameWidth))
                Text(
                    text = stringResource(R.string.totp_qr_scanner_hint),
                    color = Color.White,
                    textAlign = TextAlign.Center,
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .padding(24.dp),
                )
            } else if (permissionDenied) {
                Column(
                    modifier = Modifier.padding(24.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Center,
                ) {
                    Text(
                        text = stringResource(R.string.totp_qr_scanner_camera_permission),
                        color = Color.White,
                        textAlign = TextAlign.Center,
                    )
                    Spacer(Modifier.height(16.dp))
                    // This opens the system details page for this package. FLAG_ACTIVITY_NEW_TASK
                    // lets the start work from a context that is not an activity. When the user
                    // comes back, the resume effect picks up a grant made there.
                    Button(
                        onClick = {
                            context.startActivity(
                                Intent(
                                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                    Uri.fromParts("package", context.packageName, null)
                                ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            )
                        },
                        shape = RoundedCornerShape(10.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = redUK),
                        content = { Text(text = stringResource(R.string.totp_qr_scanner_open_settings)) }
                    )
                }
            }
        }
    }

    if (unknownCode) {
        // Both dismissing the dialog and pressing the button clear unknownCode. Since processing
        // is already false, the collector starts decoding frames again.
        AlertDialog(
            onDismissRequest = { unknownCode = false },
            confirmButton = {
                TextButton(
                    onClick = { unknownCode = false },
                    content = { Text(text = stringResource(R.string.totp_qr_scanner_try_again)) }
                )
            },
            title = { Text(text = stringResource(R.string.totp_qr_scanner_result_title)) },
            text = { Text(text = stringResource(R.string.totp_qr_scanner_unknown_code)) }
        )
    }
}

/**
 * The back camera's preview; its frames go to [TotpQrScannerFrames]. Without a camera (or when it
 * cannot be opened) the view stays black.
 */
@Composable
private fun TotpQrCameraPreview(modifier: Modifier = Modifier) {
    val context = LocalContext.current
    // The camera object is remembered, so recompositions reuse one instance. Each of its frames is
    // offered to the shared frame flow.
    val camera = remember { TotpQrCamera(context) { TotpQrScannerFrames.offer(it) } }
    DisposableEffect(camera) {
        // The camera is closed when the preview leaves composition, even if the surface callback
        // has not fired yet.
        onDispose { camera.close() }
    }
    AndroidView(
        modifier = modifier,
        factory = {
            SurfaceView(it).apply {
                // The camera follows the surface's lifetime: it opens when the surface exists and
                // closes when the surface is destroyed.
                holder.addCallback(object : SurfaceHolder.Callback {
                    override fun surfaceCreated(holder: SurfaceHolder) {
                        // The fixed size is set before the camera opens, so the buffer has the
                        // frame size whatever the view's size on screen.
                        holder.setFixedSize(QrFrameWidth, QrFrameHeight)
                        camera.open(holder.surface)
                    }

                    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {}

                    override fun surfaceDestroyed(holder: SurfaceHolder) {
                        // Closing here stops frames before the surface they are drawn into goes
                        // away; onDispose above may close the camera again later.
                        camera.close()
                    }
                })
            }
        },
    )
}
