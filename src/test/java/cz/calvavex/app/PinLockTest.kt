/*
 * Exercises the PIN lock that guards a stored login. The tests cover a partly typed PIN surviving
 * Back, locking again after pause and resume, a wrong PIN rejected with reject haptics, unlocking
 * through a successful biometric prompt, and changing the PIN. The lock is found by its prompt
 * text and the main screen by its settings icon. Most tests call storeLogin or launchUnlocked
 * before anything else, so the app opens on the lock or past it. All the waits are bounded by
 * waitUntil timeouts, so a screen that never shows fails the test.
 */
package cz.calvavex.app

import android.content.Context
import android.hardware.biometrics.BiometricManager
import android.view.HapticFeedbackConstants
import android.view.ViewGroup
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt

/** The PIN lock: unlock, wrong PIN, lock on pause, biometric unlock, PIN change. */
class PinLockTest : AppTest() {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * Exactly one node may show the prompt; onNodeWithText fails on zero or several matches when
     * asserted.
     */
    private fun onPinScreen() = compose.onNodeWithText(text(R.string.insert_pin))
    private fun onMainScreen() = compose.onNodeWithContentDescription(text(R.string.content_description_settings))

    /** Pauses and resumes the app, as leaving it and coming back does. */
    private fun pauseAndResume() {
        // Moving down to STARTED pauses the activity without stopping it; resuming afterwards is
        // what the lock reacts to.
        scenario.moveToState(Lifecycle.State.STARTED)
        scenario.moveToState(Lifecycle.State.RESUMED)
        // Lets recomposition finish before the caller asserts on the screen.
        compose.waitForIdle()
    }

    @Test
    fun rightPinUnlocksBackDoesNothingAndPauseLocksAgain() {
        // Stored before launch, so the app opens on the PIN lock rather than the login page.
        storeLogin()
        launch()
        typePin(PIN.take(2))
        // Back neither leaves the lock nor clears the digits typed so far.
        onActivity { it.onBackPressedDispatcher.onBackPressed() }
        onPinScreen().assertExists()
        typePin(PIN.drop(2))
        // Clicking the settings icon both shows that the lock is gone and opens settings, where
        // the PIN change entry is.
        onMainScreen().performClick()
        compose.onNodeWithText(text(R.string.pin_change)).assertExists()
        pauseAndResume()
        onPinScreen().assertExists()
        typePin(PIN)
        compose.onNodeWithText(text(R.string.pin_change)).assertExists()
    }

    @Test
    fun wrongFourthDigitShakesAndClears() {
        storeLogin()
        launch()
        // Four digits that differ from PIN; the fourth completes the entry, which is then
        // rejected.
        typePin("1358")
        // Takes the first child of the first child of the content view, the view on which this
        // test expects the haptic feedback.
        val composeView = onActivity { (it.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup).getChildAt(0) }
        // REJECT is the feedback the lock gives with its shake on a wrong PIN.
        assertEquals(HapticFeedbackConstants.REJECT, shadowOf(composeView).lastHapticFeedbackPerformed())
        onPinScreen().assertExists()
        onMainScreen().assertDoesNotExist()
        // The cleared entry accepts the right PIN straight after the rejection.
        typePin(PIN)
        onMainScreen().assertExists()
    }

    @Test
    fun biometricSuccessUnlocks() {
        // Makes BiometricManager report that authentication is possible; this has to happen before
        // launch, when the app decides whether to prompt.
        Shadow.extract<ShadowBiometricManager>(context.getSystemService(BiometricManager::class.java)).setCanAuthenticate(true)
        storeLogin()
        runBlocking { App.appModule.dataStoreRepository.saveBiometricAuth(true) }
        launch()
        // The prompt appears on its own at launch, and the main screen must stay hidden while it
        // is open.
        compose.waitUntil(5_000) { ShadowBiometricPrompt.getCurrentPrompt() != null }
        onMainScreen().assertDoesNotExist()
        // Robolectric completes the open session as a success, which alone must unlock the app.
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        compose.waitUntil(5_000) { runCatching { onMainScreen().assertExists() }.isSuccess }
    }

    @Test
    fun changePinReplacesTheOldOne() {
        launchUnlocked()
        onMainScreen().performClick()
        compose.onNodeWithText(text(R.string.pin_change)).performScrollTo().performClick()
        // Confirms the change dialog; the old PIN is then asked for before a new one can be set.
        compose.onNodeWithText(text(R.string.common_button_yes)).performClick()
        compose.waitForIdle()
        typePin(PIN)
        compose.onNodeWithText(text(R.string.create_pin_text)).assertExists()
        typePin("2468")
        // Enter, at index 1 of the keyboard icons, moves to the confirmation step.
        compose.onAllNodesWithContentDescription("keyboardKey")[1].performClick()
        compose.onNodeWithText(text(R.string.create_pin_again_text)).assertExists()
        typePin("2468")
        // The new PIN is written to the store before the screen returns.
        compose.waitUntil(5_000) { compose.onAllNodesWithText(text(R.string.pin_change)).fetchSemanticsNodes().isNotEmpty() }
        // The store already holds the new PIN once the settings screen is back.
        assertEquals("2468", runBlocking { App.appModule.dataStoreRepository.currentPin.first() })
        pauseAndResume()
        // After relocking, the old PIN is rejected and the prompt stays.
        typePin(PIN)
        onPinScreen().assertExists()
        typePin("2468")
        compose.onNodeWithText(text(R.string.pin_change)).assertExists()
    }
}
