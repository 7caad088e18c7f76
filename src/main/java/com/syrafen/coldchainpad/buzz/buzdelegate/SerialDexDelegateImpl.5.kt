package com.syrafen.coldchainpad.buzz.buzdelegate

import com.bugull.okstream.delivery.IActionReceiver
import com.syrafen.coldchainpad.buzz.buzdelegate.parser.captureImgCmd
import com.syrafen.coldchainpad.buzz.buzdelegate.parser.deleteImgCmd
import com.syrafen.coldchainpad.buzz.buzdelegate.parser.getJmlHdInfo
import com.syrafen.coldchainpad.buzz.buzdelegate.parser.getSnCmd
import com.syrafen.coldchainpad.buzz.buzdelegate.parser.imgStreamCmd
import com.syrafen.coldchainpad.buzz.buzdelegate.parser.infoCmd
import com.syrafen.coldchainpad.buzz.buzdelegate.parser.setRateCmd
import com.syrafen.coldchainpad.buzz.buzdelegate.parser.versionCmd
import kotlinx.coroutines.CoroutineScope

// Private helpers that build the serial command byte arrays for the device's buzz actions,
// each one reading the slave address from the delegate.
class SerialDexDelegateImpl : IActionReceiver, ISerialDexDelegate, CoroutineScope {

    /**
     * Starts at 0, so any request built before this changes is addressed to slave 0.
     */
    private var slaveAddress:Byte = 0

    /**
     * These are getters, not stored arrays, so each read builds a new command from the current
     * slaveAddress.
     */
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
        // Only the low byte of imgId is sent, so 300 goes out as 44. An imgSize of 70000
        // (0x00011170) becomes 0x70, 0x11, 0x01, 0x00.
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

}
