/*
 * Sends an audio file, labelled audio/mp4, as a multipart upload to asr/recognize over the shared
 * client. It returns the recognised text, or the failure from Api.postBlocking.
 */
package com.prirotia.XiaoKa.api

import java.io.File
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody

class TencentAsrRepository(private val baseUrl: String = Api.BASE_URL) {
    /** The text spoken in an audio file; blocking. */
    fun recognizeFileBlocking(file: File): Result<String> {
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("file", file.name, file.asRequestBody("audio/mp4".toMediaType()))
            .build()
        return Api.postBlocking("asr/recognize", body, baseUrl).map { it.getString("text") }
    }
}
