/*
 * Checks the browser sign-in: once the WebView flow finishes, the tokens and TOTP info reach the
 * data store and the create-PIN screen shows. The second test makes the sign-in page fail, then
 * login_result. Each failure must show the apology, and the Login button must start sign-in again
 * until it succeeds. Failures are armed on the server with failNext before the request they hit.
 */
package cz.calvavex.app

import android.content.Context
import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.test.core.app.ApplicationProvider
import cz.calvavex.app.di.dataStore
import cz.calvavex.app.model.TotpInfoDto
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class LoginTest : AppTest() {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * Compared verbatim, so it must match the app's text character for character, spelling
     * included.
     */
    private val apology = "Omlouváme se, nepodařilo se načíst přihlašovací obrazovku, zkuzte to prosím znovu."

    private fun waitForText(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Waits for the WebView to exist, then lets playBrowser drive it through sign-in.
     */
    private fun startLogin() {
        compose.waitUntil(10_000) { runCatching { webView() }.isSuccess }
        playBrowser()
    }

    @Test
    fun signingInStoresTokensAndTotpInfoAndShowsCreatePin() {
        launch()
        startLogin()
        waitForText(context.getString(R.string.create_pin_text))

        // The stand-in answers login_result only for the login token of the redirect, sent as bearer.
        assertEquals(1, server.recorded("auth/login_result").size)
        val store = App.appModule.dataStoreRepository
        runBlocking {
            // The stored bearer and refresh tokens must equal the ones the server handed out in
            // this run.
            assertEquals(server.currentIdToken, store.bearerToken.first())
            assertEquals(server.currentRefreshToken, store.refreshToken.first())
            assertEquals(TotpInfoDto(server.scratchCodes, server.totpSecret), store.totpInfo.first())
            // The !! fails the test if the encrypted preference is missing; its raw string must
            // not contain the TOTP secret in plain text.
            val raw = context.dataStore.data.first()[stringPreferencesKey("TOTP_INFO_ENCRYPTED")]!!
            assertFalse(raw.contains(server.totpSecret))
        }
    }

    @Test
    fun aFailedPageOrLoginResultShowsTheApologyAndLoginTriesAgain() {
        launch()
        compose.waitUntil(10_000) { runCatching { webView() }.isSuccess }
        // The sign-in page answers 500: the WebView reports an HTTP error for its main frame.
        server.failNext("auth/login")
        val view = webView()
        val page = Uri.parse(shadowOf(view).lastLoadedUrl)
        // Requests the loaded URL directly so that the failure armed above is what answers, and
        // its status code is what the error callback receives.
        val status = java.net.URL(page.toString()).openConnection().let { (it as java.net.HttpURLConnection).responseCode }
        // A minimal GET request marked as the main frame, the only kind of request whose HTTP
        // error the app treats as a failed login page.
        val request = object : WebResourceRequest {
            override fun getUrl() = page
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        // Calls the WebView client's callback directly, on the activity's thread, as a real
        // WebView would on an error response.
        onActivity { shadowOf(view).webViewClient.onReceivedHttpError(view, request, WebResourceResponse("text/html", "utf-8", status, "Server Error", null, null)) }
        waitForText(apology)

        compose.onNodeWithText(context.getString(R.string.login)).performClick()
        // Armed before startLogin, so the login_result call made after the browser redirect is the
        // request that fails.
        server.failNext("auth/login_result")
        startLogin()
        waitForText(apology)

        compose.onNodeWithText(context.getString(R.string.login)).performClick()
        // No failure is armed this time, so the third attempt reaches the create-PIN screen.
        startLogin()
        waitForText(context.getString(R.string.create_pin_text))
    }
}
