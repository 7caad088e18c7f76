package com.syrafen.coldchainpad.buzz.buzdelegate.parser

import com.orhanobut.logger.Logger
import java.util.UUID

/**
 * make cmd to send
 */
fun getJmlHdInfo(slaveAddress:Byte): ByteArray {
    return combineCmd(2,byteArrayOf(0x16),slaveAddress)
}

/**
 * make cmd to send
 */
fun getKsfAppVersion(slaveAddress:Byte): ByteArray {
    // Negative literals are the signed-byte form of values at or above 0x80.
    return combineCmd(-62,byteArrayOf(-44),slaveAddress)
}

/**
 * make cmd to send
 */
fun getKsfHdInfo(slaveAddress:Byte): ByteArray {
    return combineCmd(-62,byteArrayOf(-95),slaveAddress)
}

/**
 * make cmd to send
 */
fun heartBeatCmd(slaveAddress:Byte): ByteArray {
    return combineCmd(1,byteArrayOf(0),slaveAddress)
}

/**
 * make cmd to send
 */
fun getSnCmd(slaveAddress: Byte): ByteArray {
    return combineCmd(2, byteArrayOf(0x03),slaveAddress)
}

/**
 * make cmd to send
 */
fun setRateCmd(rate: Int,slaveAddress: Byte): ByteArray {
    // Rate is truncated to its low byte, so values above 255 wrap, for example 300 becomes 44.
    return combineCmd(3, byteArrayOf(0x06,rate.toByte()),slaveAddress)
}

/**
 * make cmd to send
 */
fun deleteImgCmd(slaveAddress: Byte): ByteArray {
    return combineCmd(8, byteArrayOf(0xFF.toByte()),slaveAddress)
}

/**
 * make cmd to send
 */
fun deleteKsfImgCmd(slaveAddress: Byte): ByteArray {
    return combineCmd(24, byteArrayOf(0xFF.toByte()),slaveAddress)
}

/**
 * make cmd to send
 */
fun versionCmd(propertyId: Byte,slaveAddress: Byte): ByteArray {
    return combineCmd(2, byteArrayOf(propertyId),slaveAddress)
}

/**
 * make cmd to send
 */
fun captureImgCmd(slaveAddress: Byte): ByteArray {
    return combineCmd(6, byteArrayOf(),slaveAddress)
}

/**
 * make cmd to send
 */
fun captureKsfImgCmd(slaveAddress: Byte): ByteArray {
    return combineCmd(22, byteArrayOf(),slaveAddress)
}

/**
 * make cmd to send
 */
fun infoCmd(slaveAddress: Byte): ByteArray {
    return combineCmd(7, byteArrayOf(),slaveAddress)
}

/**
 * make cmd to send
 */
fun imgStreamCmd(data:ByteArray,slaveAddress: Byte): ByteArray {
    return combineCmd(9, data,slaveAddress)
}

/**
 * make cmd to send
 */
fun infoKsfCmd(slaveAddress: Byte): ByteArray {
    return combineCmd(23, byteArrayOf(),slaveAddress)
}

/**
 * make cmd to send
 */
fun imgStreamKsfCmd(data:ByteArray,slaveAddress: Byte): ByteArray {
    return combineCmd(25, data,slaveAddress)
}

/**
 * make cmd to send
 */
fun setSnCmd(slaveAddress: Byte):ByteArray{
    // The 16-character hex digest becomes 16 ASCII bytes; with the 0x03 prefix the payload is
    // exactly 17 bytes.
    val rand = MD5.md5_16(UUID.randomUUID().toString())?:"c8b2c8b2c8b2c8b2"
    val data = ByteArray(17)
    Logger.d("set sn:${rand}")
    data[0] = 0x03
    // A string longer than 16 bytes would overflow the 17-byte payload.
    rand.toByteArray().forEachIndexed { index, b ->
        data[index+1] = b
    }
    return combineCmd(3,data,slaveAddress)
}

/**
 * Frame layout: 0xAA 0x5A, slave address, cmd, data length (4 bytes, little endian),
 * data, CRC16 (2 bytes, little endian).
 */
private fun combineCmd(cmd: Byte, data:ByteArray,slaveAddress: Byte): ByteArray {
    // Header is 8 bytes (2 sync, address, cmd, 4 length), so an empty payload yields a 10-byte
    // frame.
    val dataLen = 8 + data.size
    val crcLen = 2
    val allCmd = ByteArray(dataLen + crcLen)
    allCmd[0] = 0xaa.toByte()
    allCmd[1] = 0x5a.toByte()
    allCmd[2] = slaveAddress
    allCmd[3] = cmd
    // Payload length is written low byte first, for example size 17 gives 11 00 00 00.
    allCmd[4] = (data.size and 0xff).toByte()
    allCmd[5] = ((data.size shr 8) and 0xff).toByte()
    allCmd[6] = ((data.size shr 16) and 0xff).toByte()
    allCmd[7] = ((data.size shr 24) and 0xff).toByte()
    for (i in data.indices) {
        allCmd[i + 8] = data[i]
    }
    // Must run after the payload is copied in, because the CRC is computed over the filled buffer.
    val crc = crc16CcittBitwise(allCmd)
    // CRC is stored low byte first, the same byte order as the length field.
    allCmd[allCmd.size - 2] = (crc and 0xff).toByte()
    allCmd[allCmd.size - 1] = ((crc shr 8) and 0xff).toByte()
    return allCmd
}

/**
 * CRC-16/CCITT over every byte except the last two, which are reserved for the CRC itself.
 */
private fun crc16CcittBitwise(data: ByteArray, init: Int = 0x0000, poly: Int = 0x1021): Int {
    var crc = init and 0xFFFF
    // Skips the two trailing CRC slots, which are still zero when this runs, so the CRC covers
    // header and payload only.
    for (i in 0 until data.size - 2) {
        // Masking with 0xFF stops a negative byte from sign-extending into the high bits.
        crc = crc xor ((data[i].toInt() and 0xFF) shl 8)
        for (b in 0 until 8) {
            crc = if ((crc and 0x8000) != 0) {
                ((crc shl 1) xor poly) and 0xFFFF
            } else {
                (crc shl 1) and 0xFFFF
            }
        }
    }

    return crc and 0xFFFF
}
