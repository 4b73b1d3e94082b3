package com.prirotia.XiaoKa.api

/** A sign-in answer; phoneBound false means the account still has to bind a phone. */
data class LoginResult(val token: String, val refreshToken: String, val phoneBound: Boolean)

class AuthRepository(private val baseUrl: String = Api.BASE_URL) {
    suspend fun sendSmsCode(mobile: String): Result<Unit> =
        Api.post("auth/sms", Api.form("mobile" to mobile), baseUrl).map { }

    suspend fun loginBySms(mobile: String, code: String): Result<LoginResult> =
        Api.post("auth/login/sms", Api.form("mobile" to mobile, "code" to code), baseUrl).map { it.toLogin() }

    suspend fun loginByPassword(mobile: String, password: String): Result<LoginResult> =
        Api.post("auth/login/password", Api.form("mobile" to mobile, "password" to password), baseUrl).map { it.toLogin() }

    /** Binds mobile, checked by its SMS code, to the signed-in account. */
    suspend fun bindPhone(mobile: String, code: String): Result<Unit> =
        Api.post("auth/bind", Api.form("mobile" to mobile, "code" to code), baseUrl).map { }

    /** The download URL when the backend requires an update from version, else null. */
    suspend fun checkUpdate(version: String): Result<String?> =
        Api.post("app/update", Api.form("version" to version), baseUrl)
            .map { if (it.optBoolean("force")) it.getString("url") else null }

    private fun org.json.JSONObject.toLogin() =
        LoginResult(getString("token"), getString("refreshToken"), getBoolean("phoneBound"))
}
