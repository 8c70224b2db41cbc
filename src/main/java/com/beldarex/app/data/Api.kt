/*
 * Wraps the backend HTTP API with one shared OkHttp client: each public method builds its request
 * through call, which adds a bearer header from tokenProvider when auth is wanted and the token is
 * not blank, runs it synchronously, and returns the parsed JSON envelope. Callers then read the
 * envelope's code field, where 0 means success and "data" holds the payload; otherwise they throw
 * ApiException with the code and message. The data helper does this check for generic payloads,
 * and list endpoints read data.items through parseList. execute() blocks the calling thread until
 * the response or a timeout.
 */
package com.beldarex.app.data

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.TimeUnit

/** REST client for the backend HTTP API. Request bodies are JSON. */
class Api(private val baseUrl: String, private val tokenProvider: () -> String) {

    /**
     * code holds either the HTTP status, when the body was blank, or the envelope's own code.
     */
    class ApiException(val code: Int, msg: String) : RuntimeException(msg)

    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()
    private val jsonType = "application/json; charset=utf-8".toMediaType()

    /**
     * A method outside the four handled ones leaves the builder at its default GET.
     */
    private fun call(method: String, path: String, body: JSONObject? = null, withAuth: Boolean = true): JSONObject {
        val b = Request.Builder().url(baseUrl.trimEnd('/') + path)
        if (withAuth) {
            val t = tokenProvider()
            if (t.isNotBlank()) b.addHeader("Authorization", "Bearer $t")
        }
        when (method) {
            "GET" -> b.get()
            "POST" -> b.post((body?.toString() ?: "{}").toRequestBody(jsonType))
            "PATCH" -> b.patch((body?.toString() ?: "{}").toRequestBody(jsonType))
            "DELETE" -> b.delete()
        }
        client.newCall(b.build()).execute().use { resp ->
            val text = resp.body?.string() ?: ""
            // A 2xx response with a blank body is not caught here and reaches JSONObject(""),
            // which throws JSONException.
            if (!resp.isSuccessful && text.isBlank()) throw ApiException(resp.code, "HTTP ${resp.code}")
            // A non-JSON body throws JSONException rather than ApiException.
            val json = JSONObject(text)
            // A missing code reads as -1, so an envelope without code on a non-2xx response
            // throws.
            val code = json.optInt("code", -1)
            // 业务错误同时返回 code!=0 与 非2xx HTTP 时，取 message 抛出
            if (code != 0 && !resp.isSuccessful) throw ApiException(code, json.optString("message"))
            // The envelope is returned when either side reports success, e.g. HTTP 200 with code
            // 1001, so each caller still checks code.
            return json
        }
    }

    /**
     * With T = Any? the payload is discarded and only code matters; with a non-null T, a missing
     * or differently typed data fails at the cast.
     */
    private inline fun <reified T> data(method: String, path: String, body: JSONObject? = null): T {
        val j = call(method, path, body)
        if (j.optInt("code", -1) == 0) return j.opt("data") as T
        throw ApiException(j.optInt("code"), j.optString("message"))
    }

    // ---- auth ----
    fun login(account: String, password: String): String {
        val j = call("POST", "/auth/login", JSONObject().put("account", account).put("password", password), withAuth = false)
        // optInt defaults to 0 here, so a 2xx envelope without code counts as success and
        // getJSONObject then throws if data is missing.
        if (j.optInt("code") == 0) return j.getJSONObject("data").getString("token")
        throw ApiException(j.optInt("code"), j.optString("message"))
    }

    fun loginByCode(phone: String, code: String): String {
        val j = call("POST", "/auth/sms/verify", JSONObject().put("phone", phone).put("code", code), withAuth = false)
        if (j.optInt("code") == 0) return j.getJSONObject("data").getString("token")
        throw ApiException(j.optInt("code"), j.optString("message"))
    }

    fun sendSms(phone: String) {
        val j = call("POST", "/auth/sms/send", JSONObject().put("phone", phone), withAuth = false)
        // Any nonzero code, including one from a 2xx response, is raised.
        if (j.optInt("code") != 0) throw ApiException(j.optInt("code"), j.optString("message"))
    }

    // ---- devices ----
    fun devices(): List<Device> {
        val j = call("GET", "/devices")
        // A missing data or items yields an empty list instead of an error.
        val arr = j.optJSONObject("data")?.optJSONArray("items") ?: JSONArray()
        return parseList(arr, DeviceParser::parse)
    }

    fun bindDevice(code: String, totp: String): Device {
        val j = call("POST", "/devices/bind", JSONObject().put("bind_code", code).put("totp_code", totp))
        if (j.optInt("code") == 0) return DeviceParser.parse(j.getJSONObject("data").getJSONObject("device"))
        throw ApiException(j.optInt("code"), j.optString("message"))
    }

    fun renameDevice(deviceId: String, name: String): Device {
        val j = data<JSONObject>("PATCH", "/devices/$deviceId", JSONObject().put("name", name))
        return DeviceParser.parse(j)
    }

