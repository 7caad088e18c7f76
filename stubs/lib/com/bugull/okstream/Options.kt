// Stand-in for the okstream serial library's Options, which no registry serves: the settings that
// SerialConnectionManager reads.
package com.bugull.okstream

class Options private constructor(
    val readInterval: Long,
    val writeDelay: Long
) {
    class OptionsBuilder {
        private var readInterval = 200L
        private var writeDelay = 0L

        /** Nothing here logs more in debug: accepted, not kept. */
        fun isDebug(debug: Boolean) = this

        /** No parser is applied: each read is handed on as it came. */
        fun parser(parser: Any?) = this

        fun readInterval(ms: Long) = apply { readInterval = ms }

        fun writeDelay(ms: Long) = apply { writeDelay = ms }

        fun build() = Options(readInterval, writeDelay)
    }
}
