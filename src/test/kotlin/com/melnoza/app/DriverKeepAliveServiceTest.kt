package com.melnoza.app

import android.app.NotificationManager

import java.io.BufferedReader
import java.io.File
import java.net.ServerSocket

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Job 11 against the server stand-in, started as the README says, on a free port. */
class DriverKeepAliveServiceTest : AppTest() {
    private val port = ServerSocket(0).use { it.localPort }
    private lateinit var stub: Process
    private lateinit var stubOut: BufferedReader

    @Before
    fun startStub() {
        val java = File(System.getProperty("java.home"), "bin/java").path
        stub = ProcessBuilder(java, "stubs/HeartbeatServer.java", "$port").redirectErrorStream(true).start()
        stubOut = stub.inputStream.bufferedReader()
        awaitStub("Listening")
    }

    @After
    fun stopStub() {
        stub.destroy()
    }

    private fun awaitStub(prefix: String): String {
        while (true) {
            val line = stubOut.readLine() ?: throw AssertionError("the server stand-in ended")
            if (line.startsWith(prefix)) return line
        }
    }

    private fun queueOrder() {
        stub.outputStream.write('\n'.code)
        stub.outputStream.flush()
        awaitStub("Queued orders")
    }

    @Test
    fun onlineDriverKeepsInTouchUntilOffline() {
        val app = shadowOf(activity.application)
        bridge.syncBackgroundService(true, "tok-1", "driver", "http://127.0.0.1:$port")
        val startIntent = app.nextStartedService
        assertEquals(DriverKeepAliveService.ACTION_START_ONLINE, startIntent.action)
        assertEquals(listOf("tok-1", "driver"), listOf(startIntent.getStringExtra("token"), startIntent.getStringExtra("roles")))

        val service = Robolectric.buildService(DriverKeepAliveService::class.java, startIntent).create().startCommand(0, 1).get()
        assertEquals(MainActivity.CHANNEL_GENERAL, shadowOf(service).lastForegroundNotification.channelId)
        assertEquals("Heartbeat token=tok-1 roles=driver newOrders=0", awaitStub("Heartbeat"))

        val notifications = shadowOf(service.getSystemService(NotificationManager::class.java))
        fun orderNotifications() = notifications.allNotifications.count { it.channelId == MainActivity.CHANNEL_ORDERS }
        queueOrder()
        service.sendHeartbeat()
        assertEquals(0, orderNotifications())
        controller.pause()
        queueOrder()
        service.sendHeartbeat()
        assertEquals(1, orderNotifications())

        bridge.syncBackgroundService(false, "tok-1", "driver", "")
        val stopIntent = app.nextStartedService
        assertEquals(DriverKeepAliveService.ACTION_STOP_ONLINE, stopIntent.action)
        service.onStartCommand(stopIntent, 0, 2)
        assertTrue(shadowOf(service).isStoppedBySelf)
        assertTrue(shadowOf(service).isForegroundStopped && shadowOf(service).notificationShouldRemoved)
    }

    @Test
    fun onlyAnOnlineDriverOrAdminWithATokenStartsTheService() {
        val app = shadowOf(activity.application)
        fun actionFor(online: Boolean, token: String, roles: String): String? {
            bridge.syncBackgroundService(online, token, roles, "")
            return app.nextStartedService.action
        }
        assertEquals(DriverKeepAliveService.ACTION_START_ONLINE, actionFor(true, "t", "customer,admin"))
        assertEquals(DriverKeepAliveService.ACTION_STOP_ONLINE, actionFor(true, " ", "driver"))
        assertEquals(DriverKeepAliveService.ACTION_STOP_ONLINE, actionFor(true, "t", "customer"))
    }
}
