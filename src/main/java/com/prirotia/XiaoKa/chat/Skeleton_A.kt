package com.prirotia.XiaoKa.chat

import android.content.Context
import com.prirotia.XiaoKa.api.TextToVoiceStreamRepository
import kotlinx.coroutines.CoroutineScope

// SKELETON: replaced by the chat engine work
class TtsAudioPlayer(private val repo: TextToVoiceStreamRepository, private val scope: CoroutineScope) {
    fun play(context: Context, text: String, sourceKey: Any?, onComplete: () -> Unit) {}
    fun stop() {}
}
