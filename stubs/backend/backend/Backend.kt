// Stands in for the app's backend (https://chat-api.example/): one small HTTP server on loopback
// for the tests and the README's start. Sign-in and speech recognition are plain stand-ins; chat
// answers are computed from the question, sessions, records, satisfaction and uploads are kept in
// memory, and speech synthesis hands the text to Debian's espeak-ng.
package backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.Semaphore
import java.util.concurrent.atomic.AtomicLong
import org.json.JSONArray
import org.json.JSONObject

/**
 * Every request runs through handle on a cached thread pool, on a free loopback port that is bound
 * at construction, reported by url and answered once start runs. handle serves GET files/ straight
 * from the uploads and gives chat/stream and tts/stream their own streamed replies. Every other
 * route's data goes in a JSON envelope whose code is 0 on success; a Fail sets that code, and only
 * its 401 also becomes the HTTP status. Tokens map to mobiles and mobiles to accounts, whose
 * records change under synchronized(this). Tests start it, seed accounts or tokens, set
 * requiredUpdateUrl or sessionsHold, read smsCodes or record, then stop it.
 */
class Backend {
    data class Record(
        val id: Long, val question: String, val questionImgUrl: String, val answer: String,
        val thinkContent: String, val searchResultImgUrl: String, var chatSatisfaction: Boolean? = null,
    )

    private class Session(val id: String, val records: MutableList<Record> = mutableListOf(), var updatedAt: Long = 0)
    private class Account(val password: String?, var phoneBound: Boolean, val sessions: MutableList<Session> = mutableListOf())
    private class Fail(val code: Int, msg: String) : Exception(msg)
    private class Upload(val name: String, val mime: String, val bytes: ByteArray)

    /** The SMS codes issued, by mobile. */
    val smsCodes = ConcurrentHashMap<String, String>()

    /** When set, the update check requires an update to this download URL. */
    @Volatile var requiredUpdateUrl: String? = null

    /** When set, each session-list answer waits for one of its permits, as over a slow network. */
    @Volatile var sessionsHold: Semaphore? = null

