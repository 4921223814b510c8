package cz.calvavex.app

import androidx.compose.ui.test.onNodeWithText
import cz.calvavex.app.di.GENERAL_URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** The README's start command: the first screen of a fresh install, saved as target/screens/start.png. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartTest : AppTest() {
    @Test
    fun freshInstallShowsTheLoginPage() {
        launch()
        compose.waitUntil(10_000) { runCatching { webView() }.isSuccess }
        val shadow = shadowOf(webView())
        assertEquals("$GENERAL_URL/auth/login", shadow.lastLoadedUrl)
        assertNotNull(shadow.lastAdditionalHttpHeaders["InstanceId"])
        saveScreen("start")
    }
}
