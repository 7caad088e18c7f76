/*
 * Runs a factory test on a serial-attached camera and reports each step and the results through
 * host callbacks. Frames from the serial manager are decoded in onReceive, or arrive already
 * parsed in receiverDelegateKsf, and become KsfRecvData entries on a blocking queue. The test
 * coroutines clear that queue, send one request, wait for the entry and then either retry or
 * throw. A heartbeat thread pings the camera every 200 ms. When the camera answers again after
 * seven or more silent cycles, the thread broadcasts a start signal, and the local receiver turns
 * it into a launch of doBuz or doKsfBuz, as chosen by init. The expected order is init, then open;
 * each run stops the heartbeat, gathers angles, the serial number, versions and a picture, uploads
 * them through the net callback and starts the heartbeat again.
 */
package com.syrafen.coldchainpad.buzz.buzdelegate

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Pair
import android.widget.Toast
import android_serialport_api.SerialPortFinder
import androidx.annotation.Keep
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.bugull.okserial.SerialConnectionManager
import com.bugull.okstream.Options
import com.bugull.okstream.delivery.IActionReceiver
import com.bugull.okstream.iocore.ISendable
import com.bugull.okstream.pojo.SerialData
import com.orhanobut.logger.Logger
import com.syrafen.coldchainpad.app.MApp
import com.syrafen.coldchainpad.buzz.buzdelegate.parser.captureImgCmd
import com.syrafen.coldchainpad.buzz.buzdelegate.parser.captureKsfImgCmd
import com.syrafen.coldchainpad.buzz.buzdelegate.parser.cmdToCmdSender
import com.syrafen.coldchainpad.buzz.buzdelegate.parser.cmdToCmdSender2
import com.syrafen.coldchainpad.buzz.buzdelegate.parser.deleteImgCmd
import com.syrafen.coldchainpad.buzz.buzdelegate.parser.deleteKsfImgCmd
import com.syrafen.coldchainpad.buzz.buzdelegate.parser.getJmlHdInfo
import com.syrafen.coldchainpad.buzz.buzdelegate.parser.getKsfAppVersion
import com.syrafen.coldchainpad.buzz.buzdelegate.parser.getKsfHdInfo
import com.syrafen.coldchainpad.buzz.buzdelegate.parser.getSnCmd
import com.syrafen.coldchainpad.buzz.buzdelegate.parser.heartBeatCmd
import com.syrafen.coldchainpad.buzz.buzdelegate.parser.imgStreamCmd
import com.syrafen.coldchainpad.buzz.buzdelegate.parser.imgStreamKsfCmd
import com.syrafen.coldchainpad.buzz.buzdelegate.parser.infoCmd
import com.syrafen.coldchainpad.buzz.buzdelegate.parser.infoKsfCmd
import com.syrafen.coldchainpad.buzz.buzdelegate.parser.setRateCmd
import com.syrafen.coldchainpad.buzz.buzdelegate.parser.versionCmd
import com.syrafen.coldchainpad.utils.ByteUtils
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.util.HashMap
import java.util.HashSet
import java.util.concurrent.LinkedBlockingDeque
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * MainScope runs launched work on the main dispatcher under a SupervisorJob.
 *
 * receiverDelegateKsf turns incoming frames into KsfRecvData and queues them. doKsfBuz sends one
 * request at a time and takes the reply through notifyWaitKt. The scope runs on Dispatchers.Main.
 */
