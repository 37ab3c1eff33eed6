/*
 * Starts `MainActivity` through Robolectric and exposes its WebView, the WebView's shadow and the
 * bridge object registered as "AndroidBridge". `serve` feeds a synthetic request to the activity's
 * `WebViewClient`, the path the WebView takes for page loads. Each `LaunchedApp` builds a fresh
 * activity. `startDesktopHost` launches the Python host process and returns only after it has
 * printed "ready".
 */
package com.renvimex.app

import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.io.File

const val START_URL = "https://appassets.androidplatform.net/assets/web/index.html"

/** MainActivity as Robolectric starts it, its WebView and the object that the WebView holds as "AndroidBridge". */
class LaunchedApp {
    /**
     * `setup()` drives the activity through create, start and resume before any test code runs.
     */
    val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    val activity: MainActivity = controller.get()
    /**
     * The cast only succeeds if the activity's content view is the WebView itself.
     */
    val webView = shadowOf(activity).contentView as WebView
    val web = shadowOf(webView)
    val bridge = web.getJavascriptInterface("AndroidBridge") as MainActivity.AndroidBridge

    /**
     * A minimal main-frame GET without gesture, redirect or headers, enough for
     * `shouldInterceptRequest` and `shouldOverrideUrlLoading`.
     */
    fun request(url: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /**
     * Returns null when the client declines to intercept the URL.
     */
    fun serve(url: String): WebResourceResponse? = web.webViewClient.shouldInterceptRequest(webView, request(url))
}

/** Starts stubs/desktop_host.py, the stand-in for the desktop host, and waits until it listens. */
fun startDesktopHost(deviceId: String): Process {
    // Walks from the working directory up through its parents to the first one holding a "stubs"
    // directory. It throws `NoSuchElementException` if there is none.
    val root = generateSequence(File("").absoluteFile) { it.parentFile }.first { File(it, "stubs").isDirectory }
    // The second argument is the port the host listens on, the 19384 the tests request.
    val process = ProcessBuilder("python3", "stubs/desktop_host.py", deviceId, "19384")
        .directory(root)
        .redirectError(ProcessBuilder.Redirect.DISCARD)
        .start()
    // `readLine` blocks until the process writes its first line. It gives null if the process
    // exits first, and then `check` throws.
    check(process.inputStream.bufferedReader().readLine() == "ready") { "desktop host stand-in did not start" }
    return process
}
