package com.prirotia.XiaoKa.api

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody

class ChatRepository(private val baseUrl: String = Api.BASE_URL) {
    /** Reports a like (true), a dislike (false) or neither (null) on the answer allId. */
    suspend fun submitSatisfaction(allId: Long, satisfaction: Boolean?): Result<Unit> =
        Api.post("chat/satisfaction", Api.form("allId" to allId, "satisfaction" to satisfaction), baseUrl).map { }

    /** Uploads a picked file; gives the URL the backend serves it back at. */
    suspend fun upload(name: String, mime: String, bytes: ByteArray): Result<String> {
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("file", name, bytes.toRequestBody(mime.toMediaType()))
            .build()
        return Api.post("file/upload", body, baseUrl).map { it.getString("url") }
    }
}
