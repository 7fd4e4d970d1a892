package com.seldefen.haitiradios

import app.ads.AppOpenAdManager
import android.app.Application
import android.content.Context

class MainApplication: Application() {

    /** Held for the lifetime of the application. */
    private var adManager: AppOpenAdManager? = null

    override fun onCreate() {
        super.onCreate()
        applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE)
        og.a_2.a.a("Timber: MainApplication: onCreate")
        // Built once per process, since Application.onCreate runs once per process.
        adManager = AppOpenAdManager(this)
    }
}
