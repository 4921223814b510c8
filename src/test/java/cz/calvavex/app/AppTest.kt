package cz.calvavex.app

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import cz.calvavex.app.stub.ServerStandIn
import cz.calvavex.app.ui.MainActivity
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import java.io.File

/**
 * A fresh install of the app against a fresh server stand-in; tests drive MainActivity as its user would.
 */
@RunWith(AndroidJUnit4::class)
abstract class AppTest {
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
