package com.syrafen.coldchainpad.buzz.buzdelegate

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.widget.Toast
import android_serialport_api.SerialPortFinder
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.bugull.okserial.SerialConnectionManager
import com.bugull.okstream.Options
import com.bugull.okstream.delivery.IActionReceiver
import com.orhanobut.logger.Logger
import com.syrafen.coldchainpad.app.MApp
import com.syrafen.coldchainpad.buzz.buzdelegate.parser.heartBeatCmd
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.LinkedBlockingDeque
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.isActive
import kotlinx.coroutines.suspendCancellableCoroutine

class SerialDexDelegateImpl(
    internal val pos: Int,
    private val options: Options
) : ISerialDexDelegate, IActionReceiver, CoroutineScope by MainScope() {

    internal var statusCb: ISerialDexStatusCallback? = null
    private var netCb: ISerialDexNetCallback? = null
    private var uiCb: ISerialDexUiValueCallback? = null

    private var heartBeatTask: HeartBeatTask? = null
    private var manager: SerialConnectionManager? = null

    data class KsfHBData(
        val time: Long,
    )

    data class KsfRecvData(
        val isSuccess: Boolean,
        val cmd: Int,
        val data: String? = null,
        val extraProperty: Int? = null
    )

    private var slaveAddress: Byte = 0x00

    override fun open() {
        // Reopening first closes any previous connection.
        manager?.close()

        // 找到包含 ttyUSB 的设备
        val ttyUsbStr = SerialPortFinder().allDevicesPath.firstOrNull { it.contains("ttyUSB") }
        if (null == ttyUsbStr) {
            Toast.makeText(MApp.app, "串口号未知,请先插入串口工具后重新打开app", Toast.LENGTH_SHORT).show()
            return
        }
        // Uses 460800 when no BAUNDRATE parameter is set. A non-numeric value throws here.
        val bundrate = getParams()["BAUNDRATE"]?.toInt() ?: 460800

        manager = SerialConnectionManager(options, ttyUsbStr, bundrate)
        manager?.open()
        manager?.registerReceiver(this)

        LocalBroadcastManager.getInstance(MApp.app).registerReceiver(receiver, IntentFilter("com.syrafen.serialcamera"))
        sendHeartBeat()
    }

    override fun close() {
        LocalBroadcastManager.getInstance(MApp.app).unregisterReceiver(receiver)

        // The heartbeat is stopped before the manager closes, so the thread never sends on a
        // closed connection.
        stopHeartBeat()
        manager?.unRegisterReceiver(this)
        manager?.close()
        manager = null
    }

    fun stopHeartBeat() {
        // The field is cleared before interrupting, so a later sendHeartBeat() starts a fresh
        // task. This blocks the caller, polling every 100 ms until the thread exits.
        val temp = heartBeatTask ?: return
        heartBeatTask = null
        temp.interrupt()
        while (temp.isAlive) {
            Thread.sleep(100)
        }
    }

    /**
     * Starts a task only when none is held. Otherwise it interrupts the held task and blocks until
     * it ends.
     */
    fun sendHeartBeat() {
        val task = heartBeatTask
        if (null == task) {
            heartBeatTask = HeartBeatTask()
            heartBeatTask?.start()
            return
        }
        task.interrupt()
        while (task.isAlive) {
            Thread.sleep(100)
        }
    }

    override fun delieveUiValue(callback: ISerialDexUiValueCallback?) {
        this.uiCb = callback
    }

    override fun delieveNetEvent(callback: ISerialDexNetCallback?) {
        this.netCb = callback
    }

    override fun delieveStatusEvent(statusCallback: ISerialDexStatusCallback?) {
        this.statusCb = statusCallback
    }

    private val heartbeatStack = LinkedBlockingDeque<KsfHBData>()
    private val recvQueue = LinkedBlockingQueue<KsfRecvData>()


    /**
     * Example: [41 42 00 43] gives [41 42]. Without a zero, the same array is returned, not a
     * copy.
     */
    fun ByteArray.trimAfterZero(): ByteArray {
        val index = this.indexOf(0.toByte())
        return if (index >= 0) {
            this.copyOfRange(0, index)
        } else {
            this
        }
    }

    /**
     * Masking with 0xFF keeps negative bytes positive, so [0x0A, 0xFF] gives "0A FF".
     */
    fun ByteArray.toHexString(sperator: String = " ") =
        joinToString(separator = sperator) { byte ->
            (byte.toInt() and 0xFF).toString(16).uppercase().padStart(2, '0')
        }

    fun deleteImg(context: Context, fileName: String) {
        val dir = File(context.filesDir, "33images")
        if (!dir.exists()) {
            dir.mkdirs()
        }
        val file = File(dir, fileName)
        file.delete()
    }

    fun saveBitmapToInternal(
        context: Context,
        bitmap: Bitmap,
        fileName: String,
        compressFormat: Bitmap.CompressFormat = Bitmap.CompressFormat.PNG,
        quality: Int = 50
    ): File {
        val dir = File(context.filesDir, "33images")
        if (!dir.exists()) {
            dir.mkdirs()
        }
        val file = File(dir, fileName)
        FileOutputStream(file).use { out ->
            bitmap.compress(compressFormat, quality, out)
            out.flush()
        }
        return file
    }

    /**
     * poll() runs inside the suspend block and blocks the calling thread for up to timeout
     * seconds. It resumes with null on timeout.
     */
    suspend fun notifyWaitKt(timeout: Long = 2): KsfRecvData? = suspendCancellableCoroutine {
        if (!it.isActive) return@suspendCancellableCoroutine
        val data = recvQueue.poll(timeout, TimeUnit.SECONDS)
        it.resume(data)
    }

    suspend fun doNet(methodName: String, datas: HashMap<String, String>): String =
        suspendCancellableCoroutine {
            // 第三方库供回调出现的,需要判断有效性
            if (!isActive) return@suspendCancellableCoroutine
            if (null == netCb) it.resumeWithException(Exception("netCallback null"))
            // The listener guards on isActive, so a result arriving after cancellation is dropped
            // instead of resuming twice.
            netCb?.net(methodName, datas, pos, object : ISerialDexNetListener {
                override fun onSuccess(result: String) {
                    if (it.isActive) it.resume(result)
                }

                override fun onFail(e: Throwable) {
                    if (it.isActive) it.resumeWithException(e)
                }
            })
            it.invokeOnCancellation { }
        }

    private inner class HeartBeatTask : Thread() {
        override fun run() {
            // Poll period in milliseconds. With 6 as the miss limit, a reply after at least 7
            // silent rounds (about 1.4 s or more) triggers StartBuz.
            val HB_DURATION = 200L
            var count = 0L
            heartbeatStack.clear()
            while (!currentThread().isInterrupted) {
                try {
                    manager?.send { heartBeatCmd(slaveAddress) }
                    sleep(HB_DURATION)
                    // Only the newest reply matters. Clearing afterwards means each round judges
                    // only replies that arrived since the last heartbeat.
                    val pool = heartbeatStack.pollLast()
                    heartbeatStack.clear()
                    if (null == pool) {
                        System.currentTimeMillis()
                        count++
                        LocalBroadcastManager.getInstance(MApp.app).sendBroadcast(Intent("com.syrafen.serialcamera").putExtra("HeartBeat", false))
                    } else {
                        LocalBroadcastManager.getInstance(MApp.app).sendBroadcast(Intent("com.syrafen.serialcamera").putExtra("HeartBeat", true))
                        // After a long silence the receivers get StartBuz rather than a plain
                        // reconnect. The count is reset before continuing so it fires once per
                        // outage.
                        if (count > 6) {    // 连续超过6次心跳无应答后恢复应答,通知重新开始业务
                            count = 0L
                            Logger.d("send StartBuz")
                            LocalBroadcastManager.getInstance(MApp.app).sendBroadcast(Intent("com.syrafen.serialcamera").putExtra("StartBuz", true))
                            continue
                        }
                        count = 0
                    }
                } catch (e: InterruptedException) {
                    Logger.d("in interrupt exception")
                    // sleep() clears the interrupt flag when it throws. Setting it again lets the
                    // loop condition see it and end the thread.
                    currentThread().interrupt()
                }
            }
            Logger.d("heartbeat task end")
        }
    }
}
