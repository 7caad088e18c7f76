package com.syrafen.coldchainpad.buzz.buzdelegate

import com.bugull.okstream.delivery.IActionReceiver
import com.syrafen.coldchainpad.buzz.buzdelegate.parser.captureKsfImgCmd
import com.syrafen.coldchainpad.buzz.buzdelegate.parser.deleteKsfImgCmd
import com.syrafen.coldchainpad.buzz.buzdelegate.parser.getKsfAppVersion
import com.syrafen.coldchainpad.buzz.buzdelegate.parser.getKsfHdInfo
import com.syrafen.coldchainpad.buzz.buzdelegate.parser.getSnCmd
import com.syrafen.coldchainpad.buzz.buzdelegate.parser.imgStreamKsfCmd
import com.syrafen.coldchainpad.buzz.buzdelegate.parser.infoKsfCmd
import com.syrafen.coldchainpad.buzz.buzdelegate.parser.versionCmd
import kotlinx.coroutines.CoroutineScope

class SerialDexDelegateImpl : IActionReceiver, ISerialDexDelegate, CoroutineScope {

    private var slaveAddress: Byte = 0x0

    /**
     * These getters rebuild the command on every access, so each one carries the current
     * slaveAddress rather than the value at construction.
     */
    private val hdInfoCmd get() = getKsfHdInfo(slaveAddress)

    private val snCmd get() = getSnCmd(slaveAddress)

    private val versionCmd21 get() = versionCmd(21, slaveAddress)

    private val appVersionCmd get() = getKsfAppVersion(slaveAddress)

    private val versionCmd2 get() = versionCmd(2, slaveAddress)

    private val deleteImgCmd get() = deleteKsfImgCmd(slaveAddress)

    private val captureImgCmd get() = captureKsfImgCmd(slaveAddress)

    private val infoCmd get() = infoKsfCmd(slaveAddress)

    /**
     * Payload is 9 bytes: id cut to its low 8 bits, a zero offset, then size little-endian, e.g.
     * imgSize 0x12345 gives 45 23 01 00.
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
}
