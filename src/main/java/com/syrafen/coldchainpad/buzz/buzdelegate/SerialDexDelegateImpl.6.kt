package com.syrafen.coldchainpad.buzz.buzdelegate

import com.bugull.okserial.SerialConnectionManager
import com.bugull.okstream.delivery.IActionReceiver
import com.bugull.okstream.iocore.ISendable
import com.orhanobut.logger.Logger
import java.util.concurrent.LinkedBlockingQueue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay

class SerialDexDelegateImpl : IActionReceiver,
    ISerialDexDelegate
    , CoroutineScope
    by CoroutineScope(Dispatchers.IO + SupervisorJob()) {

    private val recvQueue = LinkedBlockingQueue<KsfRecvData>()
    private var manager: SerialConnectionManager? = null

    // Resets the camera compression rate, deletes oversized images, captures a small
    // picture and reads its info.
    private suspend fun handlePicTooBig(): KsfRecvData? {
        showUi("重新设置压缩率50", 2)
        var success = false
        for (it in 0 until 2) {
            // Clearing before each send drops replies left from an earlier attempt.
            recvQueue.clear()
            // 0x32 is 50, the rate shown above.
            manager?.send(ISendable { KsfRecvData.buildCameraCapture(0x06, 0x32.toByte()) })
            val getData = notifyWait()
            if (getData != null && getData.cmd == 3) {
                // A non-numeric status becomes -1, so the attempt counts as failed.
                val status = getData.data.orEmpty().toIntOrNull() ?: -1
                if (status == 6 && getData.isSuccess) {
                    success = true
                    break
                }
            }
        }
        // A failed compression-rate step is not fatal; the sequence still goes on.
        if (success) {
            showUi("设置压缩率50成功", 1)
            Logger.d("rate set 50 ok")
        }
        delay(1000)

        showUi("删除摄像头内部过大图片", 2)
        var errCount = 0
        for (it in 0 until 3) {
            Logger.d("delete-in-Too-Big  $it")
            recvQueue.clear()
            manager?.send(ISendable { KsfRecvData.buildCameraDelete() })
            val getData = notifyWait()
            if (getData != null && getData.cmd == 8 && getData.isSuccess) {
                errCount = 0
                break
            } else {
                errCount++
            }
        }
        // Nonzero only when every attempt failed, since a success resets it before breaking.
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
            manager?.send(ISendable { KsfRecvData.buildCameraCapture(0x90.toByte(), 0x00.toByte()) })
            val getData = notifyWait()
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
            manager?.send(ISendable { KsfRecvData.buildCameraInfo() })
            getData = notifyWait()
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
        // Size is the second "::" field, e.g. "x::600000" gives 600000 and throws below. Data with
        // no "::" makes get(1) throw; a non-numeric field gives 0 and passes.
        val picSize = getData?.data?.split("::")?.get(1)?.toIntOrNull() ?: 0
        if (picSize > 500 * 1000) {
            throw Exception("info-in-Too-Big  bigger than 50w")
        }
        delay(200)
        // The info reply from the successful attempt, non-null here.
        return getData
    }

}
