/*
 * Runs the whole activity through runApp, with a CameraStandIn on a socat pty pair and an upload
 * server. It checks the final status text, the texts on screen, the saved picture and the records
 * the server kept.
 */
package com.syrafen.coldchainpad

import com.syrafen.coldchainpad.standin.CameraOptions
import com.syrafen.coldchainpad.standin.runApp
import java.net.ServerSocket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun wholeRunShowsItsLinesAndPictureAndUploads() {
        val options = CameraOptions(ksf = false, sn = "JML0000042")
        val run = runApp("JMLCAM", options)
        assertEquals("测试结束: 成功", run.status)
        assertTrue(run.screen.containsAll(listOf("摄像头在线", "获取SN成功,SN号:JML0000042", "received SN JML0000042")))
        assertTrue(run.picture.length() > 0)
        assertEquals(1, run.records.size)
        assertEquals("sdk-1.3", run.records[0]["Software_Ver"])
    }

    @Test
    fun unreachableServerEndsInDexClose() {
        // The port is taken from a ServerSocket that is closed again at once, so nothing listens
        // on it. The post then fails with an IOException, and the run ends with the interrupted
        // status.
        val closedPort = ServerSocket(0).use { it.localPort }
        val run = runApp("KSF", CameraOptions(), "http://127.0.0.1:$closedPort")
        assertEquals("测试中断", run.status)
        // This line is still on screen, even though the run ended interrupted.
        assertTrue(run.screen.contains("摄像头流程结束，开始上报服务器"))
    }
}
