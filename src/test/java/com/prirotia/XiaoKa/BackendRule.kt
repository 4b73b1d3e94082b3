package com.prirotia.XiaoKa

import android.content.Context
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import backend.Backend
import com.prirotia.XiaoKa.api.Api
import org.junit.rules.ExternalResource

/** Runs the backend stand-in for one test, with "xiaoka.api" pointed at it. */
class BackendRule : ExternalResource() {
    lateinit var backend: Backend

    override fun before() {
        // Robolectric keeps lifecycle's AndroidViewModelFactory singleton, and with it an earlier test's
        // Application (and its prefs), across tests: drop it so AuthViewModel gets this test's one.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        backend = Backend().start()
        System.setProperty("xiaoka.api", backend.url)
    }

    override fun after() {
        backend.stop()
        System.clearProperty("xiaoka.api")
        Api.token = null
    }

    /** Signs mobile in as the app keeps it (the "auth" preferences and Api.token); gives the token. */
    fun signIn(mobile: String = "13800138000"): String {
        val token = backend.tokenFor(mobile)
        ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("auth", Context.MODE_PRIVATE).edit()
            .putString("token", token).putString("refreshToken", "refresh-$token").commit()
        Api.token = token
        return token
    }
}
