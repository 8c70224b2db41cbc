/*
 * Holds the app's live view of tasks, devices, socket state and errors as LiveData, and fills it
 * from the REST client, the bundled mock data or the Room cache. init must run first: it sets the
 * context, preferences, notifier and database, then loads cached snapshots on a background thread.
 * Refresh and command methods make blocking API calls on the caller's thread, post the results and
 * queue cache writes on the single I/O executor. Socket messages also go through that executor,
 * where handleWs acks them and hands task updates to mergeTask, which rebuilds the list on the
 * main thread. A failed refresh sets offlineMode and fills any empty list with mock data.
 */
package com.beldarex.app.data

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.MutableLiveData
import com.beldarex.app.BuildConfig
import com.beldarex.app.data.db.AppDatabase
import com.beldarex.app.data.db.CachedDeviceEntity
import com.beldarex.app.data.db.CachedTaskEntity
import com.beldarex.app.notify.Notifier
import java.io.IOException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Single source of truth for tasks and devices. Owns the REST client + WebSocket and a
 * Room-backed cache, and exposes the current state as LiveData objects.
 */
object Repo {

    /**
     * Set only in init; any member that needs it before init throws, because the property is
     * lateinit.
     */
    private lateinit var appContext: Context

    // When true, the UI is driven from the bundled mock data instead of the network.
    var useMock = BuildConfig.USE_MOCK

    val tasks = MutableLiveData<List<Task>>(emptyList())
    val devices = MutableLiveData<List<Device>>(emptyList())
    val online = MutableLiveData(false)          // WebSocket connectivity
    val offlineMode = MutableLiveData(false)     // REST or WebSocket failed
    val error = MutableLiveData<String>()

    /**
     * A getter, so each access builds a new Api; the token lambda is read when a request is made,
     * so a token change needs no rebuild here.
     */
    private val api: Api get() = Api(BuildConfig.API_BASE) { Prefs.token }
    /**
     * Replaced by startWs and cleared by stopWs; handleWs reads it to ack, so an ack after stopWs
     * does nothing.
     */
    private var ws: WsClient? = null
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * One thread serialises cache writes and socket messages, so each lands in the order it was
     * submitted, and the refetches that pushes start stay off the main thread.
     */
    private val ioExecutor: ExecutorService = Executors.newSingleThreadExecutor()

    // Room-backed snapshot store for tasks and devices.
    lateinit var db: AppDatabase
        /**
         * Assigned only in init, so loadCache and the cache writers depend on init having run.
         */
        private set

    /**
     * Prefs is set up before anything below reads Prefs.token or the notify flags; the cache load
     * runs off the main thread, and runCatching drops any failure so startup goes on with empty
     * lists.
     */
    fun init(context: Context) {
        appContext = context.applicationContext
        Prefs.init(appContext)
        Notifier.init(appContext)
        db = AppDatabase.get(appContext)
        // Pre-populate in-memory state from cache for the offline-first experience.
        Thread { runCatching { loadCache() } }.start()
    }

    private fun loadCache() {
        // Rows whose JSON no longer parses are skipped, not deleted.
        val tasks = db.cache().tasks().mapNotNull { e ->
            runCatching { TaskParser.parse(JSONObject(e.json)) }.getOrNull()
        }
        // An empty cache posts nothing, so the initial emptyList stays in place.
        if (tasks.isNotEmpty()) Repo.tasks.postValue(tasks)
        val devs = db.cache().devices().mapNotNull { e ->
            runCatching { DeviceParser.parse(JSONObject(e.json)) }.getOrNull()
        }
        if (devs.isNotEmpty()) Repo.devices.postValue(devs)
    }

    private fun cacheTasks(list: List<Task>) {
        // Writes go through the single-thread executor, so two writes for the same task land in
        // the order they were queued.
        ioExecutor.execute { cacheTasksSync(list) }
    }

