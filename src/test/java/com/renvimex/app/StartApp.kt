package com.renvimex.app

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The app's start under Robolectric, its Android host here (README): MainActivity opens and loads its page,
 * then the page's Scan runs against the desktop host stand-in. Not a test: the test run leaves it out.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val host = startDesktopHost("123456789")
        try {
            val app = LaunchedApp()
            val page = app.serve(app.web.lastLoadedUrl)!!.data.bufferedReader().readText()
            println("MainActivity started; the WebView loaded ${app.web.lastLoadedUrl}")
            println("page title: " + page.substringAfter("<title>").substringBefore("</title>"))
            println("AndroidBridge.getAppVersion() = ${app.bridge.getAppVersion()}")
            println("AndroidBridge.listLocalFiles('') = ${app.bridge.listLocalFiles("")}")
            println("AndroidBridge.scanLanHosts(1500) = ${app.bridge.scanLanHosts(1500)}")
        } finally {
            host.destroy()
        }
    }
}
