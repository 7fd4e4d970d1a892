/*
 * Sets up process-wide state at application start by creating one app-open ad manager for the
 * application and keeping it in a field.
 */
package com.seldefen.haitiradios

import app.ads.AppOpenAdManager
import timber.log.Timber
import android.app.Application
import android.content.Context

class MainApplication: Application() {

    /** Held for the lifetime of the application. */
    private var adManager: AppOpenAdManager? = null

    override fun onCreate() {
        super.onCreate()
        applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE)
        Timber.d("Timber: MainApplication: onCreate")
        adManager = AppOpenAdManager(this)
    }
}