    private fun cacheDevices(list: List<Device>) {
        ioExecutor.execute { cacheDevicesSync(list) }
    }

    private fun cacheTasksSync(list: List<Task>) {
        val entities = list.map { t ->
            CachedTaskEntity(
                task_id = t.task_id,
                status = t.status,
                updated_at = t.updated_at,
                json = JSONObject().apply {
                    // These keys match what loadCache feeds back into TaskParser, so a key dropped
                    // here is missing after a restart.
                    put("task_id", t.task_id); put("user_id", t.user_id); put("device_id", t.device_id)
                    put("title", t.title); put("instruction", t.instruction); put("tool", t.tool)
                    put("status", t.status); put("phase", t.phase); put("progress", t.progress)
                    put("workdir", t.workdir); put("created_at", t.created_at); put("started_at", t.started_at)
                    put("finished_at", t.finished_at); put("updated_at", t.updated_at)
                    t.confirmation?.let { put("confirmation", JSONObject().put("confirm_id", it.confirm_id)
                        .put("prompt", it.prompt).put("timeout_at", it.timeout_at)
                        .put("options", JSONArray(it.options)).put("source", it.source)) }
                    // A null error_code or error_message is stored as an empty string.
                    t.result?.let { put("result", JSONObject().put("verdict", it.verdict)
                        .put("confidence", it.confidence).put("summary", it.summary)
                        .put("verified_at", it.verified_at).put("error_code", it.error_code ?: "")
                        .put("error_message", it.error_message ?: "")) }
                    put("artifacts", JSONArray().apply {
                        t.artifacts.forEach { a ->
                            put(JSONObject().put("artifact_id", a.artifact_id).put("name", a.name)
                                .put("size", a.size).put("mime", a.mime).put("download_url", a.download_url)
                                .put("previewable", a.previewable).put("updated_at", a.updated_at))
                        }
                    })
                }.toString(),
            )
        }
        db.cache().upsertTasks(entities)
    }

    private fun cacheDevicesSync(list: List<Device>) {
        val entities = list.map { d ->
            CachedDeviceEntity(
                device_id = d.device_id,
                updated_at = System.currentTimeMillis(),
                json = JSONObject().apply {
                    put("device_id", d.device_id); put("name", d.name); put("os", d.os)
                    put("os_version", d.os_version); put("agent_version", d.agent_version)
                    put("online", d.online); put("last_seen_at", d.last_seen_at); put("bound_at", d.bound_at)
                }.toString(),
            )
        }
        db.cache().upsertDevices(entities)
    }

    // ---- WebSocket lifecycle ----

    fun startWs() {
        // With no token it returns early and leaves any existing socket as it is.
        if (Prefs.token.isBlank()) return
        // The old client is disconnected first so two sockets never feed the same listener.
        ws?.disconnect()
        ws = WsClient(BuildConfig.WS_URL, { Prefs.token }, object : WsClient.Listener {
            override fun onOpen() { online.postValue(true); offlineMode.postValue(false) }
            override fun onClosed(reason: String) { online.postValue(false); offlineMode.postValue(true) }
            // Messages are moved off the socket's callback thread onto ioExecutor, which keeps
            // their order.
            override fun onMessage(msg: WsMessage) { ioExecutor.execute { handleWs(msg) } }
        }).also { it.connect() }
    }
    fun stopWs() { ws?.disconnect(); ws = null }

    private fun handleWs(msg: WsMessage) {
        // The ack is sent before the payload is checked, so a message with a bad payload is still
        // acknowledged; it needs both a seq and ack_required.
        msg.seq?.let { if (msg.ack_required) ws?.ack(it) }
        when (msg.type) {
            "task.status" -> {
                // A payload without a task object ends handling; message types not listed here are
                // ignored.
                val t = msg.payload["task"] as? JSONObject ?: return
                val task = TaskParser.parse(t)
                mergeTask(task)
                notifyIfNeeded(task)
            }
            "task.confirm" -> {
                val tid = msg.payload["task_id"] as? String ?: return
                val c = msg.payload["confirmation"] as? JSONObject
                val prompt = c?.optString("prompt") ?: ""
                if (Prefs.notifyConfirm) Notifier.notifyConfirm(tid, prompt)
                // refreshTask swallows its own failure, so a failed refetch leaves the list as it
                // was.
                refreshTask(tid)
            }
            "device.state" -> refreshDevices()
            "error" -> error.postValue((msg.payload["message"] as? String) ?: "服务端错误")
        }
    }

