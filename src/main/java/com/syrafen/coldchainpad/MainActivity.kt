/*
 * Builds a plain vertical screen in code, passes every launch extra as a string param to a
 * SerialDexDelegateImpl, and routes the delegate's callbacks to that screen: result lines go to a
 * scrolling list, progress goes to the status line, and uploads become HTTP posts on background
 * threads. Camera heartbeats arrive separately, as local broadcasts with action
 * com.syrafen.serialcamera. The views, callbacks and receiver are all set up before
 * delegate.open(). onDestroy closes the delegate before it unregisters the receiver.
 */
package com.syrafen.coldchainpad

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Bundle
import android.util.Pair
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.syrafen.coldchainpad.buzz.buzdelegate.ISerialDexNetCallback
import com.syrafen.coldchainpad.buzz.buzdelegate.ISerialDexNetListener
import com.syrafen.coldchainpad.buzz.buzdelegate.ISerialDexStatusCallback
import com.syrafen.coldchainpad.buzz.buzdelegate.ISerialDexUiValueCallback
import com.syrafen.coldchainpad.buzz.buzdelegate.SerialDexDelegateImpl
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/**
 * Hosts the serial camera test: creates the delegate with the launch extras as its params (DTU_TYPE,
 * BAUNDRATE) and shows its lines, the camera's heartbeat, the status and the saved picture. Results
 * are posted to the launch extra SERVER_URL.
 */
class MainActivity : Activity() {
    private val delegate = SerialDexDelegateImpl()
    /**
     * All four are set in onCreate, and reading any of them before that throws
     * UninitializedPropertyAccessException.
     */
    lateinit var heartBeat: TextView
    lateinit var status: TextView
    lateinit var lines: LinearLayout
    lateinit var picture: ImageView

    private val heartBeatReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent) {
            // Intents without the extra are ignored, so the false default of getBooleanExtra never
            // switches the line to offline.
            if (intent.hasExtra("HeartBeat")) {
                val on = intent.getBooleanExtra("HeartBeat", false)
                heartBeat.text = if (on) "摄像头在线" else "摄像头无应答"
                heartBeat.setTextColor(if (on) GREEN else RED)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        heartBeat = TextView(this).apply { text = "等待摄像头" }
        status = TextView(this).apply { text = "等待测试" }
        picture = ImageView(this)
        lines = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(24, 24, 24, 24)
            addView(heartBeat)
            addView(status)
            addView(picture, LinearLayout.LayoutParams(320, 240))
            // -1 is MATCH_PARENT, and a height of 0 with weight 1 gives the scroll view all the
            // height left under the 240-pixel picture.
            addView(ScrollView(context).apply { addView(lines) }, LinearLayout.LayoutParams(-1, 0, 1f))
        })

        val params = HashMap<String, String>()
        // Every extra becomes a string through toString, so a null value is stored as "null"; with
        // no extras, params stays empty.
        intent.extras?.let { extras -> extras.keySet().forEach { params[it] = extras.get(it).toString() } }
        delegate.init(params)
        delegate.delieveUiValue(object : ISerialDexUiValueCallback {
            // Each call appends one line and no line is ever removed. Code 0 shows red, 1 shows
            // green, and any other code, such as 2, shows blue.
            override fun delieveUiValue(value: Pair<Pair<String, Int>, String>, pos: Int) {
                lines.addView(TextView(this@MainActivity).apply {
                    text = value.first.first
                    setTextColor(
                        when (value.first.second) {
                            0 -> RED
                            1 -> GREEN
                            else -> BLUE
                        }
                    )
                })
            }

            override fun onDexClose() = showStatus("测试中断", RED)
        })
        delegate.delieveStatusEvent(object : ISerialDexStatusCallback {
            override fun start(pos: Int) = showStatus("测试开始", BLUE)
            override fun end(yes: Boolean, pos: Int) = showStatus(if (yes) "测试结束: 成功" else "测试结束: 失败", if (yes) GREEN else RED)
            override fun stop(pos: Int) = showStatus("测试停止", RED)
        })
        delegate.delieveNetEvent(object : ISerialDexNetCallback {
            override fun net(methodName: String, datas: HashMap<String, String>, pos: Int, listener: ISerialDexNetListener) {
                post(intent.getStringExtra("SERVER_URL") + "/" + methodName, datas, listener)
            }
        })
        // decodeFile gives null for a missing or unreadable file, which clears the picture. The
        // flow test reads the saved picture at this same path.
        delegate.showImgBlock = {
            picture.setImageBitmap(BitmapFactory.decodeFile(File(filesDir, "33images/a.png").path))
        }
        LocalBroadcastManager.getInstance(this).registerReceiver(heartBeatReceiver, IntentFilter("com.syrafen.serialcamera"))
        // The delegate is opened last, once the views, every callback and the heartbeat receiver
        // exist.
        delegate.open()
    }

    override fun onDestroy() {
        delegate.close()
        LocalBroadcastManager.getInstance(this).unregisterReceiver(heartBeatReceiver)
        super.onDestroy()
    }

    private fun showStatus(text: String, color: Int) {
        status.text = text
        status.setTextColor(color)
    }

    /** Posts datas form-encoded, off the main thread; the answer's body or the failure goes to listener. */
    private fun post(url: String, datas: Map<String, String>, listener: ISerialDexNetListener) = Thread {
        // Each call runs on a new thread of its own, so the listener is always called off the main
        // thread.
        try {
            val connection = URL(url).openConnection() as HttpURLConnection
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
            // Each key and value is URL-encoded as UTF-8, so {"a": "1 2"} gives a=1+2; an empty
            // map sends an empty body.
            val form = datas.entries.joinToString("&") {
                URLEncoder.encode(it.key, "UTF-8") + "=" + URLEncoder.encode(it.value, "UTF-8")
            }
            connection.outputStream.use { it.write(form.toByteArray()) }
            // Reading responseCode sends the request. A status outside 200..299, such as 404,
            // becomes an IOException, so it reaches onFail just like a network error.
            val code = connection.responseCode
            if (code !in 200..299) throw IOException("HTTP $code from $url")
            listener.onSuccess(connection.inputStream.bufferedReader().use { it.readText() })
        } catch (e: IOException) {
            listener.onFail(e)
        }
    }.start()

    companion object {
        private val RED = Color.rgb(0xC6, 0x28, 0x28)
        private val GREEN = Color.rgb(0x2E, 0x7D, 0x32)
        private val BLUE = Color.rgb(0x15, 0x65, 0xC0)
    }
}
