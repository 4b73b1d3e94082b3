package com.prirotia.XiaoKa.api

import java.io.File

// SKELETON: replaced by the chat engine work
class TextToVoiceStreamRepository(private val baseUrl: String)

class TencentAsrRepository {
    fun recognizeFileBlocking(file: File): Result<String> = TODO()
}
