// Stand-in for the okstream serial library's IActionReceiver, which no registry serves: who gets
// the reads of a connection.
package com.bugull.okstream.delivery

import com.bugull.okstream.pojo.SerialData

interface IActionReceiver {
    fun onReceive(serialData: SerialData?)

    fun receiverDelegateKsf(
        cmd: Int,
        operate_a: Int,
        operate_b: Int,
        msg: String?,
        len: Int,
        imageBytes: ByteArray?,
        state: Int
    )
}
