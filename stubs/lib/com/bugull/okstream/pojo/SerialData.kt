// Stand-in for the okstream serial library's SerialData, which no registry serves: one read.
package com.bugull.okstream.pojo

class SerialData(val rawData: ByteArray?)
