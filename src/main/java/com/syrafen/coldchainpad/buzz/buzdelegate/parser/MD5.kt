package com.syrafen.coldchainpad.buzz.buzdelegate.parser

import java.security.MessageDigest

object MD5 {
    /**
     * The middle 16 of the 32 hex characters of text's MD5.
     */
    fun md5_16(text: String): String? =
        MessageDigest.getInstance("MD5").digest(text.toByteArray())
            .joinToString("") { "%02x".format(it) }.substring(8, 24)
}
