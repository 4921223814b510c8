/*
 * Starts a fresh install using the manifest's App class and native graphics, so the first screen
 * renders for a real screenshot. It checks that the WebView loads GENERAL_URL's login page with an
 * InstanceId header and that only notification permission is requested.
 */
package cz.calvavex.app

import android.Manifest
import cz.calvavex.app.di.GENERAL_URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start command: a fresh install with the manifest's own App; the first screen is saved as
 * target/screens/start.png.
 */
@Config(application = App::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartTest : AppTest() {
    @Test
    fun freshInstallShowsTheLoginPageAndAsksForNotifications() {
        launch()
        compose.waitUntil(10_000) { runCatching { webView() }.isSuccess }
        val shadow = shadowOf(webView())
        assertEquals("$GENERAL_URL/auth/login", shadow.lastLoadedUrl)
        // Only presence is checked; the header's value is not compared.
        assertNotNull(shadow.lastAdditionalHttpHeaders["InstanceId"])
        val request = onActivity { shadowOf(it).lastRequestedPermission }
        // The permission request must hold exactly one permission, for notifications.
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), request.requestedPermissions.toList())
        saveScreen("start")
    }
}
