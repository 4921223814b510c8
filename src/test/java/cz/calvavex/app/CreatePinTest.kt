/*
 * Drives PIN creation through the Compose UI after a browser login and checks what reaches the
 * data store. The first test builds a PIN with the Delete and Enter keys, confirms it, checks the
 * scratch codes and that the raw preference does not hold the PIN in plain text. It then restarts
 * twice, through the tutorial and the PIN unlock, and finally expects only the PIN prompt. The
 * second test confirms with different digits and expects creation to start over with nothing
 * saved. The helpers poll for string resources for up to ten seconds.
 */
package cz.calvavex.app

import android.content.Context
import androidx.compose.ui.test.assertHasClickAction
import androidx.compose.ui.test.assertHasNoClickAction
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.test.core.app.ApplicationProvider
import cz.calvavex.app.di.dataStore
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowLooper

class CreatePinTest : AppTest() {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val store = App.appModule.dataStoreRepository

    /**
     * Resolves the resource id to its text and polls until at least one node shows it; waitUntil
     * fails the test if ten seconds pass first.
     */
    private fun waitForText(id: Int) = context.getString(id).let { text ->
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
    }

    /**
     * Checks once, without waiting, so it only means something after a wait has let the screen
     * settle.
     */
    private fun shows(id: Int) = compose.onAllNodesWithText(context.getString(id)).fetchSemanticsNodes().isNotEmpty()

    // The keyboard's last row: Delete, 0, Enter; both icons are described as "keyboardKey".
    private fun key(index: Int) = compose.onAllNodesWithContentDescription("keyboardKey")[index]

    /**
     * The WebView must exist before playBrowser can drive it; returns only once the create-PIN
     * prompt is on screen.
     */
    private fun logIn() {
        launch()
        compose.waitUntil(10_000) { runCatching { webView() }.isSuccess }
        playBrowser()
        waitForText(R.string.create_pin_text)
    }

    /**
     * Closing the scenario first means the next launch builds a new activity, while the data store
     * keeps what was saved.
     */
    private fun restart() {
        scenario.close()
        launch()
    }

    @Test
    fun createPinThenTutorialToMainAndRestartShowsPinLock() {
        logIn()
        typePin("135")
        // With three digits typed, Enter (index 1) has no click action.
        key(1).assertHasNoClickAction()
        typePin("8")
        // Delete removes the 8, and the 7 below makes the entry 1357, which the confirmation with
        // PIN must repeat for the save to go through.
        key(0).performClick()
        typePin("7")
        key(1).assertHasClickAction().performClick()
        waitForText(R.string.create_pin_again_text)
        typePin(PIN)
        waitForText(R.string.scratch_codes)
        // Every scratch code the server issued must appear as text.
        server.scratchCodes.forEach { compose.onNodeWithText(it.toString()).assertExists() }
        runBlocking {
            assertEquals(PIN, store.currentPin.first())
            // The !! fails the test if no "PIN" preference was written; its raw value must not
            // contain the PIN's digits.
            assertFalse(context.dataStore.data.first()[stringPreferencesKey("PIN")]!!.contains(PIN))
        }

        // The tutorial is not completed yet, so the restarted app opens on the scratch codes
        // again.
        restart()
        waitForText(R.string.scratch_codes)
        compose.onNodeWithText(context.getString(R.string.next)).performClick()
        waitForText(R.string.activate)
        compose.onNodeWithText(context.getString(R.string.activate)).performClick()
        // Once the finished tutorial is stored the app starts over on the main screen; the PIN is typed after that.
        compose.waitUntil(10_000) { ShadowLooper.idleMainLooper(); runBlocking { store.isTutorialCompleted.first() } }
        // The restarted app is not yet unlocked: the main screen asks for the PIN first.
        waitForText(R.string.insert_pin)
        typePin(PIN)
        val settings = context.getString(R.string.content_description_settings)
        compose.waitUntil(10_000) { compose.onAllNodesWithContentDescription(settings).fetchSemanticsNodes().isNotEmpty() }
        // Activating at the end of the tutorial must have turned biometric auth on as well as
        // storing the completed tutorial.
        runBlocking { assertTrue(store.biometricAuth.first() && store.isTutorialCompleted.first()) }

        restart()
        waitForText(R.string.insert_pin)
        // Once the PIN prompt shows, neither the creation screen nor the scratch codes may appear.
        assertFalse(shows(R.string.create_pin_text) || shows(R.string.scratch_codes))
    }

    @Test
    fun aDifferentSecondEntryShakesAndStartsOver() {
        logIn()
        typePin(PIN)
        // Enter after the first four digits moves to the confirmation step.
        key(1).performClick()
        waitForText(R.string.create_pin_again_text)
        // A confirmation that differs sends the flow back to the first entry with the digits
        // cleared, so Enter is disabled again.
        typePin("2468")
        waitForText(R.string.create_pin_text)
        key(1).assertHasNoClickAction()
        // Nothing was saved: the store still reads "Unknown", the value this test expects when no
        // PIN was set.
        runBlocking { assertEquals("Unknown", store.currentPin.first()) }
    }
}
