/*
 * Turns one chat question into a cold Flow of typed events. stream posts the prompt as a form to
 * chat/stream, reads the reply line by line and maps each data line's JSON type field onto a
 * StreamEvent. The blocking read runs on the IO dispatcher. Any thrown failure, whether HTTP or
 * parsing, becomes a final Error event, so collectors never see an exception from the request.
 */
package com.prirotia.XiaoKa.api

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import org.json.JSONObject

/**
 * fileUrlsCsv is sent unchanged as the fileUrls form field.
 */
data class ChatPrompt(val sessionId: String, val question: String, val fileUrlsCsv: String)

sealed class StreamEvent {
    data class Knowledge(val delta: String) : StreamEvent()
    data class AssociateQuestion(val text: String) : StreamEvent()
    data class Reasoning(val delta: String) : StreamEvent()
    /**
     * id is null when the line's id field is missing or is JSON null.
     */
    data class Content(val delta: String, val id: Long?) : StreamEvent()
    data class Images(val urlsCsv: String) : StreamEvent()
    data object Done : StreamEvent()
    data class Error(val msg: String) : StreamEvent()
}

class ChatStreamRepository(private val baseUrl: String) {
    /**
     * The answer to prompt as the backend streams it, one "data: {json}" line an event; a failed
     * request ends in an Error event. Cancelling the collector cancels the call.
     */
    fun stream(prompt: ChatPrompt, type: Int): Flow<StreamEvent> = flow {
        val body = Api.form(
            "sessionId" to prompt.sessionId, "question" to prompt.question,
            "fileUrls" to prompt.fileUrlsCsv, "type" to type
        )
        val call = Api.client.newCall(Api.request(baseUrl, "chat/stream", body))
        // Cancels the blocking call when the collecting job ends, because execute below does not
        // itself react to coroutine cancellation.
        currentCoroutineContext()[Job]?.invokeOnCompletion { call.cancel() }
        call.execute().use { resp ->
            if (!resp.isSuccessful) error("HTTP ${resp.code}")
            val source = resp.body!!.source()
            while (true) {
                val line = source.readUtf8Line() ?: break
                // Lines without the data prefix, such as blank separators, are skipped. An unknown
                // type becomes an Error carrying msg, and reading goes on.
                if (!line.startsWith("data:")) continue
                val e = JSONObject(line.removePrefix("data:").trim())
                emit(
                    when (e.getString("type")) {
                        "knowledge" -> StreamEvent.Knowledge(e.getString("text"))
                        "reasoning" -> StreamEvent.Reasoning(e.getString("text"))
                        "content" -> StreamEvent.Content(e.getString("text"), if (e.isNull("id")) null else e.getLong("id"))
                        "images" -> StreamEvent.Images(e.getString("urls"))
                        "associate" -> StreamEvent.AssociateQuestion(e.getString("text"))
                        "done" -> StreamEvent.Done
                        else -> StreamEvent.Error(e.optString("msg"))
                    }
                )
            }
        }
    }.flowOn(Dispatchers.IO).catch { emit(StreamEvent.Error(it.message ?: it.toString())) }
}
