/*
 * Checks the rules that the screens and the data layer rest on. It covers the defaults TaskParser
 * fills in, exact status matching and the four list tabs, parsing of socket text, and how API
 * refusals become ApiException. It also covers how pushed tasks are merged and cached, the mock
 * mode's status changes, scan results on the bind screen, and what a failed refresh does to lists
 * already shown. Most tests set or drive Repo's shared values (tasks, devices, offlineMode,
 * error), either directly or through the backend, and then read them back.
 */
package com.beldarex.app

import android.app.Activity
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.beldarex.app.data.Api
import com.beldarex.app.data.Mock
import com.beldarex.app.data.Prefs
import com.beldarex.app.data.Repo
import com.beldarex.app.data.Task
import com.beldarex.app.data.TaskParser
import com.beldarex.app.data.TaskStatus
import com.beldarex.app.data.WsClient
import com.beldarex.app.ui.BindDeviceActivity
import com.beldarex.app.ui.MainActivity
import com.google.android.material.tabs.TabLayout
import com.google.zxing.client.android.Intents
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** The rules and error paths that the jobs rest on. */
class RulesTest : AppTest() {

    /**
     * An empty object must still give a usable task: status falls back to the PENDING wire value
     * and tool to codebuddy, while confirmation, result and completion_policy stay null rather
     * than being built empty.
     */
    @Test fun taskParserFillsDefaultsForMissingFields() {
        val bare = TaskParser.parse(JSONObject("{}"))
        assertEquals(TaskStatus.PENDING.wire, bare.status)
        assertEquals("codebuddy", bare.tool)
        assertNull(bare.confirmation); assertNull(bare.result); assertNull(bare.completion_policy)

        // Nested objects that are present but sparse get filled in. An empty verification_levels
        // list is replaced by three default levels, a null exit_code and an empty error_code both
        // become null, the number 1 under verified_levels becomes the string "1", and the artifact
        // entry that is not an object is dropped.
        val t = TaskParser.parse(JSONObject("""{"completion_policy":{"verification_levels":[]},
            "result":{"exit_code":null,"error_code":"","verified_levels":{"process":1}},"artifacts":[1,{"name":"a.md"}]}"""))
        val policy = t.completion_policy!!
        assertEquals(listOf("process", "artifact", "semantic"), policy.verification_levels)
        assertEquals(1800, policy.timeout_seconds)
        assertEquals(120, policy.heartbeat_timeout_seconds)
        assertEquals("success_partial", policy.on_inconclusive)
        val r = t.result!!
        assertNull(r.exit_code); assertNull(r.error_code)
        // A missing confidence comes out as NaN, not 0.
        assertTrue(r.confidence.isNaN())
        assertEquals(mapOf("process" to "1"), r.verified_levels)
        assertEquals(listOf("a.md"), t.artifacts.map { it.name })
        // An artifact with no previewable field counts as previewable.
        assertTrue(t.artifacts.single().previewable)
        // Unlike a null exit_code, an exit code of 0 must stay 0, so the parser must not treat 0
        // as missing.
        assertEquals(0, TaskParser.parse(JSONObject("""{"result":{"exit_code":0}}""")).result!!.exit_code)
    }

    @Test fun statusIsMatchedExactlyAndTheFourTabsFilterByIt() {
        // Matching is case-sensitive: the upper-case name and null both give UNKNOWN rather than
        // throwing.
        assertEquals(TaskStatus.UNKNOWN, TaskStatus.of("RUNNING"))
        assertEquals(TaskStatus.UNKNOWN, TaskStatus.of(null))
        assertEquals(TaskStatus.AWAITING_CONFIRM, TaskStatus.of("awaiting_confirm"))
        // Makes one task per status, titled by its wire value, plus one with status "odd" that
        // matches no status, so each tab's contents can be read off the titles.
        Repo.tasks.value = (TaskStatus.values().map { it.wire } + "odd").map { Task(task_id = it, title = it, status = it) }
        val main = open(MainActivity::class.java)
        val tabs = main.findViewById<TabLayout>(R.id.tabs)
        val list = main.findViewById<RecyclerView>(R.id.recycler)
        // Tabs in order are active, awaiting confirmation, success and failed. Unknown and odd
        // statuses appear in both the first and the last tab, so no task falls out of every tab.
        val expected = listOf(setOf("pending", "running", "paused", "unknown", "odd"), setOf("awaiting_confirm"),
            setOf("success"), setOf("failed", "unknown", "odd"))
        expected.forEachIndexed { i, titles ->
            tabs.getTabAt(i)!!.select()
            waitFor("tab $i") { list.titles() == titles }
        }
    }

    @Test fun socketTextThatIsNotJsonBecomesUnknownAndAMissingSeqStaysNull() {
        // Text that is not JSON must not throw; it gives a message of type unknown.
        assertEquals("unknown", WsClient.parse("not json").type)
        val m = WsClient.parse("""{"type":"task.status","payload":{"task_id":"t1"}}""")
        // A frame without seq keeps seq null rather than 0, and ack_required defaults to false.
        assertNull(m.seq)
        assertFalse(m.ack_required)
        assertEquals("t1", m.payload["task_id"])
    }

