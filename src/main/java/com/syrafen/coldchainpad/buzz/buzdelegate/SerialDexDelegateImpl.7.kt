package com.syrafen.coldchainpad.buzz.buzdelegate

import android.util.Pair
import com.bugull.okstream.delivery.IActionReceiver
import com.bugull.okstream.pojo.SerialData
import com.orhanobut.logger.Logger
import com.syrafen.coldchainpad.buzz.buzdelegate.parser.captureImgCmd
import com.syrafen.coldchainpad.buzz.buzdelegate.parser.deleteImgCmd
import com.syrafen.coldchainpad.buzz.buzdelegate.parser.infoCmd
import com.syrafen.coldchainpad.buzz.buzdelegate.parser.setRateCmd
import com.syrafen.coldchainpad.utils.ByteUtils
import java.io.ByteArrayOutputStream
import java.util.concurrent.LinkedBlockingDeque
import java.util.concurrent.LinkedBlockingQueue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class SerialDexDelegateImpl : CoroutineScope, IActionReceiver, ISerialDexDelegate {
    private val pos: Int = 0
    /**
     * 在 ui 通道上的回调接口
     */
    private var uiCb: ISerialDexUiValueCallback? = null


    private var slaveAddress: Byte = 0x1
    private var inImageStreaming: Boolean = false
    private var picId: Byte? = null
    private var picSize: Int? = null
    private var imageData: ByteArrayOutputStream? = null
    private val heartbeatStack = LinkedBlockingDeque<KsfHBData>(1000)
    /**
     * 数据通道
     */
    private val recvQueue = LinkedBlockingQueue<KsfRecvData>(1000)

    var isKSF = false

    data class KsfHBData(val time: Long)

    override fun onReceive(serialData: SerialData?) {
        if (serialData == null || serialData.rawData == null) {
            return
        }
        val rawData = serialData!!.rawData
        if (inImageStreaming) {
            if (picSize != null) {
                val size = picSize
                imageData?.write(rawData)
                // While streaming, every frame is appended raw with no header check, and the image
                // counts as complete only when the buffer holds exactly 11 + picSize bytes, e.g.
                // picSize 1000 needs 1011. picSize comes from the last 0x07 or 0x17 frame; with it
                // null, frames are dropped.
                if (imageData?.size() == 11 + size!!) {
                    Logger.d("33")
                    // Completion is reported as code 25 in KSF mode, otherwise 9.
                    recvQueue.put(KsfRecvData(true, if (isKSF) 25 else 9))
                    inImageStreaming = false
                }
            }
            return
        }

        if (rawData.size < 4) {
            return
        }
        // 包头 帧头是0xAA 0x5A
        if (rawData[0] != 0xAA.toByte() || rawData[1] != 0x5A.toByte()) {
            return
        }

        if (rawData[2] != slaveAddress) {
            return
        }

        inImageStreaming = false

        if (rawData[3] == 0x02.toByte()) { //设备信息
            if (rawData.size >= 8) {
                Logger.d(ByteUtils.byteToHex(rawData))
                // 内容长度
                var cl = (rawData[4].toInt() and 0xff) + (rawData[5].toInt() and 0xff) * 256 +
                        (rawData[6].toInt() and 0xff) * 256 * 256 +
                        (rawData[7].toInt() and 0xff) * 256 * 256 * 256

                // cl is a little-endian 32-bit length from bytes 4..7, e.g. 0C 00 00 00 gives 12.
                // A top byte of 0x80 or more makes it negative, which this check rejects. It must
                // cover the 2-byte sub-command and fit after the 8-byte header.
                if (cl < 2 || cl > rawData.size - 8) {
                    return
                }

                if (rawData.size >= 8 + cl && rawData[8] == 0x03.toByte() && rawData[9] == 0x00.toByte()) {
                    val sn: ByteArray = ByteArray(cl - 2)
                    System.arraycopy(rawData, 10, sn, 0, cl - 2)
                    Logger.d(rawData.toHexString(" "))
                    Logger.d(String(sn))
                    // Only sub-command 0x0003 trims at the first zero byte; 0x0002 and 0x0015
                    // decode the whole field, padding included.
                    recvQueue.put(KsfRecvData(true, 2, sn.trimAfterZero().toString(Charsets.UTF_8), 3))
                }
                if (rawData.size >= 8 + cl && rawData[8] == 0x02.toByte() && rawData[9] == 0x00.toByte()) {
                    val sn: ByteArray = ByteArray(cl - 2)
                    System.arraycopy(rawData, 10, sn, 0, cl - 2)
                    recvQueue.put(KsfRecvData(true, 2, String(sn, Charsets.UTF_8), 2))
                }
                if (rawData.size >= 8 + cl && rawData[8] == 0x15.toByte() && rawData[9] == 0x00.toByte()) {
                    val sn: ByteArray = ByteArray(cl - 2)
                    System.arraycopy(rawData, 10, sn, 0, cl - 2)
                    recvQueue.put(KsfRecvData(true, 2, String(sn, Charsets.UTF_8), 0x15))
                }
                if(cl >= 4 && rawData.size >= 8 + cl && rawData[8] == 0x16.toByte() && rawData[9] == 0x00.toByte()) {
                    // The high byte is not masked, so degree is signed 16-bit: 38 FF gives -200.
                    // cl >= 4 guarantees bytes 10 and 11 exist.
                    var degree = ((rawData[11].toInt() shl 8) or (rawData[10].toInt() and 0xff))
                    Logger.d("jml-degree:$degree")
                    recvQueue.put(KsfRecvData(true, 2, degree.toString(), 0x16))
                }
            }
        } else if (rawData[3] == 0x03.toByte()) {
            if (rawData.size >= 10) {
                // Byte 9 equal to 0 means success; byte 8 is sent as signed decimal. A short frame
                // counts as success.
                recvQueue.put(KsfRecvData(rawData[9] == 0x00.toByte(), 3, "${rawData[8]}"))
            } else {
                recvQueue.put(KsfRecvData(true, 3))
            }
        } else if (rawData[3] == 0x08.toByte()) {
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
            // The start frame itself goes into the buffer, so its bytes count toward the 11 +
            // picSize total.
            imageData = ByteArrayOutputStream()
            imageData?.write(rawData)

        } else if (rawData[3] == 0x18.toByte()) {
            if(rawData.size >= 9 && rawData[8] == 0x00.toByte()) {
                recvQueue.put(KsfRecvData(true, 24))
            } else {
                recvQueue.put(KsfRecvData(false, 24))
            }

        } else if (rawData[3] == 0x16.toByte()) {
            recvQueue.put(KsfRecvData(true, 22))
        } else if (rawData[3] == 0x17.toByte()) {
            // 检查包
            if (rawData.size > 19) {
                picId = rawData[9]
                // 图片大小
                picSize = (rawData[16].toInt() and 0xff) + (rawData[17].toInt() and 0xff) * 256 +
                        (rawData[18].toInt() and 0xff) * 256 * 256 +
                        (rawData[19].toInt() and 0xff) * 256 * 256 * 256
                recvQueue.put(KsfRecvData(true, 23, "$picId::$picSize"))
            }
        } else if (rawData[3] == 0x19.toByte()) {
            // 大包数据开始
            inImageStreaming = true
            imageData = ByteArrayOutputStream()
            imageData?.write(rawData)
        }else if (rawData[3] == 0x01.toByte()) {
            // push adds at the head, so the newest heartbeat is first. When all 1000 slots are
            // full it throws instead of waiting.
            heartbeatStack.push(KsfHBData(System.currentTimeMillis()))
        } else if (rawData[3] == 0xc2.toByte()) {
            Logger.d(ByteUtils.byteToHex(rawData, " "))
            if (rawData.size > 8) {
                // 内容长度
                var cl = (rawData[4].toInt() and 0xff) + (rawData[5].toInt() and 0xff) * 256 +
                        (rawData[6].toInt() and 0xff) * 256 * 256 +
                        (rawData[7].toInt() and 0xff) * 256 * 256 * 256
                if (cl >= 2 && cl <= rawData.size - 8) {
                    // Only sub-commands 0x00a1 and 0x00d4 are accepted.
                    if ((rawData[8].toUByte().toInt() != 0xa1 && rawData[8].toUByte().toInt() != 0xd4)
                        || (rawData[9] != 0x00.toByte())) {
                        return
                    }

                    if (rawData[8].toUByte().toInt() == 0xd4) {
                        val appVer = String(getTargetByteArray(rawData.sliceArray(10 until 10 + cl - 2)), Charsets.UTF_8)
                        Logger.d("appVer:$appVer")
                        recvQueue.put(KsfRecvData(true, 0xc2, appVer, 0xd4))
                        return
                    }

                    // 0xa1 needs 2 sub-command bytes plus degree (2), direction (1) and address
                    // (1); the version takes the remaining cl - 6 bytes.
                    if (cl < 6) {
                        return
                    }

                    var degree = ((rawData[11].toInt() shl 8) or (rawData[10].toInt() and 0xff))
                    val direction = rawData[12].toUByte().toInt()
                    // Lowercase hex without padding, e.g. 0x0A gives "a".
                    val serialAddress = (rawData[13].toInt() and 0xff).toString(16)
                    val ver = String(
                        getTargetByteArray(rawData.sliceArray(14 until 14 + cl - 6)),
                        Charsets.UTF_8
                    )
                    Logger.d("degree:$degree,direction:$direction,sa:$serialAddress,ver:$ver")
                    recvQueue.put(KsfRecvData(true, 0xc2, "$degree::$direction::$serialAddress::$ver", 0xa1))
                } else {
                    Logger.d("rawsize:${rawData.size},cl:$cl")
                }
            }
        }
    }

    // 截取第一个 0 之前的字节
    fun getTargetByteArray(data: ByteArray): ByteArray {
        // With no zero byte, the same array is returned, not a copy.
        val zeroIndex = data.indexOf(0)
        return if (zeroIndex >= 0) {
            data.copyOfRange(0, zeroIndex)
        } else {
            data
        }
    }

    override fun manualResult(value: Pair<String, String>?, pos: Int?) {
    }

    suspend fun showUi(content: String?, statusCode: Int) {
        withContext(Dispatchers.Main) {
            // A null content is delivered as an empty string.
            uiCb?.apply { delieveUiValue(Pair(Pair(content ?: "", statusCode), ""), pos) }
        }
    }

    suspend fun showImg() {
        withContext(Dispatchers.Main) {
            showImgBlock()
        }
    }
}
