package com.syrafen.coldchainpad.buzz.buzdelegate

import android.annotation.SuppressLint
import android.provider.Settings
import com.syrafen.coldchainpad.app.MApp

/**
 * CRC-8 (polynomial 0x07, start 0) over the first len bytes; 0 to 255.
 */
object CRC8 {
    fun checkSum(bytes: ByteArray, len: Int): Int {
        var crc = 0
        for (i in 0 until len) {
            crc = crc xor (bytes[i].toInt() and 0xFF)
            for (b in 0 until 8) {
                crc = if (crc and 0x80 != 0) ((crc shl 1) xor 0x07) and 0xFF else (crc shl 1) and 0xFF
            }
        }
        return crc
    }
}

/**
 * The pad's 16-byte id (its "IMEI" in the KSF requests): ANDROID_ID as ASCII, '0'-padded.
 */
val imeiBytes: ByteArray
    @SuppressLint("HardwareIds")
    get() = (Settings.Secure.getString(MApp.app.contentResolver, Settings.Secure.ANDROID_ID) ?: "")
        .padEnd(16, '0').substring(0, 16).toByteArray(Charsets.US_ASCII)

fun String.toLongArray(): LongArray = LongArray(length) { this[it].code.toLong() }

fun LongArray.toCharArray(): CharArray = CharArray(size) { this[it].toInt().toChar() }
