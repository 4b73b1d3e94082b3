/*
 * Holds sign-in state and runs the auth requests. The tokens live in SharedPreferences and two
 * StateFlows, and save copies each new token into Api.token so later requests carry it.
 * afterAgreement either runs a sign-in action or parks it in pendingSignIn for the login screen's
 * dialog. Every request goes through request, which launches in viewModelScope and toasts the
 * failure message.
 */
package com.prirotia.XiaoKa.auth

import android.app.Application
import android.content.Context
import android.widget.Toast
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.prirotia.XiaoKa.api.Api
import com.prirotia.XiaoKa.api.AuthRepository
import com.prirotia.XiaoKa.api.LoginResult
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class AuthViewModel(app: Application) : AndroidViewModel(app) {
    private val prefs = app.getSharedPreferences("auth", Context.MODE_PRIVATE)
    private val repo = AuthRepository()

    /** 登录 token 与刷新 token，未登录为 null；保存在 prefs 里，重启后读回 */
    private val _token = MutableStateFlow(prefs.getString("token", null))
    val token: StateFlow<String?> = _token
    private val _refreshToken = MutableStateFlow(prefs.getString("refreshToken", null))
    val refreshToken: StateFlow<String?> = _refreshToken

    /** 是否已勾选用户协议 */
    val agreed = MutableStateFlow(false)
    /** 未勾选协议时暂存的登录动作，LoginScreen 据此弹出协议对话框 */
    val pendingSignIn = MutableStateFlow<(() -> Unit)?>(null)

    init {
        // Restores the stored token into the shared client at start, so a returning user's first
        // requests are authorised without a new login.
        Api.token = _token.value
    }

    /** 已同意协议就直接执行，否则先弹协议对话框 */
    fun afterAgreement(action: () -> Unit) {
        if (agreed.value) action() else pendingSignIn.value = action
    }

    /** onResult 收到强制更新的下载地址，无需更新为 null；检查失败按无需更新处理 */
    fun checkUpdate(onResult: (String?) -> Unit) {
        val app = getApplication<Application>()
        val version = app.packageManager.getPackageInfo(app.packageName, 0).versionName.orEmpty()
        // viewModelScope runs on the main dispatcher, so callers may navigate from onResult
        // directly.
        viewModelScope.launch { onResult(repo.checkUpdate(version).getOrNull()) }
    }

    fun sendSmsCode(mobile: String, onSent: () -> Unit) =
        request({ repo.sendSmsCode(mobile) }) { onSent() }

    /** onDone 收到账号是否已绑定手机号 */
    fun loginBySms(mobile: String, code: String, onDone: (Boolean) -> Unit) =
        request({ repo.loginBySms(mobile, code) }) { save(it); onDone(it.phoneBound) }

    fun loginByPassword(mobile: String, password: String, onDone: (Boolean) -> Unit) =
        request({ repo.loginByPassword(mobile, password) }) { save(it); onDone(it.phoneBound) }

    fun bindPhone(mobile: String, code: String, onDone: () -> Unit) =
        request({ repo.bindPhone(mobile, code) }) { onDone() }

    // 失败时把后端的 msg 提示给用户
    private fun <T> request(call: suspend () -> Result<T>, onOk: (T) -> Unit) {
        viewModelScope.launch {
            call().onSuccess(onOk).onFailure {
                Toast.makeText(getApplication(), it.message ?: "请求失败", Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun save(r: LoginResult) {
        // apply writes the prefs asynchronously, but the flows and Api.token are updated at once,
        // so callers see the new session before the write lands.
        prefs.edit().putString("token", r.token).putString("refreshToken", r.refreshToken).apply()
        _token.value = r.token
        _refreshToken.value = r.refreshToken
        Api.token = r.token
    }
}
