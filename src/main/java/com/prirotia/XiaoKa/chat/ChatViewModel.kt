/*
 * Holds and drives the state of one chat screen. It manages the message list, the answer currently
 * being streamed, paged history of a stored session, voice recording with speech recognition,
 * spoken playback and multi-select. Sending a question appends a user message and creates one
 * mutable AssistantStreamState. The stream's events are collected into that state, and a copy is
 * pushed to streamState after each change. On Done, the collected text becomes an assistant
 * message in messages. Only one stream job is tracked, in runningJob, and recognized speech goes
 * into the same send path as typed text.
 */
package com.prirotia.XiaoKa.chat

import android.content.Context
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.prirotia.XiaoKa.api.ChatHistoryRepository
import com.prirotia.XiaoKa.api.ChatPrompt
import com.prirotia.XiaoKa.api.ChatRecordVO
import com.prirotia.XiaoKa.api.ChatRepository
import com.prirotia.XiaoKa.api.ChatStreamRepository
import com.prirotia.XiaoKa.api.StreamEvent
import com.prirotia.XiaoKa.api.TencentAsrRepository
import com.prirotia.XiaoKa.api.TextToVoiceStreamRepository
import java.io.File
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ChatViewModel : ViewModel() {

    // ===== 消息列表：用 StateFlow 管理 =====
    private val _messages = MutableStateFlow<List<Message>>(emptyList())
    /**
     * The messages already in the conversation; the answer still streaming is not in this list
     * until Done or a cancel turns it into a message.
     */
    val messages: StateFlow<List<Message>> = _messages.asStateFlow()

    // 本地消息的自增 id
    private var nextId = 1L

    // 当前流式状态在聊天底部展示中
    internal val _streamState = MutableStateFlow<AssistantStreamState?>(null)
    /**
     * Null when no answer is being shown; otherwise a snapshot copied by emitCopy from the one
     * mutable state the running stream writes into.
     */
    val streamState: StateFlow<AssistantStreamState?> = _streamState.asStateFlow()

    //当前正在发送
    internal val _isStreaming = MutableStateFlow(false)
    /**
     * True from the start of doSend until Done, Error, a user stop or a cancel sets it false.
     */
    val isStreaming: StateFlow<Boolean> = _isStreaming.asStateFlow()

    // 流式
    private val streamRepo = ChatStreamRepository("https://chat-api.example/")

    // === 当前会话 ===
    private var currentSessionId: String? = null

    // ==== 输入模式（文本/语音）与录音状态 ====
    private val _inputMode = MutableStateFlow(InputMode.TEXT)
    val inputMode: StateFlow<InputMode> = _inputMode.asStateFlow()

    private val _voiceState = MutableStateFlow<VoiceState>(VoiceState.Idle)
    /**
     * Recording while the microphone runs, Playing while a finished recording is being recognized,
     * Idle otherwise.
     */
    val voiceState: StateFlow<VoiceState> = _voiceState.asStateFlow()

    // ===== 历史会话 =====
    private val historyRepo = ChatHistoryRepository()

    private val _isHistoryMode = MutableStateFlow(false)
    val isHistoryMode: StateFlow<Boolean> = _isHistoryMode.asStateFlow()

    private val _loadingHistory = MutableStateFlow(false)
    val loadingHistory: StateFlow<Boolean> = _loadingHistory.asStateFlow()

    private val _hasMoreHistory = MutableStateFlow(true)
    val hasMoreHistory: StateFlow<Boolean> = _hasMoreHistory.asStateFlow()

    private var historyPageNo = 1
    /**
     * Each page holds one record, and each record yields at most two messages.
     */
    private val historyPageSize = 1
    /**
     * Counts records loaded for the session so far; it is compared with the server total to decide
     * whether more pages exist.
     */
    private var loadedRecordCount = 0L

    private val chatRepo = ChatRepository()

    // ================== 对外 API：发送 ==================

    /** 开始新的会话 */
    fun newConversation() {
        // A stream still running is stopped, so its answer does not land in the new conversation.
        cancelStreaming()
        // Clearing the id makes the next doSend generate a fresh one, and resetting nextId
        // restarts local ids at 1.
        currentSessionId = null
        _streamState.value = null
        _messages.value = emptyList()
        nextId = 1L
        _isHistoryMode.value = false
    }

    /**
     * Updates the message in the list at once, then reports to the server only when the message
     * carries an allId; a failed report is logged and the local change stays.
     */
    fun toggleSatisfaction(id: Long, target: Boolean) {
        val list = _messages.value.toMutableList()
        val idx = list.indexOfFirst { it.id == id }
        if (idx < 0) return

        val old = list[idx]
        // Choosing the value already set clears it, so the button works as a toggle: true then
        // target true gives null, and false then target true gives true.
        val newVal: Boolean? = if (old.satisfaction == target) null else target

        // 先本地即时更新
        list[idx] = old.copy(satisfaction = newVal)
        _messages.value = list

        // 仅当有 allId 时上报
        val aid = old.allId
        // Messages without a server record id, such as error or not-found bubbles, are only
        // changed locally.
        if (aid != null) {
            viewModelScope.launch {
                chatRepo.submitSatisfaction(aid, newVal)
                    .onFailure { e -> Log.e("Satisfaction", "提交满意度失败: ${e.message}", e) }
            }
        }
    }

    /**
     * 纯文本发送（无附件）
     */
    fun send(text: String) {
        doSend(text, null)
    }

    /**
     * 带文件的发送：把 CSV 直接回显在用户气泡（存多个），并提交给后端
     */
    fun send(text: String, fileUrlsCsv: String) {
        doSend(text, fileUrlsCsv)
    }

    /**
     * Does nothing when no answer is on screen. Otherwise the partial answer is replaced by a
     * fixed cancelled message that keeps the state's attachments and record id.
     */
    fun stopCurrentStreamByUser() {
        val state = _streamState.value ?: return

        // 取消底层执行协程
        runCatching { runningJob?.cancel() }
        runningJob = null

        // 追加一条“已取消”的助手消息
        appendAssistantCanceledMessage(state)

        // 清空流式状态 + 关闭按钮
        _streamState.value = null
        _isStreaming.value = false
    }

    /**
     * Only the attachments and the record id are taken from the stream state; the partial text,
     * knowledge and reasoning are dropped.
     */
    private fun appendAssistantCanceledMessage( state: AssistantStreamState) {

        val assistant = Message(
            id = nextId++,
            role = Role.ASSISTANT,
            text = "回答已取消",
            knowledge = "",
            knowledgeDone = true,
            reasoning = "用户已取消本次回答",
            attachments = state.attachments.toList(),
            satisfaction = null,
            allId = state.allId.takeIf { it > 0L }
        )

        _messages.value = _messages.value + assistant
    }

    /**
     * The job collecting the current stream; doSend and resendByAssistantMessageId test isActive
     * on it to refuse a second send.
     */
    private var runningJob: Job? = null
    /**
     * Trims and drops blank input, then refuses while a stream is running. It appends the user
     * message, ensures a session id, and shows a loading placeholder before the stream starts, so
     * the user bubble appears before any answer text.
     */
    fun doSend(text: String, fileUrlsCsv: String?) {
        val question = text.trim()
        if (question.isEmpty()) return
        // 幂等：上一条流还在运行就忽略新发送
        if (runningJob?.isActive == true) return

        // 上一轮已结束的流式状态先清掉
        val current = _streamState.value
        // This relies on StreamStage ordering: a finished answer (DONE or later) is dropped from
        // view, while any other state is replaced by the new placeholder a few lines below.
        if (current != null && current.stage >= StreamStage.DONE) {
            _streamState.value = null
        }

        // 1) 用户气泡
        appendUserMessage(question, fileUrlsCsv)

        // 2) 会话标记
        if (currentSessionId == null) currentSessionId = UUID.randomUUID().toString()

        // 3) 占位的流式状态
        val state = AssistantStreamState(
            stage = StreamStage.KNOWLEDGE, loading = true, sessionId = currentSessionId
        )
        _streamState.value = state

        // 4) 启动新的执行协程（独占执行周期）
        _isStreaming.value = true
        runningJob = viewModelScope.launch {

            // The session id cannot be null here, because it was set just above before the job was
            // launched; an absent file list is sent as an empty string.
            val prompt = ChatPrompt(currentSessionId!!, question, fileUrlsCsv.orEmpty())
            // Events are handled one by one in arrival order, and every branch mutates the same
            // state object captured above.
            streamRepo.stream(prompt, 1).collect { event ->

                when (event) {
                    is StreamEvent.Knowledge -> {
                        // The stage is only set while it is still before REASONING, so knowledge
                        // chunks arriving later do not move it back.
                        if (state.stage < StreamStage.REASONING) state.stage =
                            StreamStage.KNOWLEDGE

                        state.knowledge += event.delta
                        emitCopy(state, false)
                    }

                    is StreamEvent.AssociateQuestion -> {
                        if (state.stage < StreamStage.ASSOCIATES) state.stage =
                            StreamStage.ASSOCIATES

                        // 按行拆分联想问题
                        val sequence = event.text.trim()
                        if (sequence.isNotEmpty()) {
                            // For example, " A \n\n B " yields the associates "A" and "B"; blank
                            // lines are dropped and earlier associates are kept.
                            sequence.split("\n")
                                .map { it.trim() }
                                .filter { it.isNotEmpty() }
                                .forEach { state.associates.add(it) }

                        }
                        // This is the only branch that emits with the state's own loading flag,
                        // which is still true here, instead of forcing false.
                        emitCopy(state)
                    }

                    is StreamEvent.Reasoning -> {
                        // The first reasoning or content chunk marks the knowledge part as
                        // finished, whether or not any knowledge arrived.
                        if (!state.knowledgeDone) state.knowledgeDone = true
                        if (state.stage < StreamStage.REASONING) state.stage =
                            StreamStage.REASONING

                        state.reasoning += event.delta

                        emitCopy(state, false)
                    }

                    is StreamEvent.Content -> {
                        if (!state.knowledgeDone) state.knowledgeDone = true
                        // The first content chunk also asks the UI to fold the thinking section;
                        // later chunks leave autoFoldThinking as it is.
                        if (state.stage < StreamStage.CONTENT) {
                            state.stage = StreamStage.CONTENT
                            state.autoFoldThinking = true
                        }
                        // The record id comes from the first content event that carries one, and
                        // later ids are ignored; it is what makes satisfaction reporting possible.
                        if (state.allId <= 0) event.id?.let { state.allId = it }

                        state.content += event.delta

                        emitCopy(state, false)
                    }

                    is StreamEvent.Images -> {
                        // URLs are comma separated and appended to earlier ones, and nothing is
                        // emitted when the CSV is blank.
                        val sequence = event.urlsCsv.trim()
                        if (sequence.isNotEmpty()) {
                            sequence.split(',').map { it.trim() }.filter { it.isNotEmpty() }
                                .forEach { state.attachments.add(it) }

                            emitCopy(state, false)
                        }
                    }
                    //流结束
                    StreamEvent.Done -> {
                        // The stage is marked DONE before the message is built, so the next doSend
                        // recognizes this state as finished and clears it.
                        state.stage = StreamStage.DONE
                        state.loading = false

                        // appendAssistantMessageFromState empties content, knowledge and
                        // reasoning. The copy emitted afterwards therefore shows a DONE state that
                        // keeps associates and attachments but no answer text.
                        appendAssistantMessageFromState(state)
                        emitCopy(state)

                        _isStreaming.value = false
                    }

                    is StreamEvent.Error -> {

                        // An error ends the answer as a plain assistant message with the error
                        // text and removes the streaming view, without a record id.
                        appendAssistantMessage("出错了：${event.msg}")
                        _streamState.value = null
                        _isStreaming.value = false
                    }
                }
            }
        }
    }

    /**
     * Stops the job and the busy flag but leaves streamState as it is; callers that need a clean
     * view clear it themselves.
     */
    fun cancelStreaming() {

        runningJob?.cancel()
        runningJob = null

        _isStreaming.value = false
    }

    fun sendAssociate(question: String) {
        send(question)
    }

    // 刷新回答：通过 assistant messageId 向前找最近的 user 进行重发
    fun resendByAssistantMessageId(assistantId: Long) {
        // This is checked here as well as in doSend, so a refresh during streaming does not
        // append the "not found" bubble.
        if (runningJob?.isActive == true) {
            Log.w("Resend", "streaming in progress, ignore refresh")
            return
        }

        val idx = _messages.value.indexOfFirst { it.id == assistantId }
        // An index of 0 or below covers both an id not in the list (-1) and a first message that
        // has nothing before it.
        if (idx <= 0) {
            appendAssistantMessage(
                "（找不到可重发的问题）"
            )
            return
        }
        // 1.往前找最近的user消息
        val lastUser = _messages.value.subList(0, idx).lastOrNull { it.role == Role.USER }

        // The nearest user message before the assistant is resent as a new question through send,
        // so a new exchange is appended.
        val text = lastUser?.text?.takeIf { it.isNotBlank() }
        if (text != null) {
            // 2. 直接走原发送流程
            send(text)
        } else {
            appendAssistantMessage(
                "（找不到可重发的问题）"
            )
        }
    }

    // ===== 内部：追加气泡 =====

    /**
     * 追加用户消息，附件 CSV 拆分去重后回显
     */
    private fun appendUserMessage(text: String, fileUrlsCsv: String?) {
        // For example, "a.png, ,a.png,b.png" becomes [a.png, b.png]: parts are trimmed, empty
        // parts are dropped and duplicates are removed in order.
        val atts = fileUrlsCsv?.split(',')?.map { it.trim() }?.filter { it.isNotEmpty() }?.distinct()
            ?: emptyList()
        val msg = Message(
            id = nextId++, role = Role.USER, text = text, attachments = atts
        )
        _messages.value = _messages.value + msg

    }

    /**
     * Turns the finished stream state into one assistant message. Blank text fields become null,
     * and a record id of 0 or less becomes null.
     */
    internal fun appendAssistantMessageFromState(state: AssistantStreamState) {

        val content = state.content

        // A stream that finished without content still produces a visible bubble, using this
        // placeholder text.
        val finalContent = if (content.isNullOrBlank()) "（无内容）" else content

        val msg = Message(
            id = nextId++,
            role = Role.ASSISTANT,
            text = finalContent,
            reasoning = state.reasoning.takeIf { it.isNotBlank() },
            attachments = state.attachments.toList(),
            satisfaction = null,
            allId = state.allId.takeIf { it > 0L },
            knowledgeDone = state.knowledgeDone || state.knowledge.isNotBlank(),
            knowledge = state.knowledge.takeIf { it.isNotBlank() },
        )
        // After appending, the text fields of the shared state are emptied so the copy emitted
        // next does not show the answer a second time.
        _messages.value += msg

        //重设
        state.content = ""
        state.knowledge = ""
        state.reasoning = ""
        state.knowledgeDone = false
    }

    internal fun appendAssistantMessage(
        text: String,
    ) {

        val msg = Message(
            id = nextId++,
            role = Role.ASSISTANT,
            text = text,
        )

        _messages.value += msg

    }

    /**
     * 以副本形式推送当前流式状态，loading 为空时沿用 state.loading
     */
    internal fun emitCopy(state: AssistantStreamState, loading: Boolean? = null) {
        // Associates are copied into a new list, so later additions by the stream do not change a
        // snapshot already emitted. When loading is null, the state's own flag is kept.
        _streamState.value = state.copy(
            knowledge = state.knowledge,
            associates = state.associates.toMutableList(),
            loading = loading ?: state.loading,
        )
    }

    // ==== 语音播放状态 ====
    private val ttsStreamRepo = TextToVoiceStreamRepository("https://chat-api.example/")
    /**
     * Identifies the item whose audio is playing, so a second tap on the same item stops it.
     */
    private val _playingSourceKey = MutableStateFlow<Any?>(null)
    val playingSourceKey: StateFlow<Any?> = _playingSourceKey.asStateFlow()

    private val tts = TtsAudioPlayer(
        ttsStreamRepo, viewModelScope
    )

    /**
     * Tapping the item that is playing stops it; a null key never matches, so such calls always
     * start playback.
     */
    fun ttsPlayStream(context: Context, text: String, sourceKey: Any? = null) {
        // 正在播同一条：切暂停
        if (sourceKey != null && playingSourceKey.value == sourceKey) {
            tts.stop()
            _playingSourceKey.value = null
            return
        }
        // The key is cleared when playback completes, which resets the playing indicator without
        // another tap.
        tts.play(context, text, sourceKey, onComplete = { _playingSourceKey.value = null })
        _playingSourceKey.value = sourceKey
    }

    /** 打开历史会话 */
    fun openHistorySession(sessionId: String) {
        // 停止任何正在进行的流
        cancelStreaming()
        _streamState.value = null
        _messages.value = emptyList()

        // 设置当前会话id
        currentSessionId = sessionId

        // 进入历史模式，从第一页开始加载
        _isHistoryMode.value = true
        _hasMoreHistory.value = true
        historyPageNo = 1
        loadedRecordCount = 0L
        // The first page replaces the list, and later pages from loadMoreHistory are put in front
        // of it.
        viewModelScope.launch { fetchHistoryPage(prepend = false) }
    }

    /** 加载更多历史，失败时回退页码 */
    fun loadMoreHistory() {
        // Runs only in history mode, with more pages expected and no load running. The page number
        // is advanced before the fetch and taken back if the fetch fails, so a retry asks for the
        // same page.
        if (!_loadingHistory.value && _hasMoreHistory.value && _isHistoryMode.value) {
            historyPageNo++
            viewModelScope.launch {
                val ok = fetchHistoryPage(prepend = true)
                if (!ok) historyPageNo--
            }
        }
    }

    /**
     * 将一条问答记录转换为用户/助手两条消息
     */
    private fun ChatRecordVO.toMessagesWithMessageIds(
        userMsgId: Long, assistantMsgId: Long
    ): List<Message> {
        // Both messages share the record's id as allId and its satisfaction. The user message is
        // skipped when the question is blank, and the assistant message is added when either the
        // answer or the thinking text is non-blank.
        val out = ArrayList<Message>()

        // 用户问题：非空才追加
        val q = question?.takeIf { it.isNotBlank() }
        if (q != null) {
            out += Message(
                id = userMsgId,
                role = Role.USER,
                text = q,
                attachments = splitCsvUrls(questionImgUrl),
                satisfaction = chatSatisfaction,
                allId = id,
            )
        }

        val aText = answer
        val rText = thinkContent

        // 助手回复：只要有任一内容就追加
        if (!aText.isNullOrBlank() || !rText.isNullOrBlank()) {
            out += Message(
                id = assistantMsgId,
                role = Role.ASSISTANT,
                text = answer.orEmpty(),
                reasoning = rText,
                attachments = splitCsvUrls(searchResultImgUrl),
                satisfaction = chatSatisfaction,
                allId = id,
            )
        }

        return out
    }

    /**
     * 加载一页历史会话数据
     *
     * 返回 Boolean : 请求是否成功
     */
    private suspend fun fetchHistoryPage(prepend: Boolean): Boolean {
        // Without a session id nothing is requested and the call reports failure.
        val sid = currentSessionId ?: return false
        _loadingHistory.value = true
        // fold is inline, so the return inside onSuccess leaves the whole method. For that reason
        // the loading flag is cleared there as well as at the end.
        val ok = historyRepo.fetchRecords(sid, historyPageNo, historyPageSize).fold(onSuccess = {
            val (records, total) = it
            if (records.isNullOrEmpty()) {
                _hasMoreHistory.value = false
                _loadingHistory.value = false
                return true
            }

            val size = records.size
            // 按总数倒推每条记录的消息 id，保证跨页递增且互不冲突
            val msgList: List<Message> = records.flatMapIndexed { k, record ->
                val assistantMsgId =
                    total * 2L - ((historyPageNo - 1) * historyPageSize + (size - 1 - k)) * 2L
                // Ids are derived from the record's position counted from the newest record, so
                // pages loaded later get smaller ids than those already shown. For example, with
                // total = 5 and page size 1, page 1 gives assistant 10 and user 9, and page 2
                // gives assistant 8 and user 7. Within one page, the last record gets the largest
                // ids.
                val userMsgId = assistantMsgId - 1L
                record.toMessagesWithMessageIds(userMsgId, assistantMsgId)
            }

            if (prepend) {
                // Older records go in front of the messages already shown, which keeps the list in
                // time order, since earlier pages hold newer records.
                _messages.value = msgList + _messages.value
            } else {
                _messages.value = msgList
                // The next local id starts just above the largest history id. For example, total
                // = 5 gives 11, so new messages never collide with loaded ones.
                nextId = 2L * total + 1L
            }

            loadedRecordCount += size
            _hasMoreHistory.value = loadedRecordCount < total
            true
        }, onFailure = { false })
        // Cleared for success and failure alike; the return value tells loadMoreHistory whether to
        // roll the page back.
        _loadingHistory.value = false
        return ok
    }

    // ====== 输入模式与语音切换 ======
    fun toggleInputMode() {
        // 录音/播放中禁止切换
        if (_voiceState.value is VoiceState.Recording || _voiceState.value is VoiceState.Playing) return
        // Switching is refused while recording or while a recording is being recognized, since
        // both use the Recording and Playing states.
        _inputMode.value =
            if (_inputMode.value == InputMode.TEXT) InputMode.VOICE else InputMode.TEXT
    }

    // ====== 录音（Android MediaRecorder，AAC/MPEG_4）======
    private var mediaRecorder: MediaRecorder? = null
    private var recordTimerJob: Job? = null

    /**
     * The name carries the current time in milliseconds; external cache is used when available,
     * otherwise the app's internal cache directory.
     */
    private fun newTempFilePath(context: Context): String {
        val ts = System.currentTimeMillis()
        val name = "voice_$ts.m4a"
        val dir =
            context.externalCacheDirs.firstOrNull() ?: context.cacheDir
        return File(dir, name).absolutePath
    }

    fun startVoiceRecord(context: Context) {
        if (_voiceState.value is VoiceState.Recording) return
        val path = newTempFilePath(context)
        runCatching {
            // Any earlier recorder is released before a new one is created, so only one is held at
            // a time.
            mediaRecorder?.release()
            MediaRecorder().also { mediaRecorder = it }.apply {
                setAudioSource(MediaRecorder.AudioSource.MIC)
                setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                setAudioEncodingBitRate(96000)
                setAudioSamplingRate(16000)
                setOutputFile(path)
                prepare()
                start()
            }
        }.onFailure {
            Log.e("ChatVM", "startVoiceRecord error", it)
            runCatching { mediaRecorder?.release() }
            mediaRecorder = null
            // On any setup failure the recorder is dropped and the voice state stays unchanged, so
            // the UI never enters Recording.
            return
        }
        val t0 = System.currentTimeMillis()
        _voiceState.value = VoiceState.Recording(t0, 0, false, path)

        recordTimerJob?.cancel()
        // Ticks every 100 ms to update the shown duration. The loop stops by itself as soon as the
        // state is no longer Recording.
        recordTimerJob = viewModelScope.launch {
            while (true) {
                delay(100)
                val dur = System.currentTimeMillis() - t0
                val st = _voiceState.value as? VoiceState.Recording ?: break
                _voiceState.value = st.copy(durationMs = dur)
                // At about 59 s the recording finishes by itself and goes to recognition like a
                // normal release.
                if (dur >= 59_000) { // 限制 <= 60s
                    finishVoiceRecord()
                    break
                }
            }
        }
    }

    /**
     * 录音时上滑超过阈值则标记为取消
     * */
    fun updateVoiceDrag(deltaYFromPress: Float) {
        val st = _voiceState.value as? VoiceState.Recording ?: return
        // A negative delta means the finger moved up. For example, -150 marks the recording for
        // cancel and -50 clears the mark, and the state is only replaced when the mark changes.
        val willCancel = deltaYFromPress < -100f
        if (willCancel != st.willCancel) {
            _voiceState.value = st.copy(willCancel = willCancel)
        }
    }

    fun finishVoiceRecord() {
        val st = _voiceState.value as? VoiceState.Recording ?: return
        recordTimerJob?.cancel()
        recordTimerJob = null

        // stop can throw when almost nothing was recorded, so it is wrapped; release and the reset
        // of the field still run.
        runCatching { mediaRecorder?.stop() }
        runCatching { mediaRecorder?.release() }
        mediaRecorder = null

        val cancel = st.willCancel
        val file = File(st.filePath)

        if (cancel) {
            runCatching { file.delete() }
            _voiceState.value = VoiceState.Idle
            return
        }

        // 已保存录音，进入识别
        _voiceState.value = VoiceState.Playing(st.filePath)

        // Recognition runs on the IO dispatcher, and the file is deleted whatever the result. The
        // state is set and the text sent back on the main dispatcher.
        viewModelScope.launch(Dispatchers.IO) {
            val result = asrRepo.recognizeFileBlocking(file)
            runCatching { file.delete() }
            withContext(Dispatchers.Main) {
                _voiceState.value = VoiceState.Idle
                result.onSuccess { txt ->
                    val s = txt.trim()
                    // Recognized text goes through send, so it is dropped when empty or when a
                    // stream is still running.
                    if (s.isNotEmpty()) send(s) // 手指松开即发送
                }
            }
        }
    }

    private val asrRepo = TencentAsrRepository()
    private var mediaPlayer: MediaPlayer? = null
    /**
     * Stops the timer, the recorder, the player and speech playback when the ViewModel is
     * destroyed.
     */
    override fun onCleared() {
        super.onCleared()
        recordTimerJob?.cancel()
        runCatching { mediaRecorder?.release() }
        mediaRecorder = null
        runCatching { mediaPlayer?.release() }
        mediaPlayer = null
        runCatching { tts.stop() }
    }

    /** 获取当前会话 id，没有则生成一个 */
    fun ensureSessionId(): String {
        if (currentSessionId == null) currentSessionId = UUID.randomUUID().toString()
        // The id is generated lazily and reused, the same way doSend does.
        return currentSessionId!!
    }

    // =========================
    // 选择模式
    // =========================
    val selecting = MutableStateFlow(false)
    /**
     * Holds the ids of selected messages; a set, so one id is held at most once.
     */
    val selectedIds = MutableStateFlow<Set<Long>>(emptySet())

    fun enterSelect(firstId: Long? = null) {
        selecting.value = true
        // With no first id, select mode starts with nothing selected.
        selectedIds.value = firstId?.let { setOf(it) } ?: emptySet()
    }

    fun exitSelect() {
        selecting.value = false
        selectedIds.value = emptySet()
    }

    fun toggleSelect(id: Long) {
        val s = selectedIds.value.toMutableSet()
        // add returns false when the id is already there, and that case removes it, so each call
        // flips one id.
        if (!s.add(id)) s.remove(id)
        selectedIds.value = s
    }

    fun selectedMessages(): List<Message> {
        val sel = selectedIds.value
        // The result follows the order of the message list, not the order in which items were
        // selected.
        return messages.value.filter { it.id in sel }
    }


    /**
     * 所有状态统一重置函数：清空列表、流状态、其他状态/模式/游标/选择等，恢复为初始状态
     */
    fun resetAllStates() {
        // 1. 聊天核心数据
        _messages.value = emptyList()
        // Unlike newConversation, this also resets history paging, selection, input mode, voice
        // state and playback.
        _streamState.value = null
        _isStreaming.value = false
        currentSessionId = null
        nextId = 1L

        // 2. 历史会话相关
        _isHistoryMode.value = false
        _loadingHistory.value = false
        _hasMoreHistory.value = true
        historyPageNo = 1
        loadedRecordCount = 0L

        // 3. 选择模式相关
        selecting.value = false
        selectedIds.value = emptySet()

        // 4. 输入模式与语音状态
        _inputMode.value = InputMode.TEXT
        _voiceState.value = VoiceState.Idle

        // 5. TTS 播放状态
        _playingSourceKey.value = null

        // 6. 取消所有运行中的 Job 并释放资源
        runCatching { runningJob?.cancel() }
        // Jobs and media objects are released only after the state flows are reset; the running
        // stream job is cancelled directly instead of through cancelStreaming.
        runningJob = null

        runCatching { recordTimerJob?.cancel() }
        recordTimerJob = null

        runCatching { mediaRecorder?.release() }
        mediaRecorder = null

        runCatching { mediaPlayer?.release() }
        mediaPlayer = null

        runCatching { tts.stop() }
    }

    // ================== 辅助工具 ==================

    /**
     * 逗号分隔的URL字符串拆成列表
     */
    private fun splitCsvUrls(csv: String?): List<String> =
        csv?.split(',')?.map { it.trim() }?.filter { it.isNotEmpty() } ?: emptyList()

}