@Keep
@SuppressLint("MissingPermission")
@Suppress("BlockingMethodInNonBlockingContext")
class SerialDexDelegateImpl :
    IActionReceiver,
    ISerialDexDelegate,
    CoroutineScope by MainScope() {

    /**
     * Holds only the time a heartbeat reply was seen. onReceive pushes one for each reply frame,
     * and the heartbeat thread only checks whether any arrived during its last sleep.
     */
    data class KsfHBData(val time: Long)

    /**
     * Receives the upload request from doNet. While it is null, doNet resumes with an exception,
     * so the run ends without uploading.
     */
    private var netCb: ISerialDexNetCallback? = null
    /**
     * Gets start, end and stop together with pos. The test flows call start when a run begins and
     * call end(true) only after the upload has returned a result.
     */
    internal var statusCb: ISerialDexStatusCallback? = null
    /**
     * 在 ui 通道上的回调接口
     */
    private var uiCb: ISerialDexUiValueCallback? = null
    /**
     * Slot number passed with every status, UI and net callback so the host can tell which
     * position reported. It is fixed at 3.
     */
    internal val pos = 3
    /**
     * Copy of the parameters given to init. open reads BAUNDRATE from it, and each test run seeds
     * datasMap from it before adding its own results.
     */
    private val paramsMap: HashMap<String, String> by lazy { HashMap<String, String>() }

    //串口
    val options: Options = Options.OptionsBuilder()
        .isDebug(true)
        .parser(null)
        .readInterval(200)
        .writeDelay(100)
        .build()

    /**
     * Listens for the local broadcast action that the heartbeat thread sends. Only intents whose
     * StartBuz extra is true start a test; HeartBeat intents on the same action fall through here
     * without effect.
     */
    private var receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent) {
            if (intent.getBooleanExtra("StartBuz", false)) {
                Logger.d("recv startBuz")

                // The handler turns any failure inside receiveStartBuz into a log line plus
                // onDexClose on the UI callback, instead of an uncaught crash on the main thread,
                // and restarts the heartbeat that the run stopped, so the next camera is tested.
                dexJob = launch(CoroutineExceptionHandler { _, _ ->
                    Logger.d("failed", "dex close error!")
                    this@SerialDexDelegateImpl.uiCb?.onDexClose()
                    this@SerialDexDelegateImpl.sendHeartBeat()
                }) {
                    receiveStartBuz(this@SerialDexDelegateImpl)
                }
            }
        }
    }

    /**
     * Chooses the protocol. DTU_TYPE equal to JMLCAM selects doBuz with slave address 0x01; any
     * other value, or a null map, selects doKsfBuz with 0xEE. The map is cleared first, so new
     * params replace old ones rather than merge. The address chosen here is also the value
     * onReceive requires in byte 2 of every frame, so init has to run before replies can be
     * accepted.
     */
    override fun init(params: HashMap<String, String>?) {
        Logger.d("camera init")
        paramsMap.clear()
        if (params != null) {
            paramsMap.putAll(params)
        }
        if (paramsMap["DTU_TYPE"] == "JMLCAM") {
            isKSF = false
            slaveAddress = 0x01
        } else {
            isKSF = true
            slaveAddress = 0xEE.toByte()
        }
    }

    /**
     * Serial connection used by every send. It is null until open or setManager runs and is set
     * back to null by close; while it is null, the safe calls skip sending and the waits simply
     * time out.
     */
    private var manager: SerialConnectionManager? = null

    //启动发送心跳包
    private var heartBeatTask: HeartBeatTask? = null
    /**
     * True while the bytes of a picture are being collected. onReceive then appends every incoming
     * frame to imageData without parsing it, so while the flag is up ordinary replies are not
     * decoded.
     */
    private var inImageStreaming = false//是否开始了读图片流状态

    /**
     * Set by init. It picks doKsfBuz over doBuz, and it picks the cmd number onReceive gives a
     * finished picture: 25 when true, 9 when false.
     */
    internal var isKSF = false

    //图片数据
    private var imageData: ByteArrayOutputStream? = null
    /**
     * Id byte and size from the last picture-info frame. onReceive's streaming branch finishes
     * only once the buffer holds 11 + picSize bytes, so an info frame has to arrive before a
     * stream starts.
     */
    private var picId: Byte? = null
    /**
     * Stays null until the first info frame. While it is null, streamed frames are discarded, no
     * completion entry is queued, and the stream step's wait times out.
     */
    private var picSize: Int? = null

    /**
     * Starts at 0x01 until init sets the camera's address, so a request built before init goes
     * to slave 0x01.
     */
    private var slaveAddress: Byte = 0x01

    /**
     * A set, so a repeated angle does not count twice. The gyro step passes once three different
     * values have been added.
     */
    private val gyroSet = HashSet<Int>();//陀螺仪检测角度集合
    /**
     * Filled by onReceive on each 0x01 frame and drained by the heartbeat thread after every
     * sleep. It therefore only tells whether at least one reply came during the last cycle.
     */
    private val heartbeatStack = LinkedBlockingDeque<KsfHBData>()
    /**
     * 数据通道
     */
    private val recvQueue = LinkedBlockingQueue<KsfRecvData>()
    /**
     * Results of the current run, keyed by the names later sent by doNet: angle1 to angle3,
     * Gsm_Imei, MAC, Linux_Ver, VERSION, App_Ver, Software_Ver and Picture, on top of the init
     * parameters.
     */
    private val datasMap: HashMap<String, String> by lazy { HashMap<String, String>() }

    /**
     * File name of the saved picture inside the 33images folder. Each run deletes it before
     * saving, so only the latest picture is kept.
     */
    private val imgName = "a.png"

    /**
     * Set by the host to show the saved picture; does nothing while unset.
     */
    var showImgBlock: () -> Unit = {}

    /**
     * Returns the live map, not a copy. A caller that changes it changes what later runs start
     * from.
     */
    fun getParams(): HashMap<String, String> = paramsMap

    /**
     * Dispatches on isKSF as it stands when the broadcast arrives, so init must have run before
     * the first StartBuz.
     */
    private suspend fun receiveStartBuz(delegate: SerialDexDelegateImpl) {
        if (delegate.isKSF) delegate.doKsfBuz() else delegate.doBuz()
    }


    //心跳
    private var heartBeatJob: Job? = null

    /**
     * Writes the same field as delieveStatusEvent, so whichever of the two is called last wins.
     */
    override fun setStatusCallback(s: ISerialDexStatusCallback) {
        this.statusCb = s
    }

    /**
     * Accepts a manager built elsewhere and registers this object as its action receiver. open
     * instead builds its own manager and uses registerReceiver; this method sets up neither the
     * heartbeat nor the broadcast receiver.
     */
    override fun setManager(manager: SerialConnectionManager) {
        this.manager = manager
        //监听设备发来的数据
        this.manager?.setActionReceiver(this)
    }

    /**
     * Sends one fixed frame and neither waits for nor checks a reply.
     */
    override fun wakeup() {
        //唤醒
        manager?.send(ISendable {
            byteArrayOf(
                0x34.toByte(),
                0x12.toByte(),
                0x78.toByte(),
                0x56.toByte(),
                0x07.toByte(),
                0x00.toByte(),
                0x01.toByte(),
                0x06.toByte(),
                0x01.toByte(),
                0x01.toByte()
            )
        })
    }

    override fun setDataToDeviceFromServer(msg: String) {

    }

    override fun receiveData(cmd: Int, content: String) {
        //手动上传的数据
    }

    override fun receiveAny(data: ByteArray) {
    }


    /**
     * Size last requested by doKsfBuz. It starts at Int.MAX_VALUE and is only compared with the
     * size parsed from the stream head, for a log line.
     */
    private var imagePicSize = Int.MAX_VALUE

    /**
     * Turns one parsed message into a queue entry. operate_a picks the kind of reply and operate_b
     * the sub-kind, and through KsfRecvData's second constructor a state of 0 marks success. Text
     * fields are cut out of msg at fixed positions. Every branch returns right after offering, so
     * one call queues at most one entry; a call that matches no branch queues nothing, and the
     * waiting step times out.
     */
    override fun receiverDelegateKsf(
        cmd: Int,
        operate_a: Int,
        operate_b: Int,
        msg: String?,
        len: Int,
        imageBytes: ByteArray?,
        state: Int
    ) {
        // A call gets past this only when len equals the array's size. With a null array the
        // comparison is never equal, since an Int never equals null, so calls without bytes are
        // dropped here.
        if (len != imageBytes?.size) {
            return
        }
        // Temperature and humidity frames are only logged and never queued.
        if ((cmd == 0x16) && operate_a == 0x34 && operate_b == 0x18) {
            Logger.d("recv temp and humi: ${String(msg!!.toLongArray().sliceArray(1..3).toCharArray())}")
            return
        }
        // For operate_a 0x01, the listed sub-kinds keep positions 2..3, or only position 3, of
        // msg's converted form. Other sub-kinds leave data null, and the entry is still queued.
        if (operate_a == 0x01) {
            recvQueue.offer(KsfRecvData(cmd, operate_b, state)
                .apply {
                    msg?.let {
                        // Messages under three characters are queued with data left null.
                        if (it.isEmpty() || it.length < 3) {

                        } else {
                            //充电状态
                            data = when (operate_b) {
                                0x05 -> {
                                    String(it.toLongArray().sliceArray(2..3).toCharArray())
                                }
                                0x06 -> {
                                    String(it.toLongArray().sliceArray(2..3).toCharArray())
                                }
                                0x07 -> {
                                    String(it.toLongArray().sliceArray(2..3).toCharArray())
                                }
                                0x11 -> {
                                    String(it.toLongArray().sliceArray(3..3).toCharArray())
                                }
                                0x14 -> {
                                    String(it.toLongArray().sliceArray(2..3).toCharArray())
                                }
                                0x47 -> {
                                    String(it.toLongArray().sliceArray(3..3).toCharArray())
                                }
                                0x48 -> {
                                    String(it.toLongArray().sliceArray(3..3).toCharArray())
                                }

                                else -> {
                                    null
                                }
                            }
                        }
                    }

                })
            return
        }
        //状态数据
        if (operate_a == 0x02 && operate_b == 0x01) {
            // The five status branches keep the first 8, 7, 18, 17 and 7 positions for sub-kinds 1
            // to 5. Each entry's extraProperty is operate_b, which is what doKsfBuz matches
            // alongside cmd.
            recvQueue.offer(KsfRecvData(cmd, operate_b, state)
                .apply { msg?.let { data = String(it.toLongArray().sliceArray(0..7).toCharArray()) } })
            return
        }
        //状态数据
        if (operate_a == 0x02 && operate_b == 0x02) {
            recvQueue.offer(KsfRecvData(cmd, operate_b, state)
                .apply { msg?.let { data = String(it.toLongArray().sliceArray(0..6).toCharArray()) } })
            return
        }
        //设备零件号
        if (operate_a == 0x02 && operate_b == 0x03) {
            recvQueue.offer(KsfRecvData(cmd, operate_b, state)
                .apply { msg?.let { data = String(it.toLongArray().sliceArray(0..17).toCharArray()) } })
            return
        }
        //厂商
        if (operate_a == 0x02 && operate_b == 0x04) {
            recvQueue.offer(KsfRecvData(cmd, operate_b, state)
                .apply { msg?.let { data = String(it.toLongArray().sliceArray(0..16).toCharArray()) } })
            return
        }
        //设备类型
        if (operate_a == 0x02 && operate_b == 0x05) {
            recvQueue.offer(KsfRecvData(cmd, operate_b, state)
                .apply { msg?.let { data = String(it.toLongArray().sliceArray(0..6).toCharArray()) } })
            return
        }
        //删除图片
        if (operate_a == 0x18 && operate_b == 0x01) {
            // Delete and capture replies carry only the success flag; doKsfBuz tells them apart by
            // cmd.
            recvQueue.offer(KsfRecvData(cmd, operate_b, state))
            return
        }
        //拍摄图片
        if (operate_a == 0x16 && operate_b == 0x01) {
            recvQueue.offer(KsfRecvData(cmd, operate_b, state))
            return
        }
        //图片信息
        if (operate_a == 0x17 && operate_b == 0x01) {
            // For operate_b 0x01 the data is positions 8..15 of msg. doKsfBuz needs that text to
            // split on :: into exactly two parts.
            recvQueue.offer(KsfRecvData(cmd, operate_b, state)
                .apply {
                    msg?.let {
                        when (operate_b) {
                            0x01 -> data = String(it.toLongArray().sliceArray(8..15).toCharArray())
                            0x02 -> data = String(it.toLongArray().sliceArray(0..4).toCharArray())
                            0x03 -> data = String(it.toLongArray().sliceArray(0..3).toCharArray())
                            0x04 -> data = String(it.toLongArray().sliceArray(0..12).toCharArray())
                                .let { t ->
                                    "$t：：${msg.hashCode()}：：$len：：${state}：：${imageBytes.hashCode()}"
                                }
                            0x15 -> data = String(it.toLongArray().sliceArray(0..11).toCharArray())
                        }
                    }
                })
            return
        }
        //图片流
        if (operate_a == 0x19 && operate_b == 0x01) {
            // The buffer is created once and reused. The start of each stream resets it, so the
            // previous picture's bytes are dropped.
            if (imageData == null) {
                imageData = ByteArrayOutputStream()
            }
            //开启图片流
            if (!inImageStreaming) {
                inImageStreaming = true
                imageData!!.reset()
                msg?.let {
                    val currentBytes = it.toLongArray()
                    // The first nine positions of the head are split on ::, and the second part is
                    // read as the size, falling back to Int.MAX_VALUE when it is not a number.
                    // That size is only logged.
                    val streamPicSize = String(currentBytes.sliceArray(0..8).toCharArray()).split("::")
                        .run { this[1].toIntOrNull() ?: Int.MAX_VALUE }

                    Logger.d("开始读图片流 len=$len,size=$streamPicSize,equals=${imagePicSize == streamPicSize} ${imageData!!.toByteArray().size}")
                    imageBytes?.let {
                        imageData!!.write(it, 0, it.size)
                        Logger.d("imageBytes hashcode=${it.hashCode()}")
                    }
                }
                return
            }
            // Each later call appends its bytes, and a chunk whose len is under 0x2000 (8192) ends
            // the stream. For example, chunks of 8192, 8192 and 3616 bytes end on the third, which
            // clears the flag and queues the success entry.
            try {
                imageBytes?.let {
                    imageData!!.write(it, 0, it.size)
                    Logger.d("imageBytes2 hashcode=${it.hashCode()}")
                }
                //目前判断图片流结束,读图片时的len长度为8192,小于则判断为结束
                if (len < 0x2000) {
                    inImageStreaming = false
                    Logger.d("bytearray size = ${imageData!!.toByteArray().size}")
                    recvQueue.offer(KsfRecvData(cmd, operate_b, state))
                }
            } catch (e: Exception) {
                // A failed write still queues a reply, with retCode 1 so that isSuccess is false
                // and the waiting step sees a failure at once instead of timing out.
                recvQueue.offer(KsfRecvData(cmd, operate_b, 1))
            }
            return
        }
    }

    /**
     * 内部连续发送的入口
     */
    suspend fun doKsfBuz() {
        // The steps run strictly in order, and any failed step throws. That skips the upload and
        // leaves the heartbeat restart to the exception handler in receiver. Each request first
        // clears recvQueue, so a late reply to an earlier request is not taken as the answer to
        // this one.
        datasMap.clear()
        datasMap.putAll(getParams())
        //停止心跳
        stopHeartBeat()
        // The heartbeat thread was stopped just before, so no heartbeat frames are written to the
        // port between the test's requests.
        statusCb?.start(pos)
        Logger.d("start it")

        showUi("串口通信正常", 1)

        delay(1000)

        showUi("请转动摄像头", 1)

        //陀螺仪读取
        var data: KsfRecvData?
        gyroSet.clear();
        // Up to 201 rounds, i from 0 to 200. Each round sends the gyro request, waits up to 2 s
        // and pauses 100 ms. The run fails on round 200 or once 30 s have passed, whichever comes
        // first.
        val gyroStartTime = System.currentTimeMillis()
        for (i in 0..200) {
            recvQueue.clear()
            manager?.send(ISendable {
                //陀螺仪
                byteArrayOf(
                    0x34.toByte(),
                    0x12.toByte(),
                    0x78.toByte(),
                    0x56.toByte(),
                    0x0C.toByte(),
                    0x00.toByte(),
                    0x02.toByte(),
                    0x02.toByte(),
                    0x01.toByte(),
                    0x13.toByte(),
                    0x34.toByte(),
                    0x00.toByte()
                )
            })
            data = notifyWaitKt()
            val recvData = data?.data
            // A reply counts only with cmd 0xc2, success, extraProperty 0xa1 and four ::-separated
            // fields. That is the shape onReceive builds for a 0xc2/0xa1 frame:
            // degree::direction::address::version. Only the degree is kept.
            val isCmdSuccess =
                data != null && data.cmd == 0xc2 && data.isSuccess && data.extraProperty == 0xa1
                        && recvData != null && recvData.split("::").size == 4
            if (isCmdSuccess) {
                //检测成功，记录角度，收集到3个不同角度即通过
                val datasList = recvData!!.split("::")
                // A degree that is not a number is stored as 0, which then counts as one of the
                // three values.
                gyroSet.add(datasList.get(0).toIntOrNull() ?: 0)
                if (gyroSet.size >= 3) {
                    break
                }
            }
            //检测失败，3.最大循环数，4.超时30s
            var isFail = (i == 200) || ((System.currentTimeMillis() - gyroStartTime > 30 * 1000))
            // The check also runs after a good reply, so a reply on round 200 that does not bring
            // the third distinct value still fails the run.
            if (isFail) {
                throw Exception("陀螺仪检测失败.")
            }
            delay(100)
        }
        showUi("陀螺仪检测通过.", 1)

        // Angles are read in the set's iteration order, which need not match the order they
        // arrived in. Missing ones become empty strings.
        datasMap["angle1"] = if (gyroSet.elementAtOrNull(0) == null) "" else gyroSet.elementAtOrNull(0)
            .toString()
        datasMap["angle2"] = if (gyroSet.elementAtOrNull(1) == null) "" else gyroSet.elementAtOrNull(1)
            .toString()
        datasMap["angle3"] = if (gyroSet.elementAtOrNull(2) == null) "" else gyroSet.elementAtOrNull(2)
            .toString()

        showUi("开始获取SN号", 1)

        //删除图片
        deleteImg(MApp.app, imgName)

        //获取SN
        //尝试获取2次sn
        var snData: KsfRecvData? = null
        // Two attempts. The frame carries the 16 bytes of imeiBytes and a final byte of 0xff minus
        // what CRC8.checkSum returns over them. The reply must be cmd 0x02 with extraProperty
        // 0x03.
        for (i in 0..1) {
            Logger.d("getSn1 $i")
            recvQueue.clear()
            manager?.send(ISendable {
                //获取SN
                val ints = imeiBytes
                val crc = 0xff - CRC8.checkSum(ints, ints.size)
                byteArrayOf(
                    0x34.toByte(),
                    0x12.toByte(),
                    0x78.toByte(),
                    0x56.toByte(),
                    0x0A.toByte(),
                    0x00.toByte(),
                    0x02.toByte(), 0x02.toByte(), 0x01.toByte(), 0x11.toByte(),
                    0x32.toByte(), 0x00.toByte(),
                    //imei 16位
                    ints[0],
                    ints[1],
                    ints[2],
                    ints[3],
                    ints[4],
                    ints[5],
                    ints[6],
                    ints[7],
                    ints[8],
                    ints[9],
                    ints[10],
                    ints[11],
                    ints[12],
                    ints[13],
                    ints[14],
                    ints[15],
                    //crc
                    (crc).toByte()
                )
            })
            val curData = notifyWaitKt()
            if (curData?.cmd == 0x02 && curData.isSuccess && curData.extraProperty == 0x03) {
                snData = curData
                break
            }
        }

        if (snData == null) {
            showUi("获取SN失败,请稍后重试", 0)
            throw Exception("get sn failed")
        }
        val sn = snData.data

        // The same SN is stored under both Gsm_Imei and MAC.
        datasMap["Gsm_Imei"] = sn ?: ""
        datasMap["MAC"] = sn ?: ""

        showUi("获取SN成功,SN号:${snData.data}", 1)

        // A blank SN, one shorter than six characters after trimming, or the factory default
        // 0123456789abcdef stops the run. For example, " 12345 " trims to five characters and is
        // rejected.
        if (sn.isNullOrEmpty() || sn.trim().length < 6 || sn.trim() == "0123456789abcdef") {
            //如果为出厂的默认值就不再测试了
            recvQueue.clear()
            showUi("获取SN为出厂型默认值,$sn,请重新写入", 0)
            throw Exception("get sn failed")
        }
        if (sn.isNotEmpty()) {
            delay(200)
        } else {
            showUi("获取SN失败,请稍后重试", 0)
            throw Exception("getSN finally failed")
        }

        //获取系统版本
        var systemVersionData: KsfRecvData? = null
        // Three attempts. The frame differs from the SN request only in the byte after 0x32, here
        // 0x07, and the reply must carry extraProperty 0x15 under cmd 0x02.
        for (i in 0..2) {
            recvQueue.clear()
            manager?.send(ISendable {
                val size = String(imeiBytes).length

                val crc = 0xff - CRC8.checkSum(imeiBytes, size)
                byteArrayOf(
                    0x34.toByte(),
                    0x12.toByte(),
                    0x78.toByte(),
                    0x56.toByte(),
                    0x0A.toByte(),
                    0x00.toByte(),
                    0x02.toByte(), 0x02.toByte(), 0x01.toByte(), 0x11.toByte(),
                    0x32.toByte(), 0x07.toByte(),
                    //id 16位
                    imeiBytes[0],
                    imeiBytes[1],
                    imeiBytes[2],
                    imeiBytes[3],
                    imeiBytes[4],
                    imeiBytes[5],
                    imeiBytes[6],
                    imeiBytes[7],
                    imeiBytes[8],
                    imeiBytes[9],
                    imeiBytes[10],
                    imeiBytes[11],
                    imeiBytes[12],
                    imeiBytes[13],
                    imeiBytes[14],
                    imeiBytes[15],
                    //crc
                    (crc).toByte()
                )
            })
            val curData = notifyWaitKt()
            if (curData?.cmd == 0x02 && curData.isSuccess && curData.extraProperty == 0x15) {
                systemVersionData = curData
                break
            }
        }

        if (systemVersionData == null) {
            showUi("获取系统版本失败,请稍后重试", 0)
            throw Exception("get system-version failed")
        }
        // VERSION is a copy of Linux_Ver.
        datasMap["Linux_Ver"] = systemVersionData.data ?: ""
        datasMap["VERSION"] = datasMap["Linux_Ver"] ?: ""
        showUi("获取系统版本成功:${systemVersionData.data}", 1)
        delay(200)

        //app版本
        var appVersionData: KsfRecvData? = null
        // Six attempts with 0xd4 after 0x32. The answer comes back as a 0xc2 frame, which
        // onReceive tags with extraProperty 0xd4 and fills with the text before the first zero
        // byte.
        for (i in 0..5) {
            recvQueue.clear()
            manager?.send(ISendable {
                val size = String(imeiBytes).length
                val crc = 0xff - CRC8.checkSum(imeiBytes, size)
                byteArrayOf(
                    0x34.toByte(),
                    0x12.toByte(),
                    0x78.toByte(),
                    0x56.toByte(),
                    0x0A.toByte(),
                    0x00.toByte(),
                    0x02.toByte(), 0x02.toByte(), 0x01.toByte(), 0x11.toByte(),
                    0x32.toByte(), 0xd4.toByte(),
                    //id 16位
                    imeiBytes[0],
                    imeiBytes[1],
                    imeiBytes[2],
                    imeiBytes[3],
                    imeiBytes[4],
                    imeiBytes[5],
                    imeiBytes[6],
                    imeiBytes[7],
                    imeiBytes[8],
                    imeiBytes[9],
                    imeiBytes[10],
                    imeiBytes[11],
                    imeiBytes[12],
                    imeiBytes[13],
                    imeiBytes[14],
                    imeiBytes[15],
                    //crc
                    (crc).toByte()
                )
            })
            val curData = notifyWaitKt()
            if (curData?.cmd == 0xc2 && curData.isSuccess && curData.extraProperty == 0xd4) {
                appVersionData = curData
                break
            }
        }

        if (appVersionData == null) {
            showUi("获取App版本失败,请稍后重试", 0)
            throw Exception("get app-version failed")
        }
        datasMap["App_Ver"] = appVersionData.data ?: ""
        showUi("获取App版本成功:${appVersionData.data}", 1)
        delay(200)

        //获取sdk版本
        var sdkVersionData: KsfRecvData? = null
        // Three attempts with 0x02 after 0x32. The answer is cmd 0x02 with extraProperty 0x02.
        for (i in 0..2) {
            recvQueue.clear()
            manager?.send(ISendable {
                val size = String(imeiBytes).length
                val crc = 0xff - CRC8.checkSum(imeiBytes, size)
                byteArrayOf(
                    0x34.toByte(),
                    0x12.toByte(),
                    0x78.toByte(),
                    0x56.toByte(),
                    0x0A.toByte(),
                    0x00.toByte(),
                    0x02.toByte(), 0x02.toByte(), 0x01.toByte(), 0x11.toByte(),
                    0x32.toByte(), 0x02.toByte(),
                    //id 16位
                    imeiBytes[0],
                    imeiBytes[1],
                    imeiBytes[2],
                    imeiBytes[3],
                    imeiBytes[4],
                    imeiBytes[5],
                    imeiBytes[6],
                    imeiBytes[7],
                    imeiBytes[8],
                    imeiBytes[9],
                    imeiBytes[10],
                    imeiBytes[11],
                    imeiBytes[12],
                    imeiBytes[13],
                    imeiBytes[14],
                    imeiBytes[15],
                    //crc
                    (crc).toByte()
                )
            })
            val curData = notifyWaitKt()
            if (curData?.cmd == 0x02 && curData.isSuccess && curData.extraProperty == 0x02) {
                sdkVersionData = curData
                break
            }
        }

        if (sdkVersionData == null) {
            showUi("获取SDK版本失败,请稍后重试", 0)
            throw Exception("get sdk failed")
        }
        datasMap["Software_Ver"] = sdkVersionData.data ?: ""
        showUi("获取SDK版本成功:${sdkVersionData.data}", 1)

        //下面开始拍照,并且显示图片

        showUi("开始删除摄像头图片", 2)

        // Delete, capture and info each get up to six attempts. The reply's cmd equals the frame's
        // command byte (0x18, 0x16 or 0x17), as onReceive builds them.
        var delete1: KsfRecvData? = null
        for (i in 0..5) {
            Logger.d("delete1  $i")
            recvQueue.clear()
            manager?.send(ISendable {
                byteArrayOf(
                    0x34.toByte(),
                    0x12.toByte(),
                    0x78.toByte(),
                    0x56.toByte(),
                    0x05.toByte(),
                    0x00.toByte(),
                    0x05.toByte(), 0x18.toByte(), 0x01.toByte(), 0xac.toByte()
                )
            })

            val o = notifyWaitKt()
            if (o?.cmd == 0x18 && o.isSuccess) {
                delete1 = o
                break
            }
        }
        if (delete1 == null) {
            showUi("删除失败", 0)
            throw Exception("delete1 error")
        }

        showUi("删除成功", 1)
        delay(200)
        showUi("开始拍摄图片", 2)


        var captureData: KsfRecvData? = null
        for (i in 0..5) {
            Logger.d("capture  $i")
            recvQueue.clear()
            manager?.send(ISendable {
                byteArrayOf(
                    0x34.toByte(),
                    0x12.toByte(),
                    0x78.toByte(),
                    0x56.toByte(),
                    0x05.toByte(),
                    0x00.toByte(),
                    0x05.toByte(), 0x16.toByte(), 0x01.toByte(), 0xae.toByte()
                )
            })

            val o = notifyWaitKt()
            if (o?.cmd == 0x16 && o.isSuccess) {
                captureData = o
                break
            }
        }
        if (captureData == null) {
            showUi("图片拍摄失败", 0)
            throw Exception("capture error")
        }

        showUi("图片拍摄成功", 1)
        delay(200)
        showUi("开始获取图片信息", 2)

        var info: KsfRecvData? = null
        for (i in 0..5) {
            Logger.d("info  $i")
            recvQueue.clear()
            manager?.send(ISendable {
                byteArrayOf(
                    0x34.toByte(),
                    0x12.toByte(),
                    0x78.toByte(),
                    0x56.toByte(),
                    0x06.toByte(),
                    0x00.toByte(),
                    0x05.toByte(), 0x17.toByte(), 0x01.toByte(), 0x01.toByte(), 0xb1.toByte()
                )
            })
            val o = notifyWaitKt()
            if (o?.cmd == 0x17 && o.isSuccess) {
                info = o
                break
            }
        }
        if (info == null) {
            showUi("获取图片信息失败", 0)
            throw Exception("info error")
        }
        showUi("获取图片信息成功", 2)
        delay(200)
        Logger.d("${info.data}  ${info.cmd}")

        // The info text must be exactly id::size, as onReceive writes it; anything else throws.
        // Picture stores the size in bytes.
        val infoData = info.data ?: throw Exception("info data error")
        val picInfos = infoData.split("::")
        if (picInfos.size != 2) {
            throw Exception("picInfos size !=2")
        }
        val picId = picInfos[0].toIntOrNull() ?: throw Exception("picId error")
        val picSize = picInfos[1].toIntOrNull() ?: throw Exception("picSize error")

        datasMap["Picture"] = picSize.toString()

        showUi("图片信息内容：ID:$picId,大小:$picSize", 1)

        showUi("开始获取图片流", 2)
        var streamData: KsfRecvData?

        Logger.d("streaming  0")
        // Sent once, with no retry. The wait is 20 s because the whole picture has to stream in
        // before onReceive queues the completion entry with cmd 25.
        recvQueue.clear()
        manager?.send(ISendable {
            imagePicSize = picSize
            // The id goes out as eight ASCII hex digits. shl 8 followed by shr 8 keeps the low 24
            // bits with sign extension, so id 5 is sent as the characters 00000005.
            val usAId = (picId.shl(8).shr(8))
            val pidBytes1 = Integer.toHexString(usAId).padStart(8, '0').toByteArray()
            byteArrayOf(
                0x34.toByte(),
                0x12.toByte(),
                0x78.toByte(),
                0x56.toByte(),
                0x0A.toByte(),
                0x00.toByte(),
                0x05.toByte(), 0x19.toByte(), 0x01.toByte(), 0x02.toByte(),
                pidBytes1[0],
                pidBytes1[1],
                pidBytes1[2],
                pidBytes1[3],
                pidBytes1[4],
                pidBytes1[5],
                pidBytes1[6],
                pidBytes1[7],
                0xf9.toByte()
            )
        })
        streamData = notifyWaitKt(20) //接收图片流
        // The streaming flag is cleared on failure, so later replies are parsed again instead of
        // being appended to the buffer.
        if (streamData?.cmd != 0x19 || !streamData.isSuccess) {
            inImageStreaming = false
            showUi("获取图片流失败", 0)
            throw Exception("streaming error")
        }

        showUi("获取图片流成功", 1)

        // The buffer holds a 9-byte head, the picture and a 2-byte tail, the same 11 bytes
        // onReceive adds to picSize. With picSize 1000 the buffer is 1011 bytes, and indices 9
        // until 1009 keep the 1000 picture bytes.
        val datasAllRaw = imageData?.toByteArray()
            ?: throw Exception("imageData null error")
        //去掉前9个字节和最后2个字节
        val datasAll = datasAllRaw.sliceArray(9 until datasAllRaw.size - 2)

        // decodeByteArray returns null when the bytes are not an image. That null reaches
        // saveBitmapToInternal's non-null parameter and throws, ending the run through the
        // exception handler.
        val testImgBitmap = BitmapFactory.decodeByteArray(datasAll, 0, datasAll.size)

        // Removing the file first means a failed save leaves no earlier picture behind.
        deleteImg(MApp.app, imgName)

        saveBitmapToInternal(MApp.app, testImgBitmap, imgName)

        // Runs the host's block on the main dispatcher after the file is written, so the block can
        // read the new file.
        showImg()

        showUi("开始清理摄像头内部测试图片", 2)
        // The camera-side picture is deleted again after the download. Unlike doBuz's rate step, a
        // failure here stops the run before the upload.
        var delete2: KsfRecvData? = null
        for (i in 0..5) {
            Logger.d("delete2  $i")
            recvQueue.clear()
            manager?.send(ISendable {
                byteArrayOf(
                    0x34.toByte(),
                    0x12.toByte(),
                    0x78.toByte(),
                    0x56.toByte(),
                    0x05.toByte(),
                    0x00.toByte(),
                    0x05.toByte(), 0x18.toByte(), 0x01.toByte(), 0xac.toByte()
                )
            })

            val o = notifyWaitKt()
            if (o?.cmd == 0x18 && o.isSuccess) {
                delete2 = o
                break
            }
        }
        if (delete2 == null) {
            showUi("清理失败", 0)
            throw Exception("delete2 error")
        }

        showUi("清理成功", 1)
        delay(100);

        //上传数据
        showUi("摄像头流程结束，开始上报服务器", 2)
        // Suspends until the net callback reports. A failure resumes with its exception, so
        // end(true) and the heartbeat restart below run only after the upload has returned a
        // result.
        val result = doNet("dtuResultUp2", datasMap)

        showUi(result, 1)

        statusCb?.end(true, pos)
        Logger.d("end")
        // Starts a fresh heartbeat thread, since stopHeartBeat at the start of the run cleared the
        // old one.
        sendHeartBeat()
    }


    private val hdInfoCmd get() = getKsfHdInfo(slaveAddress)

    private val snCmd get() = getSnCmd(slaveAddress)

    private val versionCmd21 get() = versionCmd(21, slaveAddress)

    private val appVersionCmd get() = getKsfAppVersion(slaveAddress)

    private val versionCmd2 get() = versionCmd(2, slaveAddress)

    private val deleteImgCmd get() = deleteKsfImgCmd(slaveAddress)

    private val captureImgCmd get() = captureKsfImgCmd(slaveAddress)

    private val infoCmd get() = infoKsfCmd(slaveAddress)

    /**
     * Payload is the id byte, four zero offset bytes, then the size least significant byte first.
     * A size of 70000 (0x00011170) becomes 0x70, 0x11, 0x01, 0x00.
     */
    private fun imgStreamCmd(imgId: Int, imgSize: Int) = imgStreamKsfCmd(
        byteArrayOf(
            imgId.toByte(), // id
            0x00, 0x00, 0x00, 0x00, // offset
            (imgSize and 0xFF).toByte(), // size little end
            (imgSize shr 8 and 0xFF).toByte(),
            (imgSize shr 16 and 0xFF).toByte(),
            (imgSize shr 24 and 0xFF).toByte()
        ),
        slaveAddress
    )

    /**
     * Handle of the running test. receiver sets it on StartBuz, close cancels it, and isWorking
     * reads it.
     */
    private var dexJob: Job? = null

    override fun query() {

    }
    /**
     * Only reports stop to the status callback; a running test keeps going.
     */
    override fun stop() {
        statusCb?.stop(pos)
    }
    /**
     * Reports the result and stops the heartbeat. The heartbeat stays stopped until sendHeartBeat
     * or open runs.
     */
    override fun end(yes: Boolean) {
        statusCb?.end(yes, pos)
        stopHeartBeat()
    }
    /**
     * False when no test has been started, or when the last one has finished, failed or been
     * cancelled.
     */
    override fun isWorking(): Boolean {
        return this.dexJob?.isActive ?: false
    }

    // Full serial flow: gyro check, SN, versions, compression rate, capture, image download, upload.
    private suspend fun doBuz() {
        // Runs the same order of steps as doKsfBuz for the other camera type. Requests are built
        // by the cmdToCmdSender helpers, replies are frames decoded in onReceive, and a rate step
        // plus a picture-size check are added before the download.
        datasMap.clear()
        datasMap.putAll(getParams())
        Logger.d(datasMap)

        //step0
        stopHeartBeat()
        statusCb?.start(pos)
        Logger.d("start it")
        showUi("串口通信正常", 1)
        delay(1000)
        showUi("请转动摄像头", 1)

        //step1 陀螺仪
        gyroSet.clear()
        val gyroStartTime = System.currentTimeMillis()
        recvQueue.clear()
        // The first request is sent before the loop. Each later one is sent at the bottom of the
        // loop after a 100 ms pause, so the check at the top always looks at the answer to the
        // latest request.
        manager?.send(ISendable {
            cmdToCmdSender(
                Consts.IDLE_TIMEOUT_20,
                Consts.RET_16,
                Consts.CMDGYRO_3,
                null, slaveAddress
            )
        })
        var hd = notifyWaitKt()
        var cnt = 0
        while (true) {
            // A valid reply is cmd 2 with extraProperty 22 (0x16). onReceive builds it from a 0x02
            // frame with sub-id 0x16, and its data is a signed 16-bit degree.
            if (hd != null && hd.cmd == 2 && hd.isSuccess && hd.extraProperty == 22) {
                // valid
                hd.data?.toIntOrNull()?.let {
                    gyroSet.add(it)
                }
                if (gyroSet.size >= 3) {
                    showUi("陀螺仪检测通过.", 1)
                    break
                }
            }
            // The first check runs with cnt at 0. So the 201st reply without a third distinct
            // value, or any check after 30 s, fails the run.
            if (cnt == 200 || System.currentTimeMillis() - gyroStartTime > 30000) {
                throw Exception("陀螺仪检测失败.")
            }
            delay(100)
            cnt++
            if (cnt >= 201) break
            recvQueue.clear()
            manager?.send(ISendable {
                cmdToCmdSender(
                    Consts.IDLE_TIMEOUT_20,
                    Consts.RET_16,
                    Consts.CMDGYRO_3,
                    null, slaveAddress
                )
            })
            hd = notifyWaitKt()
        }
        datasMap.put("angle1", gyroSet.elementAtOrNull(0)?.toString() ?: "")
        datasMap.put("angle2", gyroSet.elementAtOrNull(1)?.toString() ?: "")
        datasMap.put("angle3", gyroSet.elementAtOrNull(2)?.toString() ?: "")
        showUi("角度1:${datasMap["angle1"]};角度2:${datasMap["angle2"]};角度3:${datasMap["angle3"]};", 1)

        showUi("开始获取SN号", 1)
        hd = null
        // Two attempts. The labelled run lets return@el leave both repeat and run on the first
        // reply with cmd 2 and extraProperty 3. onReceive gives that to a 0x02 frame with sub-id
        // 0x03 and cuts it at its first zero byte.
        run el@{
            repeat(2) {
                Logger.d("getSn1 $it")
                recvQueue.clear()
                manager?.send(ISendable {
                    cmdToCmdSender(
                        timeout = Consts.IDLE_TIMEOUT_20,
                        cmd = Consts.RET_16,
                        cmdToSlave = Consts.CMDSN_2,
                        slaveAddress = slaveAddress
                    )
                })
                val pk = notifyWaitKt()
                if (pk != null && pk.cmd == 2 && pk.isSuccess && pk.extraProperty == 3) {
                    hd = pk
                    return@el
                }
            }
        }
        if (hd == null) {
            showUi("获取SN失败,请稍后重试", 0)
            throw Exception("get sn failed")
        }
        datasMap.put("Gsm_Imei", hd!!.data ?: "")
        datasMap.put("MAC", hd!!.data ?: "")

        showUi("获取SN成功,SN号:${hd!!.data}", 1)

        val sn = hd!!.data
        // Same SN rules as doKsfBuz: blank, shorter than six characters after trimming, or the
        // factory default string all stop the run.
        if (sn == null || sn.isEmpty() || sn.trim().length < 6 || sn.trim() == "0123456789abcdef") {
            recvQueue.clear()
            showUi("获取SN为出厂型默认值,${sn},请重新写入", 0)
            throw Exception("get sn failed")
        }
        if (sn.isEmpty()) {
            showUi("获取SN失败,请稍后重试", 0)
            throw Exception("getSN finally failed")
        }
        delay(200)

        //step 2  version linux
        hd = null
        // Three attempts. Version frames with sub-id 0x15 come back with extraProperty 21, which
        // is the same value.
        run el@{
            repeat(3) {
                Logger.d("System $it ${ByteUtils.byteToHex(versionCmd(21, slaveAddress))}")
                recvQueue.clear()
                manager?.send(ISendable { versionCmd(21, slaveAddress) })
                val pk = notifyWaitKt()
                if (pk != null && pk.cmd == 2 && pk.isSuccess && pk.extraProperty == 21) {
                    hd = pk
                    return@el
                }
            }
        }
        if (hd == null) {
            showUi("获取系统版本失败,请稍后重试", 0)
            throw Exception("get system-version failed")
        }
        datasMap.put("Linux_Ver", hd!!.data ?: "")
        datasMap.put("VERSION", datasMap["Linux_Ver"] ?: "")//copy a new key
        showUi("获取系统版本成功:${hd!!.data}", 1)
        delay(200)


        // step3 sdk version
        hd = null
        // Sub-id 0x02 frames return the SDK text with extraProperty 2. Unlike the SN, this text is
        // not cut at a zero byte.
        run el@{
            repeat(3) {
                recvQueue.clear()
                manager?.send(ISendable {
                    cmdToCmdSender(
                        timeout = Consts.IDLE_TIMEOUT_20,
                        cmd = Consts.RET_16,
                        cmdToSlave = Consts.CMDSDK_1,
                        slaveAddress = slaveAddress
                    )
                })
                val pk = notifyWaitKt()
                if (pk != null && pk.cmd == 2 && pk.isSuccess && pk.extraProperty == 2) {
                    hd = pk
                    return@el
                }
            }
        }
        if (hd == null) {
            showUi("获取SDK版本失败,请稍后重试", 0)
            throw Exception("get sdk failed")
        }
        datasMap.put("Software_Ver", hd!!.data ?: "")
        showUi("获取SDK版本成功:${hd!!.data}", 1)

        // step4 rate, at most two attempts; a failed rate setting does not stop the flow
        for (i in 0 until 2) {
            recvQueue.clear()
            manager?.send(ISendable {
                cmdToCmdSender(
                    timeout = Consts.IDLE_TIMEOUT_20,
                    cmd = Consts.RET_16,
                    cmdToSlave = Consts.CMDROT_8,
                    data = ByteUtils.charToByte('6'),
                    slaveAddress = slaveAddress
                )
            })
            val rateResult = notifyWaitKt()
            // onReceive turns a 0x03 frame into cmd 3, with data set to byte 8 as a decimal and
            // success when byte 9 is 0. Only data 6 with success counts, and after two misses the
            // flow continues anyway.
            if (rateResult != null && rateResult.cmd == 3) {
                val rt = rateResult.data?.toIntOrNull() ?: -1
                if (rt == 6 && rateResult.isSuccess) {
                    showUi("设置压缩率为70", 1)
                    Logger.d("rate set 70 ok")
                    break
                }
            }
        }


        // step5 delete
        showUi("开始删除摄像头图片", 2)
        // Records whether a step got a good reply; each step below resets it before its attempts.
        var vb = false
        run el@{
            repeat(6) {
                Logger.d("delete1  $it")
                recvQueue.clear()
                manager?.send(ISendable {
                    cmdToCmdSender(
                        timeout = Consts.IDLE_TIMEOUT_20,
                        cmd = Consts.RET_16,
                        cmdToSlave = Consts.CMDDEL_9,
                        slaveAddress = slaveAddress
                    )
                })
                hd = notifyWaitKt()
                if (hd != null) {
                    // Delete replies are 0x08 frames, successful only when byte 8 is 0. A failed
                    // reply ends the wait early, so the next attempt follows at once.
                    if (hd!!.cmd == 8 && hd!!.isSuccess) {
                        vb = true
                        return@el //ok
                    }
                }
            }
        }
        if (!vb) {
            showUi("删除失败", 0)
            throw Exception("delete1 error")
        }
        showUi("删除成功", 1)

        // step6 take pic
        delay(200)
        vb = false
        showUi("开始拍摄图片", 2)
        run el@{
            repeat(6) {
                Logger.d("capture  $it")
                recvQueue.clear()
                manager?.send(ISendable {
                    cmdToCmdSender(
                        timeout = Consts.IDLE_TIMEOUT_20,
                        cmd = Consts.RET_16,
                        cmdToSlave = Consts.CMDTAK_10,
                        slaveAddress = slaveAddress
                    )
                })
                hd =
                    notifyWaitKt()
                if (hd != null) {
                    // Capture replies are 0x06 frames, which onReceive always marks as successful.
                    if (hd!!.cmd == 6 && hd!!.isSuccess) {
                        vb = true
                        //ok
                        return@el
                    }
                }
            }
        }
        if (!vb) {
            showUi("图片拍摄失败", 0)
            throw Exception("capture error")
        }
        showUi("图片拍摄成功", 1)

        // step7 info
        delay(200)
        vb = false
        showUi("开始获取图片信息", 2)
        run el@{
            repeat(6) {
                Logger.d("info  $it")
                recvQueue.clear()
                manager?.send(ISendable {
                    cmdToCmdSender(
                        timeout = Consts.IDLE_TIMEOUT_20,
                        cmd = Consts.RET_16,
                        cmdToSlave = Consts.CMDIMG_7,
                        slaveAddress = slaveAddress
                    )
                })
                hd =
                    notifyWaitKt()
                if (hd != null) {
                    // Info replies are 0x07 frames of at least 20 bytes. onReceive also stores
                    // their id and size in picId and picSize for the stream that follows.
                    if (hd!!.cmd == 7 && hd!!.isSuccess) {
                        vb = true
                        return@el;//ok
                    }
                }
            }
        }
        if (!vb) {
            showUi("获取图片信息失败", 0)
            throw Exception("info error")
        }
        showUi("获取图片信息成功", 2)

        //判断是否>500k
        if ((hd?.data?.split("::")?.get(1)?.toIntOrNull() ?: 0) <= 500000) {
            // Pictures over 500000 bytes go through handlePicTooBig, whose returned info reply
            // replaces hd. For example, data 4::612345 takes that path and 4::480000 does not.
            delay(200)
        } else {
            delay(200)
            showUi("图片大小过大,大小:${hd?.data?.split("::")?.get(1)?.toIntOrNull()}，进行调整", 0)
            Logger.d(hd?.data + "  " + hd?.cmd)
            hd = handlePicTooBig()
        }

        Logger.d(hd?.data + "  " + hd?.cmd)


        // From here hd has to hold an id::size info reply, either the first one or the one from
        // handlePicTooBig.
        if (hd == null || hd!!.data == null) throw Exception("info data error")
        (hd!!.data?.split("::") ?: emptyList()).let { picinfo ->
            if (picinfo.size != 2) throw Exception("picInfos size !=2");
            // The id comes from a signed byte's decimal text, so ids above 127 appear as negative
            // numbers.
            val picId = picinfo[0].toIntOrNull() ?: throw Exception("picId error")
            val picSize = picinfo[1].toIntOrNull() ?: throw Exception("picSize error")
            datasMap.put("Picture", picSize.toString())
            showUi("图片信息内容：ID:$picId,大小:$picSize", 1)
            // start to get all pic data;
            showUi("开始获取图片流", 2)
            vb = false
            run el@{
                // repeat(1) makes a single attempt, so only the 20 s wait is used. Completion is
                // cmd 9, which onReceive queues when the buffer reaches 11 + picSize bytes.
                repeat(1) {
                    Logger.d("streaming  $it")
                    recvQueue.clear()
                    manager?.send(ISendable {
                        // onReceive raises the streaming flag when the stream's head arrives and
                        // clears it once the picture is complete; it is cleared here too when the
                        // stream reply fails.
                        cmdToCmdSender2(
                            timeout = Consts.IDLE_TIMEOUT_20,
                            cmd = Consts.RET_16,
                            cmdToSlave = Consts.CMDIST_11,
                            data = ByteUtils.int2ByteArray(picId),
                            data2 = ByteUtils.int2ByteArray(picSize),
                            slaveAddress = slaveAddress
                        )
                    })
                    // the first attempt waits longer, the whole image is streamed in
                    hd = notifyWaitKt(if (it == 0) 20L else 1L)
                    if (hd != null && hd!!.cmd == 9 && hd!!.isSuccess) {
                        vb = true
                        return@el
                    }
                    // Reached only when the attempt failed. Clearing the flag lets ordinary
                    // replies be parsed again.
                    inImageStreaming = false
                }
            }
            if (!vb) {
                showUi("获取图片流失败", 0)
                throw Exception("streaming error")
            } else {
                showUi("获取图片流成功", 1)
                // Same layout as in doKsfBuz: 9 head bytes and 2 tail bytes around the picture.
                val ba = imageData?.toByteArray() ?: throw Exception("imageData null error")
                // keep only the bytes between the 9-byte head and the 2-byte tail
                val barr = ba.sliceArray(9 until ba.size - 2);
                val rawBitmap =
                    BitmapFactory.decodeByteArray(barr, 0, barr.size);
                deleteImg(MApp.app, imgName);
                saveBitmapToInternal(MApp.app, rawBitmap, imgName)
                showImg()

                // step8 delete again
                vb = false
                showUi("开始清理摄像头内部测试图片", 2)
                run el@{
                    repeat(6) {
                        Logger.d("delete2  $it")
                        recvQueue.clear()
                        manager?.send(ISendable {
                            cmdToCmdSender(
                                timeout = Consts.IDLE_TIMEOUT_20,
                                cmd = Consts.RET_16,
                                cmdToSlave = Consts.CMDDEL_9,
                                slaveAddress = slaveAddress
                            )
                        })
                        hd = notifyWaitKt()
                        if (hd != null ){
                            if(hd!!.cmd == 8
                                && hd!!.isSuccess
                            ){
                                //ok
                                vb = true
                                return@el
                            }
                        }
                    }
                }
                // A failed second delete stops the run before the upload, even though the picture
                // has already been saved and shown.
                if (vb) {
                    showUi("清理成功", 1)
                } else {
                    showUi("清理失败", 0)
                    throw Exception("delete2 error")
                }
                delay(100)
            }
        }

        showUi("摄像头流程结束，开始上报服务器", 2)
        // The upload and the heartbeat restart match the end of doKsfBuz.
        val result = doNet("dtuResultUp2", datasMap)
        showUi(result, 1)
        statusCb?.end(true, pos)
        Logger.d("end")
        sendHeartBeat()
    }


    // Private helpers that build the serial command byte arrays for the device's buzz actions,
    // each one reading the slave address from the delegate.
    private val jmlHdInfoRequest: ByteArray
        get() = getJmlHdInfo(slaveAddress)

    private val snRequest: ByteArray
        get() = getSnCmd(slaveAddress)

    private val versionRequest21: ByteArray
        get() = versionCmd(21, slaveAddress)

    private val versionRequest2: ByteArray
        get() = versionCmd(2, slaveAddress)

    private val setRateRequest: ByteArray
        get() = setRateCmd(70, slaveAddress)

    private val deleteImgRequest: ByteArray
        get() = deleteImgCmd(
            slaveAddress
        )

    private val captureImgRequest: ByteArray
        get() = captureImgCmd(
            slaveAddress
        )

    private val infoRequest: ByteArray
        get() = infoCmd(slaveAddress)

    // Payload: image id, four zero bytes, then the image size in little-endian order
    private fun imgStreamRequest(imgId: Int, imgSize: Int): ByteArray {
        return imgStreamCmd(
            byteArrayOf(
                (imgId and 0xFF).toByte(),
                0,
                0,
                0,
                0,
                (imgSize and 0xFF).toByte(),
                ((imgSize shr 8) and 0xFF).toByte(),
                ((imgSize shr 16) and 0xFF).toByte(),
                ((imgSize shr 24) and 0xFF).toByte()
            ), slaveAddress
        )

    }

    private val deleteImgRequestLater: ByteArray
        get() = deleteImgCmd(slaveAddress)


    // Resets the camera compression rate, deletes oversized images, captures a small
    // picture and reads its info.
    private suspend fun handlePicTooBig(): KsfRecvData? {
        // Runs only from doBuz after an info reply over 500000 bytes. A failed rate setting is
        // only reported, but failed delete, capture or info steps throw, and so does a new picture
        // that is still over 500000 bytes.
        showUi("重新设置压缩率50", 2)
        var success = false
        for (it in 0 until 2) {
            recvQueue.clear()
            // setRateCmd gets 0x32 (50). Success is judged as in doBuz's rate step, by data 6 with
            // success.
            manager?.send(ISendable { setRateCmd(0x32, slaveAddress) })
            val getData = notifyWaitKt()
            if (getData != null && getData.cmd == 3) {
                val status = getData.data.orEmpty().toIntOrNull() ?: -1
                if (status == 6 && getData.isSuccess) {
                    success = true
                    break
                }
            }
        }
        if (success) {
            showUi("设置压缩率50成功", 1)
            Logger.d("rate set 50 ok")
        }
        delay(1000)

        showUi("删除摄像头内部过大图片", 2)
        // errCount is reset to 0 on a good reply and the loop breaks, so a non-zero count after
        // the loop means every attempt failed. For example, fail, fail, ok leaves 0.
        var errCount = 0
        for (it in 0 until 3) {
            Logger.d("delete-in-Too-Big  $it")
            recvQueue.clear()
            manager?.send(ISendable { deleteImgRequest })
            val getData = notifyWaitKt()
            if (getData != null && getData.cmd == 8 && getData.isSuccess) {
                errCount = 0
                break
            } else {
                errCount++
            }
        }
        if (errCount > 0) {
            showUi("删除摄像头内部过大图片失败", 0)
            throw Exception("delete-in-Too-Big error")
        } else {
            showUi("删除摄像头内部过大图片成功", 1)
            delay(200)
        }
        showUi("开始拍摄摄像头小图", 2)
        errCount = 0
        for (it in 0 until 6) {
            Logger.d("capture-in-Too-Big  $it")
            recvQueue.clear()
            manager?.send(ISendable { captureImgRequest })
            val getData = notifyWaitKt()
            if (getData != null && getData.cmd == 6 && getData.isSuccess) {
                errCount = 0
                break
            } else {
                errCount++
            }
        }
        if (errCount > 0) {
            showUi("拍摄摄像头小图失败", 0)
            throw Exception("capture-in-Too-Big error")
        } else {
            showUi("拍摄摄像头小图成功", 1)
            delay(200)
        }
        var getData: KsfRecvData? = null
        showUi("开始抓取摄像头小图信息", 2)
        errCount = 0
        for (it in 0 until 6) {
            Logger.d("info-in-Too-Big  $it")
            recvQueue.clear()
            manager?.send(ISendable { infoRequest })
            getData = notifyWaitKt()
            if (getData != null && getData.cmd == 7 && getData.isSuccess) {
                errCount = 0
                break
            } else {
                errCount++
            }
        }
        if (errCount > 0) {
            showUi("抓取摄像头小图信息失败", 0)
            throw Exception("info-in-Too-Big error")
        } else {
            showUi("抓取摄像头小图信息成功", 1)
        }
        // The size is read from the new info text. A missing or non-numeric size counts as 0 and
        // passes the check.
        val picSize = getData?.data?.split("::")?.get(1)?.toIntOrNull() ?: 0
        if (picSize > 500 * 1000) {
            throw Exception("info-in-Too-Big  bigger than 50w")
        }
        delay(200)
        // Returns the reply itself, which doBuz then splits into id and size.
        return getData
    }


    /**
     * Decodes raw frames for doBuz and the KSF replies. A frame is AA 5A, the slave address, a
     * command byte, a four-byte little-endian content length, then the content. While a picture
     * streams, frames skip all parsing and are appended to imageData. Decoded replies go onto
     * recvQueue, heartbeats go onto heartbeatStack, and stream heads start collection.
     */
    override fun onReceive(serialData: SerialData?) {
        if (serialData == null || serialData.rawData == null) {
            return
        }
        val rawData = serialData.rawData
        if (inImageStreaming) {
            if (picSize != null) {
                val size = picSize
                imageData?.write(rawData)
                // Completion is an exact byte count: 9 head bytes, picSize picture bytes and 2
                // tail bytes. With picSize 1000 the stream ends when the buffer holds 1011 bytes;
                // a buffer that skips past that count never matches, and the wait times out.
                if (imageData?.size() == 11 + size!!) {
                    Logger.d("33")
                    // cmd 25 matches doKsfBuz's 0x19 check, and cmd 9 matches doBuz's.
                    recvQueue.put(KsfRecvData(true, if (isKSF) 25 else 9))
                    inImageStreaming = false
                }
            }
            return
        }

        // Frames shorter than four bytes lack a command byte and are dropped.
        if (rawData.size < 4) {
            return
        }
        // 包头 帧头是0xAA 0x5A
        if (rawData[0] != 0xAA.toByte() || rawData[1] != 0x5A.toByte()) {
            return
        }

        // Frames for another slave address are dropped, so init must set the address of the camera
        // in use.
        if (rawData[2] != slaveAddress) {
            return
        }

        inImageStreaming = false

        // Device info: the content starts with a sub-id and a zero byte at indices 8 and 9, and
        // the value follows from index 10 for cl - 2 bytes.
        if (rawData[3] == 0x02.toByte()) { //设备信息
            if (rawData.size >= 8) {
                Logger.d(ByteUtils.byteToHex(rawData))
                // 内容长度
                var cl = (rawData[4].toInt() and 0xff) + (rawData[5].toInt() and 0xff) * 256 +
                        (rawData[6].toInt() and 0xff) * 256 * 256 +
                        (rawData[7].toInt() and 0xff) * 256 * 256 * 256

                // cl is little-endian in bytes 4..7; bytes 0A 00 00 00 give 10. The frame is
                // dropped unless 2 <= cl <= size - 8, which keeps reads inside the array. For
                // example, a 20-byte frame allows cl up to 12.
                if (cl < 2 || cl > rawData.size - 8) {
                    return
                }

                if (rawData.size >= 8 + cl && rawData[8] == 0x03.toByte() && rawData[9] == 0x00.toByte()) {
                    val sn: ByteArray = ByteArray(cl - 2)
                    System.arraycopy(rawData, 10, sn, 0, cl - 2)
                    Logger.d(rawData.toHexString(" "))
                    Logger.d(String(sn))
                    // The SN text stops at its first zero byte and is queued with extraProperty 3.
                    recvQueue.put(KsfRecvData(true, 2, sn.trimAfterZero().toString(Charsets.UTF_8), 3))
                }
                if (rawData.size >= 8 + cl && rawData[8] == 0x02.toByte() && rawData[9] == 0x00.toByte()) {
                    val sn: ByteArray = ByteArray(cl - 2)
                    System.arraycopy(rawData, 10, sn, 0, cl - 2)
                    // SDK and system-version text keep any zero bytes inside the content.
                    recvQueue.put(KsfRecvData(true, 2, String(sn, Charsets.UTF_8), 2))
                }
                if (rawData.size >= 8 + cl && rawData[8] == 0x15.toByte() && rawData[9] == 0x00.toByte()) {
                    val sn: ByteArray = ByteArray(cl - 2)
                    System.arraycopy(rawData, 10, sn, 0, cl - 2)
                    recvQueue.put(KsfRecvData(true, 2, String(sn, Charsets.UTF_8), 0x15))
                }
                // Gyro degree is bytes 10 and 11 read as a signed 16-bit value, low byte first,
                // because byte 11 is sign-extended before the shift. 2C 01 gives 300 and FE FF
                // gives -2. The cl >= 4 check keeps both bytes inside the content.
                if(cl >= 4 && rawData.size >= 8 + cl && rawData[8] == 0x16.toByte() && rawData[9] == 0x00.toByte()) {
                    var degree = ((rawData[11].toInt() shl 8) or (rawData[10].toInt() and 0xff))
                    Logger.d("jml-degree:$degree")
                    recvQueue.put(KsfRecvData(true, 2, degree.toString(), 0x16))
                }
            }
        } else if (rawData[3] == 0x03.toByte()) {
            if (rawData.size >= 10) {
                // Rate reply: data is byte 8 as a signed decimal, and success needs byte 9 to be
                // 0. A frame under 10 bytes counts as success with no data, which doBuz then reads
                // as rate -1.
                recvQueue.put(KsfRecvData(rawData[9] == 0x00.toByte(), 3, "${rawData[8]}"))
            } else {
                recvQueue.put(KsfRecvData(true, 3))
            }
        } else if (rawData[3] == 0x08.toByte()) {
            // Success needs byte 8 to be present and 0. Otherwise a failed entry is queued, so the
            // flow retries at once rather than waiting out the timeout.
            if (rawData.size >= 9 && rawData[8] == 0x00.toByte()) {
                recvQueue.put(KsfRecvData(true, 8))
            } else {
                recvQueue.put(KsfRecvData(false, 8))
            }

        } else if (rawData[3] == 0x06.toByte()) {
            recvQueue.put(KsfRecvData(true, 6))
        } else if (rawData[3] == 0x07.toByte()) {
            // 检查包
            if (rawData.size > 19) {
                // Picture info: the id is at byte 9 and the size is little-endian in bytes 16..19,
                // so E8 03 00 00 gives 1000. Frames under 20 bytes queue nothing.
                picId = rawData[9]
                // 图片大小
                picSize = (rawData[16].toInt() and 0xff) + (rawData[17].toInt() and 0xff) * 256 +
                        (rawData[18].toInt() and 0xff) * 256 * 256 +
                        (rawData[19].toInt() and 0xff) * 256 * 256 * 256
                recvQueue.put(KsfRecvData(true, 7, "$picId::$picSize"))
            }
        } else if (rawData[3] == 0x09.toByte()) {
            // 大包数据开始
            inImageStreaming = true
            // A new buffer is created for each stream and starts with this head frame, whose bytes
            // count toward the 11 + picSize total.
            imageData = ByteArrayOutputStream()
            imageData?.write(rawData)

        } else if (rawData[3] == 0x18.toByte()) {
            if(rawData.size >= 9 && rawData[8] == 0x00.toByte()) {
                // KSF delete reply, queued as cmd 24 (0x18), successful only when byte 8 is 0.
                recvQueue.put(KsfRecvData(true, 24))
            } else {
                recvQueue.put(KsfRecvData(false, 24))
            }

        } else if (rawData[3] == 0x16.toByte()) {
            // KSF capture reply, queued as cmd 22 (0x16) and always successful.
            recvQueue.put(KsfRecvData(true, 22))
        } else if (rawData[3] == 0x17.toByte()) {
            // 检查包
            if (rawData.size > 19) {
                picId = rawData[9]
                // 图片大小
                picSize = (rawData[16].toInt() and 0xff) + (rawData[17].toInt() and 0xff) * 256 +
                        (rawData[18].toInt() and 0xff) * 256 * 256 +
                        (rawData[19].toInt() and 0xff) * 256 * 256 * 256
                // Same layout as the 0x07 info frame, queued as cmd 23 (0x17) for doKsfBuz.
                recvQueue.put(KsfRecvData(true, 23, "$picId::$picSize"))
            }
        } else if (rawData[3] == 0x19.toByte()) {
            // 大包数据开始
            inImageStreaming = true
            imageData = ByteArrayOutputStream()
            imageData?.write(rawData)
        }else if (rawData[3] == 0x01.toByte()) {
            // push adds at the head, so the newest heartbeat is first. The deque has no bound, so
            // it never throws for lack of room.
            heartbeatStack.push(KsfHBData(System.currentTimeMillis()))
        } else if (rawData[3] == 0xc2.toByte()) {
            // KSF gyro and app-version replies share this command. Sub-id 0xa1 or 0xd4 must sit at
            // byte 8 with 0 at byte 9; anything else is dropped.
            Logger.d(ByteUtils.byteToHex(rawData, " "))
            if (rawData.size > 8) {
                // 内容长度
                var cl = (rawData[4].toInt() and 0xff) + (rawData[5].toInt() and 0xff) * 256 +
                        (rawData[6].toInt() and 0xff) * 256 * 256 +
                        (rawData[7].toInt() and 0xff) * 256 * 256 * 256
                if (cl >= 2 && cl <= rawData.size - 8) {
                    if ((rawData[8].toUByte().toInt() != 0xa1 && rawData[8].toUByte().toInt() != 0xd4)
                        || (rawData[9] != 0x00.toByte())) {
                        return
                    }

                    if (rawData[8].toUByte().toInt() == 0xd4) {
                        // The version is the content after the sub-id pair, cut at the first zero
                        // byte. With cl 8 that is bytes 10 to 15.
                        val appVer = String(getTargetByteArray(rawData.sliceArray(10 until 10 + cl - 2)), Charsets.UTF_8)
                        Logger.d("appVer:$appVer")
                        recvQueue.put(KsfRecvData(true, 0xc2, appVer, 0xd4))
                        return
                    }

                    // The gyro layout needs six content bytes: the sub-id pair, two degree bytes,
                    // direction and address. The version text takes the remaining cl - 6 bytes
                    // from index 14.
                    if (cl < 6) {
                        return
                    }

                    var degree = ((rawData[11].toInt() shl 8) or (rawData[10].toInt() and 0xff))
                    val direction = rawData[12].toUByte().toInt()
                    // The address is written in lowercase hex without padding, so 0x0A becomes a.
                    val serialAddress = (rawData[13].toInt() and 0xff).toString(16)
                    val ver = String(
                        getTargetByteArray(rawData.sliceArray(14 until 14 + cl - 6)),
                        Charsets.UTF_8
                    )
                    Logger.d("degree:$degree,direction:$direction,sa:$serialAddress,ver:$ver")
                    // Fields are joined with ::, giving the four parts doKsfBuz checks, for
                    // example 300::1::a::text.
                    recvQueue.put(KsfRecvData(true, 0xc2, "$degree::$direction::$serialAddress::$ver", 0xa1))
                } else {
                    Logger.d("rawsize:${rawData.size},cl:$cl")
                }
            }
        }
    }

    // 截取第一个 0 之前的字节
    fun getTargetByteArray(data: ByteArray): ByteArray {
        // Returns the bytes before the first zero, or the same array when there is none. The
        // result is empty when the first byte is zero.
        val zeroIndex = data.indexOf(0)
        return if (zeroIndex >= 0) {
            data.copyOfRange(0, zeroIndex)
        } else {
            data
        }
    }

    override fun manualResult(value: Pair<String, String>?, pos: Int?) {
    }

    /**
     * Posts the message and status code on the main dispatcher. A null content is sent as an empty
     * string, and nothing happens while no UI callback is set. The flows pass 0 with failure
     * messages and 1 or 2 otherwise.
     */
    suspend fun showUi(content: String?, statusCode: Int) {
        withContext(Dispatchers.Main) {
            uiCb?.apply { delieveUiValue(Pair(Pair(content ?: "", statusCode), ""), pos) }
        }
    }

    suspend fun showImg() {
        withContext(Dispatchers.Main) {
            showImgBlock()
        }
    }

    /**
     * One reply as the flows see it: cmd identifies the kind of reply, extraProperty the sub-kind,
     * and data the decoded text, if any.
     */
    data class KsfRecvData(
        val isSuccess: Boolean,
        val cmd: Int,
        var data: String? = null,
        val extraProperty: Int? = null
    ) {
        /**
         * Used by receiverDelegateKsf: retCode 0 means success and any other value means failure.
         * data starts null and is filled in afterwards by apply.
         */
        constructor(cmd: Int, extraProperty: Int?, retCode: Int) : this(retCode == 0, cmd, null, extraProperty)
    }


    /**
     * Closes first, so a second call to open leaves one manager and one registration. The port is
     * the first device path containing ttyUSB; without one, a toast asks for the adapter and
     * nothing opens. BAUNDRATE from the params gives the baud rate, 460800 when absent; a
     * non-numeric value throws NumberFormatException.
     */
    override fun open() {
        close()

        // 找到包含 ttyUSB 的设备
        val ttyUsbStr = SerialPortFinder().allDevicesPath.firstOrNull { it.contains("ttyUSB") }
        if (null == ttyUsbStr) {
            Toast.makeText(MApp.app, "串口号未知,请先插入串口工具后重新打开app", Toast.LENGTH_SHORT).show()
            return
        }
        val baudRate = getParams()["BAUNDRATE"]?.toInt() ?: 460800

        manager = SerialConnectionManager(options, ttyUsbStr, baudRate)
        manager?.open()
        manager?.registerReceiver(this)

        // Broadcasts from the heartbeat thread reach receiver only once this registration is done,
        // and the heartbeat is started after it.
        LocalBroadcastManager.getInstance(MApp.app).registerReceiver(receiver, IntentFilter("com.syrafen.serialcamera"))
        sendHeartBeat()
    }

    override fun close() {
        // A running test stops with the connection it talks over.
        dexJob?.cancel()
        LocalBroadcastManager.getInstance(MApp.app).unregisterReceiver(receiver)

        // The heartbeat stops before the manager closes, so its thread is no longer sending while
        // the connection shuts down.
        stopHeartBeat()
        manager?.unRegisterReceiver(this)
        manager?.close()
        manager = null
    }

    /**
     * Interrupts the heartbeat thread and blocks the caller in 100 ms sleeps until the thread has
     * ended. The field is cleared first, so a second call returns at once.
     */
    fun stopHeartBeat() {
        val temp = heartBeatTask ?: return
        heartBeatTask = null
        temp.interrupt()
        while (temp.isAlive) {
            Thread.sleep(100)
        }
    }

    /**
     * Starts a new heartbeat thread when none is recorded. stopHeartBeat clears the field, so a
     * stop followed by this call gives a fresh thread.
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



    /**
     * Used on SN bytes in onReceive; it makes the same cut as getTargetByteArray.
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
     * Two uppercase hex digits per byte; 0x0A and 0xFF give 0A FF with the default separator.
     */
    fun ByteArray.toHexString(separator: String = " ") =
        joinToString(separator = separator) { byte ->
            (byte.toInt() and 0xFF).toString(16).uppercase().padStart(2, '0')
        }

    /**
     * Creates the 33images folder under the app's files directory if needed, then deletes the
     * file. A missing file is not an error, since File.delete just returns false.
     */
    fun deleteImg(context: Context, fileName: String) {
        val dir = File(context.filesDir, "33images")
        if (!dir.exists()) {
            dir.mkdirs()
        }
        val file = File(dir, fileName)
        file.delete()
    }

    /**
     * Writes the bitmap into 33images and returns the file. PNG is the default format, and for PNG
     * Bitmap.compress ignores the quality argument.
     */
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
     * Takes the next queued reply, waiting up to timeout seconds, and resumes with null on
     * timeout. Callers clear the queue before sending, so the entry taken belongs to their own
     * request.
     */
    suspend fun notifyWaitKt(timeout: Long = 2): KsfRecvData? = suspendCancellableCoroutine {
        if (!it.isActive) return@suspendCancellableCoroutine
        val data = recvQueue.poll(timeout, TimeUnit.SECONDS)
        it.resume(data)
    }

    /**
     * Hands datas and pos to the net callback and suspends until onSuccess or onFail. The isActive
     * checks keep a late callback from resuming a cancelled continuation. With no callback set, it
     * resumes with an exception and sends nothing.
     */
    suspend fun doNet(methodName: String, datas: HashMap<String, String>): String =
        suspendCancellableCoroutine {
            // 第三方库供回调出现的,需要判断有效性
            if (!isActive) return@suspendCancellableCoroutine
            if (null == netCb) it.resumeWithException(Exception("netCallback null"))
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

    /**
     * Each cycle sends one heartbeat, sleeps 200 ms, then checks whether onReceive queued any
     * reply in the meantime, and broadcasts HeartBeat true or false. count holds consecutive
     * misses. The first reply after more than six misses broadcasts StartBuz, so seven silent
     * cycles followed by a reply start one test. A camera that is already answering when the
     * thread starts never triggers a run.
     */
    private inner class HeartBeatTask : Thread() {
        override fun run() {
            val HB_DURATION = 200L
            var count = 0L
            // Old replies are dropped, so the first cycle judges only replies to this thread's
            // pings.
            heartbeatStack.clear()
            while (!currentThread().isInterrupted) {
                try {
                    manager?.send { heartBeatCmd(slaveAddress) }
                    sleep(HB_DURATION)
                    // pollLast takes the oldest entry and the clear discards the rest, so only
                    // whether a reply arrived matters.
                    val pool = heartbeatStack.pollLast()
                    heartbeatStack.clear()
                    if (null == pool) {
                        count++
                        LocalBroadcastManager.getInstance(MApp.app).sendBroadcast(Intent("com.syrafen.serialcamera").putExtra("HeartBeat", false))
                    } else {
                        LocalBroadcastManager.getInstance(MApp.app).sendBroadcast(Intent("com.syrafen.serialcamera").putExtra("HeartBeat", true))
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
                    // sleep clears the interrupt flag when it throws, so the flag is set again
                    // here to end the loop.
                    currentThread().interrupt()
                }
            }
            Logger.d("heartbeat task end")
        }
    }
}