    private fun notifyIfNeeded(task: Task) {
        // Each status has its own preference flag; UNKNOWN shares the alert flag with FAILED.
        when (task.statusEnum) {
            TaskStatus.SUCCESS -> if (Prefs.notifyDone) Notifier.notifyDone(task)
            TaskStatus.FAILED -> if (Prefs.notifyAlert) Notifier.notifyAlert(task)
            TaskStatus.UNKNOWN -> if (Prefs.notifyAlert) Notifier.notifyUnknown(task)
            TaskStatus.AWAITING_CONFIRM -> if (Prefs.notifyConfirm) Notifier.notifyConfirm(task.task_id, task.confirmation?.prompt ?: "")
            else -> {}
        }
    }

    // Merges run one after another on the main thread, each on the list the last one set, so
    // back-to-back updates are not lost to a value still waiting to be posted.
    private fun mergeTask(updated: Task) { mainHandler.post {
        val current = (tasks.value ?: emptyList()).toMutableList()
        val idx = current.indexOfFirst { it.task_id == updated.task_id }
        // Example: list [A at 5, B at 3] and an update of B at 9 gives [A, B] after replacement,
        // then [B, A] after the sort; a new task is added at the front, but the sort decides its
        // final place.
        if (idx >= 0) current[idx] = updated else current.add(0, updated)
        tasks.value = current.sortedByDescending { it.updated_at }
        // Only the merged task is cached; the rest of the list may hold mock data from fallback.
        cacheTasks(listOf(updated))
    } }

    // ---- REST ----

    fun refreshDevices() {
        // In mock mode the cache is not written and offlineMode is left as it is.
        if (useMock) { devices.postValue(Mock.devices); return }
        try { val d = api.devices(); devices.postValue(d); cacheDevices(d) }
        catch (e: Exception) { fallback(e) }
    }

    fun refreshTasks(status: String? = null) {
        if (useMock) { tasks.postValue(Mock.tasks()); offlineMode.postValue(false); return }
        // Only a successful fetch clears offlineMode; refreshDevices never clears it.
        try { val t = api.tasks(status); tasks.postValue(t); cacheTasks(t); offlineMode.postValue(false) }
        catch (e: Exception) { fallback(e) }
    }

    private fun fallback(e: Exception) {
        offlineMode.postValue(true); error.postValue(e.message ?: "网络异常")
        // Mock data is added only where a list is empty, so real cached or fetched entries are
        // kept.
        if ((tasks.value ?: emptyList()).isEmpty()) tasks.postValue(Mock.tasks())
        if ((devices.value ?: emptyList()).isEmpty()) devices.postValue(Mock.devices)
    }

    /**
     * The in-memory list is checked first; in mock mode an unknown id throws
     * NoSuchElementException, and otherwise API errors reach the caller.
     */
    fun task(taskId: String): Task =
        (tasks.value ?: emptyList()).firstOrNull { it.task_id == taskId }
            ?: if (useMock) Mock.tasks().first { it.task_id == taskId } else api.task(taskId)

    fun events(taskId: String): List<TaskEvent> =
        try { if (useMock) Mock.events(taskId) else api.events(taskId) } catch (e: Exception) { Mock.events(taskId) }
    fun logs(taskId: String): List<LogLine> =
        try { if (useMock) Mock.logs(taskId) else api.logs(taskId) } catch (e: Exception) { Mock.logs(taskId) }

