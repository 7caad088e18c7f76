/*
 * Declares how a host and a serial camera delegate talk. MainActivity calls init with its params,
 * registers the three callbacks and then calls open. The delegate reports screen lines and closes
 * through ISerialDexUiValueCallback, test progress through ISerialDexStatusCallback, and upload
 * requests through ISerialDexNetCallback. The host answers each upload request through the
 * ISerialDexNetListener it is handed.
 */
package com.syrafen.coldchainpad.buzz.buzdelegate

import android.util.Pair
import com.bugull.okserial.SerialConnectionManager
import java.util.HashMap

/**
 * What the host app calls on a serial camera delegate.
 */
interface ISerialDexDelegate {
    fun init(params: HashMap<String, String>?)
    fun open()
    fun close()
    fun query()
    fun stop()
    fun end(yes: Boolean)
    fun isWorking(): Boolean
    fun wakeup()
    fun setManager(manager: SerialConnectionManager)
    fun setStatusCallback(s: ISerialDexStatusCallback)
    fun delieveUiValue(callback: ISerialDexUiValueCallback?)
    fun delieveNetEvent(callback: ISerialDexNetCallback?)
    fun delieveStatusEvent(statusCallback: ISerialDexStatusCallback?)
    fun setDataToDeviceFromServer(msg: String)
    fun receiveData(cmd: Int, content: String)
    fun receiveAny(data: ByteArray)
    fun manualResult(value: Pair<String, String>?, pos: Int?)
}

interface ISerialDexStatusCallback {
    fun start(pos: Int)
    fun end(yes: Boolean, pos: Int)
    fun stop(pos: Int)
}

interface ISerialDexUiValueCallback {
    /**
     * ((text, statusCode), extra): statusCode 0 failure, 1 success, 2 in progress.
     */
    fun delieveUiValue(value: Pair<Pair<String, Int>, String>, pos: Int)
    fun onDexClose()
}

/**
 * MainActivity answers each call with onSuccess, carrying the response body, or with onFail; the
 * flow test answers with onSuccess at once.
 */
interface ISerialDexNetCallback {
    fun net(methodName: String, datas: HashMap<String, String>, pos: Int, listener: ISerialDexNetListener)
}

interface ISerialDexNetListener {
    fun onSuccess(result: String)
    fun onFail(e: Throwable)
}
