// Stand-in for the okstream serial library's ISendable, which no registry serves: what a send builds.
package com.bugull.okstream.iocore

fun interface ISendable {
    fun build(): ByteArray
}
