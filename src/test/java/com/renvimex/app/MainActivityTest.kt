/*
 * Checks `MainActivity`'s WebView sandbox and its native features through `LaunchedApp`, one fresh
 * activity per test. Requests go through the activity's `WebViewClient` and `WebChromeClient`.
 * Calls made by the page go through the bridge. Observable effects are read from Robolectric
 * shadows: the last loaded URL, the last evaluated JavaScript with its callback, window flags,
 * vibration, started intents and permission requests. The page hears about back presses, storage
 * permission answers and pauses through JavaScript the activity evaluates.
 */
package com.renvimex.app

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Vibrator
import android.view.WindowInsets
import android.view.WindowManager
import android.webkit.PermissionRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = LaunchedApp()

    @Test
    fun startLoadsIndexHtmlAlsoForTheWebRoot() {
        // Both the start URL and the bare web folder must serve the HTML page titled renviMex.
        assertEquals(START_URL, app.web.lastLoadedUrl)
        for (url in listOf(START_URL, "https://appassets.androidplatform.net/assets/web/")) {
            val page = app.serve(url)!!
            assertEquals("text/html", page.mimeType)
            assertTrue(page.data.bufferedReader().readText().contains("<title>renviMex</title>"))
        }
    }

    @Test
    fun sandboxBlocksOtherRequestsNavigationAndPermissions() {
        // Requests for another host, or outside /assets/web/ on the asset host, get a 403 response
        // instead of null.
        assertEquals(403, app.serve("https://renvimex.invalid/assets/web/index.html")!!.statusCode)
        assertEquals(403, app.serve("https://appassets.androidplatform.net/other/index.html")!!.statusCode)
        // The asset loader answers a missing asset without data, which the WebView turns into a 404.
        assertNull(app.serve("https://appassets.androidplatform.net/assets/web/missing.js")!!.data)

        val client = app.web.webViewClient
        // False lets the WebView load the start page. True blocks the load: another host, and even
        // another page under the web folder.
        assertFalse(client.shouldOverrideUrlLoading(app.webView, app.request(START_URL)))
        assertTrue(client.shouldOverrideUrlLoading(app.webView, app.request("https://renvimex.invalid/")))
        assertTrue(client.shouldOverrideUrlLoading(app.webView, app.request("https://appassets.androidplatform.net/assets/web/a.html")))
        // After leaving the start page, a blocked navigation to the web folder makes the activity
        // load START_URL again, which the next assertion observes.
        app.webView.loadUrl("about:blank")
        assertTrue(client.shouldOverrideUrlLoading(app.webView, app.request("https://appassets.androidplatform.net/assets/web/")))
        assertEquals(START_URL, app.web.lastLoadedUrl)

        var denied = false
        // A video capture request from the app's own page is still denied.
        app.web.webChromeClient.onPermissionRequest(object : PermissionRequest() {
            override fun getOrigin(): Uri = Uri.parse(START_URL)
            override fun getResources() = arrayOf(RESOURCE_VIDEO_CAPTURE)
            override fun grant(resources: Array<out String>?) = Unit
            override fun deny() { denied = true }
        })
        assertTrue(denied)
    }

    @Test
    fun backAsksThePageAndFinishesOnFalseOrNull() {
        // Back is handed to the page through `window.__renvimexOnBackPressed()`. The activity
        // finishes unless the page answers "true".
        app.activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(app.web.lastEvaluatedJavascript.contains("window.__renvimexOnBackPressed()"))
        val answer = app.web.lastEvaluatedJavascriptCallback
        answer.onReceiveValue("true")
        assertFalse(app.activity.isFinishing)
        answer.onReceiveValue("null")
        assertTrue(app.activity.isFinishing)
        // Resetting the finishing flag lets the "false" case be checked on its own.
        shadowOf(app.activity).resetIsFinishing()
        answer.onReceiveValue("false")
        assertTrue(app.activity.isFinishing)
    }

    @Test
    fun storagePermissionIsAskedOnceAndTheAnswerTellsThePage() {
        // The first file call asks for storage permission with request code 23, including
        // READ_MEDIA_IMAGES.
        app.bridge.listLocalFiles("")
        val asked = shadowOf(app.activity).lastRequestedPermission
        assertEquals(23, asked.requestCode)
        assertTrue("android.permission.READ_MEDIA_IMAGES" in asked.requestedPermissions)

        // Even a full denial dispatches 'renvimex-storage-changed', so the page can refresh.
        app.activity.onRequestPermissionsResult(23, asked.requestedPermissions,
            IntArray(asked.requestedPermissions.size) { PackageManager.PERMISSION_DENIED })
        assertEquals("window.dispatchEvent(new Event('renvimex-storage-changed'))", app.web.lastEvaluatedJavascript)

        // A second activity in the same test does not ask again after the first was denied.
        val second = LaunchedApp()
        second.bridge.listLocalFiles("")
        assertNull(shadowOf(second.activity).lastRequestedPermission)
    }

    @Test
    fun clipboardCopiesAndReads() {
        app.bridge.copyClipboard("renviMex 123")
        assertEquals("renviMex 123", app.bridge.readClipboard())
    }

    @Test
    fun hapticsVibrateForClickAndLongPressOnly() {
        // An unknown kind such as "shake" must not vibrate. Click vibrates 15 ms and longPress 40
        // ms.
        val vibrator = shadowOf(app.activity.getSystemService(Vibrator::class.java))
        app.bridge.hapticFeedback("shake")
        assertFalse(vibrator.isVibrating)
        app.bridge.hapticFeedback("click")
        assertEquals(15L, vibrator.milliseconds)
        app.bridge.hapticFeedback("longPress")
        assertEquals(40L, vibrator.milliseconds)
    }

    @Test
    fun orientationToggles() {
        // Starting from unspecified, each call flips between sensor landscape and unspecified.
        app.bridge.toggleOrientation()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, app.activity.requestedOrientation)
        app.bridge.toggleOrientation()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, app.activity.requestedOrientation)
    }

    @Test
    fun keepScreenOnSetsTheFlagAndHidesTheSystemBarsAgainOnFocus() {
        // Turning keep-screen-on on also hides the status bars. Regaining focus hides them again
        // after something showed them. Turning it off shows them.
        val window = shadowOf(app.activity.window)
        val insets = app.activity.window.insetsController!!
        fun barsShown() = insets.requestedVisibleTypes and WindowInsets.Type.statusBars() != 0
        app.bridge.setKeepScreenOn(true)
        assertTrue(window.getFlag(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON))
        assertFalse(barsShown())
        insets.show(WindowInsets.Type.systemBars())
        app.activity.onWindowFocusChanged(true)
        assertFalse(barsShown())
        app.bridge.setKeepScreenOn(false)
        assertFalse(window.getFlag(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON))
        assertTrue(barsShown())
    }

    @Test
    fun externalLinksOpenOnlyForHttp() {
        // HTTP(S) links start an ACTION_VIEW intent with the exact URL. Another scheme starts
        // nothing.
        app.bridge.openExternalUrl("https://renvimex.invalid/help")
        val started = shadowOf(app.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals("https://renvimex.invalid/help", started.dataString)
        app.bridge.openExternalUrl("market://details?id=com.renvimex.app")
        assertNull(shadowOf(app.activity).nextStartedActivity)
    }

    @Test
    fun appFacts() {
        assertTrue(app.bridge.isAndroid())
        // The expected version must match the app's version string.
        assertEquals("2.0.1", app.bridge.getAppVersion())
    }

    @Test
    fun lifecycleTellsThePageAndWebView() {
        // Resume resumes the WebView. Pause sends the page a blur event and pauses the WebView.
        // Destroy destroys it and removes the AndroidBridge interface.
        assertTrue(app.web.wasOnResumeCalled())
        app.controller.pause()
        assertEquals("window.dispatchEvent(new Event('blur'))", app.web.lastEvaluatedJavascript)
        assertTrue(app.web.wasOnPauseCalled())
        app.controller.stop().destroy()
        assertTrue(app.web.wasDestroyCalled())
        assertNull(app.web.getJavascriptInterface("AndroidBridge"))
    }
}
