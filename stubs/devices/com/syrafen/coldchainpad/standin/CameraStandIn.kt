// Stand-in for the serial camera (a device, not rebuilt): answers the pad's requests on the far end
// of a socat raw pty pair, as a KSF camera (slave 0xEE) or a JMLCAM one (slave 0x01).
package com.syrafen.coldchainpad.standin

import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.Random
import javax.imageio.ImageIO

data class CameraOptions(
    val ksf: Boolean = true,
    /** Answers nothing for this long after start, like a camera being plugged in. */
    val silentMs: Long = 3000,
    val sn: String = "SN2026121800A1",
    val systemVersion: String = "linux-4.9.88",
    val appVersion: String = "app-2.1.0",
    val sdkVersion: String = "sdk-1.3",
    val degreeStep: Int = 30,
    /** JMLCAM pictures stay over 500000 bytes until the rate is set to 50. */
    val oversize: Boolean = false
)

/** A raw pty pair made by socat: DIR/ttyUSB0 for the pad, DIR/camera for the stand-in. */
class SocatLine(val dir: File) : AutoCloseable {
    val padPath = File(dir, "ttyUSB0").path
    val cameraPath = File(dir, "camera").path
    private val process = ProcessBuilder(
        "socat", "pty,raw,echo=0,link=$padPath", "pty,raw,echo=0,link=$cameraPath"
    ).redirectErrorStream(true).start()

    init {
        val until = System.currentTimeMillis() + 10_000
        while (!(File(padPath).exists() && File(cameraPath).exists())) {
            check(process.isAlive && System.currentTimeMillis() < until) { "socat gave no pty pair" }
            Thread.sleep(20)
        }
    }

    override fun close() {
        process.destroy()
        process.waitFor()
    }
}

class CameraStandIn(path: String, val options: CameraOptions) : AutoCloseable {
    private val address: Byte = if (options.ksf) 0xEE.toByte() else 0x01
    private val input = FileInputStream(path)
    private val output = FileOutputStream(path)
    private val started = System.currentTimeMillis()
    private val pending = ByteArrayOutputStream()
    private var degree = 0
    private var rate = 0
    private var pictureId = 0
    private var picture = ByteArray(0)

