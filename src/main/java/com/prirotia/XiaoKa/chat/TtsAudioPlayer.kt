/*
 * play cancels any earlier playback and then, in a coroutine on the given scope, opens the
 * repository stream on Dispatchers.IO. It reads the header to set up an AudioTrack and copies the
 * rest of the stream into the track in 4096-byte chunks. stop cancels that coroutine. The copy
 * loop checks isActive between chunks, and the track is released whether the loop ends, fails or
 * is cancelled.
 */
package com.prirotia.XiaoKa.chat

import android.content.Context
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import android.util.Log
import com.prirotia.XiaoKa.api.TextToVoiceStreamRepository
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Plays the speech the repository streams on an AudioTrack as it arrives; onComplete fires when it ends. */
class TtsAudioPlayer(private val repo: TextToVoiceStreamRepository, private val scope: CoroutineScope) {
    private var job: Job? = null

    fun play(context: Context, text: String, sourceKey: Any?, onComplete: () -> Unit) {
        // Stopping first means at most one playback job is ever running.
        stop()
        job = scope.launch {
            runCatching {
                withContext(Dispatchers.IO) {
                    repo.open(text).use { input ->
                        // A 44-byte WAV header comes first; the sample rate is at byte 24.
                        val rate = ByteBuffer.wrap(input.readNBytes(44), 24, 4).order(ByteOrder.LITTLE_ENDIAN).int
                        // Only the sample rate comes from the header; the audio is always played
                        // as mono 16-bit PCM.
                        val mono = AudioFormat.CHANNEL_OUT_MONO
                        val pcm = AudioFormat.ENCODING_PCM_16BIT
                        // MODE_STREAM with the minimum buffer size makes each write block until
                        // the track has room, which keeps the copying paced to playback.
                        val track = AudioTrack(AudioManager.STREAM_MUSIC, rate, mono, pcm,
                            AudioTrack.getMinBufferSize(rate, mono, pcm), AudioTrack.MODE_STREAM)
                        try {
                            track.play()
                            val buf = ByteArray(4096)
                            while (isActive) {
                                // readNBytes fills the whole buffer unless the stream ends, so
                                // only the last chunk can be shorter, and 0 means the end.
                                val n = input.readNBytes(buf, 0, buf.size)
                                if (n <= 0) break
                                track.write(buf, 0, n)
                            }
                        } finally {
                            track.release()
                        }
                    }
                }
            }.onFailure { if (isActive) Log.e("Tts", "播放失败: ${it.message}", it) }
            // A stopped playback does not complete.
            if (isActive) onComplete()
        }
    }

    fun stop() {
        job?.cancel()
        job = null
    }
}
