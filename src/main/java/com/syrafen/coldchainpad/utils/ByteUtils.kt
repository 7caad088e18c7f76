package com.syrafen.coldchainpad.utils

object ByteUtils {
    fun byteToHex(bytes: ByteArray): String = byteToHex(bytes, "")

    fun byteToHex(bytes: ByteArray, separator: String): String =
        bytes.joinToString(separator) { "%02X".format(it) }

    /**
     * The value of a hex digit, e.g. '6' gives 6 and 'A' gives 10.
     */
    fun charToByte(c: Char): Byte = "0123456789ABCDEF".indexOf(c.uppercaseChar()).toByte()

    /**
     * Big endian: 0x01020304 gives 01 02 03 04.
     */
    fun int2ByteArray(i: Int): ByteArray =
        byteArrayOf((i shr 24).toByte(), (i shr 16).toByte(), (i shr 8).toByte(), i.toByte())
}