    /**
     * Three refusals are served in turn: an HTTP 403 with a JSON body, an HTTP 200 whose body
     * carries a non-zero code, and an HTTP 502 with no body.
     */
    @Test fun apiRefusalsCarryTheServersMessageOrHttpStatus() {
        val server = MockWebServer()
        server.enqueue(MockResponse().setResponseCode(403).setBody("""{"code":40301,"message":"无权限"}"""))
        server.enqueue(MockResponse().setBody("""{"code":50001,"message":"任务队列已满"}"""))
        server.enqueue(MockResponse().setResponseCode(502))
        val api = Api(server.url("/api/v1/").toString()) { "tok" }
        assertEquals("无权限", assertThrows(Api.ApiException::class.java) { api.devices() }.message)
        // The request path shows that endpoint paths are resolved under the /api/v1/ base given to
        // Api.
        assertEquals("/api/v1/devices", server.takeRequest().path)
        // Even with HTTP 200, a non-zero code in the body is a refusal, and its message becomes
        // the exception message.
        assertEquals("任务队列已满", assertThrows(Api.ApiException::class.java) { api.command("t1", "pause") }.message)
        // With no body to read, the HTTP status, 502, becomes the exception's code.
        assertEquals(502, assertThrows(Api.ApiException::class.java) { api.task("t1") }.code)
        server.shutdown()
    }

    @Test fun pushedTasksAreMergedNewestFirstAndCached() {
        signIn()
        Repo.startWs()
        waitFor("socket") { backend.connected() == 1 }
        fun push(id: String, at: Long, status: String) =
            backend.push("task.status", JSONObject().put("task", JSONObject().put("task_id", id).put("status", status).put("updated_at", at)))
        // Pushes arrive with updated_at 5, 9 and 7 and must come out as b, c, a, so the list is
        // ordered by updated_at descending rather than by arrival.
        push("a", 5, "running"); push("b", 9, "running"); push("c", 7, "running")
        waitFor("ordered") { Repo.tasks.value!!.map { it.task_id } == listOf("b", "c", "a") }
        // Pushing a again with updated_at 10 replaces its entry instead of adding a duplicate, and
        // moves it to the front.
        push("a", 10, "success")
        waitFor("replaced") { Repo.tasks.value!!.map { it.task_id to it.status } == listOf("a" to "success", "b" to "running", "c" to "running") }
        // The cache is read off the main thread and must end up with the same order and statuses
        // as the in-memory list.
        waitFor("cached") { offMain { Repo.db.cache().tasks().map { it.task_id to it.status } } == listOf("a" to "success", "b" to "running", "c" to "running") }
    }

    @Test fun mockModeMapsCommandsAndDecisionsToStatuses() {
        Repo.useMock = true
        Repo.refreshTasks(); idle()
        fun task(id: String) = Repo.tasks.value!!.single { it.task_id == id }
        // Mock mode maps pause to paused, continue to running and terminate to failed, the same
        // mapping the backend's command endpoint uses.
        for ((command, status) in listOf("pause" to "paused", "continue" to "running", "terminate" to "failed")) {
            Repo.command("tsk_mock_1", command); idle()
            assertEquals(status, task("tsk_mock_1").status)
        }
        Repo.confirm("tsk_mock_2", "cfm_mock_1", "approve"); idle()
        assertEquals("running", task("tsk_mock_2").status)
        // Approving clears the pending confirmation as well as moving the task to running.
        assertNull(task("tsk_mock_2").confirmation)
        // Reject succeeds here even with an empty confirm id, and it fails the task.
        Repo.confirm("tsk_mock_4", "", "reject"); idle()
        assertEquals("failed", task("tsk_mock_4").status)
        // An unknown task id throws straight out of the call itself, before any idle.
        assertThrows(NoSuchElementException::class.java) { Repo.command("tsk_none", "pause") }
    }

    @Test fun aScannedTextWithoutCodeIsTakenWholeAndACancelledScanChangesNothing() {
        val bind = open(BindDeviceActivity::class.java)
        val code = bind.findViewById<TextView>(R.id.etCode)
        bind.click(R.id.btnScan)
        // The scan's result intent is answered by hand. A scanned text with no code parameter in
        // it is put into the code field whole.
        shadowOf(bind).receiveResult(shadowOf(bind).nextStartedActivityForResult.intent, Activity.RESULT_OK,
            android.content.Intent().putExtra(Intents.Scan.RESULT, "AB12CD"))
        assertEquals("AB12CD", code.text.toString())
        bind.click(R.id.btnScan)
        // A cancelled scan with no data leaves the earlier value in place.
        shadowOf(bind).receiveResult(shadowOf(bind).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertEquals("AB12CD", code.text.toString())
    }

    @Test fun aFailedRefreshKeepsListsAlreadyShownAndFillsEmptyOnesFromMockWithoutCachingThem() {
        // The backend never issued this token, so every authenticated call is refused with 401 and
        // the message asserted below.
        Prefs.token = "expired"
        val shown = listOf(Task(task_id = "t_shown", status = "running"))
        Repo.tasks.value = shown
        // Tasks were already shown, so the failed refresh keeps them. The device list had nothing,
        // so it is filled from Mock.devices, and offline mode and the error message are set.
        Repo.refreshTasks(); Repo.refreshDevices(); idle()
        assertEquals(shown, Repo.tasks.value)
        assertEquals(Mock.devices, Repo.devices.value)
        assertTrue(Repo.offlineMode.value!!)
        assertEquals("未登录或令牌已失效", Repo.error.value)

        Repo.tasks.value = emptyList()
        // An empty list counts as nothing shown, so this failed refresh fills it from
        // Mock.tasks().
        Repo.refreshTasks(); idle()
        assertEquals(Mock.tasks().map { it.task_id }, Repo.tasks.value!!.map { it.task_id })
        signIn()
        newTask(bound("PC-1"), "补充单元测试")
        // After signing in and creating one real task, the cache must hold only that task's id,
        // which shows the mock tasks shown earlier were never written to it.
        waitFor("only the real task cached") { offMain { Repo.db.cache().tasks().map { it.task_id } } == listOf(backend.tasks.keys.single()) }
    }
}
