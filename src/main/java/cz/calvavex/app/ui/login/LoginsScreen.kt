/*
 * Shows the login screen, which either offers a retry message when loading failed or hosts a
 * WebView that opens the server's login page. State comes from the view model's flows, and WebView
 * callbacks go back to it as LoginEvent values. Navigation is driven by collecting the model's
 * sharedFlow with NavigateOnLogin. The inner WebView composable ties a lifecycle observer and the
 * recorded URL flow to its time in composition, and uses Ref holders so the client and the
 * disposer see the same values.
 */
package cz.calvavex.app.ui.login

import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebView
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavController
import kotlin.jvm.internal.Ref
import cz.calvavex.app.App
import cz.calvavex.app.R
import cz.calvavex.app.appContext
import cz.calvavex.app.di.GENERAL_URL
import cz.calvavex.app.di.loginViewModel
import cz.calvavex.app.ui.composables.BlueButton
import cz.calvavex.app.ui.composables.LodingItem

/**
 * The default model is built from the auth and data store repositories in App.appModule, so
 * callers normally pass only the NavController.
 */
@Composable
fun LoginScreen(
    navigator: NavController,
    model: LoginScreenViewModel = loginViewModel(
        App.appModule.authRepository,
        App.appModule.dataStoreRepository
    )
) {
    // Each flow is collected with lifecycle awareness, and the current value drives the branches
    // below on every recomposition.
    val loadFailed = model.loadFailed.collectAsStateWithLifecycle().value
    val instanceId = model.instanceId.collectAsStateWithLifecycle().value
    val loading = model.loading.collectAsStateWithLifecycle().value
    val locale = model.locale.collectAsStateWithLifecycle().value
    // The constant key starts collection once when the screen enters composition and keeps it
    // running across recompositions; it is cancelled when the screen leaves.
    LaunchedEffect(true) {
        model.sharedFlow.collect(NavigateOnLogin(navigator = navigator))
    }
    // A failure replaces the WebView entirely, so no page stays loaded behind the message.
    if (loadFailed) {
        Box(Modifier, contentAlignment = Alignment.Center) {
            Column(
                Modifier
                    .fillMaxWidth()
                    .padding(16.dp),
                Arrangement.Top,
                Alignment.Start
            ) {
                Text(
                    "Omlouváme se, nepodařilo se načíst přihlašovací obrazovku, zkuzte to prosím znovu.",
                    Modifier.align(Alignment.CenterHorizontally),
                    textAlign = TextAlign.Center
                )
                Spacer(Modifier.height(16.dp))
                // Retry sends NewWebviewRequest to the model, which decides when the WebView is
                // shown again.
                BlueButton({ model.onEvent(LoginEvent.NewWebviewRequest()) }, stringResource(R.string.login))
            }

        }
    } else {
        // The WebView is composed only once an instanceId exists, because every page load sends it
        // as a header.
        if (instanceId != null) {
            WebView(onSuccess = { resultUrl ->
                model.onEvent(LoginEvent.LoginResult(resultUrl))
            }, onFailed = {
                model.onEvent(LoginEvent.LoginResultFailed())
            }, onLoaded = {
                model.onEvent(LoginEvent.WebLoaded())
            }, instanceId = instanceId, locale = locale)
        }
    }
    // The loading indicator does not depend on loadFailed, so it can appear alongside either
    // branch.
    if(loading) {
        System.out.println("XXX loading")
        LodingItem()
    }
}

@Composable
fun WebView(
    onSuccess: (String) -> Unit,
    onFailed: () -> Unit,
    onLoaded: () -> Unit,
    instanceId: String,
    locale: String?
) {
    val url = "${GENERAL_URL}/auth/login"
    // Remembered so the same list outlives recompositions; the client and the disposer share it.
    val flowReport = remember { Ref.ObjectRef<MutableList<String>>().apply { element = mutableListOf() } }
    // Shared holder, so the flag the client sets is the one the disposer reports.
    val suceesfull = remember { Ref.BooleanRef() }

    val owner = LocalLifecycleOwner.current
    // Keyed on the owner, so a new lifecycle owner disposes the old observer and registers a fresh
    // one.
    DisposableEffect(owner) {
        // The observer ignores every event; only its registration and removal matter here.
        val observer = LifecycleEventObserver { source, event -> }

        owner.lifecycle.addObserver(observer)

        // Reports the URL flow once and removes the observer when the WebView leaves.
        WebViewFlowDisposer(flowReport, owner, observer, suceesfull)
    }

    Box(Modifier.fillMaxSize().background(Color.White), contentAlignment = Alignment.TopStart) {
        // The factory clears cookies, cache, form data, history and SSL choices, so each new view
        // starts the login with no earlier session. firstLoad is made per view, unlike the
        // remembered holders. The update block loads the login URL with the current instanceId in
        // an InstanceId header each time it runs.
        AndroidView(factory = {
            val firstLoad = Ref.BooleanRef().apply { element = true }
            WebView(it).apply {
                layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT)
                setBackgroundColor(appContext.getColor(R.color.white))
                CookieManager.getInstance().removeAllCookies(null)
                CookieManager.getInstance().flush()
                clearCache(true)
                clearFormData()
                clearHistory()
                clearSslPreferences()
                // JavaScript and DOM storage are switched on because the login page is loaded into
                // this view.
                settings.javaScriptEnabled = true
                settings.domStorageEnabled = true
                // suceesfull and firstLoad are shared Ref holders, so what the client writes is seen
                // here and by the disposer.
                webViewClient =
                    LoginWebViewClient(flowReport, suceesfull, locale,  onSuccess, firstLoad, onLoaded, onFailed)
            }
        }, update = {
            val httpHeaders: MutableMap<String, String> = HashMap()
            httpHeaders["InstanceId"] = instanceId
            it.loadUrl(url, httpHeaders)
        }
        )
    }
}
