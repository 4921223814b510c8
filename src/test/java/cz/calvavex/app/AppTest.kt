package cz.calvavex.app

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import cz.calvavex.app.stub.ServerStandIn
import cz.calvavex.app.ui.MainActivity
import cz.calvavex.app.model.LoginResultDto
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File

/**
 * A fresh install of the app against a fresh server stand-in; tests drive MainActivity as its user would.
 */
@RunWith(AndroidJUnit4::class)
@Config(application = TestApp::class)
abstract class AppTest {
    companion object {
        const val PIN = "1357"
    }

    @get:Rule
    val compose = createEmptyComposeRule()

    lateinit var server: ServerStandIn
    lateinit var scenario: ActivityScenario<MainActivity>

    @Before
    fun freshInstall() {
        server = ServerStandIn.fresh()
        // DataStore keeps one instance per JVM: what an earlier test stored must not leak into this one.
        runBlocking { App.appModule.dataStoreRepository.cleanAll() }
    }

    @After
    fun close() {
        if (::scenario.isInitialized) scenario.close()
    }

    fun launch(): ActivityScenario<MainActivity> =
        ActivityScenario.launch(MainActivity::class.java).also { scenario = it; compose.waitForIdle() }

    fun <T> onActivity(block: (MainActivity) -> T): T {
        var result: T? = null
        scenario.onActivity { result = block(it) }
        @Suppress("UNCHECKED_CAST")
        return result as T
    }

    fun webView(): WebView = onActivity { find(it.window.decorView) }!!

    private fun find(view: View): WebView? = when (view) {
        is WebView -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it)) }
        else -> null
    }

    /** Plays the browser: loads what the WebView was told to load from the stand-in and hands on its redirect. */
    fun playBrowser() {
        val view = webView()
        val shadow = shadowOf(view)
        val request = Request.Builder().url(shadow.lastLoadedUrl)
        shadow.lastAdditionalHttpHeaders?.forEach { (name, value) -> request.header(name, value) }
        val response = OkHttpClient.Builder().followRedirects(false).build().newCall(request.build()).execute()
        val location = response.use { it.header("Location") }!!
        onActivity { shadow.webViewClient.shouldOverrideUrlLoading(view, location) }
        compose.waitForIdle()
    }

    /**
     * What a finished login and PIN set-up leave on the device, got from the stand-in the way the app gets it:
     * the tokens, the TOTP info and the PIN. Call before [launch]; the app then starts on the PIN lock.
     */
    fun storeLogin(pin: String = PIN) = runBlocking {
        val client = OkHttpClient.Builder().followRedirects(false).build()
        val redirect = client.newCall(Request.Builder().url("${server.url}/auth/login").build()).execute()
            .use { it.header("Location")!! }
        val login = Request.Builder().url("${server.url}/auth/login_result")
            .header("Authorization", "Bearer ${redirect.substringAfter("token=")}").post(ByteArray(0).toRequestBody()).build()
        val result = client.newCall(login).execute().use {
            Json { ignoreUnknownKeys = true }.decodeFromString(LoginResultDto.serializer(), it.body!!.string())
        }
        with(App.appModule.dataStoreRepository) {
            saveBearerToken(result.jwtPair!!.idToken)
            saveRefreshToken(result.jwtPair!!.refrestToken)
            saveTotpInfo(result.totpInfo)
            savePin(pin)
            saveTutorialCompleted(true)
        }
    }

    fun text(id: Int, vararg args: Any): String = ApplicationProvider.getApplicationContext<Context>().getString(id, *args)

    fun shows(text: String, substring: Boolean = false) =
        compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()

    /** Types [pin] on the PIN keyboard. */
    fun typePin(pin: String) {
        pin.forEach { compose.onNodeWithText(it.toString()).performClick() }
        compose.waitForIdle()
    }

    /** Starts a signed-in user's app and unlocks it: the main screen shows. */
    fun launchUnlocked() {
        storeLogin()
        launch()
        typePin(PIN)
    }

    /** Draws the activity's window into target/screens/NAME.png. */
    fun saveScreen(name: String) = onActivity {
        val view = it.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File(System.getProperty("security.screens", "target/screens"), "$name.png")
        file.parentFile!!.mkdirs()
        file.outputStream().use { out -> bitmap.compress(Bitmap.CompressFormat.PNG, 100, out) }
    }
}