    /** Every request the camera understood, by name, in order. */
    val requests: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())
    private val thread = Thread({ readLoop() }, "camera-stand-in").apply { isDaemon = true; start() }

    private fun readLoop() {
        val buf = ByteArray(4096)
        try {
            while (true) {
                val n = input.read(buf)
                if (n < 0) return
                pending.write(buf, 0, n)
                var bytes = pending.toByteArray()
                while (true) {
                    val size = frameSize(bytes) ?: break
                    if (size > bytes.size) break
                    handle(bytes.copyOf(size))
                    bytes = bytes.copyOfRange(size, bytes.size)
                }
                pending.reset()
                pending.write(bytes)
            }
        } catch (e: Exception) {
        }
    }

    /** The length of the frame at the head of bytes, or null until it can be told. */
    private fun frameSize(b: ByteArray): Int? {
        if (b.isEmpty()) return null
        val head = b[0].u
        if (head == 0xAA) {
            if (b.size < 8) return null
            return 10 + (b[4].u or (b[5].u shl 8) or (b[6].u shl 16) or (b[7].u shl 24))
        }
        if (head == 0x34) {
            if (b.size < 10) return null
            return when {
                b[6].u == 0x01 -> 10
                b[6].u == 0x02 && b[9].u == 0x13 -> 12
                b[6].u == 0x02 -> 29
                b[7].u == 0x17 -> 11
                b[7].u == 0x19 -> 19
                else -> 10
            }
        }
        return 1 // not a frame: skipped byte by byte
    }

    private fun handle(f: ByteArray) {
        if (System.currentTimeMillis() - started < options.silentMs) return
        if (f[0].u == 0xAA) handleSerialSender(f[3].u, f.copyOfRange(8, f.size - 2))
        if (f[0].u == 0x34) handleKsf(f)
    }

    private fun handleSerialSender(cmd: Int, data: ByteArray) {
        val first = data.firstOrNull()?.u
        when {
            cmd == 0x01 -> reply("heartbeat", 0x01, byteArrayOf(0))
            cmd == 0x02 && first == 0x03 -> sn()
            cmd == 0x02 && first == 0x02 -> version("sdk version", 0x02, 0x02, options.sdkVersion)
            cmd == 0x02 && first == 0x15 -> version("system version", 0x02, 0x15, options.systemVersion)
            cmd == 0x02 && first == 0x16 -> jmlGyro()
            cmd == 0xC2 && first == 0xA1 -> ksfGyro()
            cmd == 0xC2 && first == 0xD4 -> version("app version", 0xC2, 0xD4, options.appVersion)
            cmd == 0x03 && first == 0x06 -> setRate(data[1].u)
            cmd == 0x08 || cmd == 0x18 -> delete(cmd)
            cmd == 0x06 || cmd == 0x16 -> capture(cmd)
            cmd == 0x07 || cmd == 0x17 -> info(cmd)
            cmd == 0x09 || cmd == 0x19 -> stream(cmd)
            else -> log("<- unknown request cmd ${hex(cmd)}")
        }
    }

    private fun handleKsf(f: ByteArray) {
        when {
            f[6].u == 0x01 && f[7].u == 0x06 -> request("wake")
            f[9].u == 0x13 -> ksfGyro()
            f[9].u == 0x11 -> when (f[11].u) {
                0x00 -> sn()
                0x07 -> version("system version", 0x02, 0x15, options.systemVersion)
                0xD4 -> version("app version", 0xC2, 0xD4, options.appVersion)
                0x02 -> version("sdk version", 0x02, 0x02, options.sdkVersion)
                else -> log("<- unknown KSF query ${hex(f[11].u)}")
            }
            f[7].u == 0x18 -> delete(0x18)
            f[7].u == 0x16 -> capture(0x16)
            f[7].u == 0x17 -> info(0x17)
            f[7].u == 0x19 -> stream(0x19)
            else -> log("<- unknown KSF request")
        }
    }

    private fun sn() = reply("sn", 0x02, byteArrayOf(0x03, 0) + options.sn.toByteArray() + 0)

    private fun version(name: String, cmd: Int, sub: Int, value: String) =
        reply(name, cmd, byteArrayOf(sub.toByte(), 0) + value.toByteArray())

    /** Turns by degreeStep: the new angle, little endian. */
    private fun turn(): ByteArray {
        degree = (degree + options.degreeStep) % 360
        return byteArrayOf(degree.toByte(), (degree shr 8).toByte())
    }

    private fun jmlGyro() {
        val angle = turn()
        reply("gyro $degree", 0x02, byteArrayOf(0x16, 0) + angle)
    }

    private fun ksfGyro() {
        val angle = turn()
        reply("gyro $degree", 0xC2, byteArrayOf(0xA1.toByte(), 0) + angle + byteArrayOf(1, address) + "g1".toByteArray())
    }

    private fun setRate(value: Int) {
        rate = value
        reply("rate $value", 0x03, byteArrayOf(0x06, 0))
    }

    private fun delete(cmd: Int) {
        picture = ByteArray(0)
        reply("delete", cmd, byteArrayOf(0))
    }

    private fun capture(cmd: Int) {
        pictureId = (pictureId + 1) % 200
        picture = makePicture(!options.ksf && options.oversize && rate != 50)
        reply("capture", cmd, byteArrayOf(0))
    }

    private fun info(cmd: Int) {
        val s = picture.size
        val data = ByteArray(12)
        data[1] = pictureId.toByte()
        for (i in 0..3) data[8 + i] = (s shr (8 * i)).toByte()
        reply("info id $pictureId size $s", cmd, data)
    }

    /** Head alone first, as a camera on a slow line: then id byte, picture and CRC in parts. */
    private fun stream(cmd: Int) {
        request("stream")
        val body = byteArrayOf(pictureId.toByte()) + picture
        val whole = frame(address, cmd, body)
        log("-> stream head, then ${whole.size - 8} bytes")
        write(whole.copyOf(8))
        Thread.sleep(500)
        whole.copyOfRange(8, whole.size).asList().chunked(2048).forEach {
            write(it.toByteArray())
            Thread.sleep(5)
        }
    }

    private fun makePicture(big: Boolean): ByteArray {
        val side = if (big) 420 else 64
        val img = BufferedImage(side, side, BufferedImage.TYPE_INT_RGB)
        val random = Random(pictureId.toLong())
        for (x in 0 until side) for (y in 0 until side) {
            img.setRGB(x, y, if (big) random.nextInt() else Color(x * 4 % 256, y * 4 % 256, pictureId).rgb)
        }
        return ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray()
    }

    private fun request(name: String) {
        requests.add(name)
        log("<- $name")
    }

    private fun reply(name: String, cmd: Int, data: ByteArray) {
        request(name.substringBefore(' '))
        log("-> $name reply")
        write(frame(address, cmd, data))
    }

    @Synchronized
    private fun write(bytes: ByteArray) {
        output.write(bytes)
        output.flush()
    }

    private fun log(line: String) = println("camera ${if (options.ksf) "KSF" else "JMLCAM"} $line")

    override fun close() {
        thread.interrupt()
        input.close()
        output.close()
    }

    companion object {
        /** 0xAA 0x5A, address, cmd, length (4, little endian), data, CRC-16/CCITT (2, little endian). */
        fun frame(address: Byte, cmd: Int, data: ByteArray): ByteArray {
            val n = data.size
            val head = byteArrayOf(0xAA.toByte(), 0x5A, address, cmd.toByte(), n.toByte(), (n shr 8).toByte(), (n shr 16).toByte(), (n shr 24).toByte())
            val body = head + data
            val crc = crc16(body)
            return body + byteArrayOf(crc.toByte(), (crc shr 8).toByte())
        }

        fun crc16(bytes: ByteArray): Int = bytes.fold(0) { start, byte ->
            (0 until 8).fold(start xor (byte.u shl 8)) { c, _ ->
                if (c and 0x8000 != 0) ((c shl 1) xor 0x1021) and 0xFFFF else (c shl 1) and 0xFFFF
            }
        }

        private val Byte.u get() = toInt() and 0xFF
        private fun hex(v: Int) = "0x%02X".format(v)
    }
}
