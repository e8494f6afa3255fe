package com.melnoza.app

import android.Manifest
import android.app.NotificationManager
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ProgressBar

import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowMediaPlayer

/** Starts MainActivity as the launcher does, and reaches the page's side through its WebView. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private lateinit var controller: ActivityController<MainActivity>
    private lateinit var activity: MainActivity
    private lateinit var root: FrameLayout
    private lateinit var webView: WebView
    private lateinit var bridge: MainActivity.WebAppInterface

    @Before
    fun start() {
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        activity = controller.get()
        root = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as FrameLayout
        webView = root.getChildAt(0) as WebView
        bridge = shadowOf(webView).getJavascriptInterface("AndroidBridge") as MainActivity.WebAppInterface
    }

    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun startLoadsTheBundledPageWithTheBridge() {
        val channels = activity.getSystemService(NotificationManager::class.java)!!.notificationChannels.map { it.id }
        assertEquals(setOf(MainActivity.CHANNEL_ORDERS, MainActivity.CHANNEL_GENERAL), channels.toSet())
        val asked = shadowOf(activity).lastRequestedPermission.requestedPermissions.toList()
        assertTrue(asked.containsAll(listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS)))
        assertTrue(webView.settings.javaScriptEnabled)
        assertEquals("android", bridge.getPlatform())

        val url = "https://appassets.androidplatform.net/assets/index.html"
        assertEquals(url, shadowOf(webView).lastLoadedUrl)
        val page = shadowOf(webView).webViewClient.shouldInterceptRequest(webView, request(url))!!
        assertEquals("text/html", page.mimeType)
        assertTrue(String(page.data.readBytes()).contains("AndroidBridge"))
        assertEquals(null, shadowOf(webView).webViewClient.shouldInterceptRequest(webView, request("https://example.com/")))
    }

    @Test
    fun rootFollowsInsetsAndProgressBarFollowsLoading() {
        val insets = WindowInsetsCompat.Builder()
            .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(0, 40, 0, 60)).build()
        ViewCompat.dispatchApplyWindowInsets(root, insets)
        assertEquals(listOf(40, 60), listOf(root.paddingTop, root.paddingBottom))

        val progressBar = root.getChildAt(1) as ProgressBar
        shadowOf(webView).webChromeClient.onProgressChanged(webView, 30)
        assertEquals(View.VISIBLE, progressBar.visibility)
        assertEquals(30, progressBar.progress)
        shadowOf(webView).webChromeClient.onProgressChanged(webView, 100)
        assertEquals(View.GONE, progressBar.visibility)
    }

    @Test
    fun voiceClipPlaysOneAtATime() {
        val players = mutableListOf<ShadowMediaPlayer>()
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(400, 0) }
        ShadowMediaPlayer.setCreateListener { _, shadow -> players.add(shadow) }
        bridge.playVoiceAsset("audio/new_order.wav")
        assertEquals(ShadowMediaPlayer.State.STARTED, players.single().state)
        bridge.playVoiceAsset("/audio/new_order.wav")
        assertEquals(listOf(ShadowMediaPlayer.State.END, ShadowMediaPlayer.State.STARTED), players.map { it.state })
        bridge.playVoiceAsset("audio/missing.wav")
        assertEquals(2, players.size)
    }
}
