// Stand-in for the backend that the app talks to (Api.kt over REST, WsClient.kt over the socket).
// The real backend dispatches tasks to desktop agents on other machines, so it is not rebuilt: this
// one listens on 127.0.0.1 only (okhttp's MockWebServer), keeps its state in memory, computes every
// answer from what it was sent, and lets a run play the desktop agent's part (addAgent, setOnline,
// progress, ask, finish), each pushed over the socket as the backend would push it.
package com.beldarex.stub

import java.net.InetAddress
import okhttp3.HttpUrl
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject

class Backend(
    /** The one user: account and password for /auth/login, and the second code for bind and unbind. */
    val account: String = System.getProperty("stub.account", "demo"),
    val password: String = System.getProperty("stub.password", "demo123"),
    val totp: String = System.getProperty("stub.totp", "135790"),
) {
    private var server = MockWebServer()
    private var port = 0
    private val tokens = mutableSetOf<String>()
    private val smsCodes = mutableMapOf<String, String>()
    private val waiting = mutableMapOf<String, JSONObject>()   // bind code -> the agent's device
    val devices = linkedMapOf<String, JSONObject>()
    val tasks = linkedMapOf<String, JSONObject>()
    private val events = mutableMapOf<String, JSONArray>()
    private val logs = mutableMapOf<String, JSONArray>()
    private val files = mutableMapOf<String, String>()
    private val sockets = mutableListOf<WebSocket>()
    /** Every frame the app sent over the socket: auth, ping, ack. */
    val received = mutableListOf<JSONObject>()
    private var seq = 0
    private var ids = 0

    fun start(port: Int) {
        this.port = port
        server = MockWebServer()
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = handle(request)
        }
        server.start(InetAddress.getByName("127.0.0.1"), port)
    }

    @Synchronized fun reset() {
        listOf(tokens, smsCodes.keys, waiting.keys, devices.keys, tasks.keys, events.keys, logs.keys, files.keys, received).forEach { it.clear() }
        sockets.clear()
    }

    // ---- REST ----

    @Synchronized private fun handle(r: RecordedRequest): MockResponse {
        val url = r.requestUrl!!
        if (url.encodedPath == "/ws") return MockResponse().withWebSocketUpgrade(socket)
        val p = url.encodedPath.removePrefix("/api/v1/").split('/')
        val text = r.body.readUtf8()
        val body = if (text.isBlank()) JSONObject() else JSONObject(text)
        if (p[0] == "auth") return auth(p.drop(1).joinToString("/"), body)
        if (r.getHeader("Authorization")?.removePrefix("Bearer ") !in tokens) return fail(401, 40100, "未登录或令牌已失效")
        val m = r.method ?: "GET"
        return when (p[0]) {
            "devices" -> when {
                p.size == 1 && m == "GET" -> ok(JSONObject().put("items", JSONArray(devices.values)))
                p.getOrNull(1) == "bind" -> bind(body)
                else -> devices[p[1]]?.let { device(it, p.drop(2).joinToString("/"), m, body) } ?: fail(404, 40401, "设备不存在")
            }
            "tasks" -> when {
                p.size == 1 && m == "GET" -> list(url)
                p.size == 1 && m == "POST" -> create(body)
                else -> tasks[p[1]]?.let { task(it, p.getOrNull(2), url, body) } ?: fail(404, 40402, "任务不存在")
            }
            "files" -> files[p.getOrNull(1)]?.let { MockResponse().setBody(it) } ?: fail(404, 40403, "文件不存在")
            else -> fail(404, 40400, "接口不存在")
        }
    }

    private fun auth(what: String, b: JSONObject): MockResponse = when (what) {
        "login" -> if (b.optString("account") == account && b.optString("password") == password) token()
            else fail(401, 40101, "账号或密码错误")
        "sms/send" -> if (b.optString("phone").isBlank()) fail(400, 40001, "手机号不能为空")
            else { smsCodes[b.getString("phone")] = "123456"; ok(JSONObject()) }
        "sms/verify" -> if (smsCodes[b.optString("phone")]?.equals(b.optString("code")) == true) token()
            else fail(401, 40102, "验证码错误")
        else -> fail(404, 40400, "接口不存在")
    }

    private fun token(): MockResponse {
        val t = "tok_" + (++ids) + "_" + System.nanoTime()
        tokens += t
        return ok(JSONObject().put("token", t))
    }

    private fun bind(b: JSONObject): MockResponse {
        if (b.optString("totp_code") != totp) return fail(403, 40301, "二次验证码错误")
        val d = waiting.remove(b.optString("bind_code")) ?: return fail(404, 40402, "绑定码无效或已过期")
        d.put("bound_at", System.currentTimeMillis())
        devices[d.getString("device_id")] = d
        return ok(JSONObject().put("device", d))
    }

    private fun device(d: JSONObject, action: String, m: String, b: JSONObject): MockResponse = when {
        action == "" && m == "PATCH" -> ok(d.put("name", b.optString("name").ifBlank { d.optString("name") }))
        action == "unbind" -> if (b.optString("totp_code") != totp) fail(403, 40301, "二次验证码错误")
            else { devices.remove(d.getString("device_id")); ok(JSONObject()) }
        action == "remote/start" -> if (!d.optBoolean("online")) fail(409, 40901, "设备离线")
            else ok(JSONObject().put("session_id", "rdp_" + (++ids)).put("device_id", d.getString("device_id")))
        action == "remote/stop" -> ok(JSONObject().put("session_id", b.optString("session_id")))
        else -> fail(404, 40400, "接口不存在")
    }

    private fun list(url: HttpUrl): MockResponse {
        val status = url.queryParameter("status")
        val since = url.queryParameter("since")?.toLongOrNull() ?: 0
        val size = url.queryParameter("size")?.toIntOrNull() ?: 20
        val items = tasks.values.filter { (status == null || it.optString("status") == status) && it.optLong("updated_at") >= since }
            .sortedByDescending { it.optLong("updated_at") }.take(size)
        return ok(JSONObject().put("items", JSONArray(items)))
    }

    private fun create(b: JSONObject): MockResponse {
        val dev = devices[b.optString("device_id")] ?: return fail(400, 40002, "设备不存在或未绑定")
        val instruction = b.optString("instruction")
        if (instruction.isBlank()) return fail(400, 40003, "任务指令不能为空")
        val now = System.currentTimeMillis()
        val id = "tsk_" + (++ids)
        val t = JSONObject().put("task_id", id).put("user_id", account).put("device_id", dev.getString("device_id"))
            .put("title", instruction.take(24)).put("instruction", instruction).put("tool", b.optString("tool", "codebuddy"))
            .put("status", "pending").put("phase", "已创建").put("progress", 0).put("workdir", b.optString("workdir"))
            .put("completion_policy", b.optJSONObject("completion_policy") ?: JSONObject())
            .put("artifacts", JSONArray()).put("created_at", now).put("updated_at", now)
        tasks[id] = t; events[id] = JSONArray(); logs[id] = JSONArray()
        change(t, "task.created", "任务已创建")
        return ok(t)
    }

    private fun task(t: JSONObject, action: String?, url: HttpUrl, b: JSONObject): MockResponse {
        val id = t.getString("task_id")
        return when (action) {
            null -> ok(t)
            "events" -> after(events.getValue(id), "event_seq", url.queryParameter("after_seq"))
            "logs" -> after(logs.getValue(id), "seq_no", url.queryParameter("since_seq"))
            "command" -> {
                val status = when (b.optString("command")) { "pause" -> "paused"; "continue" -> "running"; "terminate" -> "failed"; else -> return fail(400, 40004, "未知指令") }
                t.put("status", status)
                change(t, "task.command", b.optString("text").ifBlank { b.optString("command") })
                ok(JSONObject())
            }
            "confirm" -> {
                val c = t.optJSONObject("confirmation") ?: return fail(409, 40902, "没有待确认的问题")
                if (c.optString("confirm_id") != b.optString("confirm_id")) return fail(400, 40005, "确认编号不匹配")
                val status = when (b.optString("decision")) { "approve", "text" -> "running"; "reject" -> "failed"; else -> return fail(400, 40006, "未知决定") }
                t.remove("confirmation")
                t.put("status", status)
                change(t, "task.confirmed", b.optString("text").ifBlank { b.optString("decision") })
                ok(JSONObject())
            }
            else -> fail(404, 40400, "接口不存在")
        }
    }

    private fun after(arr: JSONArray, key: String, from: String?): MockResponse {
        val n = from?.toIntOrNull() ?: 0
        val items = (0 until arr.length()).map { arr.getJSONObject(it) }.filter { it.optInt(key) > n }
        return ok(JSONObject().put("items", JSONArray(items)))
    }

    /** Adds an event for the task's new state and pushes it as task.status. */
    private fun change(t: JSONObject, type: String, message: String) {
        val now = System.currentTimeMillis()
        t.put("updated_at", now)
        val ev = events.getValue(t.getString("task_id"))
        ev.put(JSONObject().put("event_seq", ev.length() + 1).put("task_id", t.getString("task_id")).put("type", type)
            .put("status", t.optString("status")).put("phase", t.optString("phase")).put("progress", t.optInt("progress"))
            .put("message", message).put("level", "info").put("created_at", now))
        push("task.status", JSONObject().put("task", t))
    }

    private fun ok(data: JSONObject) = MockResponse().setHeader("Content-Type", "application/json")
        .setBody(JSONObject().put("code", 0).put("message", "ok").put("data", data).put("ts", System.currentTimeMillis()).toString())

    private fun fail(http: Int, code: Int, message: String) = MockResponse().setResponseCode(http)
        .setHeader("Content-Type", "application/json")
        .setBody(JSONObject().put("code", code).put("message", message).put("data", JSONObject.NULL).put("ts", System.currentTimeMillis()).toString())

    // ---- socket ----

    private val socket = object : WebSocketListener() {
        override fun onMessage(webSocket: WebSocket, text: String) {
            val f = runCatching { JSONObject(text) }.getOrElse { JSONObject() }
            synchronized(this@Backend) {
                received += f
                if (webSocket !in sockets) {
                    // The first frame must be auth with a token this backend issued.
                    if (f.optString("type") == "auth" && f.optJSONObject("payload")?.optString("token") in tokens) sockets += webSocket
                    else webSocket.close(4001, "unauthorized")
                }
            }
        }
        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            synchronized(this@Backend) { sockets -= webSocket }
            webSocket.close(1000, null)
        }
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            synchronized(this@Backend) { sockets -= webSocket }
        }
    }

    @Synchronized fun push(type: String, payload: JSONObject) {
        val frame = JSONObject().put("type", type).put("seq", ++seq).put("ts", System.currentTimeMillis())
            .put("ack_required", true).put("payload", payload).toString()
        sockets.forEach { it.send(frame) }
    }

    @Synchronized fun connected() = sockets.size

    /** Drops every open connection, as a network loss would: the server restarts on its port, its state kept. */
    fun dropSockets() {
        synchronized(this) { sockets.clear() }
        server.shutdown()
        start(port)
    }

    fun pushError(message: String) = push("error", JSONObject().put("message", message))

    // ---- the desktop agent's part ----

    /** An agent waiting to be bound with this bind code; gives its device id. */
    @Synchronized fun addAgent(bindCode: String, name: String, online: Boolean = true): String {
        val id = "dev_" + (++ids)
        waiting[bindCode] = JSONObject().put("device_id", id).put("user_id", account).put("name", name).put("os", "Windows")
            .put("os_version", "10.0.22631").put("agent_version", "0.1.0").put("online", online)
            .put("last_seen_at", System.currentTimeMillis()).put("capabilities", JSONArray(listOf("codebuddy", "rustdesk")))
        return id
    }

    @Synchronized fun setOnline(deviceId: String, online: Boolean, suspended: Boolean = false) {
        val d = devices.getValue(deviceId).put("online", online).put("suspended", suspended).put("last_seen_at", System.currentTimeMillis())
        push("device.state", JSONObject().put("device", d))
    }

    @Synchronized fun progress(taskId: String, phase: String, progress: Int, vararg lines: String) {
        val t = tasks.getValue(taskId).put("status", "running").put("phase", phase).put("progress", progress)
        val l = logs.getValue(taskId)
        lines.forEach { l.put(JSONObject().put("task_id", taskId).put("seq_no", l.length() + 1).put("level", "info").put("message", it).put("source", "stdout").put("created_at", System.currentTimeMillis())) }
        change(t, "task.progress", phase)
    }

    /** Asks the user a question; gives the confirmation's id. */
    @Synchronized fun ask(taskId: String, prompt: String): String {
        val c = JSONObject().put("confirm_id", "cfm_" + (++ids)).put("prompt", prompt)
            .put("options", JSONArray(listOf("approve", "reject", "text"))).put("timeout_at", System.currentTimeMillis() + 600_000).put("source", "agent")
        tasks.getValue(taskId).put("status", "awaiting_confirm").put("confirmation", c).put("updated_at", System.currentTimeMillis())
        push("task.confirm", JSONObject().put("task_id", taskId).put("confirmation", c))
        return c.getString("confirm_id")
    }

    /** Ends the task with the verdict (success, failed or unknown) and the files it produced (name -> text). */
    @Synchronized fun finish(taskId: String, verdict: String, confidence: Double, summary: String, levels: Map<String, String>, reason: String, produced: Map<String, String> = emptyMap()) {
        val now = System.currentTimeMillis()
        val arts = JSONArray()
        produced.forEach { (name, text) ->
            val aid = "art_" + (++ids)
            files[aid] = text
            arts.put(JSONObject().put("artifact_id", aid).put("name", name).put("path", name).put("size", text.toByteArray().size)
                .put("mime", "text/plain").put("previewable", true).put("download_url", "/api/v1/files/$aid/download").put("updated_at", now))
        }
        val trace = JSONObject().put("decided_status", verdict).put("reason", reason)
            .put("levels", JSONArray(levels.map { (k, v) -> JSONObject().put("level", k).put("verdict", v).put("detail", "") }))
        val result = JSONObject().put("verdict", verdict).put("confidence", confidence).put("summary", summary)
            .put("verified_at", now).put("verified_levels", JSONObject(levels)).put("verdict_trace", trace)
        val t = tasks.getValue(taskId)
        if (verdict == "success") t.put("progress", 100)
        t.put("status", verdict).put("phase", summary).put("result", result).put("artifacts", arts).put("finished_at", now)
        change(t, "task.finished", summary)
    }

    companion object {
        /** The one stand-in of a run, on the port the setting stub.port gives. */
        val shared: Backend by lazy { Backend().apply { start(System.getProperty("stub.port", "18931").toInt()) } }
    }
}
