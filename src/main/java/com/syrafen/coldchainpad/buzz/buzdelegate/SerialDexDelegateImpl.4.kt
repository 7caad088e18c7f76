package com.syrafen.coldchainpad.buzz.buzdelegate

import android.graphics.BitmapFactory
import com.bugull.okserial.SerialConnectionManager
import com.bugull.okstream.delivery.IActionReceiver
import com.bugull.okstream.iocore.ISendable
import com.orhanobut.logger.Logger
import com.syrafen.coldchainpad.app.MApp
import com.syrafen.coldchainpad.buzz.buzdelegate.parser.cmdToCmdSender
import com.syrafen.coldchainpad.buzz.buzdelegate.parser.cmdToCmdSender2
import com.syrafen.coldchainpad.buzz.buzdelegate.parser.versionCmd
import com.syrafen.coldchainpad.utils.ByteUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import java.io.ByteArrayOutputStream
import java.util.concurrent.LinkedBlockingQueue
import kotlin.coroutines.CoroutineContext

@Suppress("BlockingMethodInNonBlockingContext")
class SerialDexDelegateImpl(
    internal val pos: Int,
    private val imgName: String
) : IActionReceiver, ISerialDexDelegate, CoroutineScope {
    override val coroutineContext: CoroutineContext
        get() = SupervisorJob() + Dispatchers.IO
    private var imageData: ByteArrayOutputStream? = null
    private var inImageStreaming = false
    internal var statusCb: ISerialDexStatusCallback? = null
    private var manager: SerialConnectionManager? = null
    private var dexJob: Job? = null
    private var slaveAddress: Byte = 0x00
    /**
     * A set, so a repeated angle reading counts once. Three distinct integer readings are needed
     * to pass.
     */
    private val gyroSet = HashSet<Int>()
    private val recvQueue = LinkedBlockingQueue<KsfRecvData>()

    override fun query() {

    }
    override fun stop() {
        statusCb?.stop(pos)
    }
    override fun end(yes: Boolean) {
        // The callback is notified first, and then the heartbeat is stopped.
        statusCb?.end(yes, pos)
        stopHeartBeat()
    }
    override fun isWorking(): Boolean {
        // This is false when no job has been started yet or when the last one has finished.
        return this.dexJob?.isActive ?: false
    }

    // Full serial flow: gyro check, SN, versions, compression rate, capture, image download, upload.
    private suspend fun doBuz() {
        // The map is cleared and refilled from getParams, so no value from an earlier run reaches
        // the upload.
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
        val tgyro = System.currentTimeMillis()
        // Stale replies are dropped before each send, so the wait that follows sees only replies
        // to this request. Every step repeats this.
        recvQueue.clear()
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
            // Only a successful reply with cmd 2 and extraProperty 22 counts as a gyro reading.
            // Anything else just moves on to the next poll.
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
            // The poll gives up after 200 rounds or 30000 ms from the first send, whichever comes
            // first. Each round adds a 100 ms pause on top of the reply wait.
            if (cnt == 200 || System.currentTimeMillis() - tgyro > 30000) {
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
        // The angles come out in HashSet iteration order, not in the order they arrived. Missing
        // entries become empty strings.
        datasMap.put("angle1", gyroSet.elementAtOrNull(0)?.toString() ?: "")
        datasMap.put("angle2", gyroSet.elementAtOrNull(1)?.toString() ?: "")
        datasMap.put("angle3", gyroSet.elementAtOrNull(2)?.toString() ?: "")
        showUi("角度1:${datasMap["angle1"]};角度2:${datasMap["angle2"]};角度3:${datasMap["angle3"]};", 1)

        showUi("开始获取SN号", 1)
        hd = null
        run el@{
            // The SN step allows two attempts and the version steps allow three. Each accepts only
            // a successful cmd 2 reply with the matching extraProperty (3, 21, 2).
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
        // Both keys receive the same SN reply text.
        datasMap.put("Gsm_Imei", hd!!.data ?: "")
        datasMap.put("MAC", hd!!.data ?: "")

        showUi("获取SN成功,SN号:${hd!!.data}", 1)

        val sn = hd!!.data
        // An SN that is null, shorter than 6 characters after trimming, or equal to the listed
        // default value stops the flow.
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
            // The rate counts as set only on a successful cmd 3 reply whose data parses to 6.
            // Unparsable data is treated as -1.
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
        var vb = false
        run el@{
            // Up to six attempts, and only a successful cmd 8 reply counts. Any failure throws
            // before capture starts.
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
            // Capture is accepted only on a successful cmd 6 reply, and info only on a successful
            // cmd 7. Each step gets six attempts.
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
            delay(200)
        } else {
            delay(200)
            showUi("图片大小过大,大小:${hd?.data?.split("::")?.get(1)?.toIntOrNull()}，进行调整", 0)
            Logger.d(hd?.data + "  " + hd?.cmd)
            hd = handlePicTooBig()
        }

        Logger.d(hd?.data + "  " + hd?.cmd)


        if (hd == null || hd!!.data == null) throw Exception("info data error")
        (hd!!.data?.split("::") ?: emptyList()).let { picinfo ->
            if (picinfo.size != 2) throw Exception("picInfos size !=2");
            val picId = picinfo[0].toIntOrNull() ?: throw Exception("picId error")
            val picSize = picinfo[1].toIntOrNull() ?: throw Exception("picSize error")
            datasMap.put("Picture", picSize.toString())
            showUi("图片信息内容：ID:$picId,大小:$picSize", 1)
            // start to get all pic data;
            showUi("开始获取图片流", 2)
            vb = false
            run el@{
                repeat(1) {
                    Logger.d("streaming  $it")
                    recvQueue.clear()
                    manager?.send(ISendable {
                        // The streaming flag is raised inside the frame builder, so it is already
                        // set when the request goes out. It is cleared only when the stream reply
                        // fails; on success it stays set.
                        inImageStreaming = true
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
                    inImageStreaming = false
                }
            }
            if (!vb) {
                showUi("获取图片流失败", 0)
                throw Exception("streaming error")
            } else {
                showUi("获取图片流成功", 1)
                val ba = imageData?.toByteArray() ?: throw Exception("imageData null error")
                // keep only the bytes between the 9-byte head and the 2-byte tail
                val barr = ba.sliceArray(9 until ba.size - 2);
                val rawBitmap =
                    BitmapFactory.decodeByteArray(barr, 0, barr.size);
                // The stored file under imgName is deleted before the new bitmap is saved under
                // the same name.
                MApp.app.deleteImg(imgName);
                MApp.app.saveBitmapToInternal(rawBitmap, imgName)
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
                // A failed cleanup still throws even though the image was already saved and shown.
                // In that case the upload below is skipped.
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
        // The upload runs only after every mandatory step has passed. The rate step is the only
        // one whose failure is tolerated.
        val rez = doNet("dtuResultUp2", datasMap)
        showUi(rez, 1)
        statusCb?.end(true, pos)
        Logger.d("end")
        sendHeartBeat()
    }

}
