/*
 * Shows one task's detail screen: it reads the task id from the launching intent, fetches the
 * task, its events and its logs from Repo on the IO dispatcher, and draws them on the main thread.
 * A LiveData observer on Repo.tasks draws the task again whenever the shared list holds an entry
 * with the same id. The button handlers send confirm decisions, commands or remote-desktop
 * requests through Repo, then fetch again. The last drawn task is kept in current, and decide and
 * toggleRemote read it, so they only have data once render has run.
 */
package com.beldarex.app.ui

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import com.beldarex.app.data.Repo
import com.beldarex.app.data.Task
import com.beldarex.app.data.TaskStatus
import com.beldarex.app.databinding.ActivityTaskDetailBinding
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class TaskDetailActivity : AppCompatActivity() {

    private lateinit var binding: ActivityTaskDetailBinding
    private lateinit var taskId: String
    private var current: Task? = null

    // non-null while a remote-desktop session is considered open
    private var remoteSession: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityTaskDetailBinding.inflate(layoutInflater)
        setContentView(binding.root)
        taskId = intent.getStringExtra("task_id") ?: ""

        binding.toolbar.setNavigationOnClickListener { finish() }

        binding.recyclerArtifacts.layoutManager = LinearLayoutManager(this)
        binding.recyclerTimeline.layoutManager = LinearLayoutManager(this)
        binding.recyclerLogs.layoutManager = LinearLayoutManager(this)

        // observe the shared task list so updates re-render this view
        Repo.tasks.observe(this) { list ->
            list.find { it.task_id == taskId }?.let { t -> render(t) }
        }

        binding.btnApprove.setOnClickListener { decide("approve") }
        binding.btnReject.setOnClickListener { decide("reject") }
        binding.btnReply.setOnClickListener { decide("text", binding.etReply.text.toString()) }
        binding.btnContinue.setOnClickListener { sendCommand("continue", binding.etFollowUp.text.toString()) }
        binding.btnPause.setOnClickListener { sendCommand("pause") }
        binding.btnTerminate.setOnClickListener { sendCommand("terminate") }
        binding.btnRemote.setOnClickListener { toggleRemote() }

        // The first fetch is needed because the observer only draws the task; the timeline and log
        // adapters are set only in refresh.
        refresh()
    }

    private fun refresh(): Job = lifecycleScope.launch(Dispatchers.IO) {
        // If Repo.task throws or returns null, the coroutine ends quietly, so nothing is drawn and
        // events and logs are not fetched.
        val t = runCatching { Repo.task(taskId) }.getOrNull() ?: return@launch
        val events = Repo.events(taskId)
        val logs = Repo.logs(taskId)
        // Views may only be touched on the main thread, so results gathered on IO are handed over
        // here.
        withContext(Dispatchers.Main) {
            render(t)
            binding.recyclerTimeline.adapter = TimelineAdapter(events)
            binding.recyclerLogs.adapter = LogAdapter(logs)
        }
    }

    /**
     * Starts refresh from a main-thread coroutine; refresh itself switches its work to IO.
     */
    private fun reloadAsync(): Job = lifecycleScope.launch(Dispatchers.Main) { refresh() }

    private fun render(t: Task) {
        current = t
        val statusEnum = t.statusEnum

        // With a blank title, the first 30 characters of the instruction stand in, so a
        // 50-character instruction shows only its first 30.
        binding.tvTitle.text = t.title.ifBlank { t.instruction.take(30) }
        binding.tvStatus.text = statusEnum.label
        binding.tvStatus.setTextColor(ContextCompat.getColor(this, statusEnum.color))
        binding.tvInstruction.text = t.instruction
        binding.progress.progress = t.progress
        // Confidence keeps two decimals in the default locale, so 0.876 shows as 0.88; without a
        // result the field is cleared.
        binding.tvConfidence.text = t.result?.let {
            "置信度 %.2f".format(it.confidence)
        } ?: ""
        binding.tvMeta.text =
            "设备：${t.device_id}　工具：${t.tool}　工作目录：${t.workdir}\n" +
            "创建：${fmt(t.created_at)}　更新：${fmt(t.updated_at)}"

        // verdict trace
        binding.tvVerdict.text = t.result?.verdict_trace?.let { vt ->
            buildString {
                // Writes one header line, then one line per level; trim() drops the trailing line
                // break from the last appendLine. Without a trace the summary is shown, and the
                // placeholder text when there is no result or summary.
                appendLine("判定结果：${vt.decided_status}　理由：${vt.reason}")
                vt.levels.forEach { lv ->
                    appendLine("· ${lv.level}：${lv.verdict} — ${lv.detail}")
                }
            }.trim()
        } ?: (t.result?.summary ?: "尚未产生终态判定")

        // artifacts — preview / download
        binding.recyclerArtifacts.adapter = ArtifactAdapter(
            t.artifacts,
            { url -> openPreview(url) },
            { url -> download(url) }
        )

        // confirmation block
        val cf = t.confirmation
        // The card needs both a confirmation object and the AWAITING_CONFIRM status; either one
        // alone hides it.
        if (cf != null && statusEnum == TaskStatus.AWAITING_CONFIRM) {
            binding.cardConfirm.visibility = View.VISIBLE
            binding.tvConfirmPrompt.text = cf.prompt
        } else binding.cardConfirm.visibility = View.GONE

        // Only pause, continue and terminate depend on a terminal status; approve, reject, reply
        // and remote stay enabled.
        val terminal = statusEnum.isTerminal
        binding.btnPause.isEnabled = !terminal
        binding.btnContinue.isEnabled = !terminal
        binding.btnTerminate.isEnabled = !terminal
    }

    /**
     * The confirm id comes from the last drawn task, and an empty id is sent when it has no
     * confirmation.
     */
    private fun decide(decision: String, text: String = ""): Job = lifecycleScope.launch(Dispatchers.IO) {
        runCatching {
            val cid = current?.confirmation?.confirm_id ?: ""
            Repo.confirm(taskId, cid, decision, text)
        }.onFailure { e -> withContext(Dispatchers.Main) { toast("操作失败：${e.message}") } }
        // Runs after success or failure alike, so the screen always fetches the server's state
        // again.
        withContext(Dispatchers.Main) { reloadAsync() }
    }

    private fun sendCommand(cmd: String, text: String = ""): Job = lifecycleScope.launch(Dispatchers.IO) {
        runCatching { Repo.command(taskId, cmd, text) }
            .onFailure { e -> withContext(Dispatchers.Main) { toast("操作失败：${e.message}") } }
        withContext(Dispatchers.Main) { reloadAsync() }
    }

    private fun toggleRemote() {
        // Taps are ignored until a task has been drawn, since the device id comes from current.
        val did = current?.device_id ?: return
        lifecycleScope.launch(Dispatchers.IO) {
            val msg = if (remoteSession == null) {
                remoteSession = "current"
                // The string returned by remoteStart becomes the toast text; on failure a fixed
                // message is shown instead.
                runCatching { Repo.remoteStart(did) }.getOrElse { "远程桌面请求失败" }
            } else {
                remoteSession = null
                // Any failure when stopping is dropped, and the same closing message is shown
                // either way.
                runCatching { Repo.remoteStop(did, "current") }
                "已结束远程桌面会话"
            }
            withContext(Dispatchers.Main) { toast(msg) }
        }
    }

    private fun openPreview(url: String) {
        lifecycleScope.launch(Dispatchers.IO) {
            val body = Repo.downloadText(url)
            withContext(Dispatchers.Main) {
                // The downloaded text is passed to PreviewActivity as the content extra.
                startActivity(Intent(this@TaskDetailActivity, PreviewActivity::class.java).putExtra("content", body))
            }
        }
    }

    private fun download(url: String) {
        // downloads currently open in the preview screen
        openPreview(url)
    }

    private fun toast(s: String) = Toast.makeText(this, s, Toast.LENGTH_SHORT).show()
    /**
     * A timestamp of zero or below shows as a dash; other values are read as epoch milliseconds
     * and formatted in the default locale and time zone.
     */
    private fun fmt(ts: Long): String =
        if (ts <= 0) "-" else SimpleDateFormat("MM-dd HH:mm:ss", Locale.getDefault()).format(Date(ts))
}
