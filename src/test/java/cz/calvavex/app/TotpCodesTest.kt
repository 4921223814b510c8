/*
 * Tests the TOTP codes screen reached from the Authentication tab. QR images built with ZXing are
 * handed to TotpQrScannerFrames as if they were camera frames. The first test denies camera
 * access, follows the link to the app's settings, grants access and scans two codes. It then
 * checks that their URIs are stored in order and that each card shows its current code. Other
 * tests cover an unknown QR code, a duplicate account, swipe-to-delete with No and Yes, and
 * removing a code when the stored list cannot be read.
 */
package cz.calvavex.app

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.provider.Settings
import android.util.Base64
import androidx.compose.ui.test.getBoundsInRoot
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ApplicationProvider
import com.google.zxing.BarcodeFormat
import com.google.zxing.LuminanceSource
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.qrcode.QRCodeWriter
import cz.calvavex.app.di.dataStore
import cz.calvavex.app.ui.totpCodes.TotpQrScannerFrames
import dev.turingcomplete.kotlinonetimepassword.HmacAlgorithm
import dev.turingcomplete.kotlinonetimepassword.TimeBasedOneTimePasswordConfig
import dev.turingcomplete.kotlinonetimepassword.TimeBasedOneTimePasswordGenerator
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.apache.commons.codec.binary.Base32
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** The TOTP codes screen from the Authentication tab, with the scanner fed QR images as camera frames. */
class TotpCodesTest : AppTest() {
    /**
     * Gives no algorithm, digits or period, so the screen's codes are compared using SHA1, 6
     * digits and 30 seconds.
     */
    private val alice = "otpauth://totp/Example:alice@example.com?secret=JBFHX9CSUMMI2IFV&issuer=Example"
    /**
     * Sets SHA256, 8 digits and a 60-second period, which codes() must be given to match what the
     * screen shows.
     */
    private val jana = "otpauth://totp/GitHub:jana?secret=GEZDGNBVGY3TQOJQ&issuer=GitHub&algorithm=SHA256&digits=8&period=60"
    private val store get() = App.appModule.dataStoreRepository

    /**
     * Grants the permission on the application's shadow, which the activity's next permission
     * check sees.
     */
    private fun grantCamera() = shadowOf(ApplicationProvider.getApplicationContext<App>()).grantPermissions(Manifest.permission.CAMERA)

    /**
     * The URIs go into the store before launch, so the list shows them the first time it opens.
     */
    private fun openCodes(vararg stored: String) {
        runBlocking { stored.forEach { store.addTotpCodeUri(it) } }
        launchUnlocked()
        compose.onNodeWithText(text(R.string.totp_codes_button)).performClick()
        compose.waitForIdle()
    }

    private fun openScanner() {
        compose.onNodeWithContentDescription(text(R.string.totp_codes_add_code)).performClick()
        compose.waitUntil(5_000) { shows(text(R.string.totp_qr_scanner_title)) }
    }