    @Throws(IOException::class, JSONException::class)
    fun createTask(deviceId: String, tool: String, instruction: String, workdir: String, expected: List<String>, timeout: Int): Task {
        if (useMock) {
            val now = System.currentTimeMillis()
            // The mock title is the first 24 characters of the instruction.
            val t = Task(task_id = Mock.newTaskId(), device_id = deviceId, title = instruction.take(24), instruction = instruction, tool = tool, status = TaskStatus.PENDING.wire, workdir = workdir, created_at = now, updated_at = now)
            mergeTask(t); return t
        }
        val artifacts = JSONArray().apply {
            // Blank paths are dropped; each remaining path gets the same fixed minimum size,
            // format and must-change rule.
            expected.filter { it.isNotBlank() }.forEach { put(JSONObject().put("path", it).put("min_size", 100).put("format", "code").put("must_change", true)) }
        }
        val body = JSONObject().put("device_id", deviceId).put("tool", tool).put("instruction", instruction).put("workdir", workdir)
            .put("completion_policy", JSONObject().put("timeout_seconds", timeout).put("expected_artifacts", artifacts))
        // The created task is merged right away, without waiting for a socket push.
        val t = api.createTask(body); mergeTask(t); return t
    }

    @Throws(IOException::class, JSONException::class)
    fun command(taskId: String, command: String, text: String = "") {
        // Mock transitions: "pause" gives PAUSED, "terminate" gives FAILED and any other command
        // gives RUNNING.
        if (useMock) { mergeTask(task(taskId).copy(status = when (command) { "pause" -> TaskStatus.PAUSED.wire; "terminate" -> TaskStatus.FAILED.wire; else -> TaskStatus.RUNNING.wire }, updated_at = System.currentTimeMillis())); return }
        // An API error is thrown before the refetch; a failed refetch is ignored.
        api.command(taskId, command, text); refreshTask(taskId)
    }

    fun confirm(taskId: String, confirmId: String, decision: String, text: String = "") {
        // "reject" fails the task and any other decision resumes it; the pending confirmation is
        // cleared either way.
        if (useMock) { mergeTask(task(taskId).copy(status = if (decision == "reject") TaskStatus.FAILED.wire else TaskStatus.RUNNING.wire, confirmation = null, updated_at = System.currentTimeMillis())); return }
        api.confirm(taskId, confirmId, decision, text); refreshTask(taskId)
    }

    /**
     * Merges only on success, so callers never see an error from this refetch.
     */
    private fun refreshTask(taskId: String) { runCatching { api.task(taskId) }.onSuccess { mergeTask(it) } }

    @Throws(IOException::class, JSONException::class)
    fun bindDevice(code: String, totp: String): Device = api.bindDevice(code, totp)
    @Throws(IOException::class, JSONException::class)
    fun unbindDevice(deviceId: String, totp: String) { if (!useMock) api.unbindDevice(deviceId, totp); refreshDevices() }
    fun renameDevice(deviceId: String, name: String) { if (!useMock) api.renameDevice(deviceId, name); refreshDevices() }

    @Throws(IOException::class, JSONException::class)
    fun remoteStart(deviceId: String): String = if (useMock) "模拟会话已请求（mock）" else "已请求远程桌面：session=%s".format(api.remoteStart(deviceId).optString("session_id"))
    @Throws(IOException::class, JSONException::class)
    fun remoteStop(deviceId: String, sessionId: String) { if (!useMock) api.remoteStop(deviceId, sessionId) }

    /**
     * Every failure is turned into returned text carrying the exception message, so callers cannot
     * tell an error from content by exception.
     */
    fun downloadText(urlPath: String): String = try { api.downloadText(urlPath) } catch (e: Exception) {
        "下载失败：${e.message}\n\n（Mock 环境示例内容）\n# 产物示例\n\n这是 HUWO MVP 的示例文件内容。"
    }
}
