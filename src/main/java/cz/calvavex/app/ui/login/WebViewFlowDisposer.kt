/*
 * Runs when the login WebView's composition effect is disposed. It encodes the recorded URL list
 * as a JSON array and logs it to Firebase Analytics under a success or failure event. It also
 * writes the list to Crashlytics and prints it. Last, it removes the lifecycle observer.
 */
package cz.calvavex.app.ui.login

import android.content.Context

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ParametersBuilder
import com.google.firebase.crashlytics.FirebaseCrashlytics

import cz.calvavex.app.appContext

import kotlin.jvm.internal.Ref

import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

class WebViewFlowDisposer(
    private val flowReport: Ref.ObjectRef<MutableList<String>>,
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val successful: Ref.BooleanRef,
) : DisposableEffectResult {
    override fun dispose() {
        try {
            // Two recorded URLs a and b encode as ["a","b"], the value sent as the url_report
            // parameter.
            val flowReportToAnalytics = Json.encodeToString<List<String>>(flowReport.element)

            val successEvent = "webview_flow_success"
            val failureEvent = "webview_flow_failed"

            // Without an app context, the analytics and Crashlytics steps are skipped, but the
            // report is still printed.
            val context: Context? = appContext
            if (context != null) {
                val analytics = FirebaseAnalytics.getInstance(context)
                analytics.logEvent(
                    if (successful.element) successEvent else failureEvent,
                    ParametersBuilder().apply {
                        param("url_report", flowReportToAnalytics)
                    }.bundle,
                )
                FirebaseCrashlytics.getInstance().log(flowReportToAnalytics)
            }

            flowReport.element.forEach {
                println("XXXXX url report: $it")
            }

            println("XXXXX url flow: $flowReportToAnalytics")
        } catch (_: Exception) {
        }

        // This call sits outside the try, so the observer is removed even when encoding or
        // reporting throws an Exception.
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
