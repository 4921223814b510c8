package cz.calvavex.app.ui.totpCodes

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.ImageFormat
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.media.Image
import android.media.ImageReader
import android.os.Handler
import android.os.HandlerThread
import android.view.Surface
import com.google.zxing.LuminanceSource
import com.google.zxing.PlanarYUVLuminanceSource

// Size of the preview and of the frames handed to the decoder (landscape, as the sensor delivers).
internal const val QrFrameWidth = 1280
internal const val QrFrameHeight = 720

/**
 * The back camera through camera2: a repeating preview into the given surface plus YUV frames
 * whose luminance goes to [onFrame] on the camera thread. Opening fails quietly when there is no
 * camera or it cannot be used; [close] may be called any time.
 */
internal class TotpQrCamera(
    private val context: Context,
    private val onFrame: (LuminanceSource) -> Unit,
) {
    // Written from the main thread and the camera thread.
    @Volatile private var thread: HandlerThread? = null
    @Volatile private var device: CameraDevice? = null
    @Volatile private var session: CameraCaptureSession? = null
    @Volatile private var reader: ImageReader? = null

    /**
     * The screen shows this preview only while the camera permission is held. A SecurityException
     * is caught below anyway.
     */
    @SuppressLint("MissingPermission")
    fun open(previewSurface: Surface) {
        // Closing first makes a repeated open replace the previous camera, reader and thread
        // instead of leaking them.
        close()
        val manager = context.getSystemService(CameraManager::class.java) ?: return
        val cameraId = try {
            // Prefers a back-facing lens and falls back to any camera. An empty list returns
            // without opening anything.
            manager.cameraIdList.firstOrNull {
                manager.getCameraCharacteristics(it).get(CameraCharacteristics.LENS_FACING) ==
                    CameraCharacteristics.LENS_FACING_BACK
            } ?: manager.cameraIdList.firstOrNull()
        } catch (e: CameraAccessException) {
            null
        } ?: return

        // A dedicated thread receives camera callbacks and frames, keeping decoding input off the
        // main thread.
        val handlerThread = HandlerThread("totp-qr-camera").also { it.start() }
        thread = handlerThread
        val handler = Handler(handlerThread.looper)
        // acquireLatestImage needs room for at least two images, one held while the next arrives.
        val imageReader = ImageReader.newInstance(QrFrameWidth, QrFrameHeight, ImageFormat.YUV_420_888, 2)
        reader = imageReader
        imageReader.setOnImageAvailableListener({ r ->
            val image = r.acquireLatestImage() ?: return@setOnImageAvailableListener
            try {
                // The luminance source holds a copy of the Y plane, so it stays valid after the
                // image is closed. An image left open would use up the reader's two slots.
                onFrame(image.toLuminanceSource())
            } finally {
                image.close()
            }
        }, handler)

        try {
            manager.openCamera(cameraId, object : CameraDevice.StateCallback() {
                override fun onOpened(camera: CameraDevice) {
                    // Closed while the camera was opening
                    if (reader !== imageReader) {
                        camera.close()
                        return
                    }
                    device = camera
                    startPreview(camera, previewSurface, imageReader.surface, handler)
                }

                override fun onDisconnected(camera: CameraDevice) {
                    // device is cleared only if it still holds this camera, so a newer open is not
                    // undone.
                    camera.close()
                    if (device == camera) device = null
                }

                override fun onError(camera: CameraDevice, error: Int) {
                    camera.close()
                    if (device == camera) device = null
                }
            }, handler)
        } catch (e: CameraAccessException) {
            // A failure to start opening tears down the thread and reader just created.
            close()
        } catch (e: SecurityException) {
            close()
        } catch (e: IllegalArgumentException) {
            close()
        }
    }

    /**
     * The surface-list form of createCaptureSession is deprecated. The suppression covers that
     * call.
     */
    @Suppress("DEPRECATION")
    private fun startPreview(camera: CameraDevice, previewSurface: Surface, frameSurface: Surface, handler: Handler) {
        try {
            camera.createCaptureSession(listOf(previewSurface, frameSurface), object : CameraCaptureSession.StateCallback() {
                override fun onConfigured(captureSession: CameraCaptureSession) {
                    // A configure finishing after close or a reopen finds device changed and
                    // discards its session.
                    if (device !== camera) {
                        captureSession.close()
                        return
                    }
                    session = captureSession
                    val request = camera.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW).apply {
                        addTarget(previewSurface)
                        addTarget(frameSurface)
                        set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE)
                    }.build()
                    try {
                        // No capture listener is needed, because frames arrive through the reader.
                        captureSession.setRepeatingRequest(request, null, handler)
                    } catch (e: CameraAccessException) {
                        close()
                    } catch (e: IllegalStateException) {
                        close()
                    }
                }

                override fun onConfigureFailed(captureSession: CameraCaptureSession) {
                    close()
                }
            }, handler)
        } catch (e: CameraAccessException) {
            close()
        } catch (e: IllegalStateException) {
            close()
        }
    }

    /**
     * Tears down in reverse order of open. quitSafely lets callbacks already queued finish first.
     * Nulling each field makes a repeated close do nothing.
     */
    fun close() {
        session?.close()
        session = null
        device?.close()
        device = null
        reader?.close()
        reader = null
        thread?.quitSafely()
        thread = null
    }
}

/**
 * The Y plane of a YUV_420_888 frame is its luminance; rows may be padded to the row stride.
 */
private fun Image.toLuminanceSource(): LuminanceSource {
    val plane = planes[0]
    val buffer = plane.buffer
    // Whole padded rows, for example rowStride 1344 × 720 = 967,680 bytes. The final row may be
    // shorter in the buffer, so only what remains is copied and the rest stays zero.
    val data = ByteArray(plane.rowStride * height)
    buffer.get(data, 0, minOf(buffer.remaining(), data.size))
    // The stride is the data width and the real width is the crop, so padding bytes at row ends
    // are ignored.
    return PlanarYUVLuminanceSource(data, plane.rowStride, height, 0, 0, width, height, false)
}
