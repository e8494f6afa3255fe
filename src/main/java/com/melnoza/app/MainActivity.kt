/*
 * Hosts a single-activity Android shell that loads bundled web assets into a WebView and gives the
 * page's JavaScript native features through the AndroidBridge object. A JavaScript call lands in
 * WebAppInterface on a WebView background thread. It then moves to the UI thread or a worker
 * thread, invokes a MainActivity method, and reports back by evaluating window-level callbacks
 * such as onNativeCameraCaptured or onNativePrintResult. Camera capture spans several calls that
 * share the pendingCamera fields: they are set before a permission request or camera launch and
 * read when the result arrives. Camera processing, QR saving and thermal printing run off the UI
 * thread and post their results back with runOnUiThread.
 */
package com.melnoza.app

import android.Manifest
import android.app.Activity
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.util.Base64
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.Toast

import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.FileProvider
import androidx.webkit.WebViewAssetLoader

import java.io.ByteArrayOutputStream
import java.io.File

import org.json.JSONObject

/**
 * Each launcher is registered as a property initializer, which meets the rule that
 * registerForActivityResult must be called before the activity reaches STARTED.
 */
class MainActivity : ComponentActivity() {
    /**
     * Holds the WebView's file-chooser callback from onShowFileChooser until the picker returns;
     * it is answered and then set to null, so an answered callback is not reused.
     */
    private var fileChooserCallback: ValueCallback<Array<Uri>>? = null

    /**
     * Only one voice clip plays at a time. playNativeVoiceAsset releases any existing player
     * before assigning a new one, and the completion listener clears this field only if it still
     * points at the finished player.
     */
    private var voicePlayer: android.media.MediaPlayer? = null

    /**
     * Converts the picker result into the Uri array the WebView expects. A multi-select result
     * arrives in clipData and is expanded item by item, a single pick comes back as data, and a
     * cancel yields null. For example, three selected photos produce an array of three Uris.
     */
    private val fileChooserLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { res ->
        val results = if (res.resultCode == Activity.RESULT_OK) {
            val dataIntent = res.data
            val clipData = dataIntent?.clipData
            if (clipData != null) {
                Array(clipData.itemCount) { i -> clipData.getItemAt(i).uri }
            } else {
                dataIntent?.data?.let { arrayOf(it) }
            }
        } else null
        // Answering with null tells the page the selection was cancelled; clearing the field
        // afterwards means the next chooser starts with no leftover callback.
        fileChooserCallback?.onReceiveValue(results)
        fileChooserCallback = null
    }

    /**
     * Only a successful pick with a non-null Uri reaches processAndSendAvatar; a cancel sends
     * nothing, so the page gets no callback in that case.
     */
    private val avatarPickerLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { res ->
        if (res.resultCode == Activity.RESULT_OK) {
            val imgUri = res.data?.data
            if (imgUri != null) {
                processAndSendAvatar(imgUri)
            }
        }
    }

    private lateinit var webView: WebView
    private lateinit var progressBar: ProgressBar
    private lateinit var rootLayout: FrameLayout

    /**
     * These three values carry a camera request across the permission dialog:
     * openNativeCameraForInput stores them before asking, and cameraPermissionLauncher reads them
     * back when the user grants access.
     */
    private var pendingCameraInputId: String = ""
    private var pendingCameraPreviewId: String = ""
    private var pendingCameraUseFront: Boolean = false

    /**
     * launchNativeCameraIntent sets these just before the camera app starts, and
     * nativeCameraLauncher clears them after each result, so each capture works with its own
     * temporary file.
     */
    private var pendingCameraOutputUri: Uri? = null
    private var pendingCameraTempFile: File? = null

