package cz.calvavex.app

import android.app.NotificationManager
import android.content.Context
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/** The Authentication tab: the user, the TOTP code and a pending login request, confirmed or cancelled. */
class AuthenticationTabTest : AppTest() {
    private val context = ApplicationProvider.getApplicationContext<Context>()


    /** Lets the app's clock run until its next poll of login_requests reaches the server. */
    private fun nextPoll() {
        val polls = server.recorded("login_requests").size
        compose.waitUntil(10_000) {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
            server.recorded("login_requests").size > polls
        }
    }

    @Test
    fun confirmSendsAFreshCodeAndTheRequestIsGone() {
        val channelId = server.addLoginRequest(application = "Moodle")
        PushNotificationService().showNotification("Login", "Moodle asks", null)
        launchUnlocked()
        compose.waitUntil(10_000) { shows(context.getString(R.string.confirmation)) }
        assertTrue(shows(server.name) && shows(server.email) && shows("Moodle") && shows("192.0.2.15"))
        compose.onNodeWithText(context.getString(R.string.confirmation)).performClick()
        compose.waitUntil(10_000) { shows(context.getString(R.string.no_verification)) }
        assertEquals(listOf(channelId), server.confirmedChannelIds)
        assertEquals(channelId, runBlocking { App.appModule.dataStoreRepository.lastSucessFullRequestChannelId.first() })
        assertTrue(shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications.isEmpty())
        // The server offers the confirmed request again: the app does not show it (two polls: the second proves the first was handled).
        server.addLoginRequest(channelId = channelId)
        repeat(2) { nextPoll() }
        compose.waitForIdle()
        assertTrue(shows(context.getString(R.string.no_verification)))
    }

    @Test
    fun cancelRejectsTheRequest() {
        val channelId = server.addLoginRequest()
        launchUnlocked()
        compose.waitUntil(10_000) { shows(context.getString(R.string.cancel)) }
        compose.onNodeWithText(context.getString(R.string.cancel)).performScrollTo().performClick()
        compose.waitUntil(10_000) { shows(context.getString(R.string.no_verification)) }
        assertEquals(listOf(channelId), server.cancelledChannelIds)
        assertTrue(server.pendingRequests.isEmpty())
    }

    @Test
    fun theCodeTimerFollowsTheClocksTotpWindow() {
        // Started 3 to 25 s into a 30 s window, a timer counting from zero is seconds off the clock.
        while (System.currentTimeMillis() / 1000 % 30 !in 3..25) Thread.sleep(100)
        launchUnlocked()
        val timer = compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsProperties.ProgressBarRangeInfo))
            .fetchSemanticsNode().config[SemanticsProperties.ProgressBarRangeInfo].current
        val clock = System.currentTimeMillis() % 30_000 / 30_000f
        assertEquals(clock, timer, 2 / 30f)
    }

    @Test
    fun aUserNotAllowedSeesTheError() {
        server.notAllowed = true
        launchUnlocked()
        compose.waitUntil(10_000) { shows(context.getString(R.string.error_not_allowed)) }
    }
}
