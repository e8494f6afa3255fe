package com.melnoza.app

import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.FrameLayout

import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Starts MainActivity as the launcher does, and reaches the page's side through its WebView. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    protected lateinit var controller: ActivityController<MainActivity>
    protected lateinit var activity: MainActivity
    protected lateinit var root: FrameLayout
    protected lateinit var webView: WebView
    protected lateinit var bridge: MainActivity.WebAppInterface

    @Before
    fun startApp() {
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        activity = controller.get()
        root = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as FrameLayout
        webView = root.getChildAt(0) as WebView
        bridge = shadowOf(webView).getJavascriptInterface("AndroidBridge") as MainActivity.WebAppInterface
    }

    /** The page's last JavaScript callback. */
    protected fun lastScript(): String? = shadowOf(webView).lastEvaluatedJavascript

    /** Lets the app's worker threads finish and runs what they posted to the main thread. */
    protected fun awaitMain(done: () -> Boolean) {
        repeat(1000) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(10)
        }
        throw AssertionError("the job did not finish")
    }
}
