/*
 * Stores the Application in MApp.app at start, for code such as imeiBytes that needs a Context,
 * and sets up Logger.
 */
package com.syrafen.coldchainpad.app

import android.app.Application
import com.orhanobut.logger.AndroidLogAdapter
import com.orhanobut.logger.Logger

class MApp : Application() {
    companion object {
        lateinit var app: MApp
    }

    override fun onCreate() {
        super.onCreate()
        app = this
        Logger.addLogAdapter(AndroidLogAdapter())
    }
}
