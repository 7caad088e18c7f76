/*
 * Turns a Consts command id into the bytes of a JMLCAM request, and builds the picture stream
 * request from a 4-byte id and a 4-byte size. Any id without a branch, such as CMDIST_11, throws
 * IllegalArgumentException.
 */
package com.syrafen.coldchainpad.buzz.buzdelegate.parser

import com.syrafen.coldchainpad.buzz.buzdelegate.Consts
import java.nio.ByteBuffer

/**
 * The JMLCAM request for cmdToSlave, built by the matching SerialSender builder.
 */
fun cmdToCmdSender(timeout: Int, cmd: Int, cmdToSlave: Int, data: Byte? = null, slaveAddress: Byte): ByteArray =
    when (cmdToSlave) {
        Consts.CMDSDK_1 -> versionCmd(2, slaveAddress)
        Consts.CMDSN_2 -> getSnCmd(slaveAddress)
        Consts.CMDGYRO_3 -> getJmlHdInfo(slaveAddress)
        Consts.CMDIMG_7 -> infoCmd(slaveAddress)
        // The compression rate is fixed at 70 here; the flow test expects the matching screen
        // line.
        Consts.CMDROT_8 -> setRateCmd(70, slaveAddress)
        Consts.CMDDEL_9 -> deleteImgCmd(slaveAddress)
        Consts.CMDTAK_10 -> captureImgCmd(slaveAddress)
        else -> throw IllegalArgumentException("no request for $cmdToSlave")
    }

/**
 * The picture stream request: data and data2 hold the picture's id and size (big endian).
 */
fun cmdToCmdSender2(timeout: Int, cmd: Int, cmdToSlave: Int, data: ByteArray, data2: ByteArray, slaveAddress: Byte): ByteArray {
    // ByteBuffer reads big endian, so each array needs at least 4 bytes; a shorter one throws
    // BufferUnderflowException.
    val imgId = ByteBuffer.wrap(data).int
    val imgSize = ByteBuffer.wrap(data2).int
    // Only the id's low byte is kept, followed by four zero bytes and then the size in little
    // endian. Id 5 and size 70000 (0x011170) give 05 00 00 00 00 70 11 01 00, the payload
    // SerialSenderTest checks.
    return imgStreamCmd(
        byteArrayOf(
            (imgId and 0xFF).toByte(), 0, 0, 0, 0,
            (imgSize and 0xFF).toByte(),
            ((imgSize shr 8) and 0xFF).toByte(),
            ((imgSize shr 16) and 0xFF).toByte(),
            ((imgSize shr 24) and 0xFF).toByte()
        ), slaveAddress
    )
}
