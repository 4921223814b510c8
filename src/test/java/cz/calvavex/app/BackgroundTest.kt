package cz.calvavex.app

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.RemoteMessage
import cz.calvavex.app.model.Language
import cz.calvavex.app.stub.ServerStandIn
import cz.calvavex.app.update.AppUpdateChecker
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Push messages, the token workers, the token refresh on 401 and the update notice. */
class BackgroundTest : AppTest() {
    private val app = ApplicationProvider.getApplicationContext<App>()
    private val store get() = App.appModule.dataStoreRepository


    private fun deliver(intent: Intent) =
        onActivity { InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, Intent(intent)) }

    @Test
    fun aPushShowsTheNotificationAndBringsTheRequest() {
        launchUnlocked()
        compose.onNodeWithText(app.getString(R.string.student_cards_tab)).performClick()
        server.addLoginRequest(application = "Moodle")
        Robolectric.buildService(PushNotificationService::class.java, RemoteMessage("New login", "Moodle asks").toIntent())
            .create().startCommand(0, 1)
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("calvavex_notification", notification.channelId)
        assertEquals("New login", notification.extras.getString("android.title"))
        assertEquals("Moodle asks", notification.extras.getString("android.text"))
        assertEquals("new_request_update", shadowOf(app).nextStartedActivity.action)
        // Tapping the notification opens the Authentication tab, which fetches the request at once.
        val tapped = shadowOf(notification.contentIntent).savedIntent
        assertEquals("new_request", tapped.action)
        deliver(tapped)
        compose.waitUntil(10_000) { shows("Moodle") && shows(app.getString(R.string.confirmation)) }
    }

    @Test
    fun appStartRunsTheTokenWorkers() {
        storeLogin()
        runBlocking { store.saveLanguage(Language.CZECH) }
        val oldBearer = server.currentIdToken
        app.onCreate() // the app starting: TestApp runs its work through WorkManager's test driver
        val driver = WorkManagerTestInitHelper.getTestDriver(app)!!
        for (name in listOf("update_pushnotification_worker", "update_onetime_refresh_token_worker")) {
            WorkManager.getInstance(app).getWorkInfosForUniqueWork(name).get().forEach { driver.setAllConstraintsMet(it.id) }
        }
        val instanceId = FirebaseMessaging.getInstance().token.result
        assertEquals(listOf(ServerStandIn.TokenUpdate(instanceId, "cs")), server.tokenUpdates)
        assertNotEquals(oldBearer, server.currentIdToken)
        assertEquals(server.currentIdToken, runBlocking { store.bearerToken.first() })
        assertEquals(server.currentRefreshToken, runBlocking { store.refreshToken.first() })
    }

    @Test
    fun anExpiredTokenIsRefreshedOnceAndTheCallRetried() {
        storeLogin()
        server.expireTokens()
        launch()
        typePin(PIN)
        // The expired call and its retry: the retry is sent only after the new tokens are stored.
        compose.waitUntil(10_000) { server.recorded("login_requests").size >= 2 && shows(app.getString(R.string.no_verification)) }
        assertEquals(1, server.recorded("auth/refresh_token").size)
        assertEquals(server.currentIdToken, runBlocking { store.bearerToken.first() })
        val (expired, retried) = server.recorded("login_requests").map { it.headers }
        assertNotEquals(expired["Authorization"], retried["Authorization"])
        assertEquals("Bearer ${server.currentIdToken}", retried["Authorization"])
        assertEquals("application/json", retried["Accept"])
        assertEquals("application/json; charset=UTF-8", retried["Content-Type"])
        assertEquals(FirebaseMessaging.getInstance().token.result, retried["InstanceId"])
    }

    @Test
    fun aNewerVersionInTheStoreShowsTheUpdateNotice() {
        AppUpdateChecker.appUpdateManagerFactory = { FakeAppUpdateManager(it).apply { setUpdateAvailable(versionCode + 1) } }
        try {
            launch()
            compose.waitUntil(10_000) { shows(app.getString(R.string.new_version_text)) }
            compose.onNodeWithText(app.getString(R.string.to_store)).performClick()
            assertEquals("market://details?id=cz.calvavex.app", shadowOf(app).nextStartedActivity.dataString)
        } finally {
            AppUpdateChecker.appUpdateManagerFactory = AppUpdateManagerFactory::create
        }
    }
}
