/*
 * Publishes the running Application as a static instance in onCreate and creates the session store
 * and VPN controller lazily on first use.
 */
package com.sellanor.app

import android.app.Application
import com.sellanor.app.data.SessionStore
import com.sellanor.app.vpn.VpnController

class VpnApp : Application() {
    val session: SessionStore by lazy { SessionStore(this) }
    val vpn: VpnController by lazy { VpnController(this) }

    override fun onCreate() {
        super.onCreate()
        instance = this
    }

    companion object {
        lateinit var instance: VpnApp
            private set
    }
}
