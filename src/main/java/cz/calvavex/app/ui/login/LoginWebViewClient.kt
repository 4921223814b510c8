/*
 * Steers a login WebView. Every URL the page navigates to is added to a shared list. A URL
 * containing login_result marks the flow successful and is passed to onSuccess. Other URLs are
 * loaded again with the app locale added. The Ref holders let the creator read the URL list and
 * the success flag after the WebView is gone.
 */
package cz.calvavex.app.ui.login

import android.net.Uri
import android.net.http.SslError
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

import kotlin.jvm.internal.Ref

class LoginWebViewClient(
    private val flowReport: Ref.ObjectRef<MutableList<String>>,
    private val successful: Ref.BooleanRef,
    private val locale: String?,
    private val onSuccess: (String) -> Unit,
    private val firstOnLoaded: Ref.BooleanRef,
    private val onLoaded: () -> Unit,
    private val onFailed: () -> Unit = {},
) : WebViewClient() {
    override fun shouldOverrideUrlLoading(
        view: WebView?,
        url: String?,
    ): Boolean {
        // A null url is stored as the text "null", so the report keeps one entry for each call.
        flowReport.element += url.toString()
        if (url != null && url.contains("login_result")) {
            successful.element = true
            // The flow counts as successful even without a live view, but onSuccess runs only with
            // one. Returning false then lets the WebView load the URL itself.
            return if (view == null || view.context == null) {
                false
            } else {
                println("XXXX: login_result $url")
                onSuccess(url)
                true
            }
        } else if (url != null) {
            // Append the app locale to the URL unless it already carries one
            if (!url.contains("locale=") && locale != null) {
                val uriBuilder = Uri.parse(url).buildUpon().appendQueryParameter("locale", locale)
                view?.loadUrl(uriBuilder.build().toString())
            } else {
                view?.loadUrl(url)
            }
            return true
        }
        return false
    }

    override fun shouldInterceptRequest(
        view: WebView?,
        request: WebResourceRequest?,
    ): WebResourceResponse? =
        super.shouldInterceptRequest(
            view,
            request,
        )

    override fun onPageFinished(
        view: WebView?,
        url: String?,
    ) {
        super.onPageFinished(view, url)
        // The flag is cleared after the call, so onLoaded fires only for the first page that
        // finishes at full progress.
        if (view?.progress == 100 && firstOnLoaded.element) {
            onLoaded()
            firstOnLoaded.element = false
        }
    }

    override fun onReceivedError(
        view: WebView?,
        request: WebResourceRequest?,
        error: WebResourceError?,
    ) {
        super.onReceivedError(view, request, error)
        // Only a failed page counts; a failed image or script on the page does not.
        if (request?.isForMainFrame == true) onFailed()
    }

    override fun onReceivedHttpError(
        view: WebView?,
        request: WebResourceRequest?,
        errorResponse: WebResourceResponse?,
    ) {
        super.onReceivedHttpError(view, request, errorResponse)
        if (request?.isForMainFrame == true) onFailed()
    }

    override fun onReceivedSslError(
        view: WebView?,
        handler: SslErrorHandler?,
        error: SslError?,
    ) {
        super.onReceivedSslError(view, handler, error)
    }
}