    /**
     * A grant re-enters the normal launch path with the stored request. A denial only shows a
     * toast and leaves the pending ids in place until the next openNativeCameraForInput overwrites
     * them.
     */
    private val cameraPermissionLauncher = registerForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted ->
        if (isGranted) {
            launchNativeCameraIntent(pendingCameraInputId, pendingCameraPreviewId, pendingCameraUseFront)
        } else {
            Toast.makeText(this, "Vui lòng cấp quyền Camera để chụp ảnh trực tiếp", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Copies the pending fields into locals before clearing them, because
     * processCapturedCameraPhoto continues on a background thread and must keep the values of this
     * capture. On cancel or failure the temporary file is deleted here; on success
     * processCapturedCameraPhoto deletes it after decoding.
     */
    private val nativeCameraLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { res ->
        val outUri = pendingCameraOutputUri
        val tmpFile = pendingCameraTempFile
        val inputId = pendingCameraInputId
        val previewId = pendingCameraPreviewId
        if (res.resultCode == Activity.RESULT_OK && outUri != null) {
            processCapturedCameraPhoto(outUri, tmpFile, inputId, previewId)
        } else {
            try { tmpFile?.delete() } catch (e: Exception) {}
        }
        pendingCameraOutputUri = null
        pendingCameraTempFile = null
    }

    /**
     * Order matters here. rootLayout is created before updateSystemBarsTheme so its background can
     * be painted, and loadUrl runs last, after progressBar exists, because onProgressChanged
     * touches progressBar as soon as loading begins.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // Create Notification Channel and request runtime permissions if needed
        createNotificationChannels()
        requestRequiredPermissions()
        
        // Root layout & Edge-to-Edge insets
        rootLayout = FrameLayout(this)
        val isDarkMode = (resources.configuration.uiMode and android.content.res.Configuration.UI_MODE_NIGHT_MASK) == android.content.res.Configuration.UI_MODE_NIGHT_YES
        updateSystemBarsTheme(isDarkMode)
        // Pads the root by the top and bottom system bar insets so the WebView content does not
        // sit under the status or navigation bar; returning insets unchanged passes them on to the
        // children.
        androidx.core.view.ViewCompat.setOnApplyWindowInsetsListener(rootLayout) { view, insets ->
            val sys = insets.getInsets(androidx.core.view.WindowInsetsCompat.Type.systemBars())
            view.setPadding(0, sys.top, 0, sys.bottom)
            insets
        }
        
        // Asset Loader for serving app safely via virtual secure host
        val assetLoader = WebViewAssetLoader.Builder()
            .addPathHandler("/assets/", WebViewAssetLoader.AssetsPathHandler(this))
            .build()
            
        // Build & configure WebView
        webView = WebView(this).apply {
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            )
            
            // WebView configurations
            settings.apply {
                // JavaScript must be enabled for the bundled page to run at all and for any
                // AndroidBridge method to be reachable from it.
                javaScriptEnabled = true
                domStorageEnabled = true
                databaseEnabled = true
                // A wide viewport combined with overview mode lets the page's viewport meta tag
                // set its width and zooms wider pages out to fit the screen.
                useWideViewPort = true
                loadWithOverviewMode = true
                allowFileAccess = true
                allowContentAccess = true
                cacheMode = WebSettings.LOAD_DEFAULT
                
                // Allow Location / Geolocation by default
                setGeolocationEnabled(true)
                
                // Allow Video / Camera / Audio streaming playback without user interactions
                mediaPlaybackRequiresUserGesture = false
            }
            
            // Bind custom native Android JavascriptInterface
            addJavascriptInterface(WebAppInterface(this@MainActivity), "AndroidBridge")
            
            // Setup native Chrome client to handle loading progress & HTML5 Geolocation permissions inside WebView
            webChromeClient = object : WebChromeClient() {
                // Shows the bar with the current percentage while a page loads and hides it once
                // progress reaches 100.
                override fun onProgressChanged(view: WebView?, newProgress: Int) {
                    if (newProgress < 100) {
                        progressBar.visibility = View.VISIBLE
                        progressBar.progress = newProgress
                    } else {
                        progressBar.visibility = View.GONE
                    }
                }
                
                // Luôn cấp quyền lấy vị trí Geolocation cho Web API
                override fun onGeolocationPermissionsShowPrompt(
                    origin: String?,
                    callback: android.webkit.GeolocationPermissions.Callback?
                ) {
                    // Grants geolocation to whatever origin asks. Passing retain as false means
                    // the grant is not remembered, so this callback runs again on later requests.
                    callback?.invoke(origin, true, false)
                }

                // Native HTML file <input type="file"> chooser to open Gallery & Camera
                override fun onShowFileChooser(
                    webView: WebView?,
                    filePathCallback: ValueCallback<Array<Uri>>?,
                    fileChooserParams: FileChooserParams?
                ): Boolean {
                    // A new chooser request first answers any earlier one with null, since the
                    // WebView waits on each callback. It then keeps the new callback until
                    // fileChooserLauncher returns.
                    fileChooserCallback?.onReceiveValue(null)
                    fileChooserCallback = filePathCallback
                    // Uses the intent built from the page's input element, covering its accept
                    // types and multiple flag, and falls back to a generic openable image picker
                    // when no params are given.
                    val intent: android.content.Intent = fileChooserParams?.createIntent()
                        ?: android.content.Intent(android.content.Intent.ACTION_GET_CONTENT).apply {
                            type = "image/*"
                            addCategory(android.content.Intent.CATEGORY_OPENABLE)
                        }
                    // If no activity can handle the intent, launch throws. The callback is then
                    // cancelled, and false tells the WebView that no chooser was shown.
                    return try {
                        fileChooserLauncher.launch(intent)
                        true
                    } catch (e: Exception) {
                        fileChooserCallback?.onReceiveValue(null)
                        fileChooserCallback = null
                        false
                    }
                }
            }
            
            // Serve requests to the virtual origin from bundled assets
            webViewClient = object : WebViewClient() {
                override fun shouldInterceptRequest(
                    view: WebView?,
                    request: WebResourceRequest?
                ): WebResourceResponse? {
                    // Requests under the virtual origin's /assets/ path are served from the APK
                    // assets. For any other URL the loader returns null and the WebView loads it
                    // normally.
                    return assetLoader.shouldInterceptRequest(request?.url!!)
                }
            }
        }
        
        // Progress Bar Indicator at top of view
        progressBar = ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal).apply {
            // The height is 12 raw pixels rather than dp, so the bar's thickness varies with
            // screen density.
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                12 // height of 12px thin line
            )
            isIndeterminate = false
            max = 100
        }
        
        // Assemble the layout and attach elements
        rootLayout.addView(webView)
        // Added after the WebView so the FrameLayout draws the bar over the WebView's top edge.
        rootLayout.addView(progressBar)
        setContentView(rootLayout)
        
        // Load the bundled app through the virtual hostname
        val virtualAppUrl = "https://appassets.androidplatform.net/assets/index.html"
        // WebViewAssetLoader maps this https origin to local assets, so the page runs from a
        // secure origin rather than a file URL.
        webView.loadUrl(virtualAppUrl)
    }

    /**
     * Requests location on every launch, plus notification permission on Android 13 and above when
     * it is not yet granted. The system shows no dialog for permissions that are already granted.
     */
    private fun requestRequiredPermissions() {
        val perms = mutableListOf(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
        )
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            if (androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                perms.add(Manifest.permission.POST_NOTIFICATIONS)
            }
        }
        androidx.core.app.ActivityCompat.requestPermissions(this, perms.toTypedArray(), 101)
    }

    /**
     * Notification channels only exist on Android 8.0 and above, so older versions skip this.
     * Creating a channel again with an existing id does not change its importance, so the
     * importance set here applies only when a channel is first created.
     */
    private fun createNotificationChannels() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            val manager = getSystemService(android.content.Context.NOTIFICATION_SERVICE) as android.app.NotificationManager
            
            val channelOrders = android.app.NotificationChannel(
                CHANNEL_ORDERS,
                "Đơn hàng & Chuyến xe",
                android.app.NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = "Thông báo chuông rung khi có đơn hàng hoặc chuyến xe mới"
                enableVibration(true)
                enableLights(true)
            }
            
            val channelGeneral = android.app.NotificationChannel(
                CHANNEL_GENERAL,
                "Thông báo chung",
                android.app.NotificationManager.IMPORTANCE_DEFAULT
            ).apply {
                description = "Khuyến mãi và thông báo tài khoản"
            }
            
            manager.createNotificationChannel(channelOrders)
            manager.createNotificationChannel(channelGeneral)
        }
    }

    /**
     * isOrder selects both the channel and the priority. Order notifications use the
     * high-importance channel and PRIORITY_MAX, and the priority is what counts below Android 8.0,
     * where channels do not exist.
     */
    fun triggerNativeNotification(title: String, message: String, isOrder: Boolean = true) {
        val channelId = if (isOrder) CHANNEL_ORDERS else CHANNEL_GENERAL
        
        // Mở lại MainActivity khi click notification
        val intent = android.content.Intent(this, MainActivity::class.java).apply {
            // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity to the front instead of
            // stacking a new one. Request code 0 with FLAG_UPDATE_CURRENT makes every notification
            // share one PendingIntent, and an explicit mutability flag is required when targeting
            // Android 12 and above.
            flags = android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP or android.content.Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        val pendingIntent = android.app.PendingIntent.getActivity(
            this, 0, intent, android.app.PendingIntent.FLAG_UPDATE_CURRENT or android.app.PendingIntent.FLAG_IMMUTABLE
        )
        
        val builder = androidx.core.app.NotificationCompat.Builder(this, channelId)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(title)
            .setContentText(message)
            .setStyle(androidx.core.app.NotificationCompat.BigTextStyle().bigText(message))
            .setPriority(if (isOrder) androidx.core.app.NotificationCompat.PRIORITY_MAX else androidx.core.app.NotificationCompat.PRIORITY_DEFAULT)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            
        val manager = getSystemService(android.content.Context.NOTIFICATION_SERVICE) as android.app.NotificationManager
        // The notification id is the current time in milliseconds truncated to Int, so
        // notifications posted at different moments do not replace one another.
        manager.notify(System.currentTimeMillis().toInt(), builder.build())
    }

    /**
     * Wraps the gallery intent in a chooser; the result arrives in avatarPickerLauncher and
     * continues in processAndSendAvatar.
     */
    fun openNativeAvatarPicker() {
        val galleryIntent = android.content.Intent(android.content.Intent.ACTION_GET_CONTENT).apply {
            type = "image/*"
            addCategory(android.content.Intent.CATEGORY_OPENABLE)
        }
        val chooserIntent = android.content.Intent.createChooser(galleryIntent, "Chọn ảnh đại diện")
        avatarPickerLauncher.launch(chooserIntent)
    }

    /**
     * Decodes the chosen image, shrinks it, and hands it to the page as a JPEG data URL through
     * window.onAvatarImageChosen, and the call is skipped if the page leaves that function
     * undefined. It runs on the main thread because the launcher callback does. If decoding
     * returns null, the early return leaves the whole method. Any exception is only logged, so the
     * page gets no callback in either case.
     */
    private fun processAndSendAvatar(uri: Uri) {
        try {
            val inputStream = contentResolver.openInputStream(uri)
            if (inputStream != null) {
                inputStream.use { stream ->
                    val bitmap = BitmapFactory.decodeStream(stream) ?: return
                    
                    // Resize to keep payload small (approx 360px max dimension)
                    val MAX_DIM = 360
                    val width = bitmap.width
                    val height = bitmap.height
                    // Scales the longer side down to MAX_DIM and keeps the aspect ratio. For 1000
                    // by 500 the ratio is 2, giving 360 by 180; for 500 by 1000 the ratio is 0.5,
                    // giving 180 by 360. A 400 square takes the else branch and becomes 360 by
                    // 360. Images within 360 on both sides are sent unchanged.
                    val scaledBitmap = if (width > MAX_DIM || height > MAX_DIM) {
                        val ratio = width.toFloat() / height.toFloat()
                        val newWidth: Int
                        val newHeight: Int
                        if (ratio > 1f) {
                            newWidth = MAX_DIM
                            newHeight = (MAX_DIM / ratio).toInt()
                        } else {
                            newHeight = MAX_DIM
                            newWidth = (MAX_DIM * ratio).toInt()
                        }
                        Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true)
                    } else {
                        bitmap
                    }
                    
                    val outStream = ByteArrayOutputStream()
                    scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 88, outStream)
                    val byteArray = outStream.toByteArray()
                    // NO_WRAP keeps the Base64 text on one line, as the single-quoted JavaScript
                    // literal requires; Base64 output itself contains no quote characters.
                    val base64Str = Base64.encodeToString(byteArray, Base64.NO_WRAP)
                    val dataUrl = "data:image/jpeg;base64,$base64Str"
                    
                    val jsCommand = "window.onAvatarImageChosen && window.onAvatarImageChosen('$dataUrl');"
                    webView.evaluateJavascript(jsCommand, null)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
    
    /**
     * Stores the request first so that, if permission must be requested, cameraPermissionLauncher
     * can resume it with the same ids. With permission already granted, the camera launches
     * immediately.
     */
    fun openNativeCameraForInput(inputId: String, previewBoxId: String, useFrontCamera: Boolean) {
        pendingCameraInputId = inputId
        pendingCameraPreviewId = previewBoxId
        pendingCameraUseFront = useFrontCamera
        
        val hasCameraPerm = androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == android.content.pm.PackageManager.PERMISSION_GRANTED
        if (!hasCameraPerm) {
            cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
            return
        }
        launchNativeCameraIntent(inputId, previewBoxId, useFrontCamera)
    }

    /**
     * Creates an empty temporary JPEG in cacheDir and exposes it through FileProvider under the
     * package's fileprovider authority, so the camera app writes the full-size photo there. The
     * grant flags give that app read and write access to the Uri. Any exception, such as a path
     * the FileProvider does not accept or no camera app, is logged and shown in a toast.
     */
    private fun launchNativeCameraIntent(inputId: String, previewBoxId: String, useFrontCamera: Boolean) {
        try {
            val tmpFile = File.createTempFile("stb_cam_", ".jpg", cacheDir)
            val authority = "${packageName}.fileprovider"
            val photoURI = FileProvider.getUriForFile(this, authority, tmpFile)
            
            pendingCameraInputId = inputId
            pendingCameraPreviewId = previewBoxId
            pendingCameraOutputUri = photoURI
            pendingCameraTempFile = tmpFile
            
            val intent = android.content.Intent(MediaStore.ACTION_IMAGE_CAPTURE).apply {
                putExtra(MediaStore.EXTRA_OUTPUT, photoURI)
                addFlags(android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION or android.content.Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                // Camera-facing hints understood by various camera apps
                if (useFrontCamera) {
                    putExtra("android.intent.extras.CAMERA_FACING", 1)
                    putExtra("android.intent.extras.LENS_FACING_FRONT", 1)
                    putExtra("android.intent.extra.USE_FRONT_CAMERA", true)
                } else {
                    putExtra("android.intent.extras.CAMERA_FACING", 0)
                    putExtra("android.intent.extra.USE_FRONT_CAMERA", false)
                }
            }
            nativeCameraLauncher.launch(intent)
        } catch (e: Exception) {
            e.printStackTrace()
            Toast.makeText(this, "Không thể mở Camera: ${e.message}", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Decodes, rotates and compresses the full-size photo on its own thread, off the UI thread.
     * EXIF orientation is read from the temporary file before decoding, since BitmapFactory does
     * not apply it, and the bitmap is rotated to match. The finally block deletes the temporary
     * file whether processing succeeds or fails.
     */
    private fun processCapturedCameraPhoto(uri: Uri, tmpFile: File?, inputId: String, previewBoxId: String) {
        Thread {
            var orientationFlag = ExifInterface.ORIENTATION_NORMAL
            try {
                if (tmpFile != null && tmpFile.exists()) {
                    val exif = ExifInterface(tmpFile.absolutePath)
                    orientationFlag = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
                }
            } catch (ex: Exception) {}
            
            try {
                // A null stream or an undecodable image ends the thread without a callback to the
                // page; the finally block still deletes the file.
                val bitmap = contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) } ?: return@Thread
                
                // Only the three pure rotations are handled. Mirrored and transposed EXIF values
                // fall to else and keep the bitmap as decoded.
                val rotatedBitmap = when (orientationFlag) {
                    ExifInterface.ORIENTATION_ROTATE_90 -> rotateBitmap(bitmap, 90f)
                    ExifInterface.ORIENTATION_ROTATE_180 -> rotateBitmap(bitmap, 180f)
                    ExifInterface.ORIENTATION_ROTATE_270 -> rotateBitmap(bitmap, 270f)
                    else -> bitmap
                }
                
                val MAX_DIM = 1200
                val w = rotatedBitmap.width
                val h = rotatedBitmap.height
                // Uses the same longest-side scaling as the avatar path, but with a 1200 limit: a
                // 4000 by 3000 photo has ratio 1.333 and becomes 1200 by 900. coerceAtLeast(1)
                // keeps the short side valid for extreme shapes. For example, 3000 by 2 would
                // otherwise compute 0, and createScaledBitmap would throw.
                val finalBitmap = if (w > MAX_DIM || h > MAX_DIM) {
                    val ratio = w.toFloat() / h.toFloat()
                    val newW: Int
                    val newH: Int
                    if (ratio > 1f) {
                        newW = MAX_DIM
                        newH = (MAX_DIM / ratio).toInt().coerceAtLeast(1)
                    } else {
                        newH = MAX_DIM
                        newW = (MAX_DIM * ratio).toInt().coerceAtLeast(1)
                    }
                    Bitmap.createScaledBitmap(rotatedBitmap, newW, newH, true)
                } else {
                    rotatedBitmap
                }
                
                val outStream = ByteArrayOutputStream()
                finalBitmap.compress(Bitmap.CompressFormat.JPEG, 84, outStream)
                val base64Data = Base64.encodeToString(outStream.toByteArray(), Base64.NO_WRAP)
                val dataUrl = "data:image/jpeg;base64,$base64Data"
                
                // Single quotes are removed because the ids are embedded in single-quoted
                // JavaScript literals. The data URL needs no such step, since Base64 text never
                // contains a quote.
                val safeInputId = inputId.replace("'", "")
                val safePreviewId = previewBoxId.replace("'", "")
                // evaluateJavascript must be called on the UI thread, so the finished data URL is
                // posted there from the worker.
                runOnUiThread {
                    val jsCmd = "window.onNativeCameraCaptured && window.onNativeCameraCaptured('$safeInputId', '$safePreviewId', '$dataUrl');"
                    webView.evaluateJavascript(jsCmd, null)
                }
                
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                try { tmpFile?.delete() } catch (e: Exception) {}
            }
        }.start()
    }

    /**
     * Rotates through a Matrix. createBitmap recomputes the bounds, so a 90 or 270 degree turn
     * swaps the sides, for example 4000 by 3000 becomes 3000 by 4000, and filter=true smooths the
     * result.
     */
    private fun rotateBitmap(source: Bitmap, angle: Float): Bitmap {
        val matrix = Matrix()
        matrix.postRotate(angle)
        return Bitmap.createBitmap(source, 0, 0, source.width, source.height, matrix, true)
    }

    /**
     * Called from onCreate, from onConfigurationChanged and from the page through
     * setStatusBarTheme. Dark mode pairs dark bar colours with light icons, and light mode pairs
     * white bars with dark icons.
     */
    fun updateSystemBarsTheme(isDark: Boolean) {
        val statusColor = if (isDark) Color.parseColor("#0B0F19") else Color.parseColor("#FFFFFF")
        val navColor = if (isDark) Color.parseColor("#0F172A") else Color.parseColor("#FFFFFF")
        
        // Áp dụng màu nền cho vạch trạng thái & thanh điều hướng đáy
        window.statusBarColor = statusColor
        window.navigationBarColor = navColor
        
        // Tô màu nền trực tiếp cho rootLayout khi chưa vẽ xong WebView để tránh hiển thị viền trắng
        if (::rootLayout.isInitialized) {
            rootLayout.setBackgroundColor(statusColor)
        }
        
        val windowInsetsController = androidx.core.view.WindowCompat.getInsetsController(window, window.decorView)
        // isDark = true -> light appearance = false; isDark = false -> light appearance = true
        windowInsetsController.isAppearanceLightStatusBars = !isDark
        windowInsetsController.isAppearanceLightNavigationBars = !isDark
    }

    /**
     * Turns QR bytes into a bitmap. Raster formats decode directly. Otherwise the bytes are read
     * as SVG text and redrawn by hand: the first embedded base64 image becomes the canvas, and
     * each rectangle in the first path element is painted as a dark module. A second embedded
     * image is placed as a logo at a fixed offset, and text elements are drawn as labels. Returns
     * null when the background does not decode or any step throws.
     */
    private fun decodeQrBytesOrSvgEmbeddedPng(bytes: ByteArray): Bitmap? {
        val directBitmap = android.graphics.BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        if (directBitmap != null) return directBitmap
        
        try {
            val svgStr = String(bytes, Charsets.UTF_8)
            val base64Regex = Regex("base64,([A-Za-z0-9+/=]+)")
            val matches = base64Regex.findAll(svgStr).toList()
            if (matches.isEmpty()) return null
            
            // Base64 runs are taken in the order they appear in the text. The first is treated as
            // the background image, and if it does not decode the method returns null.
            val bgBase64 = matches[0].groupValues[1]
            val bgBytes = android.util.Base64.decode(bgBase64, android.util.Base64.DEFAULT)
            val bgBitmap = android.graphics.BitmapFactory.decodeByteArray(bgBytes, 0, bgBytes.size) ?: return null
            
            // A mutable ARGB_8888 copy is needed because a Canvas can only draw into a mutable
            // bitmap.
            val mutableBitmap = bgBitmap.copy(android.graphics.Bitmap.Config.ARGB_8888, true)
            val canvas = android.graphics.Canvas(mutableBitmap)
            
            // Reads translate(x y) scale(s) from the first transform attribute written in exactly
            // that form. When it is absent or a number does not parse, the built-in default is
            // used for that value alone.
            val gRegex = Regex("transform=\"translate\\(([\\d.]+)\\s+([\\d.]+)\\)\\s*scale\\(([\\d.]+)\\)\"")
            val gMatch = gRegex.find(svgStr)
            val translateX = gMatch?.groupValues?.get(1)?.toFloatOrNull() ?: 92f
            val translateY = gMatch?.groupValues?.get(2)?.toFloatOrNull() ?: 94f
            val pixelScale = gMatch?.groupValues?.get(3)?.toFloatOrNull() ?: 6.735849f
            
            val pathRegex = Regex("<path[^>]*d=\"([^\"]+)\"")
            val pathMatch = pathRegex.find(svgStr)
            if (pathMatch != null) {
                val pathD = pathMatch.groupValues[1]
                val paint = android.graphics.Paint().apply {
                    color = android.graphics.Color.parseColor("#111111")
                    style = android.graphics.Paint.Style.FILL
                    // Anti-aliasing is off so module edges stay hard pixels rather than blended
                    // greys.
                    isAntiAlias = false
                }
                
                // Matches only an absolute move followed by relative h and v with whole numbers,
                // as in M x y h w v h; other path commands and decimal coordinates are skipped.
                // Each match maps through translate and scale: with translate 10 20 and scale 2,
                // M3 4h1v2 gives left 16, top 28, right 18 and bottom 32.
                val rectRegex = Regex("M(\\d+)\\s+(\\d+)h(\\d+)v(\\d+)")
                rectRegex.findAll(pathD).forEach { m ->
                    val rx = m.groupValues[1].toFloat()
                    val ry = m.groupValues[2].toFloat()
                    val rw = m.groupValues[3].toFloat()
                    val rh = m.groupValues[4].toFloat()
                    
                    val left = translateX + (rx * pixelScale)
                    val top = translateY + (ry * pixelScale)
                    val right = translateX + ((rx + rw) * pixelScale)
                    val bottom = translateY + ((ry + rh) * pixelScale)
                    canvas.drawRect(left, top, right, bottom, paint)
                }
            }
            
            // A second base64 image, if present, is drawn as a square logo. It sits 22.26 units
            // from the translate origin with a side of 8.48 units, both multiplied by the scale,
            // over a white rectangle 2 pixels larger on each side. Any failure here is swallowed,
            // so the QR without the logo is still returned.
            if (matches.size > 1) {
                try {
                    val logoBase64 = matches[1].groupValues[1]
                    val logoBytes = android.util.Base64.decode(logoBase64, android.util.Base64.DEFAULT)
                    val logoBitmap = android.graphics.BitmapFactory.decodeByteArray(logoBytes, 0, logoBytes.size)
                    if (logoBitmap != null) {
                        val logoX = translateX + (22.26f * pixelScale)
                        val logoY = translateY + (22.26f * pixelScale)
                        val logoSize = 8.48f * pixelScale
                        
                        // Vẽ nền trắng đục bao quanh logo để tránh vướng QR code bên dưới
                        val whitePaint = android.graphics.Paint().apply {
                            color = android.graphics.Color.WHITE
                            style = android.graphics.Paint.Style.FILL
                        }
                        canvas.drawRect(logoX - 2f, logoY - 2f, logoX + logoSize + 2f, logoY + logoSize + 2f, whitePaint)
                        val logoDst = android.graphics.RectF(logoX, logoY, logoX + logoSize, logoY + logoSize)
                        canvas.drawBitmap(logoBitmap, null, logoDst, null)
                    }
                } catch (e: Exception) {}
            }
            
            // The regex needs x before y inside the tag and plain text with no nested tags. Each
            // match is drawn centred on its x, at baseline y, in 16-pixel bold sans-serif.
            // Non-breaking space entities become plain spaces.
            val textRegex = Regex("<text[^>]*x=\"([\\d.]+)\"[^>]*y=\"([\\d.]+)\"[^>]*>([^<]+)</text>")
            val textPaint = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG).apply {
                color = android.graphics.Color.parseColor("#262626")
                textSize = 16f
                textAlign = android.graphics.Paint.Align.CENTER
                typeface = android.graphics.Typeface.create(android.graphics.Typeface.SANS_SERIF, android.graphics.Typeface.BOLD)
            }
            textRegex.findAll(svgStr).forEach { tm ->
                val tx = tm.groupValues[1].toFloatOrNull() ?: 270f
                val ty = tm.groupValues[2].toFloatOrNull() ?: 562f
                val contentText = tm.groupValues[3].replace("&#160;", " ").replace("&nbsp;", " ")
                canvas.drawText(contentText, tx, ty, textPaint)
            }
            
            return mutableBitmap
        } catch (e: Exception) {
            return null
        }
    }

    /**
     * Downloads a URL into memory. HttpURLConnection already follows redirects within one
     * protocol, so the loop handles the ones it hands back, such as http to https, by resolving a
     * possibly relative Location against the current URL. After six redirects, or on a redirect
     * with no Location, it returns null. Any other status reads the body; an error status makes
     * inputStream throw, and that exception reaches the caller.
     */
    private fun fetchUrlBytesFollowingRedirects(startUrl: String): ByteArray? {
        var currentUrl = startUrl
        var redirectCount = 0
        while (redirectCount < 6) {
            val con = java.net.URL(currentUrl).openConnection() as java.net.HttpURLConnection
            con.instanceFollowRedirects = true
            con.connectTimeout = 15000
            con.readTimeout = 15000
            con.doInput = true
            con.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 13) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Mobile Safari/537.36")
            con.setRequestProperty("Accept", "image/png,image/webp,image/apng,image/svg+xml,image/*,*/*;q=0.8")
            con.connect()
            
            val code = con.responseCode
            if (code in listOf(
                    java.net.HttpURLConnection.HTTP_MOVED_PERM,
                    java.net.HttpURLConnection.HTTP_MOVED_TEMP,
                    java.net.HttpURLConnection.HTTP_SEE_OTHER,
                    307, 308
                )) {
                val newUrl = con.getHeaderField("Location") ?: return null.also { con.disconnect() }
                val baseUrl = java.net.URL(currentUrl)
                currentUrl = java.net.URL(baseUrl, newUrl).toString()
                con.disconnect()
                redirectCount++
            } else {
                // The connection is disconnected in finally whether reading succeeds or throws.
                return try { con.inputStream.use { it.readBytes() } } finally { con.disconnect() }
            }
        }
        return null
    }

    /**
     * Runs on a worker thread because it may download over the network and writes to MediaStore.
     * The image comes from a data URL or a fetched URL and goes through
     * decodeQrBytesOrSvgEmbeddedPng. It then gets a white border and is saved as a PNG under
     * Pictures. Every outcome is reported with a toast, and success also calls the page's
     * showToast when that function exists.
     */
    fun downloadAndSaveQrToGallery(imageUrl: String, fileName: String) {
        Thread {
            try {
                val bitmap = if (imageUrl.startsWith("data:")) {
                    val base64Marker = "base64,"
                    val match = Regex("base64,([A-Za-z0-9+/=]+)").find(imageUrl)
                    // Takes the Base64 part of a data URL. The regex stops at the first character
                    // outside the Base64 alphabet, and substringAfter on the marker is used only
                    // when the regex finds nothing.
                    val base64Str = match?.groupValues?.get(1) ?: imageUrl.substringAfter(base64Marker, "")
                    val bytes = android.util.Base64.decode(base64Str, android.util.Base64.DEFAULT)
                    decodeQrBytesOrSvgEmbeddedPng(bytes)
                } else {
                    val pureBytes = fetchUrlBytesFollowingRedirects(imageUrl)
                    if (pureBytes != null) decodeQrBytesOrSvgEmbeddedPng(pureBytes) else null
                }
                
                // A null bitmap, from a failed download or undecodable bytes, ends with an error
                // toast before anything is written to the gallery.
                if (bitmap == null) {
                    runOnUiThread {
                        android.widget.Toast.makeText(this, "Không tải được ảnh mã QR, vui lòng thử lại!", android.widget.Toast.LENGTH_SHORT).show()
                    }
                    return@Thread
                }
                
                // Tạo ảnh bitmap mới có đệm trắng (padding 28px) quanh ảnh để QR không dính sát mép
                val padding = 28
                // With 28 pixels on each side, a 500 by 500 QR becomes 556 by 556, with the
                // original drawn at offset 28, 28 on a white fill.
                val paddedWidth = bitmap.width + padding * 2
                val paddedHeight = bitmap.height + padding * 2
                val paddedBitmap = android.graphics.Bitmap.createBitmap(paddedWidth, paddedHeight, android.graphics.Bitmap.Config.ARGB_8888)
                val canvas = android.graphics.Canvas(paddedBitmap)
                canvas.drawColor(android.graphics.Color.WHITE)
                canvas.drawBitmap(bitmap, padding.toFloat(), padding.toFloat(), null)
                
                // Every character other than letters, digits, underscore and dash becomes an
                // underscore, so "Bill #1" turns into "Bill__1". Since spaces are replaced too,
                // only an empty name leaves a blank result and falls back to the default. The
                // millisecond timestamp suffix gives each save a distinct file name.
                val sanitizedName = fileName.replace("[^a-zA-Z0-9_\\-]".toRegex(), "_")
                val safeName = if (sanitizedName.isNullOrBlank()) "QR_MelnoZa" else sanitizedName
                val displayName = "${safeName}_${System.currentTimeMillis()}.png"
                
                val contentValues = android.content.ContentValues().apply {
                    put(android.provider.MediaStore.MediaColumns.DISPLAY_NAME, displayName)
                    put(android.provider.MediaStore.MediaColumns.MIME_TYPE, "image/png")
                    // On Android 10 and above, RELATIVE_PATH puts the file in an app folder under
                    // Pictures, and IS_PENDING hides the item from other apps until the write
                    // finishes. Older versions set neither column.
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                        put(android.provider.MediaStore.MediaColumns.RELATIVE_PATH, android.os.Environment.DIRECTORY_PICTURES + "/MelnoZa")
                        put(android.provider.MediaStore.MediaColumns.IS_PENDING, 1)
                    }
                }
                
                val resolver = contentResolver
                val collectionUri = android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                // A null insert is turned into an exception so the shared catch reports it with a
                // toast.
                val galleryUri = resolver.insert(collectionUri, contentValues) ?: throw Exception("MediaStore URI null")
                
                resolver.openOutputStream(galleryUri)?.use { out ->
                    paddedBitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out)
                }
                
                // Clearing IS_PENDING publishes the finished image to the gallery. The
                // ContentValues object is cleared first so this update touches only that column.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                    contentValues.clear()
                    contentValues.put(android.provider.MediaStore.MediaColumns.IS_PENDING, 0)
                    resolver.update(galleryUri, contentValues, null, null)
                }
                
                // A native toast and the page's showToast both report success; the page call is
                // skipped when showToast is not a function.
                runOnUiThread {
                    android.widget.Toast.makeText(this, "✅ Đã lưu ảnh mã QR vào Thư viện ảnh (Pictures/MelnoZa)!", android.widget.Toast.LENGTH_LONG).show()
                    try {
                        val jsCode = "if(typeof showToast==='function') showToast('✅ Đã lưu ảnh mã QR vào Thư viện ảnh máy!');"
                        webView.evaluateJavascript(jsCode, null)
                    } catch (ex: Exception) {}
                }
            } catch (e: Exception) {
                runOnUiThread {
                    android.widget.Toast.makeText(this, "Không thể lưu ảnh QR: ${e.message}", android.widget.Toast.LENGTH_SHORT).show()
                }
            }
        }.start()
    }

    /**
     * Starts the service only when online is true, the token is non-blank, and roles contains
     * "driver" or "admin" as a substring. So "customer,driver" qualifies and "customer" does not,
     * and every other case sends the stop action. On Android 8.0 and above the start uses
     * startForegroundService, which obliges the service to call startForeground promptly; the stop
     * request uses plain startService.
     */
    fun updateDriverKeepAliveService(online: Boolean, token: String, roles: String, apiBase: String) {
        try {
            val serviceIntent = android.content.Intent(this, DriverKeepAliveService::class.java)
            if (online && token.isNotBlank() && (roles.contains("driver") || roles.contains("admin"))) {
                serviceIntent.action = "com.melnoza.app.ACTION_START_ONLINE"
                serviceIntent.putExtra("token", token)
                serviceIntent.putExtra("roles", roles)
                serviceIntent.putExtra("apiBase", apiBase)
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    startForegroundService(serviceIntent)
                } else {
                    startService(serviceIntent)
                }
            } else {
                serviceIntent.action = "com.melnoza.app.ACTION_STOP_ONLINE"
                startService(serviceIntent)
            }
        } catch (e: Exception) {
            // Bỏ qua nếu lỗi khởi động service nền
        }
    }

    override fun onResume() {
        super.onResume()
        // Marks the activity as visible between onResume and onPause.
        isActivityVisible = true
    }

    override fun onPause() {
        isActivityVisible = false
        super.onPause()
    }

    /**
     * Leading slashes are trimmed because assets.openFd takes a path relative to the assets root,
     * and ".." sequences are removed from the path. openFd works only for assets stored
     * uncompressed; anything else throws, and the exception is only logged.
     */
    fun playNativeVoiceAsset(assetPath: String) {
        try {
            val cleanPath = assetPath.trimStart('/').replace("..", "")
            // Any previous clip is stopped and released first, so a new call interrupts the one
            // playing.
            if (voicePlayer != null) {
                try {
                    if (voicePlayer!!.isPlaying) voicePlayer!!.stop()
                    voicePlayer!!.release()
                } catch (e: Exception) {}
            }
            val afd = assets.openFd(cleanPath)
            voicePlayer = android.media.MediaPlayer().apply {
                setDataSource(afd.fileDescriptor, afd.startOffset, afd.length)
                // The descriptor is closed right after setDataSource, because the player no longer
                // needs it once that call returns.
                afd.close()
                setVolume(1.0f, 1.0f)
                setOnCompletionListener { mp ->
                    try { mp.release() } catch (e: Exception) {}
                    if (voicePlayer == mp) voicePlayer = null
                }
                // prepare runs synchronously on the calling thread, and start follows immediately.
                prepare()
                start()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Runs only for configuration changes the activity handles itself instead of being recreated.
     * It recomputes night mode, repaints the system bars, and passes true or false to
     * window.onSystemThemeChanged. The post queues that script on the WebView's thread.
     */
    override fun onConfigurationChanged(newConfig: android.content.res.Configuration) {
        super.onConfigurationChanged(newConfig)
        val isDarkMode = (newConfig.uiMode and android.content.res.Configuration.UI_MODE_NIGHT_MASK) == android.content.res.Configuration.UI_MODE_NIGHT_YES
        runOnUiThread {
            updateSystemBarsTheme(isDarkMode)
        }
        // Notify WebView JS theme changes
        webView.post {
            webView.evaluateJavascript("window.onSystemThemeChanged && window.onSystemThemeChanged($isDarkMode);", null)
        }
    }

    /**
     * Back first walks the WebView's history and leaves the activity only when there is no earlier
     * page.
     */
    override fun onKeyDown(keyCode: Int, event: android.view.KeyEvent?): Boolean {
        if (keyCode == android.view.KeyEvent.KEYCODE_BACK) {
            if (webView.canGoBack()) {
                webView.goBack()
                return true
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Callable from any thread, since it posts to the UI thread. JSONObject.quote turns message
     * into a double-quoted, escaped string literal, so quotes, backslashes or newlines in an error
     * text cannot break the script. ok is inserted as the literal true or false.
     */
    fun notifyPrintResult(ok: Boolean, message: String) {
        runOnUiThread {
            try {
                val json = JSONObject.quote(message)
                webView.evaluateJavascript("window.onNativePrintResult && window.onNativePrintResult($ok, $json);", null)
            } catch (e: Exception) {}
        }
    }

    /**
     * The voice player is released and the WebView destroyed before super.onDestroy, freeing the
     * player and the WebView's resources.
     */
    override fun onDestroy() {
        try {
            if (voicePlayer != null) {
                voicePlayer!!.release()
                voicePlayer = null
            }
        } catch (e: Exception) {}
        webView.destroy()
        super.onDestroy()
    }

    inner class WebAppInterface(private val context: MainActivity) {
        
        /**
         * Starts the capture flow. The result arrives later in window.onNativeCameraCaptured with
         * the same input and preview ids, minus any single quotes.
         */
        @JavascriptInterface
        fun openCameraCapture(inputId: String, previewBoxId: String, useFrontCamera: Boolean) {
            context.runOnUiThread {
                context.openNativeCameraForInput(inputId, previewBoxId, useFrontCamera)
            }
        }
        
        /**
         * isOrder chooses the high-priority orders channel or the general channel.
         */
        @JavascriptInterface
        fun showNotification(title: String, message: String, isOrder: Boolean) {
            context.runOnUiThread {
                context.triggerNativeNotification(title, message, isOrder)
            }
        }
        
        @JavascriptInterface
        fun getPlatform(): String {
            return "android"
        }
        
        /**
         * The chosen image comes back later through window.onAvatarImageChosen, not as a return
         * value.
         */
        @JavascriptInterface
        fun chooseAvatarImage() {
            context.runOnUiThread {
                context.openNativeAvatarPicker()
            }
        }
        
        /**
         * Reads the current night mode directly on the bridge thread and returns it synchronously;
         * no UI thread hop is needed for this.
         */
        @JavascriptInterface
        fun isSystemDarkMode(): Boolean {
            val mode = context.resources.configuration.uiMode and android.content.res.Configuration.UI_MODE_NIGHT_MASK
            return mode == android.content.res.Configuration.UI_MODE_NIGHT_YES
        }
        
        @JavascriptInterface
        fun setStatusBarTheme(isDark: Boolean) {
            context.runOnUiThread {
                context.updateSystemBarsTheme(isDark)
            }
        }

        /**
         * For intent: URIs, the parsed Intent is made browsable, its component and selector are
         * cleared, and the four URI-grant flags are masked out. This way the page's string
         * resolves only like an ordinary link, to an activity that accepts BROWSABLE. Other URLs
         * open with ACTION_VIEW. If parsing or starting fails, a fixed fallback address is opened,
         * and a failure there is ignored.
         */
        @JavascriptInterface
        fun openExternalUrl(url: String) {
            context.runOnUiThread {
                try {
                    val uri = android.net.Uri.parse(url)
                    val intent = when {
                        url.startsWith("intent:") -> {
                            android.content.Intent.parseUri(url, android.content.Intent.URI_INTENT_SCHEME).apply {
                                addCategory(android.content.Intent.CATEGORY_BROWSABLE)
                                component = null
                                selector = null
                                flags = flags and (
                                    android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION or
                                    android.content.Intent.FLAG_GRANT_WRITE_URI_PERMISSION or
                                    android.content.Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION or
                                    android.content.Intent.FLAG_GRANT_PREFIX_URI_PERMISSION
                                ).inv()
                            }
                        }
                        else -> {
                            android.content.Intent(android.content.Intent.ACTION_VIEW, uri)
                        }
                    }
                    // NEW_TASK lets the target app open in its own task.
                    intent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
                    context.startActivity(intent)
                } catch (e: Exception) {
                    try {
                        val fallbackIntent = android.content.Intent(
                            android.content.Intent.ACTION_VIEW,
                            android.net.Uri.parse("https://zalo.me/0900000000")
                        )
                        fallbackIntent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
                        context.startActivity(fallbackIntent)
                    } catch (ex: Exception) {}
                }
            }
        }

        /**
         * Playback goes through playNativeVoiceAsset on the UI thread, which replaces any clip
         * already playing.
         */
        @JavascriptInterface
        fun playVoiceAsset(assetPath: String) {
            context.runOnUiThread {
                context.playNativeVoiceAsset(assetPath)
            }
        }

        /**
         * Forwards the page's online state, token, roles and API base to
         * updateDriverKeepAliveService on the UI thread, which decides between starting and
         * stopping the service.
         */
        @JavascriptInterface
        fun syncBackgroundService(online: Boolean, token: String, roles: String, apiBase: String) {
            context.runOnUiThread {
                context.updateDriverKeepAliveService(online, token, roles, apiBase)
            }
        }

        /**
         * The temporary WebView must finish loading before createPrintDocumentAdapter can capture
         * the page, so printing starts in onPageFinished. The job name keeps only letters, digits,
         * underscore, dash and space; an empty result gets a default name. The adapter lays out
         * and writes the job later, so the WebView is destroyed only when no job is started.
         */
        @JavascriptInterface
        fun printHtmlDocument(html: String, jobName: String) {
            context.runOnUiThread {
                try {
                    val tempWebView = android.webkit.WebView(context)
                    tempWebView.webViewClient = object : android.webkit.WebViewClient() {
                        override fun onPageFinished(view: android.webkit.WebView?, url: String?) {
                            val sysPrintManager = context.getSystemService(android.content.Context.PRINT_SERVICE) as android.print.PrintManager
                            val safeJobName = jobName.replace("[^a-zA-Z0-9_\\- ]".toRegex(), "").trim()
                            val displayName = if (safeJobName.isEmpty()) "Bill_MelnoZa" else safeJobName
                            val printAdapter = view?.createPrintDocumentAdapter(displayName)
                            if (printAdapter != null) {
                                sysPrintManager.print(displayName, printAdapter, android.print.PrintAttributes.Builder().build())
                                context.notifyPrintResult(true, "✅ Đã gửi tác vụ in hệ thống - Vui lòng xem thông báo in trên thanh trạng thái máy!")
                            } else {
                                context.notifyPrintResult(false, "Không tạo được lệnh in hệ thống.")
                                view?.destroy()
                            }
                        }
                    }
                    // With a null base URL, relative links in the HTML have nothing to resolve
                    // against; the string is loaded as UTF-8 text/html.
                    tempWebView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null)
                } catch (e: Exception) {
                    context.notifyPrintResult(false, "Lỗi mở trình in hệ thống: ${e.message}")
                }
            }
        }

        /**
         * Sends raw bytes decoded from base64 over a plain TCP socket on a worker thread, since
         * network I/O is not allowed on the UI thread. A port of zero or less becomes 9100, and
         * connecting times out after 4000 ms. use closes the stream and the socket even when
         * writing fails. The outcome reaches the page through notifyPrintResult.
         */
        @JavascriptInterface
        fun printThermalWifi(host: String, port: Int, base64Bytes: String) {
            Thread {
                try {
                    val bytes = android.util.Base64.decode(base64Bytes, android.util.Base64.DEFAULT)
                    val targetPort = if (port > 0) port else 9100
                    java.net.Socket().use { socket ->
                        socket.connect(java.net.InetSocketAddress(host.trim(), targetPort), 4000)
                        socket.getOutputStream().use { out ->
                            out.write(bytes)
                            out.flush()
                        }
                    }
                    context.notifyPrintResult(true, "✅ Đã gửi lệnh in qua Wi-Fi/LAN ($host:$targetPort)!")
                } catch (e: Exception) {
                    context.notifyPrintResult(false, "Lỗi in Wi-Fi ($host:$port): ${e.message}")
                }
            }.start()
        }

        /**
         * Returns a JSON array string of paired devices, each with name and address fields. On
         * Android 12 and above without BLUETOOTH_CONNECT, it asks for the permission on the UI
         * thread and returns an empty array at once, so the page has to call again after the user
         * grants it. A device with no Bluetooth adapter, or any exception, also yields an empty
         * array.
         */
        @JavascriptInterface
        fun listBluetoothPrinters(): String {
            return try {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                    if (androidx.core.content.ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                        // Yêu cầu quyền Bluetooth nếu chưa cấp
                        context.runOnUiThread {
                            androidx.core.app.ActivityCompat.requestPermissions(
                                context, arrayOf(Manifest.permission.BLUETOOTH_CONNECT), 9021
                            )
                        }
                        return "[]"
                    }
                }
                
                val btManager = context.getSystemService(android.content.Context.BLUETOOTH_SERVICE) as? android.bluetooth.BluetoothManager
                val adapter = btManager?.adapter
                if (adapter == null) return "[]"
                
                val devicesList = org.json.JSONArray()
                adapter.bondedDevices?.forEach { device ->
                    val dObj = org.json.JSONObject().apply {
                        put("name", device.name ?: "Bluetooth Printer")
                        put("address", device.address ?: "")
                    }
                    devicesList.put(dObj)
                }
                devicesList.toString()
            } catch (e: Exception) {
                "[]"
            }
        }

        /**
         * Checks the Bluetooth permission again on a worker thread and opens an RFCOMM socket to
         * the given address using the UUID in sppUuid. It then writes the decoded bytes and
         * reports the result. getRemoteDevice throws for a string that is not a valid hardware
         * address, and connect blocks until it connects or fails.
         */
        @JavascriptInterface
        fun printThermalBluetooth(address: String, base64Bytes: String) {
            Thread {
                try {
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                        if (androidx.core.content.ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                            context.notifyPrintResult(false, "Chưa cấp quyền Bluetooth. Vui lòng cấp quyền rồi thử lại.")
                            return@Thread
                        }
                    }
                    
                    val btManager = context.getSystemService(android.content.Context.BLUETOOTH_SERVICE) as? android.bluetooth.BluetoothManager
                    val adapter = btManager?.adapter ?: throw IllegalStateException("Thiết bị không hỗ trợ Bluetooth")
                    
                    val device = adapter.getRemoteDevice(address.trim())
                    val sppUuid = java.util.UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
                    val bytes = android.util.Base64.decode(base64Bytes, android.util.Base64.DEFAULT)
                    
                    val socket = device.createRfcommSocketToServiceRecord(sppUuid)
                    socket.use { s ->
                        s.connect()
                        s.outputStream.use { out ->
                            out.write(bytes)
                            out.flush()
                            // The stream stays open 250 ms after the flush before it and the
                            // socket are closed.
                            Thread.sleep(250)
                        }
                    }
                    context.notifyPrintResult(true, "✅ Đã in bill qua Bluetooth (${device.name ?: address})!")
                } catch (e: Exception) {
                    context.notifyPrintResult(false, "Lỗi in Bluetooth: ${e.message}")
                }
            }.start()
        }

        /**
         * Finds a USB device with a bulk OUT endpoint, checks permission, then streams the decoded
         * bytes to it in chunks. All of this runs on a worker thread because bulkTransfer blocks.
         */
        @JavascriptInterface
        fun printThermalUsb(base64Bytes: String) {
            Thread {
                try {
                    val usbManager = context.getSystemService(android.content.Context.USB_SERVICE) as android.hardware.usb.UsbManager
                    val deviceList = usbManager.deviceList.values
                    if (deviceList.isEmpty()) {
                        context.notifyPrintResult(false, "Không phát hiện máy in kết nối qua cáp USB/OTG.")
                        return@Thread
                    }
                    
                    var targetDevice: android.hardware.usb.UsbDevice? = null
                    var targetInterface: android.hardware.usb.UsbInterface? = null
                    var endpoint: android.hardware.usb.UsbEndpoint? = null
                    
                    // Scans every endpoint of every interface. The first bulk OUT endpoint found
                    // is taken, and any later bulk OUT endpoint on a printer-class interface
                    // overrides it. With a vendor-class interface 0 and a printer-class interface
                    // 1, the printer one wins; when several printer-class endpoints exist, the
                    // last one scanned is kept.
                    for (dev in deviceList) {
                        for (i in 0 until dev.interfaceCount) {
                            val intf = dev.getInterface(i)
                            for (j in 0 until intf.endpointCount) {
                                val ep = intf.getEndpoint(j)
                                if (ep.type == android.hardware.usb.UsbConstants.USB_ENDPOINT_XFER_BULK &&
                                    ep.direction == android.hardware.usb.UsbConstants.USB_DIR_OUT) {
                                    if (intf.interfaceClass == android.hardware.usb.UsbConstants.USB_CLASS_PRINTER || targetDevice == null) {
                                        targetDevice = dev
                                        targetInterface = intf
                                        endpoint = ep
                                    }
                                }
                            }
                        }
                    }
                    
                    if (targetDevice == null || targetInterface == null || endpoint == null) {
                        context.notifyPrintResult(false, "Không tìm thấy cổng máy in USB/OTG phù hợp.")
                        return@Thread
                    }
                    
                    // Permission is requested through a broadcast PendingIntent, and the answer is
                    // not awaited here. So an attempt on a device without permission reports
                    // failure and asks the user to print again.
                    if (!usbManager.hasPermission(targetDevice)) {
                        val pi = android.app.PendingIntent.getBroadcast(
                            context, 0, android.content.Intent("com.melnoza.app.USB_PERMISSION"), android.app.PendingIntent.FLAG_IMMUTABLE
                        )
                        usbManager.requestPermission(targetDevice, pi)
                        context.notifyPrintResult(false, "Vui lòng bấm Cho phép quyền USB trên màn hình rồi bấm In lại.")
                        return@Thread
                    }
                    
                    // A null from openDevice is turned into an exception so the shared catch
                    // reports it.
                    val conn = usbManager.openDevice(targetDevice) ?: throw IllegalStateException("Không mở được kết nối USB")
                    try {
                        // force=true detaches any kernel driver bound to the interface so the app
                        // can claim it.
                        if (!conn.claimInterface(targetInterface, true)) {
                            throw IllegalStateException("Không chiếm được giao diện máy in USB")
                        }
                        val bytes = android.util.Base64.decode(base64Bytes, android.util.Base64.DEFAULT)
                        // Sends at most 4096 bytes per bulkTransfer, each with a 4000 ms timeout;
                        // 10000 bytes go out as 4096, 4096 and 1808. A negative return means the
                        // transfer failed and aborts the job.
                        val chunkSize = 4096
                        var offset = 0
                        while (offset < bytes.size) {
                            val currentChunkLen = kotlin.math.min(chunkSize, bytes.size - offset)
                            val chunkBytes = bytes.copyOfRange(offset, offset + currentChunkLen)
                            val sent = conn.bulkTransfer(endpoint, chunkBytes, currentChunkLen, 4000)
                            if (sent < 0) {
                                throw IllegalStateException("Gửi dữ liệu USB thất bại ($sent)")
                            }
                            offset += currentChunkLen
                        }
                        // The interface is released only after all chunks are sent; close in
                        // finally runs on every path once the device is open.
                        conn.releaseInterface(targetInterface)
                    } finally {
                        conn.close()
                    }
                    context.notifyPrintResult(true, "✅ Đã in bill qua cáp USB/OTG (${targetDevice.productName ?: "USB Printer"})!")
                } catch (e: Exception) {
                    context.notifyPrintResult(false, "Lỗi in USB/OTG: ${e.message}")
                }
            }.start()
        }

        /**
         * Called directly rather than through runOnUiThread, since downloadAndSaveQrToGallery
         * starts its own thread and posts its toasts back to the UI thread.
         */
        @JavascriptInterface
        fun saveQrImageToGallery(imageUrl: String, fileName: String) {
            context.downloadAndSaveQrToGallery(imageUrl, fileName)
        }
    }

    /**
     * The channel ids must match between createNotificationChannels and triggerNativeNotification.
     * Changing one creates a new channel while the old one stays registered on the device.
     */
    companion object {
        const val CHANNEL_ORDERS = "stb_orders"
        const val CHANNEL_GENERAL = "stb_general"
        
        @Volatile
        var isActivityVisible = false
    }
}
