// The app's start on this machine, which hosts it under Robolectric: MainActivity with the camera
// stand-in on a socat pair and the upload stand-in, the main looper driven until the run ends or a
// time limit passes. Run: mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
// [-Dcamera=JMLCAM] [-Dcamera.sn=..] [-Dcamera.oversize=true] [-Dcamera.silentMs=..] [-Dserver.url=..]
package com.syrafen.coldchainpad.standin

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.syrafen.coldchainpad.MainActivity
import java.io.File
import java.nio.file.Files
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** What the screen showed at the end of a run, and what the upload server kept. */
class AppRun(val screen: List<String>, val status: String, val picture: File, val records: List<Map<String, String>>)

fun runApp(type: String, options: CameraOptions, serverUrl: String? = null, limitMs: Long = 90_000): AppRun {
    val dir = Files.createTempDirectory("serial").toFile()
    System.setProperty("serialport.dir", dir.path)
    return SocatLine(dir).use { line ->
        UploadServer().use { server ->
            val intent = Intent().putExtra("DTU_TYPE", type).putExtra("SERVER_URL", serverUrl ?: server.url)
            val controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
            val activity = controller.get()
            // Plugged in once the app is up: silent first, so the heartbeat misses and StartBuz follows.
            CameraStandIn(line.cameraPath, options).use {
                val until = System.currentTimeMillis() + limitMs
                while (!activity.status.text.startsWith("测试结束") && activity.status.text != "测试中断" &&
                    System.currentTimeMillis() < until
                ) {
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
                    Thread.sleep(10)
                }
                val screen = texts(activity.window.decorView)
                val status = activity.status.text.toString()
                controller.pause().stop().destroy()
                AppRun(screen, status, File(activity.filesDir, "33images/a.png"), server.records.toList())
            }
        }
    }.also { dir.deleteRecursively() }
}

private fun texts(view: View): List<String> = when (view) {
    is TextView -> listOf(view.text.toString())
    is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
    else -> emptyList()
}

@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        val type = System.getProperty("camera") ?: "KSF"
        val defaults = CameraOptions()
        val options = CameraOptions(
            ksf = type != "JMLCAM",
            silentMs = System.getProperty("camera.silentMs")?.toLong() ?: defaults.silentMs,
            sn = System.getProperty("camera.sn") ?: defaults.sn,
            oversize = System.getProperty("camera.oversize") == "true"
        )
        val run = runApp(type, options, System.getProperty("server.url"))
        println("screen:")
        run.screen.forEach { println("  $it") }
        println("picture: ${run.picture} (${if (run.picture.exists()) "${run.picture.length()} bytes" else "not saved"})")
        println("upload server records: ${run.records}")
    }
}
