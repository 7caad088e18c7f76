// Stand-in for the okserial library's SerialConnectionManager, which no registry serves: a serial
// connection over the device file at path, read on its own thread every readInterval ms.
package com.bugull.okserial

import com.bugull.okstream.Options
import com.bugull.okstream.delivery.IActionReceiver
import com.bugull.okstream.iocore.ISendable
import com.bugull.okstream.pojo.SerialData
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.concurrent.CopyOnWriteArrayList

/**
 * open() opens path both ways and starts a daemon thread that, every readInterval ms, hands
 * whatever bytes are available to each registered receiver; send() does nothing before open, waits
 * out writeDelay since the last write, then flushes.
 */
class SerialConnectionManager(
    private val options: Options,
    private val path: String,
    // A pty has no line speed: the rate is kept for the caller only.
    val baudRate: Int
) {
    private val receivers = CopyOnWriteArrayList<IActionReceiver>()
    private var input: FileInputStream? = null
    private var output: FileOutputStream? = null
    private var reader: Thread? = null
    private var lastWrite = 0L

    fun open() {
        val inStream = FileInputStream(path)
        input = inStream
        output = FileOutputStream(path)
        reader = Thread {
            try {
                while (!Thread.currentThread().isInterrupted) {
                    Thread.sleep(options.readInterval)
                    val n = inStream.available()
                    if (n <= 0) continue
                    val buf = ByteArray(n)
                    val read = inStream.read(buf)
                    if (read <= 0) continue
                    val data = SerialData(buf.copyOf(read))
                    receivers.forEach { it.onReceive(data) }
                }
            } catch (e: InterruptedException) {
            } catch (e: java.io.IOException) {
            }
        }.apply { isDaemon = true; start() }
    }

    @Synchronized
    fun send(sendable: ISendable) {
        val out = output ?: return
        val wait = lastWrite + options.writeDelay - System.currentTimeMillis()
        if (wait > 0) Thread.sleep(wait)
        out.write(sendable.build())
        out.flush()
        lastWrite = System.currentTimeMillis()
    }

    fun registerReceiver(receiver: IActionReceiver) {
        receivers.addIfAbsent(receiver)
    }

    fun setActionReceiver(receiver: IActionReceiver) = registerReceiver(receiver)

    fun unRegisterReceiver(receiver: IActionReceiver) {
        receivers.remove(receiver)
    }

    fun close() {
        reader?.interrupt()
        reader = null
        input?.close()
        output?.close()
        input = null
        output = null
    }
}
