/*
 * At process start, initializes Repo with the application and calls Repo.startWs only when
 * Prefs.token is not blank.
 */
package com.beldarex.app

import android.app.Application
import com.beldarex.app.data.Prefs
import com.beldarex.app.data.Repo

class HuwoApp : Application() {
    override fun onCreate() {
        super.onCreate()
        Repo.init(this)
        if (Prefs.token.isNotBlank()) Repo.startWs()
    }
}
