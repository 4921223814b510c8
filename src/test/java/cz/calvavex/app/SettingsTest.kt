/*
 * Checks the settings screen after an unlocked launch, which shows the user's name and email from
 * the server. The language test picks Czech and first cancels, leaving English stored. It picks
 * Czech again and saves, which must store it and switch the application locale. The logout tests
 * confirm the dialog: on success the data is cleared and the login WebView returns, and on a
 * failed delete request an error dialog shows and the token is kept.
 */
package cz.calvavex.app

import android.content.Context
import androidx.appcompat.app.AppCompatDelegate
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import cz.calvavex.app.model.Language
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test

/** Settings: language, logout at the server and its failure. */
class SettingsTest : AppTest() {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * A getter, so each use reads what App.appModule holds at that moment rather than when the
     * test object was built.
     */
    private val store get() = App.appModule.dataStoreRepository

    /**
     * The name and email come from the server's profile, so their presence also shows that
     * settings loaded its data.
     */
    private fun openSettings() {
        launchUnlocked()
        compose.onNodeWithContentDescription(text(R.string.content_description_settings)).performClick()
        compose.onNodeWithText(server.name).assertExists()
        compose.onNodeWithText(server.email).assertExists()
    }

    @Test
    fun languageSaveAppliesCancelKeeps() {
        openSettings()
        compose.onNodeWithText(text(R.string.language)).performClick()
        // The language rows are labelled as the localized name followed by the tag in parentheses.
        compose.onNodeWithText("${text(R.string.czech)} (cs)").performClick()
        // Cancel must discard the pick: the store still says English.
        compose.onNodeWithText(text(R.string.cancel)).performClick()
        assertEquals(Language.ENGLISH, runBlocking { store.language.first() })
        compose.onNodeWithText(text(R.string.language)).performClick()
        compose.onNodeWithText("${text(R.string.czech)} (cs)").performClick()
        compose.onNodeWithText(text(R.string.save)).performClick()
        // Waits until the saved tag "cs" is shown as the current language.
        compose.waitUntil(10_000) { runCatching { compose.onNodeWithText("cs").assertExists() }.isSuccess }
        assertEquals(Language.CZECH, runBlocking { store.language.first() })
        // Saving must also apply the language through AppCompat's per-app locales.
        assertEquals("cs", AppCompatDelegate.getApplicationLocales().toLanguageTags())
    }

    @Test
    fun logoutSuccessClearsDataAndShowsLogin() {
        openSettings()
        compose.onNodeWithText(text(R.string.logout)).performScrollTo().performClick()
        // The confirmation lists the scratch codes joined by ", ", as the formatted string
        // resource expects.
        compose.onNodeWithText(context.getString(R.string.logout_dialog_text, server.scratchCodes.joinToString(", "))).assertExists()
        compose.onNodeWithText(text(R.string.common_button_yes)).performClick()
        compose.waitUntil(10_000) { runCatching { webView() }.isSuccess }
        // Exactly one delete request reached the server.
        assertEquals(1, server.recorded("auth/delete").size)
        assertNull(runBlocking { store.bearerToken.first() })
        assertNull(runBlocking { store.totpInfo.first() })
    }

    @Test
    fun logoutFailureShowsErrorDialog() {
        // Armed before settings open, so the first auth/delete request, the one the logout makes,
        // fails.
        server.failNext("auth/delete")
        openSettings()
        compose.onNodeWithText(text(R.string.logout)).performScrollTo().performClick()
        compose.onNodeWithText(text(R.string.common_button_yes)).performClick()
        compose.waitUntil(10_000) { runCatching { compose.onNodeWithText(text(R.string.logout_dialog_error_text)).assertExists() }.isSuccess }
        compose.onNodeWithText(text(R.string.error)).assertExists()
        compose.onNodeWithText(text(R.string.common_button_close)).performClick()
        // Closing the error leaves the user on settings, still logged in with the bearer token
        // kept.
        compose.onNodeWithText(text(R.string.pin_change)).assertExists()
        assertNotNull(runBlocking { store.bearerToken.first() })
    }
}
