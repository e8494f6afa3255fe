package com.melnoza.app

import android.Manifest
import android.app.Activity
import android.content.ContentUris
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.media.ExifInterface
import android.net.Uri
import android.provider.MediaStore
import android.util.Base64

import com.sun.net.httpserver.HttpServer

import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

/** Jobs that decode, turn, scale and encode real pixels: the photo, the avatar and the QR image. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ImageJobsTest : AppTest() {
    private fun png(width: Int, height: Int, color: Int = Color.BLUE): ByteArray {
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }
        return ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
    }

    private fun decodeDataUrl(dataUrl: String): Bitmap {
        val bytes = Base64.decode(dataUrl.substringAfter("base64,"), Base64.DEFAULT)
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
    }

    /** FileProvider keeps its roots for the whole run, so every capture is made in this one test. */
    @Test
    fun photoIsTurnedByItsExifTagScaledAndHandedToThePage() {
        shadowOf(activity.application).denyPermissions(Manifest.permission.CAMERA)
        bridge.openCameraCapture("photo'Input", "photo'Box", true)
        assertEquals(listOf(Manifest.permission.CAMERA), shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
        shadowOf(activity).clearNextStartedActivities()

        shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA)
        fun capture(): Pair<Intent, File> {
            bridge.openCameraCapture("photo'Input", "photo'Box", true)
            val intent = shadowOf(activity).nextStartedActivityForResult.intent
            assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, intent.action)
            val output = intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
            assertEquals("com.melnoza.app.fileprovider", output.authority)
            return intent to activity.cacheDir.listFiles()!!.single { it.name.startsWith("stb_cam_") }
        }

        // A cancel removes the temp file and tells the page nothing.
        val (cancelled, unused) = capture()
        shadowOf(activity).receiveResult(cancelled, Activity.RESULT_CANCELED, null)
        assertFalse(unused.exists())
        assertNull(lastScript())

        // The camera app writes a 1600x800 photo taken on its side.
        val (taken, tmp) = capture()
        val photo = Bitmap.createBitmap(1600, 800, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
        tmp.outputStream().use { photo.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        ExifInterface(tmp.absolutePath).apply {
            setAttribute(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_ROTATE_90.toString())
            saveAttributes()
        }
        shadowOf(activity).receiveResult(taken, Activity.RESULT_OK, null)
        awaitMain { lastScript()?.contains("onNativeCameraCaptured") == true }

        val args = Regex("onNativeCameraCaptured\\('([^']*)', '([^']*)', '([^']*)'\\)").find(lastScript()!!)!!.groupValues
        assertEquals(listOf("photoInput", "photoBox"), args.subList(1, 3))
        val sent = decodeDataUrl(args[3])
        assertEquals(listOf(600, 1200), listOf(sent.width, sent.height))
        assertFalse(tmp.exists())
    }

    @Test
    fun avatarIsScaledTo360AndHandedToThePage() {
        bridge.chooseAvatarImage()
        val chooser = shadowOf(activity).nextStartedActivityForResult.intent
        val picker = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(listOf(Intent.ACTION_GET_CONTENT, "image/*"), listOf(picker.action, picker.type))

        val picked = File(activity.cacheDir, "picked.png").apply { writeBytes(png(1080, 720)) }
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        val avatar = decodeDataUrl(lastScript()!!.substringAfter("onAvatarImageChosen('").substringBefore("'"))
        assertEquals(listOf(360, 240), listOf(avatar.width, avatar.height))

        // A stream that is no image calls nothing.
        val broken = File(activity.cacheDir, "broken.png").apply { writeText("no image") }
        bridge.chooseAvatarImage()
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(broken)))
        assertEquals(1, Regex("onAvatarImageChosen\\(").findAll(lastScript()!!).count())
    }

    /** Saves through MediaStore, as MelnoZa's gallery entry, and returns the PNG that was written. */
    private fun saveQr(imageUrl: String, fileName: String, savedName: String): Bitmap {
        val resolver = shadowOf(activity.contentResolver)
        resolver.setNextDatabaseIdForInserts(0)
        val saved = ByteArrayOutputStream()
        resolver.registerOutputStream(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1), saved)
        ShadowToast.reset()
        bridge.saveQrImageToGallery(imageUrl, fileName)
        awaitMain { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("✅ Đã lưu ảnh mã QR vào Thư viện ảnh (Pictures/MelnoZa)!", ShadowToast.getTextOfLatestToast())
        assertTrue(lastScript()!!.contains("showToast('✅ Đã lưu ảnh mã QR vào Thư viện ảnh máy!')"))
        val values = resolver.insertStatements.last().contentValues
        assertTrue(values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME).startsWith(savedName + "_"))
        assertEquals("Pictures/MelnoZa", values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH))
        assertEquals(0, resolver.updateStatements.last().contentValues.getAsInteger(MediaStore.MediaColumns.IS_PENDING))
        return BitmapFactory.decodeByteArray(saved.toByteArray(), 0, saved.size())
    }

    @Test
    fun qrDataUrlIsSavedPaddedAsPng() {
        val saved = saveQr("data:image/png;base64," + Base64.encodeToString(png(100, 100), Base64.NO_WRAP), "QR đơn #12", "QR___n__12")
        assertEquals(listOf(156, 156), listOf(saved.width, saved.height))
        assertEquals(listOf(Color.WHITE, Color.BLUE), listOf(saved.getPixel(27, 27), saved.getPixel(28, 28)))
    }

    @Test
    fun qrSvgWithEmbeddedPngIsRedrawn() {
        val background = Base64.encodeToString(png(100, 100, Color.WHITE), Base64.NO_WRAP)
        val svg = """<svg><image href="data:image/png;base64,$background"/>""" +
            """<g transform="translate(10 20) scale(2)"><path d="M3 4h1v1M20 20h2v3"/></g></svg>"""
        val saved = saveQr("data:image/svg+xml;base64," + Base64.encodeToString(svg.toByteArray(), Base64.NO_WRAP), "qr", "qr")
        val dark = Color.parseColor("#111111")
        // M3 4h1v1 fills (16,28) to (18,30); the padding moves it by 28.
        assertEquals(listOf(dark, dark, Color.WHITE), listOf(saved.getPixel(44, 56), saved.getPixel(45, 57), saved.getPixel(46, 58)))
        assertEquals(dark, saved.getPixel(28 + 50, 28 + 60))
    }

    @Test
    fun qrUrlIsFetchedThroughARedirect() {
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/qr") { exchange ->
            if (exchange.requestURI.path == "/qr/old") {
                exchange.responseHeaders.set("Location", "/qr/new.png")
                exchange.sendResponseHeaders(302, -1)
            } else {
                val body = png(40, 30)
                exchange.sendResponseHeaders(200, body.size.toLong())
                exchange.responseBody.use { it.write(body) }
            }
            exchange.close()
        }
        server.start()
        try {
            val saved = saveQr("http://127.0.0.1:${server.address.port}/qr/old", "", "QR_MelnoZa")
            assertEquals(listOf(96, 86), listOf(saved.width, saved.height))
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun qrBytesThatAreNoImageGiveTheErrorToast() {
        bridge.saveQrImageToGallery("data:image/png;base64,AAAAAAAA", "qr")
        awaitMain { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Không tải được ảnh mã QR, vui lòng thử lại!", ShadowToast.getTextOfLatestToast())
    }
}