    /** Shows the scanner a QR code holding [content], as the camera would. */
    private fun scan(content: String) {
        // The hint shows only once the scanner is ready for frames.
        compose.waitUntil(5_000) { shows(text(R.string.totp_qr_scanner_hint)) }
        // Each module of the 400 by 400 matrix becomes one pixel: index it maps to column it % 400
        // and row it / 400, and a set module is opaque black while -1 is opaque white.
        val matrix = QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, 400, 400)
        val pixels = IntArray(400 * 400) { if (matrix[it % 400, it / 400]) 0xFF000000.toInt() else -1 }
        val frame: LuminanceSource = RGBLuminanceSource(400, 400, pixels)
        // offer must accept the frame; a false return fails the test here rather than in a later
        // wait.
        assertTrue(TotpQrScannerFrames.offer(frame))
        compose.waitForIdle()
    }

    /** The code for [secret] now or one period ago (the screen may not have ticked over yet). */
    private fun codes(secret: String, algorithm: HmacAlgorithm, digits: Int, period: Long): List<String> {
        // The secret is Base32-decoded first, unlike the student card's secret, and the period,
        // digits and algorithm must match the URI.
        val generator = TimeBasedOneTimePasswordGenerator(Base32().decode(secret), TimeBasedOneTimePasswordConfig(period, TimeUnit.SECONDS, digits, algorithm))
        // Subtracting period times 1000 ms gives the code of the previous period, for example
        // 60,000 ms back for a 60-second period.
        return listOf(0L, period * 1000).map { generator.generate(System.currentTimeMillis() - it) }
    }

    @Test
    fun scannedCodesAreSavedAndListedWithTheirCurrentCode() {
        openCodes()
        assertTrue(shows(text(R.string.totp_codes_empty)))
        openScanner()
        // Camera denied: the permission text and a way to the app's settings.
        val request = onActivity { shadowOf(it).lastRequestedPermission }
        // Answers the last permission request with a denial, as the system dialog would.
        onActivity { it.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED)) }
        compose.waitUntil(5_000) { shows(text(R.string.totp_qr_scanner_camera_permission)) }
        compose.onNodeWithText(text(R.string.totp_qr_scanner_open_settings)).performClick()
        // The settings button must start the app's details page in system settings.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(ApplicationProvider.getApplicationContext<App>()).nextStartedActivity.action)
        grantCamera() // granted there; back in the app the preview shows
        // Resuming makes the screen check the permission again; it is granted now, so the preview
        // shows.
        scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)

        scan(alice)
        // The new card's label is the URI's issuer and account in upper case.
        compose.waitUntil(5_000) { shows("EXAMPLE: ALICE@EXAMPLE.COM") }
        openScanner()
        scan(jana)
        compose.waitUntil(5_000) { shows("GITHUB: JANA") }
        // The stored URIs keep the order in which they were scanned.
        assertEquals(listOf(alice, jana), runBlocking { store.totpCodeUris.first() })
        assertTrue(codes("JBFHX9CSUMMI2IFV", HmacAlgorithm.SHA1, 6, 30).any { shows(it) })
        assertTrue(codes("GEZDGNBVGY3TQOJQ", HmacAlgorithm.SHA256, 8, 60).any { shows(it) })
    }

    @Test
    fun unknownCodeOffersTryAgainAndTheSameAccountShowsTheDuplicateDialog() {
        grantCamera()
        openCodes(alice)
        openScanner()
        // A QR code whose content is not an otpauth URI.
        scan("https://example.com/not-a-totp-code")
        compose.waitUntil(5_000) { shows(text(R.string.totp_qr_scanner_unknown_code)) }
        compose.onNodeWithText(text(R.string.totp_qr_scanner_try_again)).performClick()
        compose.waitUntil(5_000) { !shows(text(R.string.totp_qr_scanner_unknown_code)) }

        scan(alice)
        // Scanning an account that is already stored opens the duplicate dialog, while the list
        // still shows the stored card.
        compose.waitUntil(5_000) { shows(text(R.string.qr_totp_error_code_exists)) }
        assertTrue(shows("EXAMPLE: ALICE@EXAMPLE.COM"))
        compose.onNodeWithText(text(R.string.common_button_close)).performClick()
        compose.waitUntil(5_000) { !shows(text(R.string.qr_totp_error_code_exists)) }
        // The duplicate was not added: the store still holds one URI.
        assertEquals(listOf(alice), runBlocking { store.totpCodeUris.first() })
    }

    @Test
    fun swipingLeftRevealsDeleteNoSlidesBackAndYesRemoves() {
        openCodes(alice, jana)
        // The card is found by whichever of its two possible codes is on screen, taking the first
        // matching node.
        val card = compose.onAllNodesWithText(codes("JBFHX9CSUMMI2IFV", HmacAlgorithm.SHA1, 6, 30).first { shows(it) }).onFirst()
        val left = card.getBoundsInRoot().left
        card.performTouchInput { swipeLeft() }
        compose.waitForIdle()
        // The swipe slides the card left, revealing the delete control.
        assertTrue(card.getBoundsInRoot().left < left)
        compose.onAllNodesWithContentDescription(text(R.string.totp_codes_delete_confirm)).onFirst().performClick()
        // The message names the account as it appears in the URI's path, before any upper-casing.
        assertTrue(shows(text(R.string.totp_codes_delete_message, "Example:alice@example.com")))
        compose.onNodeWithText(text(R.string.common_button_no)).performClick()
        compose.waitForIdle()
        // No slides the card back to exactly where it started.
        assertEquals(left, card.getBoundsInRoot().left)

        card.performTouchInput { swipeLeft() }
        compose.onAllNodesWithContentDescription(text(R.string.totp_codes_delete_confirm)).onFirst().performClick()
        compose.onNodeWithText(text(R.string.common_button_yes)).performClick()
        compose.waitUntil(5_000) { !shows("EXAMPLE: ALICE@EXAMPLE.COM") }
        // Yes removes only alice; jana stays in the store.
        assertEquals(listOf(jana), runBlocking { store.totpCodeUris.first() })
    }

    @Test
    fun removingACodeKeepsAStoredListThatCannotBeRead() {
        val context = ApplicationProvider.getApplicationContext<App>()
        // The raw key under which the encrypted list is stored.
        val key = stringPreferencesKey("TOTP_CODES_ENCRYPTED")
        // As if encrypted with a key the key store no longer gives.
        val unreadable = Base64.encodeToString(ByteArray(40), Base64.NO_WRAP)
        runBlocking {
            context.dataStore.edit { it[key] = unreadable }
            // Removal must leave a stored list that cannot be read exactly as it was, rather than
            // overwriting it.
            store.removeTotpCodeUri(alice)
            assertEquals(unreadable, context.dataStore.data.first()[key])
        }
    }
}
