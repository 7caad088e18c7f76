/*
 * Checks the exact bytes of SerialSender frames: 0xAA 0x5A, address, cmd, a 4-byte little-endian
 * length, the data, and a 2-byte little-endian CRC.
 */
package com.syrafen.coldchainpad.buzz.buzdelegate.parser

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class SerialSenderTest {
    private fun hex(s: String) = s.split(" ").map { it.toInt(16).toByte() }.toByteArray()

    @Test
    fun framesCarryHeaderLittleEndianLengthAndCrc16() {
        // Expected CRCs are CRC-16/XMODEM, as Python's binascii.crc_hqx(frame, 0) gives them.
        assertArrayEquals(hex("AA 5A 01 01 01 00 00 00 00 5E FA"), heartBeatCmd(0x01))
        assertArrayEquals(hex("AA 5A EE C2 01 00 00 00 D4 7D 93"), getKsfAppVersion(0xEE.toByte()))
        // The rate is cut to its low byte: 300 goes out as 0x2C.
        assertArrayEquals(hex("AA 5A EE 03 02 00 00 00 06 2C E5 58"), setRateCmd(300, 0xEE.toByte()))
        assertArrayEquals(
            hex("AA 5A 01 09 09 00 00 00 05 00 00 00 00 70 11 01 00 04 96"),
            imgStreamCmd(hex("05 00 00 00 00 70 11 01 00"), 0x01)
        )
    }

    @Test
    fun setSnCarriesSeventeenBytesOfHexDigest() {
        // 8 header bytes, then 17 data bytes (0x03 followed by 16 lowercase hex characters), then
        // 2 CRC bytes.
        val frame = setSnCmd(0x01)
        assertEquals(8 + 17 + 2, frame.size)
        assertEquals(17, frame[4].toInt())
        assertEquals(0x03, frame[8].toInt())
        assertTrue(String(frame.copyOfRange(9, 25)).matches(Regex("[0-9a-f]{16}")))
    }
}
