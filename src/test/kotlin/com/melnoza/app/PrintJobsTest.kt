package com.melnoza.app

import android.Manifest
import android.bluetooth.BluetoothManager
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbManager
import android.os.Bundle
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.util.Base64
import android.webkit.WebView

import java.net.InetAddress
import java.net.ServerSocket
import java.util.UUID
import java.util.concurrent.Executors

import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowUsbDeviceConnection
import org.robolectric.shadows.ShadowWebView

/** The printing jobs, with bytes made here and sent as the page sends them, in base64. */
class PrintJobsTest : AppTest() {
    private val bill = "Hóa đơn #12\nTổng: 45.000đ\n".toByteArray()
    private val billBase64 = Base64.encodeToString(bill, Base64.NO_WRAP)

    /** Runs a print job as the page starts it and waits for its answer: (ok, message). */
    private fun printResult(job: () -> Unit): Pair<Boolean, String> {
        webView.evaluateJavascript("", null)
        job()
        awaitMain { lastScript()!!.contains("onNativePrintResult(") }
        val args = JSONArray("[" + lastScript()!!.substringAfter("onNativePrintResult(").substringBeforeLast(");") + "]")
        return args.getBoolean(0) to args.getString(1)
    }

    /** Robolectric keeps no list of WebViews; this one records those that are given HTML. */
    @Implements(WebView::class)
    class HtmlWebViews : ShadowWebView() {
        @field:RealObject lateinit var view: WebView

        @Implementation
        override fun loadDataWithBaseURL(baseUrl: String?, data: String?, mimeType: String?, encoding: String?, historyUrl: String?) {
            super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl)
            loaded.add(view)
        }

        /** Robolectric's WebView makes no print adapter; this one is enough for PrintManager to take. */
        @Implementation
        fun createPrintDocumentAdapter(documentName: String): PrintDocumentAdapter = object : PrintDocumentAdapter() {
            override fun onLayout(oldAttributes: PrintAttributes?, newAttributes: PrintAttributes?, cancellationSignal: CancellationSignal?, callback: LayoutResultCallback?, extras: Bundle?) {}
            override fun onWrite(pages: Array<out PageRange>?, destination: ParcelFileDescriptor?, cancellationSignal: CancellationSignal?, callback: WriteResultCallback?) {}
        }

