package com.prirotia.XiaoKa.api

import org.json.JSONObject

/** One question and its answer, as the backend keeps them. */
data class ChatRecordVO(
    val id: Long?,
    val question: String?,
    val questionImgUrl: String?,
    val answer: String?,
    val thinkContent: String?,
    val searchResultImgUrl: String?,
    val chatSatisfaction: Boolean?,
)

/** One of the signed-in user's sessions; updatedAt in epoch milliseconds. */
data class ChatSessionVO(val sessionId: String, val title: String, val lastAnswer: String, val updatedAt: Long)

class ChatHistoryRepository(private val baseUrl: String = Api.BASE_URL) {
    /**
     * Page pageNo of the session's records, page 1 the newest, each page oldest first; with the
     * total count of records.
     */
    suspend fun fetchRecords(sessionId: String, pageNo: Int, pageSize: Int): Result<Pair<List<ChatRecordVO>?, Long>> =
        Api.post("chat/records", Api.form("sessionId" to sessionId, "pageNo" to pageNo, "pageSize" to pageSize), baseUrl)
            .map { d -> d.optJSONArray("records")?.let { a -> List(a.length()) { a.getJSONObject(it).toRecord() } } to d.optLong("total") }

    /** Page pageNo of the sessions whose text holds keyword (all for a blank one), newest first, with their total. */
    suspend fun fetchSessions(pageNo: Int, pageSize: Int, keyword: String): Result<Pair<List<ChatSessionVO>, Long>> =
        Api.post("chat/sessions", Api.form("pageNo" to pageNo, "pageSize" to pageSize, "keyword" to keyword), baseUrl)
            .map { d ->
                val a = d.getJSONArray("list")
                List(a.length()) {
                    val o = a.getJSONObject(it)
                    ChatSessionVO(o.getString("sessionId"), o.getString("title"), o.getString("lastAnswer"), o.getLong("updatedAt"))
                } to d.getLong("total")
            }

    private fun JSONObject.toRecord() = ChatRecordVO(
        id = if (isNull("id")) null else getLong("id"),
        question = str("question"),
        questionImgUrl = str("questionImgUrl"),
        answer = str("answer"),
        thinkContent = str("thinkContent"),
        searchResultImgUrl = str("searchResultImgUrl"),
        chatSatisfaction = if (isNull("chatSatisfaction")) null else getBoolean("chatSatisfaction"),
    )
}
