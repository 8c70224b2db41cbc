/*
 * Exercises the task screens end to end against the backend, which plays the desktop agent. It
 * covers the new-task form's refusals and the request it sends, and the detail screen's status,
 * progress, logs, timeline and confirmation card. It also covers the command and remote desktop
 * buttons, and a finished task's files opened in the preview screen. The detail helper opens the
 * detail screen with the task id in the task_id extra, and lastEvent reads the newest event
 * message Repo holds for that task.
 */
package com.beldarex.app

import android.content.Intent
import android.view.View
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.beldarex.app.data.Prefs
import com.beldarex.app.data.Repo
import com.beldarex.app.ui.NewTaskActivity
import com.beldarex.app.ui.PreviewActivity
import com.beldarex.app.ui.TaskDetailActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Jobs 6–8: a new task, the task's detail, the task's files. */
class TaskFlowTest : AppTest() {

    private fun detail(id: String) = open(TaskDetailActivity::class.java, Intent(app, TaskDetailActivity::class.java).putExtra("task_id", id))
    private fun lastEvent(id: String) = Repo.events(id).last().message

    @Test fun newTaskIsRefusedWithoutInstructionOrDeviceThenReachesTheBackend() {
        signIn()
        val none = open(NewTaskActivity::class.java)
        // The instruction is checked before the device, so the device toast appears only once an
        // instruction is filled in.
        none.click(R.id.btnSubmit)
        assertEquals("请输入任务指令", toast())
        none.findViewById<TextView>(R.id.etInstruction).text = "补充单元测试"
        none.click(R.id.btnSubmit)
        assertEquals("请先绑定设备", toast())

        val dev = bound("PC-1")
        val form = open(NewTaskActivity::class.java)
        // The timeout field starts at 1800, the same default the parser gives timeout_seconds.
        assertEquals("1800", form.findViewById<TextView>(R.id.tvTimeout).text)
        waitFor("device list") { form.findViewById<Spinner>(R.id.spinnerDevice).adapter?.count == 1 }
        // Tool index 3 must be sent as cursor.
        form.findViewById<Spinner>(R.id.spinnerTool).setSelection(3)
        form.findViewById<TextView>(R.id.etInstruction).text = "补充单元测试"
        form.findViewById<TextView>(R.id.etWorkdir).text = "D:\\code\\demo"
        // The blank entry between the commas is dropped, so exactly two expected artifacts are
        // sent, as asserted below.
        form.findViewById<TextView>(R.id.etArtifacts).text = "tests/test_user.py, ,README.md"
        form.click(R.id.btnSubmit)
        waitFor("sent") { toast()?.startsWith("任务已下发") == true }
        val t = backend.tasks.values.single()
        assertEquals(dev, t.getString("device_id"))
        assertEquals("cursor", t.getString("tool"))
        assertEquals("补充单元测试", t.getString("instruction"))
        assertEquals("D:\\code\\demo", t.getString("workdir"))
        val policy = t.getJSONObject("completion_policy")
        assertEquals(1800, policy.getInt("timeout_seconds"))
        val expected = policy.getJSONArray("expected_artifacts")
        assertEquals(listOf("tests/test_user.py", "README.md"), (0 until expected.length()).map { expected.getJSONObject(it).getString("path") })
        // A successful submit closes the form.
        assertTrue(form.isFinishing)
    }