        companion object {
            val loaded = mutableListOf<WebView>()
        }
    }

    @Test
    @Config(shadows = [HtmlWebViews::class])
    fun systemPrintHandsTheHtmlToANewWebView() {
        val html = "<pre>Hóa đơn #12</pre>"
        bridge.printHtmlDocument(html, "Bill #12")
        val printed = HtmlWebViews.loaded.single()
        assertTrue(printed !== webView)
        val load = shadowOf(printed).lastLoadDataWithBaseURL
        assertEquals(listOf(html, "text/html", "UTF-8"), listOf(load.data, load.mimeType, load.encoding))
        // The print adapter lays out and writes later, so the page stays alive once it is printed.
        val result = printResult { shadowOf(printed).webViewClient.onPageFinished(printed, null) }
        assertEquals(true, result.first)
        assertEquals(false, shadowOf(printed).wasDestroyCalled())
    }

    @Test
    fun wifiPrintSendsTheBytesToTheHostAndPort() {
        ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { printer ->
            val received = Executors.newSingleThreadExecutor().submit<ByteArray> { printer.accept().use { it.getInputStream().readBytes() } }
            val result = printResult { bridge.printThermalWifi("127.0.0.1", printer.localPort, billBase64) }
            assertEquals(true to "✅ Đã gửi lệnh in qua Wi-Fi/LAN (127.0.0.1:${printer.localPort})!", result)
            assertTrue(bill.contentEquals(received.get()))
        }
        val closedPort = ServerSocket(0).use { it.localPort }
        val (ok, message) = printResult { bridge.printThermalWifi("127.0.0.1", closedPort, billBase64) }
        assertEquals(false, ok)
        assertTrue(message, message.startsWith("Lỗi in Wi-Fi (127.0.0.1:$closedPort): "))
    }

    private val bluetooth get() = activity.getSystemService(BluetoothManager::class.java)!!.adapter

    @Test
    fun bluetoothListsBondedPrintersOnlyWithPermission() {
        shadowOf(activity.application).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        val printer = bluetooth.getRemoteDevice("00:11:22:33:44:55")
        shadowOf(printer).setName("BT-58")
        shadowOf(bluetooth).setBondedDevices(setOf(printer))
        assertEquals("""[{"name":"BT-58","address":"00:11:22:33:44:55"}]""", bridge.listBluetoothPrinters())

        shadowOf(activity.application).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        assertEquals("[]", bridge.listBluetoothPrinters())
        assertEquals(listOf(Manifest.permission.BLUETOOTH_CONNECT), shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
    }

    @Test
    fun bluetoothPrintSendsTheBytesOverSpp() {
        shadowOf(activity.application).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        val printer = bluetooth.getRemoteDevice("00:11:22:33:44:55")
        shadowOf(printer).setName("BT-58")
        // Robolectric hands every RFCOMM connection the same socket, so the test reads what it got.
        val socket = printer.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"))
        assertEquals(true to "✅ Đã in bill qua Bluetooth (BT-58)!", printResult { bridge.printThermalBluetooth("00:11:22:33:44:55", billBase64) })
        assertTrue(bill.contentEquals(shadowOf(socket).outputStreamSink.readNBytes(bill.size)))

        val (ok, message) = printResult { bridge.printThermalBluetooth("not-an-address", billBase64) }
        assertEquals(false, ok)
        assertTrue(message, message.startsWith("Lỗi in Bluetooth: "))

        shadowOf(activity.application).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        assertEquals(false to "Chưa cấp quyền Bluetooth. Vui lòng cấp quyền rồi thử lại.", printResult { bridge.printThermalBluetooth("00:11:22:33:44:55", billBase64) })
    }

    /** Records each bulk transfer's length; answers -1 while failing is set. */
    @Implements(android.hardware.usb.UsbDeviceConnection::class)
    class RecordingUsbConnection : ShadowUsbDeviceConnection() {
        @Implementation
        override fun bulkTransfer(endpoint: UsbEndpoint?, buffer: ByteArray?, length: Int, timeout: Int): Int {
            chunks.add(endpoint!!.address to length)
            return if (failing) -1 else length
        }

        companion object {
            val chunks = mutableListOf<Pair<Int, Int>>()
            var failing = false
        }
    }

    private fun usbDevice(name: String, interfaceClass: Int, vararg endpoints: UsbEndpoint): UsbDevice {
        val intf = UsbInterface(0, 0, "printer", interfaceClass, 1, 2).apply { setEndpoints(endpoints) }
        val config = UsbConfiguration(1, "config", 0, 50).apply { setInterfaces(arrayOf(intf)) }
        return UsbDevice.Builder(name, 0x0416, 0x5011, 0, 0, 0, "POS", "POS-80", "1.0", arrayOf(config), null, false, false, false, false, false)
            .build(object : IUsbSerialReader.Stub() { override fun getSerial(packageName: String?) = "1" })
    }

    @Test
    @Config(shadows = [RecordingUsbConnection::class])
    fun usbPrintSendsChunksToThePrinterEndpoint() {
        val usb = shadowOf(activity.getSystemService(UsbManager::class.java)!!)
        val bulkOut = UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0)
        val bulkIn = UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0)
        assertEquals(false to "Không phát hiện máy in kết nối qua cáp USB/OTG.", printResult { bridge.printThermalUsb(billBase64) })

        val reader = usbDevice("/dev/bus/usb/001/002", UsbConstants.USB_CLASS_VENDOR_SPEC, bulkIn)
        usb.addOrUpdateUsbDevice(reader, true)
        assertEquals(false to "Không tìm thấy cổng máy in USB/OTG phù hợp.", printResult { bridge.printThermalUsb(billBase64) })

        // A printer-class interface wins over another device's bulk OUT endpoint.
        usb.addOrUpdateUsbDevice(usbDevice("/dev/bus/usb/001/004", UsbConstants.USB_CLASS_VENDOR_SPEC, UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)), true)
        val printer = usbDevice("/dev/bus/usb/001/003", UsbConstants.USB_CLASS_PRINTER, bulkIn, bulkOut)
        usb.addOrUpdateUsbDevice(printer, false)
        assertEquals(false to "Vui lòng bấm Cho phép quyền USB trên màn hình rồi bấm In lại.", printResult { bridge.printThermalUsb(billBase64) })

        usb.addOrUpdateUsbDevice(printer, true)
        val tenThousand = Base64.encodeToString(ByteArray(10000) { it.toByte() }, Base64.NO_WRAP)
        assertEquals(true to "✅ Đã in bill qua cáp USB/OTG (POS-80)!", printResult { bridge.printThermalUsb(tenThousand) })
        assertEquals(listOf(2 to 4096, 2 to 4096, 2 to 1808), RecordingUsbConnection.chunks)

        RecordingUsbConnection.failing = true
        assertEquals(false to "Lỗi in USB/OTG: Gửi dữ liệu USB thất bại (-1)", printResult { bridge.printThermalUsb(billBase64) })
    }
}
