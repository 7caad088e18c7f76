// Stand-in for android_serialport_api's SerialPortFinder, which no registry serves: lists the tty
// device files of the folder named by the system property serialport.dir (/dev when unset).
package android_serialport_api

import java.io.File

class SerialPortFinder {
    val allDevicesPath: Array<String>
        get() = (File(System.getProperty("serialport.dir") ?: "/dev").listFiles() ?: emptyArray())
            .filter { it.name.startsWith("tty") }
            .map { it.absolutePath }
            .sorted()
            .toTypedArray()
}
