package com.prirotia.XiaoKa.chat

enum class Role { USER, ASSISTANT }

/** One bubble of the chat; allId is the backend's id of the question/answer it belongs to. */
data class Message(
    val id: Long,
    val role: Role,
    val text: String,
    val knowledge: String? = null,
    val knowledgeDone: Boolean = false,
    val reasoning: String? = null,
    val attachments: List<String> = emptyList(),
    val satisfaction: Boolean? = null,
    val allId: Long? = null,
)

/** The stages of a streamed answer, in the order they arrive. */
enum class StreamStage { KNOWLEDGE, REASONING, CONTENT, ASSOCIATES, DONE }

/** The answer being streamed; ChatViewModel mutates it and emits copies. */
data class AssistantStreamState(
    var stage: StreamStage,
    var loading: Boolean,
    val sessionId: String?,
    var knowledge: String = "",
    var knowledgeDone: Boolean = false,
    var reasoning: String = "",
    var content: String = "",
    var autoFoldThinking: Boolean = false,
    var allId: Long = 0L,
    val associates: MutableList<String> = mutableListOf(),
    val attachments: MutableList<String> = mutableListOf(),
)

enum class InputMode { TEXT, VOICE }

sealed class VoiceState {
    data object Idle : VoiceState()
    data class Recording(val startedAt: Long, val durationMs: Long, val willCancel: Boolean, val filePath: String) : VoiceState()
    data class Playing(val filePath: String) : VoiceState()
}
