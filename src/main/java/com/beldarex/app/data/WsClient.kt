/*
 * Keeps one authenticated WebSocket to the server open for the app. connect builds a socket from
 * url and a fresh token, and the socket's open callback sends the auth frame and starts a
 * 20-second ping loop. Each incoming text frame is parsed into a WsMessage and handed to the
 * Listener on the main thread. Failure or close reports to the Listener and schedules a reconnect
 * with capped, jittered backoff. disconnect sets the stopped flag that connect, the ping loop and
 * the reconnect timer all check.
 */
package com.beldarex.app.data

import android.os.Handler
import android.os.Looper
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject
import java.util.concurrent.TimeUnit

/** WebSocket 客户端：鉴权首帧 + 指数退避重连 + 20s ping。onMessage 已切回主线程。 */
class WsClient(
    private val url: String,
    private val tokenProvider: () -> String,
    private val listener: Listener,
) {
    interface Listener {
        fun onOpen()
        fun onMessage(msg: WsMessage)
        fun onClosed(reason: String)
    }

    /**
     * A read timeout of 0 disables it, so a quiet socket is not dropped, while OkHttp's own
     * protocol pings detect dead links.
     */
    private val client = OkHttpClient.Builder()
        .readTimeout(0, TimeUnit.MILLISECONDS)
        .pingInterval(20, TimeUnit.SECONDS)
        .build()
    /**
     * Listener callbacks, pings and reconnect timers all run on the main thread through this
     * handler.
     */
    private val handler = Handler(Looper.getMainLooper())
    private var ws: WebSocket? = null
    private var attempt = 0
    private var stopped = false

    fun connect() {
        stopped = false
        val token = tokenProvider()
        // With a blank token or url this returns without a socket and schedules no retry.
        if (token.isBlank() || url.isBlank()) return
        val req = Request.Builder().url(url).build()
        ws = client.newWebSocket(req, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                attempt = 0
                // Set here too: newWebSocket may not have returned yet, and auth must go on this socket.
                ws = webSocket
                // The token captured at connect time goes out as the first frame.
                send("auth", mapOf("token" to token, "role" to "app"))
                handler.post { listener.onOpen() }
                schedulePing()
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                val msg = parse(text)
                handler.post { listener.onMessage(msg) }
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                handler.post {
                    listener.onClosed(t.message ?: "连接失败")
                    scheduleReconnect()
                }
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                handler.post {
                    listener.onClosed(reason)
                    scheduleReconnect()
                }
            }
        })
    }

    private fun schedulePing() {
        val tick = object : Runnable {
            override fun run() {
                if (stopped) return
                send("ping", emptyMap())
                // Reposts itself, so the loop runs every 20 seconds until stopped is set.
                handler.postDelayed(this, 20_000)
            }
        }
        handler.postDelayed(tick, 20_000)
    }

    private fun scheduleReconnect() {
        if (stopped) return
        attempt += 1
        // Delay doubles per attempt and caps at 30 seconds plus up to 500 ms jitter: attempt 1
        // gives 2000 ms, and attempt 5 gives 32000, capped to 30000.
        val backoff = minOf(30_000L, 1_000L shl minOf(attempt, 5)) + (0..500).random()
        handler.postDelayed({ if (!stopped) connect() }, backoff)
    }

    fun send(type: String, payload: Map<String, Any>, ackRequired: Boolean = false) {
        val p = JSONObject()
        payload.forEach { (k, v) -> p.put(k, v) }
        val root = JSONObject().apply {
            put("type", type)
            put("ts", System.currentTimeMillis())
            put("ack_required", ackRequired)
            put("payload", p)
        }
        // With no socket the frame is dropped; nothing is queued.
        ws?.send(root.toString())
    }

    fun ack(seq: Int) {
        // Unlike send, an ack carries no ts or ack_required field.
        val root = JSONObject().put("type", "ack").put("payload", JSONObject().put("seq", seq).put("ok", true))
        ws?.send(root.toString())
    }

    fun disconnect() {
        stopped = true
        // 1000 is the normal-closure code.
        ws?.close(1000, "user logout")
        ws = null
    }

    companion object {
        fun parse(text: String): WsMessage {
            return try {
                val o = JSONObject(text)
                val p = o.optJSONObject("payload")
                val map = mutableMapOf<String, Any>()
                // A missing or non-object payload leaves the map empty.
                p?.keys()?.let { keys ->
                    while (keys.hasNext()) {
                        val k = keys.next()
                        map[k] = p.opt(k)
                    }
                }
                WsMessage(
                    type = o.optString("type"),
                    seq = if (o.has("seq")) o.optInt("seq") else null,
                    ts = o.optLong("ts"),
                    ack_required = o.optBoolean("ack_required", false),
                    payload = map,
                )
            } catch (e: Exception) {
                // Malformed JSON yields a default message typed "unknown" instead of throwing.
                WsMessage(type = "unknown")
            }
        }
    }
}
