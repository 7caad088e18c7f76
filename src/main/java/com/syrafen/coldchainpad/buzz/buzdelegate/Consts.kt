package com.syrafen.coldchainpad.buzz.buzdelegate

/**
 * Arguments of the JMLCAM requests; each name ends in its value.
 */
object Consts {
    const val IDLE_TIMEOUT_20 = 20
    const val RET_16 = 16
    const val CMDSDK_1 = 1
    const val CMDSN_2 = 2
    const val CMDGYRO_3 = 3
    const val CMDIMG_7 = 7
    const val CMDROT_8 = 8
    const val CMDDEL_9 = 9
    const val CMDTAK_10 = 10
    const val CMDIST_11 = 11
}
