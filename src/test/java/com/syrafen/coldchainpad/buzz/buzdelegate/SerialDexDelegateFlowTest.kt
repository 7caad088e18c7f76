/*
 * Runs the real SerialDexDelegateImpl against a CameraStandIn over a socat pty pair, and records
 * what the delegate reports. Screen lines are kept as "code text", together with the uploads, the
 * heartbeat broadcasts, and the end and close flags. run() polls the main looper until the test
 * ends, the delegate closes, a chosen line appears, or 60 seconds pass. Each test then checks what
 * was recorded.
 */
package com.syrafen.coldchainpad.buzz.buzdelegate

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.BitmapFactory
import android.os.Looper
import android.util.Pair
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.syrafen.coldchainpad.app.MApp
import com.syrafen.coldchainpad.standin.CameraOptions
import com.syrafen.coldchainpad.standin.CameraStandIn
import com.syrafen.coldchainpad.standin.SocatLine
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SerialDexDelegateFlowTest {
    @get:Rule
    val tmp = TemporaryFolder()

    /**
     * Each entry is the status code and the text, such as "1 设置压缩率为70".
     */
    private val lines = mutableListOf<String>()
    private val uploads = mutableListOf<Map<String, String>>()
    private val heartBeats = mutableListOf<Boolean>()
    private var ended: Boolean? = null
    private var closed = false
    private var shown = false
    private var heartBeatsAfterEnd = 0
    /**
     * Starts as true, so closeStopsARunningTest fails unless close() really clears isWorking.
     */
    private var workingAfterClose = true
    private lateinit var camera: CameraStandIn

    private fun run(type: String, options: CameraOptions, opens: Int = 1, closeAt: String? = null) {
        LocalBroadcastManager.getInstance(MApp.app).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent) {
                if (intent.hasExtra("HeartBeat")) heartBeats.add(intent.getBooleanExtra("HeartBeat", false))
            }
        }, IntentFilter("com.syrafen.serialcamera"))
        // The delegate looks for its serial port under serialport.dir; here that folder holds the
        // ttyUSB0 link made by SocatLine.
        System.setProperty("serialport.dir", tmp.root.path)
        SocatLine(tmp.root).use { line ->
            camera = CameraStandIn(line.cameraPath, options)
            val delegate = SerialDexDelegateImpl()
            delegate.init(hashMapOf("DTU_TYPE" to type))
            delegate.delieveUiValue(object : ISerialDexUiValueCallback {
                override fun delieveUiValue(value: Pair<Pair<String, Int>, String>, pos: Int) {
                    lines.add("${value.first.second} ${value.first.first}")
                }

                override fun onDexClose() {
                    closed = true
                }
            })
            delegate.delieveStatusEvent(object : ISerialDexStatusCallback {
                override fun start(pos: Int) {}
                override fun end(yes: Boolean, pos: Int) {
                    ended = yes
                }

                override fun stop(pos: Int) {}
            })
            delegate.delieveNetEvent(object : ISerialDexNetCallback {
                override fun net(methodName: String, datas: HashMap<String, String>, pos: Int, listener: ISerialDexNetListener) {
                    // Each upload is copied with its method name added. The answer "saved
                    // <Gsm_Imei>" is what assertUploaded expects as the last line, with code 1.
                    uploads.add(HashMap(datas) + ("method" to methodName))
                    listener.onSuccess("saved ${datas["Gsm_Imei"]}")
                }
            })
            delegate.showImgBlock = { shown = true }
            repeat(opens) { delegate.open() }
            val until = System.currentTimeMillis() + 60_000
            // A null closeAt is never in lines, so then only the end, the close or the time limit
            // stops the loop.
            while (ended == null && !closed && closeAt !in lines && System.currentTimeMillis() < until) {
                // idleFor runs the main-looper tasks due within the next 100 ms of looper time;
                // the sleep gives the serial threads real time.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
                Thread.sleep(10)
            }
            val atEnd = heartBeats.size
            // After a close, the looper is idled six more times over about 600 ms, to count
            // heartbeats that keep coming until close() is called.
            if (closed) repeat(6) { Thread.sleep(100); shadowOf(Looper.getMainLooper()).idle() }
            heartBeatsAfterEnd = heartBeats.size - atEnd
            // isWorking is read only after close(); the camera is closed next, and the pty pair
            // when use ends.
            delegate.close()
            workingAfterClose = delegate.isWorking()
            camera.close()
        }
    }

    private fun assertUploaded(options: CameraOptions) {
        assertEquals(true, ended)
        assertEquals(1, uploads.size)
        val up = uploads[0]
        assertEquals("dtuResultUp2", up["method"])
        assertEquals(options.sn, up["Gsm_Imei"])
        assertEquals(options.systemVersion, up["Linux_Ver"])
        assertEquals(options.sdkVersion, up["Software_Ver"])
        // All three angle fields must be filled in.
        assertEquals(3, setOf(up["angle1"], up["angle2"], up["angle3"]).filterNot { it.isNullOrEmpty() }.size)
        val file = File(MApp.app.filesDir, "33images/a.png")
        // Only the 64-pixel picture passes; in the oversize test, that is the picture retaken at
        // rate 50.
        assertEquals(64, BitmapFactory.decodeFile(file.path).width)
        assertTrue(shown)
        assertEquals("1 saved ${options.sn}", lines.last())
        // Both values appear because the camera is silent at first and answers later.
        assertTrue(heartBeats.contains(false) && heartBeats.contains(true))
        assertFalse(closed)
    }

    @Test
    fun ksfCameraRunsFromOpenToUpload() {
        val options = CameraOptions(ksf = true)
        run("KSF", options)
        assertUploaded(options)
        assertEquals(options.appVersion, uploads[0]["App_Ver"])
        assertTrue(lines.contains("1 获取SN成功,SN号:${options.sn}"))
    }

    @Test
    fun jmlcamCameraRunsFromOpenToUpload() {
        val options = CameraOptions(ksf = false, sn = "JML0000042")
        // Opened twice: the second open closes the first connection and starts one heartbeat.
        run("JMLCAM", options, opens = 2)
        assertUploaded(options)
        assertTrue(lines.contains("1 设置压缩率为70"))
    }

    @Test
    fun oversizePictureIsRetakenAtRate50() {
        val options = CameraOptions(ksf = false, oversize = true)
        run("JMLCAM", options)
        assertUploaded(options)
        assertTrue(lines.contains("1 设置压缩率50成功"))
        // The first, oversize picture gives a failure line with code 0, and a second capture
        // follows.
        assertTrue(lines.any { it.startsWith("0 图片大小过大") })
        assertEquals(2, camera.requests.count { it == "capture" })
    }

    @Test
    fun factoryDefaultSnEndsInDexCloseWithoutUpload() {
        // This SN is rejected, so the delegate closes: there is no end, no upload, and heartbeats
        // still arrive afterwards.
        run("KSF", CameraOptions(sn = "0123456789abcdef"))
        assertTrue(closed)
        assertNull(ended)
        assertTrue(uploads.isEmpty())
        assertEquals("0 获取SN为出厂型默认值,0123456789abcdef,请重新写入", lines.last())
        assertTrue(heartBeatsAfterEnd > 0)
    }

    @Test
    fun closeStopsARunningTest() {
        // The loop stops as soon as this line shows, so close() lands while the test is running.
        run("KSF", CameraOptions(), closeAt = "1 请转动摄像头")
        assertFalse(workingAfterClose)
    }

    @Test
    fun missingPortShowsToast() {
        System.setProperty("serialport.dir", tmp.newFolder("empty").path)
        // With no port in the folder, open() shows a toast.
        SerialDexDelegateImpl().open()
        assertEquals("串口号未知,请先插入串口工具后重新打开app", ShadowToast.getTextOfLatestToast())
    }
}
