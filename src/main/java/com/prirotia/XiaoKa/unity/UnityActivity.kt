/*
 * Hosts the Unity player and links it to the screen that launched it. onCreate copies the token,
 * refresh token and session id extras into JavaBridge. finish hands the session id back as an
 * activity result, preferring the value Unity set last. getApplicationInfo and getResources
 * replace the label and string lookups, so a missing app_name resource or an id of 0 falls back to
 * the package name instead of throwing.
 */
package com.prirotia.XiaoKa.unity

import android.app.Activity
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.res.Resources
import android.os.Bundle
import android.util.Log
import com.unity3d.player.UnityPlayerActivity

class UnityActivity : UnityPlayerActivity() {
    override fun finish() {
        try {
            val result = Intent()
            // The bridge value wins. If it is null, the session id the activity was launched with
            // is passed back unchanged.
            result.putExtra("session_id", JavaBridge.unitySessionId ?: intent?.getStringExtra("session_id"))
            setResult(Activity.RESULT_OK, result)
        } catch (th: Throwable) {
        }
        // This sits outside the try, so the activity still closes if building the result throws.
        super.finish()
    }

    override fun onBackPressed() {
        // The back press takes the same path as finish, so the caller still receives the result.
        finish()
    }

    // Wrapped resources: a lookup of resource id 0 falls back to the app name instead of failing.
    private var safeResources: Resources? = null

    override fun getApplicationInfo(): ApplicationInfo {
        val ai = super.getApplicationInfo()
        // The copy constructor leaves the ApplicationInfo from super unmodified.
        val patched = ApplicationInfo(ai)
        var resId = 0
        try {
            resId = super.getResources().getIdentifier("app_name", "string", packageName)
        } catch (_: Throwable) {
        }
        // A found app_name id becomes labelRes, and nonLocalizedLabel is cleared because it would
        // otherwise take precedence. When no id is found, the existing non-localized label is
        // kept, or packageName is used if there is none.
        if (resId != 0) {
            patched.labelRes = resId
            patched.nonLocalizedLabel = null
        } else {
            patched.nonLocalizedLabel = ai.nonLocalizedLabel ?: packageName
        }
        return patched
    }

    override fun getResources(): Resources {
        val r = super.getResources()
        if (safeResources == null) {
            // The wrapper is built once, from the base Resources at the first call, and reused on
            // every later call.
            safeResources = object : Resources(r.assets, r.displayMetrics, r.configuration) {
                override fun getText(id: Int): CharSequence {
                    if (id == 0) {
                        Log.e("ResGuard", "getText(0) called!", RuntimeException("trace getText(0)").fillInStackTrace())
                        val fallback = r.getIdentifier("app_name", "string", packageName)
                        return if (fallback != 0) r.getText(fallback) else packageName
                    }
                    return r.getText(id)
                }
                // Both getString overloads go through getText, so id 0 yields the fallback there
                // too.
                override fun getString(id: Int) = getText(id).toString()
                override fun getString(id: Int, vararg formatArgs: Any?) = String.format(getString(id), *formatArgs)
            }
        }
        return safeResources!!
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val refreshToken = intent?.getStringExtra("reflashToken")
        val token = intent?.getStringExtra("token")
        val session_id = intent?.getStringExtra("session_id")
        Log.i("unity外部初始化传入的token","${token != null},${refreshToken != null}$session_id")
        // Taken once, at creation, so values that Unity sets later through JavaBridge survive a
        // pause and resume.
        JavaBridge.unityToken = token
        JavaBridge.unitySessionId = session_id
        JavaBridge.unityRefreshToken= refreshToken
    }
}
