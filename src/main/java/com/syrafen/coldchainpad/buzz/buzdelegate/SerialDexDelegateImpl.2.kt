package com.syrafen.coldchainpad.buzz.buzdelegate

import android.annotation.SuppressLint
import android.graphics.BitmapFactory
import androidx.annotation.Keep
import com.bugull.okserial.SerialConnectionManager
import com.bugull.okstream.delivery.IActionReceiver
import com.bugull.okstream.iocore.ISendable
import com.orhanobut.logger.Logger
import com.syrafen.coldchainpad.app.MApp
import java.io.ByteArrayOutputStream
import java.util.concurrent.LinkedBlockingQueue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay

/**
 * receiverDelegateKsf turns incoming frames into KsfRecvData and queues them. doKsfBuz sends one
 * request at a time and takes the reply through notifyWaitKt. The scope runs on Dispatchers.Main.
 */
@Keep
@SuppressLint("MissingPermission")
class SerialDexDelegateImpl(
    private val pos: Int,
    private val imgName: String
) : IActionReceiver, ISerialDexDelegate, CoroutineScope by CoroutineScope(Dispatchers.Main) {
    //心跳
    private var heartBeatJob: Job? = null

    private var manager: SerialConnectionManager? = null
    private var statusCb: ISerialDexStatusCallback? = null
    private var imageData: ByteArrayOutputStream? = null
    private var inImageStreaming = false//是否开始了读图片流状态

    private val gyroSet = HashSet<Int>();//陀螺仪检测角度集合
    private val recvQueue = LinkedBlockingQueue<KsfRecvData>()

    override fun setStatusCallback(s: ISerialDexStatusCallback) {
        this.statusCb = s
    }

    override fun setManager(manager: SerialConnectionManager) {
        this.manager = manager
        //监听设备发来的数据
        this.manager?.setActionReceiver(this)
    }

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
     * One reply taken from the queue. retCode 0 means success, and extraProperty holds operate_b
     * for telling replies apart.
     */
    class KsfRecvData(val cmd: Int, val extraProperty: Int?, val retCode: Int) {
        var data: String? = null
        fun isSuccess() = retCode == 0

    }

    /**
     * Stays Int.MAX_VALUE until a stream request sets it to the size reported by the picture info.
     */
    private var imagePicSize = Int.MAX_VALUE

    override fun receiverDelegateKsf(
        cmd: Int,
        operate_a: Int,
        operate_b: Int,
        msg: String?,
        len: Int,
        imageBytes: ByteArray?,
        state: Int
    ) {
        // A frame is dropped unless imageBytes is non-null and its size equals len. A null
        // imageBytes never matches, because the comparison is against null.
        if (len != imageBytes?.size) {
            return
        }
        // This frame is only logged and never queued, so no request waits on it. msg must be
        // non-null here.
        if ((cmd == 0x16) && operate_a == 0x34 && operate_b == 0x18) {
            Logger.d("recv temp and humi: ${String(msg!!.toLongArray().sliceArray(1..3).toCharArray())}")
            return
        }
        // For every queued frame, state becomes retCode, so isSuccess holds only when state is 0.
        // operate_b is kept as extraProperty.
        if (operate_a == 0x01) {
            recvQueue.offer(KsfRecvData(cmd, operate_b, state)
                .apply {
                    msg?.let {
                        if (it.isEmpty() || it.length < 3) {

                        } else {
                            //充电状态
                            data = when (operate_a) {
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
            // The slice needs at least 8 elements in msg; a shorter msg throws an out-of-range
            // exception inside the receiver.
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
            if (imageData == null) {
                imageData = ByteArrayOutputStream()
            }
            //开启图片流
            if (!inImageStreaming) {
                inImageStreaming = true
                imageData!!.reset()
                msg?.let {
                    val currentBytes = it.toLongArray()
                    // The first 9 elements must contain "::" followed by a second field. Otherwise
                    // indexing [1] throws. A non-numeric size becomes Int.MAX_VALUE.
                    val cPic = String(currentBytes.sliceArray(0..8).toCharArray()).split("::")
                        .run { this[1].toIntOrNull() ?: Int.MAX_VALUE }

                    Logger.d("开始读图片流 len=$len,size=$cPic,equals=${imagePicSize == cPic} ${imageData!!.toByteArray().size}")
                    imageBytes?.let {
                        imageData!!.write(it, 0, it.size)
                        Logger.d("imageBytes hashcode=${it.hashCode()}")
                    }
                }
                return
            }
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
                // A failed write is queued with retCode 1, so the waiting sender sees a failure
                // instead of timing out.
                recvQueue.offer(KsfRecvData(cmd, operate_b, 1))
            }
            return
        }
    }

    /**
     * 内部连续发送的入口
     */
    suspend fun doKsfBuz() {
        // Reloads datasMap from getParams on each run, so values from a previous run are not
        // reported again.
        datasMap.clear()
        datasMap.putAll(getParams())
        //停止心跳
        stopHeartBeat()
        statusCb?.start(pos)
        Logger.d("start it")

        showUi("串口通信正常", 1)

        delay(1000)

        showUi("请转动摄像头", 1)

        //陀螺仪读取
        var data: KsfRecvData?
        gyroSet.clear();
        val cmillTime = System.currentTimeMillis()
        // Allows at most 201 attempts with 100 ms pauses, and also stops after 30 s, whichever
        // comes first. The check passes once 3 distinct angles are collected.
        for (i in 0..200) {
            // The queue is cleared before every send, so a late reply to an earlier request is not
            // taken as the answer to this one. Every request below follows the same pattern.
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
            val isCmdSuccess =
                data != null && data.cmd == 0xc2 && data.isSuccess() && data.extraProperty == 0xa1
                        && recvData != null && recvData.split("::").size == 4
            if (isCmdSuccess) {
                //检测成功，记录角度，收集到3个不同角度即通过
                val datasList = recvData!!.split("::")
                // gyroSet is a HashSet, so a repeated angle does not count toward the 3. A
                // non-numeric angle is recorded as 0 and counts as one angle.
                gyroSet.add(datasList.get(0).toIntOrNull() ?: 0)
                if (gyroSet.size >= 3) {
                    break
                }
            }
            //检测失败，3.最大循环数，4.超时30s
            var isFail = (i == 200) || ((System.currentTimeMillis() - cmillTime > 30 * 1000))
            if (isFail) {
                throw Exception("陀螺仪检测失败.")
            }
            delay(100)
        }
        showUi("陀螺仪检测通过.", 1)

        // HashSet iteration order is unspecified, so angle1..angle3 need not follow the order the
        // angles were read.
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
        var getSn1: KsfRecvData? = null
        // Tries twice. A matching reply needs cmd 0x02, success, and extraProperty 0x03.
        for (i in 0..1) {
            Logger.d("getSn1 $i")
            recvQueue.clear()
            manager?.send(ISendable {
                //获取SN
                val ints = imeiBytes
                // The checksum covers the 16 imei bytes and is sent as 0xff minus it, cut to a
                // byte. For example, a checksum of 0x3A is sent as 0xC5.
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
            if (curData?.cmd == 0x02 && curData?.isSuccess() == true && curData?.extraProperty == 0x03) {
                getSn1 = curData
                break
            }
        }

        if (getSn1 == null) {
            showUi("获取SN失败,请稍后重试", 0)
            throw Exception("get sn failed")
        }
        val sn = getSn1.data

        datasMap["Gsm_Imei"] = sn ?: ""
        datasMap["MAC"] = sn ?: ""

        showUi("获取SN成功,SN号:${getSn1.data}", 1)

        // Rejects an SN that is null or empty, shorter than 6 characters after trimming, or equal
        // to the factory default string. Each case ends the run.
        if (sn.isNullOrEmpty() || sn!!.trim().length < 6 || sn.trim() == "0123456789abcdef") {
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
        var getSn3: KsfRecvData? = null
        // Tries three times. A matching reply needs cmd 0x02 and extraProperty 0x15.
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
            if (curData?.cmd == 0x02 && curData?.isSuccess() == true && curData?.extraProperty == 0x15) {
                getSn3 = curData
                break
            }
        }

        if (getSn3 == null) {
            showUi("获取系统版本失败,请稍后重试", 0)
            throw Exception("get system-version failed")
        }
        datasMap["Linux_Ver"] = getSn3.data ?: ""
        datasMap["VERSION"] = datasMap["Linux_Ver"] ?: ""
        showUi("获取系统版本成功:${getSn3.data}", 1)
        delay(200)

        //app版本
        var getSn2: KsfRecvData? = null
        // Tries six times. This reply is matched on cmd 0xc2 and extraProperty 0xd4, unlike the
        // other version queries.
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
            if (curData?.cmd == 0xc2 && curData?.isSuccess() == true && curData?.extraProperty == 0xd4) {
                getSn2 = curData
                break
            }
        }

        if (getSn2 == null) {
            showUi("获取App版本失败,请稍后重试", 0)
            throw Exception("get app-version failed")
        }
        datasMap["App_Ver"] = getSn2.data ?: ""
        showUi("获取App版本成功:${getSn2.data}", 1)
        delay(200)

        //获取sdk版本
        var getSn4: KsfRecvData? = null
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
            if (curData?.cmd == 0x02 && curData?.isSuccess() == true && curData?.extraProperty == 0x02) {
                getSn4 = curData
                break
            }
        }

        if (getSn4 == null) {
            showUi("获取SDK版本失败,请稍后重试", 0)
            throw Exception("get sdk failed")
        }
        datasMap["Software_Ver"] = getSn4.data ?: ""
        showUi("获取SDK版本成功:${getSn4.data}", 1)

        //下面开始拍照,并且显示图片

        showUi("开始删除摄像头图片", 2)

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
            // The delete reply is matched on cmd and success only; extraProperty is not checked.
            if (o?.cmd == 0x18 && o?.isSuccess() == true) {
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
            if (o?.cmd == 0x16 && o?.isSuccess() == true) {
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
            if (o?.cmd == 0x17 && o?.isSuccess() == true) {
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
        Logger.d("${info?.data}  ${info.cmd}")

        val infory = info.data ?: throw Exception("info data error")
        val spl = infory.split("::")
        // The picture info must be exactly "id::size", with both parts numeric.
        if (spl.size != 2) {
            throw Exception("picInfos size !=2")
        }
        val picId = spl[0].toIntOrNull() ?: throw Exception("picId error")
        val picSize = spl[1].toIntOrNull() ?: throw Exception("picSize error")

        datasMap["Picture"] = picSize.toString()

        showUi("图片信息内容：ID:$picId,大小:$picSize", 1)

        showUi("开始获取图片流", 2)
        var streamData: KsfRecvData?

        Logger.d("streaming  0")
        recvQueue.clear()
        manager?.send(ISendable {
            // Runs when the frame is built, before any chunk arrives. The receiver only logs a
            // comparison with this value.
            imagePicSize = picSize
            // shl(8) then shr(8) keeps the low 24 bits and sign-extends from bit 23, because shr
            // is arithmetic. For example, 300 stays 300 and becomes the hex string "0000012c",
            // sent as 8 ASCII bytes. 0x00800001 becomes 0xFF800001, which is "ff800001".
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
        // Passes 20, unlike the default waits elsewhere. The stream reply is only queued once the
        // closing short chunk has arrived.
        streamData = notifyWaitKt(20) //接收图片流
        if (streamData?.cmd != 0x19 || !streamData!!.isSuccess()) {
            // Clears the streaming flag so the first chunk of the next attempt resets the buffer
            // instead of appending to it.
            inImageStreaming = false
            showUi("获取图片流失败", 0)
            throw Exception("streaming error")
        }

        showUi("获取图片流成功", 1)

        val datasAllRaw = imageData?.toByteArray()
            ?: throw Exception("imageData null error")
        //去掉前9个字节和最后2个字节
        val datasAll = datasAllRaw.sliceArray(9 until datasAllRaw.size - 2)

        // decodeByteArray returns null when the bytes are not a decodable image.
        val testImgBitmap = BitmapFactory.decodeByteArray(datasAll, 0, datasAll.size)

        // Removes the previous file before the new bitmap is saved under the same name.
        deleteImg(MApp.app, imgName)

        saveBitmapToInternal(MApp.app, testImgBitmap, imgName)

        showImg()

        showUi("开始清理摄像头内部测试图片", 2)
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
            if (o?.cmd == 0x18 && o?.isSuccess() == true) {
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
        // The upload happens only after every step has passed; any failure above throws before
        // this point and before end(true).
        val result = doNet("dtuResultUp2", datasMap)

        showUi(result, 1)

        statusCb?.end(true, pos)
        Logger.d("end")
        sendHeartBeat()
    }

}