    fun unbindDevice(deviceId: String, totp: String) {
        // Only success matters; the returned payload is ignored.
        data<Any?>("POST", "/devices/$deviceId/unbind", JSONObject().put("totp_code", totp))
    }

    fun remoteStart(deviceId: String): JSONObject {
        // The envelope code is not checked, so a 2xx error envelope without a data object fails
        // with JSONException.
        return call("POST", "/devices/$deviceId/remote/start", JSONObject()).getJSONObject("data")
    }

    fun remoteStop(deviceId: String, sessionId: String) {
        data<Any?>("POST", "/devices/$deviceId/remote/stop", JSONObject().put("session_id", sessionId))
    }

    // ---- tasks & logs ----
    fun tasks(status: String? = null, since: Long = 0): List<Task> {
        // Page size is fixed at 50; e.g. tasks("running", 1700) requests
        // "/tasks?size=50&status=running&since=1700".
        var p = "/tasks?size=50"
        if (!status.isNullOrBlank()) p += "&status=$status"
        // A since of zero or below is left out entirely.
        if (since > 0) p += "&since=$since"
        val arr = call("GET", p).optJSONObject("data")?.optJSONArray("items") ?: JSONArray()
        return parseList(arr, TaskParser::parse)
    }

    /**
     * As with remoteStart, success depends only on data being present.
     */
    fun task(taskId: String): Task = TaskParser.parse(call("GET", "/tasks/$taskId").getJSONObject("data"))

    fun events(taskId: String, afterSeq: Int = 0): List<TaskEvent> {
        val arr = call("GET", "/tasks/$taskId/events?after_seq=$afterSeq")
            .optJSONObject("data")?.optJSONArray("items") ?: JSONArray()
        // A blank status becomes null, level defaults to "info", and ts comes from created_at.
        return parseList(arr) { o ->
            TaskEvent(
                event_seq = o.optInt("event_seq"),
                task_id = o.optString("task_id"),
                type = o.optString("type"),
                status = o.optString("status").ifBlank { null },
                phase = o.optString("phase"),
                progress = o.optInt("progress"),
                message = o.optString("message"),
                level = o.optString("level", "info"),
                ts = o.optLong("created_at"),
            )
        }
    }

    fun logs(taskId: String, sinceSeq: Int = 0): List<LogLine> {
        val arr = call("GET", "/tasks/$taskId/logs?since_seq=$sinceSeq")
            .optJSONObject("data")?.optJSONArray("items") ?: JSONArray()
        // Fields absent from an entry fall back to empty strings or 0, except level.
        return parseList(arr) { o ->
            LogLine(
                task_id = o.optString("task_id"), seq_no = o.optInt("seq_no"),
                level = o.optString("level", "info"), message = o.optString("message"),
                source = o.optString("source"), ts = o.optLong("created_at"),
            )
        }
    }

    fun createTask(req: JSONObject): Task {
        val j = call("POST", "/tasks", req)
        // req is sent unchanged, so its fields must already match the server's names.
        if (j.optInt("code") == 0) return TaskParser.parse(j.getJSONObject("data"))
        throw ApiException(j.optInt("code"), j.optString("message"))
    }

    fun command(taskId: String, command: String, text: String = "") {
        // text is always sent, as an empty string when not given.
        val j = call("POST", "/tasks/$taskId/command", JSONObject().put("command", command).put("text", text))
        if (j.optInt("code") != 0) throw ApiException(j.optInt("code"), j.optString("message"))
    }

    fun confirm(taskId: String, confirmId: String, decision: String, text: String = "") {
        val j = call("POST", "/tasks/$taskId/confirm",
            JSONObject().put("confirm_id", confirmId).put("decision", decision).put("text", text))
        // decision and text are passed through as given.
        if (j.optInt("code") != 0) throw ApiException(j.optInt("code"), j.optString("message"))
    }

    /** 以去掉 /api/v1 后缀的 baseUrl 为前缀下载文本（带令牌）。 */
    fun downloadText(urlPath: String): String {
        val b = Request.Builder().url(baseUrl.trimEnd('/').removeSuffix("/api/v1") + urlPath)
        val t = tokenProvider()
        if (t.isNotBlank()) b.addHeader("Authorization", "Bearer $t")
        client.newCall(b.get().build()).execute().use {
            // Unlike call, the body is never parsed as JSON, and any non-2xx status throws.
            if (!it.isSuccessful) throw ApiException(it.code, "HTTP ${it.code}")
            return it.body?.string() ?: ""
        }
    }

    /**
     * Entries that are not JSON objects are skipped, so [obj, 5, obj] maps to two items.
     */
    private fun <T> parseList(arr: JSONArray, mapper: (JSONObject) -> T): List<T> =
        (0 until arr.length()).mapNotNull { arr.optJSONObject(it)?.let(mapper) }
}
