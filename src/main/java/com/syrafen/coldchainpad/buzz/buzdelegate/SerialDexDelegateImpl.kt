package com.syrafen.coldchainpad.buzz.buzdelegate

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.bugull.okserial.SerialConnectionManager
import com.bugull.okstream.Options
import com.bugull.okstream.delivery.IActionReceiver
import com.orhanobut.logger.Logger
import java.io.ByteArrayOutputStream
import java.util.HashMap
import java.util.HashSet
import java.util.concurrent.LinkedBlockingDeque
import java.util.concurrent.LinkedBlockingQueue
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

/**
 * MainScope runs launched work on the main dispatcher under a SupervisorJob.
 */
class SerialDexDelegateImpl :
    IActionReceiver,
    ISerialDexDelegate,
    CoroutineScope by MainScope() {

    data class KsfHBData(val time: Long)

    private var netCb: ISerialDexNetCallback? = null
    internal var statusCb: ISerialDexStatusCallback? = null
    private var uiCb: ISerialDexUiValueCallback? = null
    internal val pos = 3
    private val paramsMap: HashMap<String, String> by lazy { HashMap<String, String>() }

    //串口
    val options: Options = Options.OptionsBuilder()
        .isDebug(true)
        .parser(null)
        .readInterval(200)
        .writeDelay(100)
        .build()

    private var receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent) {
            // A missing StartBuz extra reads as false, so such broadcasts are ignored.
            if (intent.getBooleanExtra("StartBuz", false)) {
                Logger.d("recv startBuz")

                // The handler turns any failure inside receiveStartBuz into a log line plus
                // onDexClose on the UI callback, instead of an uncaught crash on the main thread.
                launch(CoroutineExceptionHandler { _, _ ->
                    Logger.d("failed", "dex close error!")
                    this@SerialDexDelegateImpl.uiCb?.onDexClose()
                }) {
                    receiveStartBuz(this@SerialDexDelegateImpl)
                }
            }
        }
    }

    override fun init(params: HashMap<String, String>?) {
        Logger.d("camera init")
        // Cleared first so a later init with null params also falls back to the KSF defaults.
        paramsMap.clear()
        if (params != null) {
            paramsMap.putAll(params)
        }
        // Only DTU_TYPE "JMLCAM" selects the non-KSF path with slave address 0x01; any other
        // value, or none, selects KSF with 0xEE.
        if (paramsMap["DTU_TYPE"] == "JMLCAM") {
            isKSF = false
            slaveAddress = 0x01
        } else {
            isKSF = true
            slaveAddress = 0xEE.toByte()
        }
    }

    private var manager: SerialConnectionManager? = null

    //启动发送心跳包
    private var heartBeatTask: HeartBeatTask? = null
    private var inImageStreaming = false

    internal var isKSF = false

    //图片数据
    private var imageData: ByteArrayOutputStream? = null
    private var picId: Byte? = null
    private var picSize: Int? = null
    private var slaveAddress: Byte = 0x01
    private val gyroSet = HashSet<Int>()
    private val heartbeatStack = LinkedBlockingDeque<KsfHBData>()
    private val recvQueue = LinkedBlockingQueue<KsfRecvData>()
    private val datasMap: HashMap<String, String> by lazy { HashMap<String, String>() }

    private val imgName = "a.png"

}
