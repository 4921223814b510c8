/*
 * Tests the student cards tab, with native graphics so that the drawn QR code and the screenshot
 * hold real pixels. The first test checks the order and actions of the stored cards and that they
 * are stored encrypted. It then decodes the QR dialog against the TOTP codes for now and one step
 * earlier, and closes the dialog by an outside tap and by its button. The second gives the second
 * card a two-day offline validity and checks its detail screen, the cached photo and the way to
 * Settings. The third shows cached cards when fetching fails and clears them on a not-allowed
 * refresh.
 */
package cz.calvavex.app

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.test.core.app.ApplicationProvider
import coil.memory.MemoryCache
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import cz.calvavex.app.data.DataStoreRepositoryImpl
import cz.calvavex.app.di.dataStore
import cz.calvavex.app.ui.studentCards.StudentCardAction
import cz.calvavex.app.ui.studentCards.StudentCardType
import cz.calvavex.app.utils.dateFormat
import dev.turingcomplete.kotlinonetimepassword.GoogleAuthenticator
import java.time.ZoneId
import java.util.Date
import kotlin.time.Duration.Companion.days
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.last
import kotlinx.coroutines.runBlocking
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.datetime.toJavaInstant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

/** The student cards tab against the stand-in's two cards (1001 valid ISIC, 1002 expired STUD). */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StudentCardsTest : AppTest() {
    /**
     * The card pager is found as the node that can scroll to an index; a left swipe moves to the
     * next card.
     */
    private fun swipeToNextCard() = compose.onNode(hasScrollToIndexAction()).performTouchInput { swipeLeft() }
    private val store get() = App.appModule.dataStoreRepository

    private fun openCardsTab() {
        compose.onNodeWithText(text(R.string.student_cards_tab)).performClick()
        // The details title only shows once the cards have loaded.
        compose.waitUntil(10_000) { shows(text(R.string.student_cards_details_title)) }
    }

    /** The QR code the view draws. */
    private fun decodeQr(view: View): String {
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
        val pixels = IntArray(bitmap.width * bitmap.height).also { bitmap.getPixels(it, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height) }
        return QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bitmap.width, bitmap.height, pixels)))).text
    }

    @Test
    fun listsTheCardsStoresThemEncryptedAndShowsTheQrCode() {
        launchUnlocked()
        openCardsTab()
        // The !! fails the test if no cards were stored.
        val stored = runBlocking { store.studentCards.first() }!!
        assertEquals(listOf(StudentCardType.ISIC, StudentCardType.STUD), stored.map { it.cardType })
        // The valid card offers its QR code, and the expired one offers a refresh.
        assertEquals(listOf(StudentCardAction.ShowQrCode, StudentCardAction.RefreshData), stored.map { it.action })
        assertEquals("${server.url}/student_cards2/1001/photo", stored[0].photoUrl)
        val raw = runBlocking { ApplicationProvider.getApplicationContext<Context>().dataStore.data.first() }
        // Checks that the raw encrypted preference does not contain a plain-text value from the
        // card data.
        assertFalse(raw[DataStoreRepositoryImpl.STUDENT_CARDS_ENCRYPTED]!!.contains("Charles University"))

        val showQr = text(R.string.student_cards_action_show_qr)
        compose.onNodeWithText(showQr).performClick()
        compose.waitUntil(10_000) { compose.onAllNodes(hasContentDescription(text(R.string.qr_code_title))).fetchSemanticsNodes().isNotEmpty() }
        // The card's TOTP secret is used as raw bytes, not decoded from Base32.
        val totp = GoogleAuthenticator(server.cards[0].totpSecret!!.toByteArray())
        // The code for now and the one 30 seconds earlier: the dialog may have drawn its code just
        // before a 30-second step ended.
        val expected = listOf(0L, 30_000L).map { "https://cards.example/verify?card=1001&totp=" + totp.generate(Date(System.currentTimeMillis() - it)) }
        // The QR code is drawn in a separate dialog window, so its decor view is decoded rather
        // than the activity's.
        val qr = decodeQr(ShadowDialog.getLatestDialog().window!!.decorView)
        assertTrue("$qr not in $expected", qr in expected)

        // A tap outside the code closes the dialog; so does its close icon (the dialog's only button).
        compose.onNode(isDialog()).performTouchInput { click(Offset(10f, 10f)) }
        compose.waitUntil(5_000) { compose.onAllNodes(isDialog()).fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithText(showQr).performClick()
        // The close control is the only node with the Button role inside the dialog, so this
        // matcher finds exactly one.
        compose.onNode(hasAnyAncestor(isDialog()) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Button)).performClick()
        compose.waitUntil(5_000) { compose.onAllNodes(isDialog()).fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun cardDetailShowsTheVerticalCardAndReachesSettings() {
        // Two days of offline validity minus the seconds the test takes leaves 1 day and
        // 23-point-something hours, shown as "1d 23h".
        server.cards[1] = server.card(cardId = 1002, typeCode = "STUD", typeName = "Student card", offlineValidTo = Clock.System.now() + 2.days)
        val card = server.cards[1]
        launchUnlocked()
        openCardsTab()
        swipeToNextCard()
        compose.onNodeWithText(text(R.string.student_cards_action_card_detail)).performClick()
        compose.waitUntil(10_000) { shows(text(R.string.student_cards_validity_expires_in, "1d 23h"), substring = true) }
        // Formats validFrom in the device's zone with the app's own dateFormat, so the string
        // matches what the screen shows.
        val validFrom = Instant.parse(card.validFrom!!).toJavaInstant().atZone(ZoneId.systemDefault()).format(dateFormat)
        listOf(server.name, "Charles University", "100077", card.escEsi!!, validFrom).forEach { assertTrue(it, shows(it)) }
        val photoUrl = "${server.url}/student_cards2/1002/photo"
        // The photo is fetched through Coil and kept in memory under its URL; waiting for the
        // cache entry means it has loaded.
        compose.waitUntil(10_000) { App.appModule.studentCardImageLoader.memoryCache?.get(MemoryCache.Key(photoUrl)) != null }
        // Exactly one photo request is recorded, so the photo was fetched only once.
        assertEquals(1, server.recorded("student_cards2/photo").size)
        compose.waitForIdle()
        saveScreen("student-card-detail")

        // The top bar holds the way back and, last, Settings.
        compose.onAllNodes(SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Button)).onLast().performClick()
        compose.waitUntil(10_000) { shows(text(R.string.pin_change)) }
    }

    @Test
    fun storedCardsShowWhenTheServerFailsAnd403ClearsThem() {
        storeLogin()
        // Collecting to the last emission lets the repository finish fetching and storing the
        // cards before the app starts.
        runBlocking { App.appModule.studentCardsRepository.getStudentCards().last() } // an earlier visit stored the cards
        // Only the fetch made after launch fails.
        server.failNext("student_cards")
        launch()
        typePin(PIN)
        openCardsTab()
        // Two requests: the one at setup and the failed one after launch; the QR action still
        // shows, taken from the stored cards.
        compose.waitUntil(10_000) { server.recorded("student_cards").size == 2 && shows(text(R.string.student_cards_action_show_qr)) }

        swipeToNextCard() // the expired card offers Refresh instead of its QR code
        compose.waitUntil(5_000) { !shows(text(R.string.student_cards_action_show_qr)) }
        // Makes the server refuse the refresh as not allowed.
        server.notAllowed = true
        compose.onNodeWithText(text(R.string.student_cards_action_refresh)).performClick()
        compose.waitUntil(10_000) { shows(text(R.string.error_not_allowed)) }
        // The third request is the refresh; after it the stored cards are gone and the user's name
        // is no longer on screen.
        assertEquals(3, server.recorded("student_cards").size)
        assertNull(runBlocking { store.studentCards.first() })
        assertFalse(shows(server.name))
    }
}