    private val accounts = ConcurrentHashMap<String, Account>()
    private val tokens = ConcurrentHashMap<String, String>()
    private val files = ConcurrentHashMap<String, Upload>()
    private val ids = AtomicLong()
    private val pool = Executors.newCachedThreadPool()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        executor = pool
        createContext("/") { ex -> try { handle(ex) } finally { ex.close() } }
    }

    val url get() = "http://127.0.0.1:${server.address.port}/"

    fun start() = apply { server.start() }

    fun stop() {
        server.stop(0)
        pool.shutdownNow()
    }

    fun addAccount(mobile: String, password: String, phoneBound: Boolean) {
        accounts[mobile] = Account(password, phoneBound)
    }

    /** Signs mobile in directly (creating a bound account if needed) and gives its token. */
    fun tokenFor(mobile: String): String {
        accounts.getOrPut(mobile) { Account(null, true) }
        return login(mobile).getString("token")
    }

    /** A stored record (question and answer) by its id, with its satisfaction. */
    fun record(id: Long): Record? = synchronized(this) {
        accounts.values.flatMap { a -> a.sessions.flatMap { it.records } }.firstOrNull { it.id == id }
    }

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path.removePrefix("/")
        if (ex.requestMethod == "GET" && path.startsWith("files/")) {
            val f = files[path.removePrefix("files/")] ?: return ex.sendResponseHeaders(404, -1)
            ex.responseHeaders["Content-Type"] = f.mime
            ex.sendResponseHeaders(200, f.bytes.size.toLong())
            ex.responseBody.write(f.bytes)
            return
        }
        val body = ex.requestBody.readBytes()
        val multipart = ex.requestHeaders.getFirst("Content-Type").orEmpty().startsWith("multipart/")
        val p = if (multipart) emptyMap() else form(String(body))
        if (path == "chat/stream") return stream(ex, p)
        try {
            val data: Any = when (path) {
                "auth/sms" -> {
                    // No SMS is sent: the code is only printed and kept in smsCodes, which tests
                    // read to sign in, and a new request for the same mobile replaces its earlier
                    // code.
                    val code = (100000..999999).random().toString()
                    smsCodes[p.getValue("mobile")] = code
                    println("SMS code for ${p["mobile"]}: $code")
                    JSONObject()
                }
                "auth/login/sms" -> {
                    checkCode(p)
                    accounts.getOrPut(p.getValue("mobile")) { Account(null, true) }
                    login(p.getValue("mobile"))
                }
                "auth/login/password" -> {
                    val a = accounts[p["mobile"]]
                    if (a?.password == null || a.password != p["password"]) throw Fail(1, "账号或密码错误")
                    login(p.getValue("mobile"))
                }
                "auth/bind" -> {
                    val a = account(ex)
                    checkCode(p)
                    a.phoneBound = true
                    JSONObject()
                }
                "app/update" -> JSONObject().put("force", requiredUpdateUrl != null).put("url", requiredUpdateUrl ?: "")
                "chat/records" -> records(account(ex), p)
                "chat/sessions" -> { sessionsHold?.acquire(); sessions(account(ex), p) }
                "chat/satisfaction" -> synchronized(this) {
                    val id = p.getValue("allId").toLong()
                    val r = account(ex).sessions.flatMap { it.records }.firstOrNull { it.id == id } ?: throw Fail(1, "记录不存在")
                    r.chatSatisfaction = p["satisfaction"]?.toBoolean()
                    JSONObject()
                }
                "file/upload" -> {
                    account(ex)
                    val f = part(ex, body)
                    val key = "${ids.incrementAndGet()}-${f.name}"
                    files[key] = f
                    JSONObject().put("url", url + "files/" + URLEncoder.encode(key, "UTF-8").replace("+", "%20"))
                }
                "asr/recognize" -> {
                    account(ex)
                    // A plain stand-in: the "recognised" text tells what audio it received.
                    JSONObject().put("text", "一段${part(ex, body).bytes.size}字节的语音")
                }
                "tts/stream" -> return speak(ex, p)
                else -> throw Fail(404, "没有这个接口")
            }
            reply(ex, 200, JSONObject().put("code", 0).put("msg", "").put("data", data))
        } catch (e: Exception) {
            val code = (e as? Fail)?.code ?: 500
            reply(ex, if (code == 401) 401 else 200, JSONObject().put("code", code).put("msg", e.message ?: e.toString()))
        }
    }

    private fun reply(ex: HttpExchange, status: Int, json: JSONObject) {
        val bytes = json.toString().toByteArray()
        ex.responseHeaders["Content-Type"] = "application/json; charset=utf-8"
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }

    private fun form(s: String): Map<String, String> = s.split('&').filter { '=' in it }.associate {
        URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
    }

    /** The multipart part named "file". */
    private fun part(ex: HttpExchange, body: ByteArray): Upload {
        val boundary = ex.requestHeaders.getFirst("Content-Type").substringAfter("boundary=").trim('"')
        val s = String(body, Charsets.ISO_8859_1)
        for (piece in s.split("--$boundary")) {
            val head = String(piece.substringBefore("\r\n\r\n").toByteArray(Charsets.ISO_8859_1))
            if (!head.contains("name=\"file\"")) continue
            val name = head.substringAfter("filename=\"", "file").substringBefore('"')
            val mime = head.substringAfter("Content-Type:", "application/octet-stream").trim().substringBefore("\r\n")
            return Upload(name, mime, piece.substringAfter("\r\n\r\n").removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1))
        }
        throw Fail(1, "缺少文件")
    }

    private fun checkCode(p: Map<String, String>) {
        if (p["code"].isNullOrEmpty() || smsCodes[p["mobile"]] != p["code"]) throw Fail(1, "验证码错误")
        smsCodes.remove(p["mobile"])
    }

    private fun login(mobile: String): JSONObject {
        val token = UUID.randomUUID().toString()
        tokens[token] = mobile
        // The refresh token is a fresh random value that is stored nowhere, so no route here
        // accepts it; only a token kept in tokens signs requests in.
        return JSONObject().put("token", token).put("refreshToken", UUID.randomUUID().toString())
            .put("phoneBound", accounts.getValue(mobile).phoneBound)
    }

    private fun accountOrNull(ex: HttpExchange): Account? =
        tokens[ex.requestHeaders.getFirst("Authorization").orEmpty().removePrefix("Bearer ")]?.let { accounts[it] }

    private fun account(ex: HttpExchange) = accountOrNull(ex) ?: throw Fail(401, "未登录")

    private fun page(pageNo: Int, pageSize: Int, n: Int) = ((pageNo - 1) * pageSize).coerceAtMost(n) until (pageNo * pageSize).coerceAtMost(n)

    private fun records(a: Account, p: Map<String, String>) = synchronized(this) {
        val list = a.sessions.firstOrNull { it.id == p["sessionId"] }?.records.orEmpty()
        // Page 1 is the newest pageSize records; each page is sent oldest first.
        val fromNewest = list.reversed().slice(page(p.getValue("pageNo").toInt(), p.getValue("pageSize").toInt(), list.size))
        JSONObject().put("total", list.size).put("records", JSONArray(fromNewest.reversed().map { r ->
            JSONObject().put("id", r.id).put("question", r.question).put("questionImgUrl", r.questionImgUrl)
                .put("answer", r.answer).put("thinkContent", r.thinkContent)
                .put("searchResultImgUrl", r.searchResultImgUrl).put("chatSatisfaction", r.chatSatisfaction ?: JSONObject.NULL)
        }))
    }

    private fun sessions(a: Account, p: Map<String, String>) = synchronized(this) {
        val kw = p["keyword"].orEmpty().trim()
        val found = a.sessions.sortedByDescending { it.records.last().id }
            .filter { s -> s.records.any { kw in it.question || kw in it.answer } }
        JSONObject().put("total", found.size).put("list", JSONArray(found.slice(page(p.getValue("pageNo").toInt(), p.getValue("pageSize").toInt(), found.size)).map { s ->
            JSONObject().put("sessionId", s.id).put("title", s.records.first().question)
                .put("lastAnswer", s.records.last().answer).put("updatedAt", s.updatedAt)
        }))
    }

    /** Streams the answer to the question as "data: {json}" events, then stores it as a record. */
    private fun stream(ex: HttpExchange, p: Map<String, String>) {
        ex.responseHeaders["Content-Type"] = "text/event-stream; charset=utf-8"
        ex.sendResponseHeaders(200, 0)
        val out = ex.responseBody
        fun send(type: String, vararg kv: Pair<String, Any>) {
            // Each event, errors included, waits a fixed 150 ms before it is written and flushed,
            // so the app sees the answer arrive in stages.
            Thread.sleep(150)
            out.write("data: ${JSONObject(mapOf("type" to type, *kv))}\n\n".toByteArray())
            out.flush()
        }
        val a = accountOrNull(ex)
        val q = p["question"].orEmpty().trim()
        val sid = p["sessionId"].orEmpty()
        when {
            a == null -> return send("error", "msg" to "未登录")
            q.isEmpty() -> return send("error", "msg" to "问题不能为空")
            sid.isEmpty() -> return send("error", "msg" to "缺少会话 id")
        }
        val words = q.split(Regex("[\\s，。？！,.?!]+")).filter { it.isNotEmpty() }
        val think = "问题共 ${q.length} 个字，分成 ${words.size} 段，逐段作答。"
        val answer = "**${q}** 共 ${q.length} 个字，${words.size} 段：\n" +
            words.joinToString("\n") { "- $it（${it.length} 个字，倒过来是「${it.reversed()}」）" }
        val images = p["fileUrls"].orEmpty()
        val id = ids.incrementAndGet()
        try {
            send("knowledge", "text" to "知识库里与「${words.first()}」相关的条目：${words.size} 条")
            send("reasoning", "text" to think)
            answer.chunked((answer.length + 2) / 3).forEach { send("content", "text" to it, "id" to id) }
            if (images.isNotBlank()) send("images", "urls" to images)
            send("associate", "text" to words.joinToString("\n") { "「$it」是什么意思？" })
            synchronized(this) {
                val s = a!!.sessions.firstOrNull { it.id == sid } ?: Session(sid).also { a.sessions += it }
                s.records += Record(id, q, images, answer, think, images)
                s.updatedAt = System.currentTimeMillis()
            }
            send("done")
        } catch (_: IOException) {
            // The app stopped the stream: the unfinished answer is not kept.
        }
    }

    /** Streams espeak-ng's WAV of the text, chunk by chunk as a speech service would. */
    private fun speak(ex: HttpExchange, p: Map<String, String>) {
        account(ex)
        val proc = ProcessBuilder("espeak-ng", "-v", "cmn", "--stdout", p["text"].orEmpty()).start()
        ex.responseHeaders["Content-Type"] = "audio/wav"
        ex.sendResponseHeaders(200, 0)
        try {
            proc.inputStream.use { input ->
                val buf = ByteArray(4096)
                while (true) {
                    val n = input.readNBytes(buf, 0, buf.size)
                    if (n <= 0) break
                    ex.responseBody.write(buf, 0, n)
                    ex.responseBody.flush()
                    Thread.sleep(50)
                }
            }
        } catch (_: IOException) {
        } finally {
            proc.destroy()
        }
    }
}
