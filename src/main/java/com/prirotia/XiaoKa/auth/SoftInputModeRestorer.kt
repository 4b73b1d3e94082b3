/*
 * Used as a DisposableEffect result, it puts the window's saved soft input mode back on disposal.
 */
package com.prirotia.XiaoKa.auth

import android.app.Activity

import androidx.compose.runtime.DisposableEffectResult

class SoftInputModeRestorer(
    private val activity: Activity,
    private val oldMode: Int
) : DisposableEffectResult {

    override fun dispose() {
        activity.window.setSoftInputMode(oldMode)
    }
}
