package com.melnoza.app

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.content.ClipData
import android.content.ComponentName
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.ProgressBar

import androidx.core.app.NotificationCompat
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer

class MainActivityTest : AppTest() {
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
        assertEquals(listOf(Color.WHITE, Color.WHITE), listOf(activity.window.statusBarColor, activity.window.navigationBarColor))
        assertTrue(webView.settings.javaScriptEnabled)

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

    @Test
    fun fileUploadAnswersThePageOnceForEachChooser() {
        val chrome = shadowOf(webView).webChromeClient
        val answers = mutableListOf<List<Uri>?>()
        fun choose(result: Int, data: Intent?) {
            chrome.onShowFileChooser(webView, ValueCallback { answers.add(it?.toList()) }, null)
            val picker = shadowOf(activity).nextStartedActivityForResult.intent
            assertEquals(Intent.ACTION_GET_CONTENT, picker.action)
            shadowOf(activity).receiveResult(picker, result, data)
        }
        val a = Uri.parse("content://media/1")
        val b = Uri.parse("content://media/2")
        choose(Activity.RESULT_OK, Intent().setData(a))
        choose(Activity.RESULT_OK, Intent().apply { clipData = ClipData.newRawUri("", a).apply { addItem(ClipData.Item(b)) } })
        choose(Activity.RESULT_CANCELED, null)
        assertEquals(listOf(listOf(a), listOf(a, b), null), answers)

        // A chooser still waiting is answered with null when the page opens another.
        chrome.onShowFileChooser(webView, ValueCallback { answers.add(it?.toList()) }, null)
        choose(Activity.RESULT_OK, Intent().setData(b))
        assertEquals(listOf(null, listOf(b)), answers.drop(3))
    }

    @Test
    fun pageLocationIsGranted() {
        var granted: Triple<String?, Boolean, Boolean>? = null
        shadowOf(webView).webChromeClient.onGeolocationPermissionsShowPrompt("https://appassets.androidplatform.net") { origin, allow, retain ->
            granted = Triple(origin, allow, retain)
        }
        assertEquals(Triple("https://appassets.androidplatform.net", true, false), granted)
    }

    @Test
    fun notificationsGoToTheirChannelAndReopenTheApp() {
        val manager = shadowOf(activity.getSystemService(NotificationManager::class.java)!!)
        bridge.showNotification("Đơn mới", "Có 1 đơn", true)
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(5))
        bridge.showNotification("Khuyến mãi", "Giảm 10%", false)
        val byChannel = manager.allNotifications.associateBy { it.channelId }
        val order = byChannel.getValue(MainActivity.CHANNEL_ORDERS)
        assertEquals(NotificationCompat.PRIORITY_MAX, order.priority)
        assertEquals(NotificationCompat.PRIORITY_DEFAULT, byChannel.getValue(MainActivity.CHANNEL_GENERAL).priority)
        val tap = shadowOf(order.contentIntent).savedIntent
        assertEquals(ComponentName(activity, MainActivity::class.java), tap.component)
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP, tap.flags)
    }

    @Test
    fun platformIsAndroid() {
        assertEquals("android", bridge.getPlatform())
    }

    @Test
    fun themeFollowsThePageAndTheNightMode() {
        assertFalse(bridge.isSystemDarkMode())
        bridge.setStatusBarTheme(true)
        assertEquals(listOf(Color.parseColor("#0B0F19"), Color.parseColor("#0F172A")), listOf(activity.window.statusBarColor, activity.window.navigationBarColor))
        bridge.setStatusBarTheme(false)
        assertEquals(listOf(Color.WHITE, Color.WHITE), listOf(activity.window.statusBarColor, activity.window.navigationBarColor))

        RuntimeEnvironment.setQualifiers("+night")
        controller.configurationChange(Configuration(activity.resources.configuration))
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(bridge.isSystemDarkMode())
        assertEquals(Color.parseColor("#0B0F19"), activity.window.statusBarColor)
        assertEquals("window.onSystemThemeChanged && window.onSystemThemeChanged(true);", lastScript())
    }

    @Test
    fun linksOpenOutsideAndIntentUrisStayBrowsable() {
        bridge.openExternalUrl("https://example.org/a")
        val view = shadowOf(activity).nextStartedActivity
        assertEquals(listOf(Intent.ACTION_VIEW, "https://example.org/a"), listOf(view.action, view.dataString))
        assertTrue(view.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)

        val crafted = Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org/b"))
            .setComponent(ComponentName("com.other", "com.other.Private"))
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            .apply { selector = Intent(Intent.ACTION_MAIN).setPackage("com.other") }
        bridge.openExternalUrl(crafted.toUri(Intent.URI_INTENT_SCHEME))
        val limited = shadowOf(activity).nextStartedActivity
        assertEquals("https://example.org/b", limited.dataString)
        assertNull(limited.component)
        assertNull(limited.selector)
        assertTrue(limited.hasCategory(Intent.CATEGORY_BROWSABLE))
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, limited.flags)

        bridge.openExternalUrl("intent:#Intent;launchFlags=x;end")
        assertEquals("https://zalo.me/0900000000", shadowOf(activity).nextStartedActivity.dataString)
    }

    @Test
    fun backStepsThroughThePageHistoryFirst() {
        fun pressBack() {
            activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
            activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        }
        shadowOf(webView).setCanGoBack(true)
        pressBack()
        assertEquals(1, shadowOf(webView).goBackInvocations)
        assertFalse(activity.isFinishing)
        shadowOf(webView).setCanGoBack(false)
        pressBack()
        assertEquals(1, shadowOf(webView).goBackInvocations)
        assertTrue(activity.isFinishing)
    }
}