    @Test fun taskDetailShowsStateAndSendsDecisionsCommandsAndRemoteDesktop() {
        signIn()
        Repo.startWs()
        waitFor("socket") { backend.connected() == 1 }
        val id = newTask(bound("PC-1"), "优化慢查询").task_id
        // Progress sets the task to running with this phase, 45 and two log lines. Ask then sets
        // awaiting_confirm without touching progress, so the screen shows the question with
        // progress still at 45.
        backend.progress(id, "分析 SQL", 45, "读取慢日志", "生成索引建议")
        backend.ask(id, "允许执行 ALTER TABLE？")
        waitFor("question merged") { Repo.tasks.value!!.any { it.confirmation != null } }

        val d = detail(id)
        val status = d.findViewById<TextView>(R.id.tvStatus)
        val card = d.findViewById<View>(R.id.cardConfirm)
        waitFor("logs") { d.findViewById<RecyclerView>(R.id.recyclerLogs).adapter?.itemCount == 2 }
        assertEquals("等待用户确认", status.text)
        assertEquals(45, d.findViewById<ProgressBar>(R.id.progress).progress)
        assertEquals("允许执行 ALTER TABLE？", d.findViewById<TextView>(R.id.tvConfirmPrompt).text)
        assertEquals(View.VISIBLE, card.visibility)
        // There are two timeline entries, task.created from create and task.progress from
        // progress, because ask records no event.
        assertEquals(2, d.findViewById<RecyclerView>(R.id.recyclerTimeline).adapter!!.itemCount)
        // There is no result yet, so the verdict line shows the text for no verdict.
        assertEquals("尚未产生终态判定", d.findViewById<TextView>(R.id.tvVerdict).text)

        d.click(R.id.btnApprove)
        waitFor("approved") { status.text == "执行中" && card.visibility == View.GONE }
        // When no text is sent, the backend uses the decision as the event message, so approve
        // appears here.
        assertEquals("approve", lastEvent(id))

        backend.ask(id, "需要同时修改测试吗？")
        waitFor("second question") { card.visibility == View.VISIBLE }
        d.findViewById<TextView>(R.id.etReply).text = "是的，一起改"
        d.click(R.id.btnReply)
        waitFor("replied") { status.text == "执行中" && card.visibility == View.GONE }
        // A typed reply is sent as text, and the backend makes that text the event message.
        assertEquals("是的，一起改", lastEvent(id))

        d.click(R.id.btnPause)
        waitFor("paused") { status.text == "暂停" }
        d.findViewById<TextView>(R.id.etFollowUp).text = "继续并补充注释"
        d.click(R.id.btnContinue)
        waitFor("continued") { status.text == "执行中" }
        // Continue carries the follow-up text, which becomes the event message.
        assertEquals("继续并补充注释", lastEvent(id))
        d.click(R.id.btnTerminate)
        waitFor("terminated") { status.text == "失败" }
        // After terminate the task is failed, and the pause button is disabled.
        assertFalse(d.findViewById<View>(R.id.btnPause).isEnabled)

        // The same button starts and then stops remote desktop. The backend refuses a start with
        // 409 when the device is offline, so the bound device must be online here.
        d.click(R.id.btnRemote)
        waitFor("remote on") { toast()?.startsWith("已请求远程桌面：session=rdp_") == true }
        d.click(R.id.btnRemote)
        waitFor("remote off") { toast() == "已结束远程桌面会话" }
    }

    @Test fun filesOfATaskOpenTheirTextInThePreviewScreen() {
        signIn()
        val id = newTask(bound("PC-1"), "翻译 README").task_id
        val text = "# Demo\nEnglish text"
        // The backend stores the text under a new artifact id and lists it with previewable true
        // and a download URL under files.
        backend.finish(id, "success", 0.92, "已完成翻译", mapOf("process" to "pass", "artifact" to "pass"), "三级校验全部通过", mapOf("README.en.md" to text))
        Repo.refreshTasks(); idle()

        val d = detail(id)
        val files = d.findViewById<RecyclerView>(R.id.recyclerArtifacts)
        waitFor("files") { files.adapter?.itemCount == 1 }
        assertEquals("置信度 0.92", d.findViewById<TextView>(R.id.tvConfidence).text)
        assertTrue(d.findViewById<TextView>(R.id.tvVerdict).text.startsWith("判定结果：success　理由：三级校验全部通过\n· process：pass"))
        val row = files.row(0)
        assertEquals("README.en.md", row.findViewById<TextView>(R.id.tvName).text)
        var opened: Intent? = null
        // Preview and download both start the preview screen, carrying the file's text in the
        // content extra.
        for (button in listOf(R.id.btnPreview, R.id.btnDownload)) {
            row.findViewById<View>(button).performClick()
            waitFor("preview opened") { shadowOf(d).peekNextStartedActivity() != null }
            opened = shadowOf(d).nextStartedActivity
            assertEquals(text, opened.getStringExtra("content"))
        }
        val preview = open(PreviewActivity::class.java, opened)
        assertEquals(text, preview.findViewById<TextView>(R.id.tvContent).text.toString())

        // With a token the backend never issued, the files endpoint answers 401. The preview
        // screen still opens, but its content is the failure text.
        Prefs.token = "expired"
        row.findViewById<View>(R.id.btnPreview).performClick()
        waitFor("refused download") { shadowOf(d).peekNextStartedActivity() != null }
        assertTrue(shadowOf(d).nextStartedActivity.getStringExtra("content")!!.startsWith("下载失败：HTTP 401"))
    }
}
