package com.prirotia.XiaoKa.api

import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import org.json.JSONObject

/** The one HTTP client of the app; each request carries the signed-in token. */
object Api {
    const val BASE_URL = "https://chat-api.example/"

    @Volatile
    var token: String? = null

    val client: OkHttpClient = OkHttpClient.Builder().readTimeout(60, TimeUnit.SECONDS).build()

    /**
     * The backend address the code names, unless the setting "xiaoka.api" (a system property)
     * points it elsewhere: the README's start and the tests point it at the stand-in on loopback.
     */
    fun url(baseUrl: String, path: String): String =
        (System.getProperty("xiaoka.api") ?: baseUrl).trimEnd('/') + "/" + path

    fun request(baseUrl: String, path: String, body: RequestBody): Request =
        Request.Builder().url(url(baseUrl, path)).post(body)
            .apply { token?.let { header("Authorization", "Bearer $it") } }
            .build()

    /** A form body of the params that are not null. */
    fun form(vararg params: Pair<String, Any?>): RequestBody =
        FormBody.Builder().apply { params.forEach { (k, v) -> if (v != null) add(k, v.toString()) } }.build()

    /** Posts and gives the answer's "data"; an answer whose code is not 0 fails with its msg. */
    fun postBlocking(path: String, body: RequestBody, baseUrl: String = BASE_URL): Result<JSONObject> =
        runCatching {
            client.newCall(request(baseUrl, path, body)).execute().use { resp ->
                val json = JSONObject(resp.body!!.string())
                if (json.optInt("code", -1) != 0) error(json.optString("msg", "HTTP ${resp.code}"))
                json.optJSONObject("data") ?: JSONObject()
            }
        }

    suspend fun post(path: String, body: RequestBody, baseUrl: String = BASE_URL): Result<JSONObject> =
        withContext(Dispatchers.IO) { postBlocking(path, body, baseUrl) }
}

/** The string under key, null when it is missing or JSON null. */
internal fun JSONObject.str(key: String): String? = if (isNull(key)) null else getString(key)
