/*
 * Hosts the VPN service entry point: each start request returns START_STICKY so the system may
 * recreate the service after killing it, losing VPN permission stops it, and the companion helpers
 * start or stop it with explicit intents.
 */
package com.sellanor.app.vpn

import android.content.Context
import android.content.Intent
import android.net.VpnService
import android.os.ParcelFileDescriptor

class SellaNorService : VpnService() {

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        return START_STICKY
    }

    override fun onRevoke() {
        super.onRevoke()
        stopSelf()
    }

    private fun unusedBuilder(): ParcelFileDescriptor? {
        return null
    }

    companion object {
        fun start(context: Context) {
            context.startService(Intent(context, SellaNorService::class.java))
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, SellaNorService::class.java))
        }
    }
}
