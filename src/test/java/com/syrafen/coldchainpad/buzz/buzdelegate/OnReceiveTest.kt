/*
 * Feeds raw frames, built with CameraStandIn.frame, into onReceive of a delegate set up only by
 * DTU_TYPE. Each result is read back with notifyWaitKt(0), which gives the next queued
 * KsfRecvData, or null when nothing was queued. The tests cover how sub-commands are parsed,
 * frames for the wrong slave address, a picture stream split across reads, and results passed
 * straight to receiverDelegateKsf.
 */
package com.syrafen.coldchainpad.buzz.buzdelegate

import com.bugull.okstream.pojo.SerialData
import com.syrafen.coldchainpad.standin.CameraStandIn.Companion.frame
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OnReceiveTest {
    /**
     * These are the slave addresses the frames carry: 0xEE for KSF and 0x01 for JMLCAM.
     */
    private val ksf = 0xEE.toByte()
    private val jml: Byte = 0x01

    private fun delegate(type: String) = SerialDexDelegateImpl().apply { init(hashMapOf("DTU_TYPE" to type)) }

    private fun SerialDexDelegateImpl.feed(bytes: ByteArray) = onReceive(SerialData(bytes))

    private fun SerialDexDelegateImpl.next() = runBlocking { notifyWaitKt(0) }

    private fun bytes(vararg b: Int) = b.map { it.toByte() }.toByteArray()

    @Test
    fun deviceInfoReplies() {
        val d = delegate("JMLCAM")
        // The two zero bytes after "SN123456" are not part of the queued value.
        d.feed(frame(jml, 0x02, bytes(0x03, 0) + "SN123456".toByteArray() + bytes(0, 0)))
        assertEquals(SerialDexDelegateImpl.KsfRecvData(true, 2, "SN123456", 3), d.next())
        d.feed(frame(jml, 0x02, bytes(0x02, 0) + "sdk1".toByteArray()))
        assertEquals(SerialDexDelegateImpl.KsfRecvData(true, 2, "sdk1", 2), d.next())
        d.feed(frame(jml, 0x02, bytes(0x15, 0) + "linux".toByteArray()))
        assertEquals(SerialDexDelegateImpl.KsfRecvData(true, 2, "linux", 0x15), d.next())
        // JMLCAM angle: signed 16-bit, little endian.
        d.feed(frame(jml, 0x02, bytes(0x16, 0, 0x38, 0xFF)))
        // 0x38 0xFF read little endian is 0xFF38; as a signed 16-bit value that is 65336 - 65536 =
        // -200.
        assertEquals(SerialDexDelegateImpl.KsfRecvData(true, 2, "-200", 0x16), d.next())
        // A length that runs past the frame is dropped.
        d.feed(frame(jml, 0x02, bytes(0x03, 0, 0x41)).also { it[4] = 40 })
        assertNull(d.next())
    }

    @Test
    fun ksfAngleAndAppVersion() {
        val d = delegate("KSF")
        d.feed(frame(ksf, 0xC2, bytes(0xA1, 0, 0x2C, 0x01, 1, 0xEE) + "g1".toByteArray() + bytes(0)))
        // 0x2C 0x01 is 300. It is joined with "::" to the byte 1, the address 0xEE as lowercase
        // "ee", and "g1"; the trailing zero byte is dropped.
        assertEquals(SerialDexDelegateImpl.KsfRecvData(true, 0xC2, "300::1::ee::g1", 0xA1), d.next())
        d.feed(frame(ksf, 0xC2, bytes(0xD4, 0) + "app2".toByteArray() + bytes(0, 0)))
        assertEquals(SerialDexDelegateImpl.KsfRecvData(true, 0xC2, "app2", 0xD4), d.next())
        d.feed(frame(ksf, 0xC2, bytes(0xA2, 0, 1, 2)))
        // Sub-command 0xA2 has no branch here, so nothing is queued.
        assertNull(d.next())
    }

    @Test
    fun rateDeleteCaptureAndInfo() {
        val d = delegate("JMLCAM")
        d.feed(frame(jml, 0x03, bytes(0x06, 0)))
        // A rate reply with sub 0x06 and status byte 0 succeeds and carries "6"; the same reply
        // with status 1 fails.
        assertEquals(SerialDexDelegateImpl.KsfRecvData(true, 3, "6"), d.next())
        d.feed(frame(jml, 0x03, bytes(0x06, 1)))
        assertEquals(false, d.next()!!.isSuccess)
        d.feed(frame(jml, 0x08, bytes(0)))
        // Delete and capture replies carry one status byte: 0 gives success and 1 gives failure.
        // 0x18 shows as cmd 24 and 0x16 as cmd 22.
        assertEquals(SerialDexDelegateImpl.KsfRecvData(true, 8), d.next())
        d.feed(frame(jml, 0x18, bytes(1)))
        assertEquals(SerialDexDelegateImpl.KsfRecvData(false, 24), d.next())
        d.feed(frame(jml, 0x06, bytes(0)))
        assertEquals(SerialDexDelegateImpl.KsfRecvData(true, 6), d.next())
        d.feed(frame(jml, 0x16, bytes(0)))
        assertEquals(SerialDexDelegateImpl.KsfRecvData(true, 22), d.next())
        d.feed(frame(jml, 0x07, bytes(0, 5, 0, 0, 0, 0, 0, 0, 0xD2, 0x04, 0, 0)))
        // Byte 1 is the picture id (5), and bytes 8..11 are the size in little endian: 0xD2 0x04
        // is 0x04D2, which is 1234.
        assertEquals(SerialDexDelegateImpl.KsfRecvData(true, 7, "5::1234"), d.next())
        d.feed(frame(jml, 0x17, bytes(0, 6, 0, 0, 0, 0, 0, 0, 0x10, 0, 0, 0)))
        assertEquals(SerialDexDelegateImpl.KsfRecvData(true, 23, "6::16"), d.next())
    }

    @Test
    fun pictureStreamCompletesAtElevenPlusSize() {
        val d = delegate("JMLCAM")
        // The info reply announces 20 bytes, and next() takes it off the queue before the stream
        // begins.
        d.feed(frame(jml, 0x07, bytes(0, 5, 0, 0, 0, 0, 0, 0, 20, 0, 0, 0)))
        d.next()
        // The data is the id byte plus 20 picture bytes, so the frame is 8 + 21 + 2 = 31 bytes,
        // which is 11 plus the announced size.
        val stream = frame(jml, 0x09, ByteArray(21) { it.toByte() })
        d.feed(stream.copyOf(8))
        d.feed(stream.copyOfRange(8, 20))
        // Only 20 of the 31 bytes have arrived, so nothing is queued yet; the last 11 complete it.
        assertNull(d.next())
        d.feed(stream.copyOfRange(20, stream.size))
        assertEquals(SerialDexDelegateImpl.KsfRecvData(true, 9), d.next())
        // Streaming has ended: the next frame is read as a reply again.
        d.feed(frame(jml, 0x06, bytes(0)))
        assertEquals(6, d.next()!!.cmd)
    }

    @Test
    fun frameForAnotherSlaveAddressIsDropped() {
        val d = delegate("JMLCAM")
        // A JMLCAM delegate ignores a frame addressed to 0xEE.
        d.feed(frame(ksf, 0x06, bytes(0)))
        // This frame starts 0x55 0x5A instead of 0xAA 0x5A, so it is ignored as well.
        d.feed(bytes(0x55, 0x5A, 0x01, 0x06, 0, 0, 0, 0))
        assertNull(d.next())
    }

    @Test
    fun receiverDelegateKsfQueuesRepliesAndCompletesAStream() {
        val d = delegate("KSF")
        val one = bytes(0)
        d.receiverDelegateKsf(0x02, 0x02, 0x03, "ABCDEFGHIJKLMNOPQRSTU", 1, one, 0)
        // With 0x02 and sub-code 3, the 21-character msg is cut to its first 18 characters.
        assertEquals(SerialDexDelegateImpl.KsfRecvData(true, 0x02, "ABCDEFGHIJKLMNOPQR", 3), d.next())
        // Charging status: operate_b picks the part of msg kept.
        d.receiverDelegateKsf(0x05, 0x01, 0x05, "ab12", 1, one, 0)
        assertEquals(SerialDexDelegateImpl.KsfRecvData(true, 0x05, "12", 5), d.next())
        // A last argument of 2 gives a failed result, and a null msg stays null.
        d.receiverDelegateKsf(0x18, 0x18, 0x01, null, 1, one, 2)
        assertEquals(SerialDexDelegateImpl.KsfRecvData(false, 0x18, null, 1), d.next())
        // len must match the bytes handed on.
        d.receiverDelegateKsf(0x16, 0x16, 0x01, null, 2, one, 0)
        assertNull(d.next())

        // A first chunk of 0x2000 bytes does not complete the stream; a second chunk of 10 bytes
        // does, and the result carries no msg.
        d.receiverDelegateKsf(0x19, 0x19, 0x01, "12::34:::", 0x2000, ByteArray(0x2000), 0)
        assertNull(d.next())
        d.receiverDelegateKsf(0x19, 0x19, 0x01, null, 10, ByteArray(10), 0)
        assertEquals(SerialDexDelegateImpl.KsfRecvData(true, 0x19, null, 1), d.next())
    }
}
