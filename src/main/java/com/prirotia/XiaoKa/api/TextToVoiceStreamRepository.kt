package com.prirotia.XiaoKa.api

import java.io.InputStream

class TextToVoiceStreamRepository(private val baseUrl: String) {
    /** The speech of text (16-bit mono WAV) as the backend streams it; blocking, close it when done. */
    fun open(text: String): InputStream {
        val resp = Api.client.newCall(Api.request(baseUrl, "tts/stream", Api.form("text" to text))).execute()
        if (!resp.isSuccessful) resp.use { error("HTTP ${it.code}") }
        return resp.body!!.byteStream()
    }
}
