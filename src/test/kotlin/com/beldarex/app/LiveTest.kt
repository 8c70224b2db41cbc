/*
 * Checks the app's socket and the notifications it triggers. It covers authentication, the merging
 * of pushed task, device and error updates into Repo, an ack for each push, and reconnection.
 * connect installs a proxy selector that fails on the main thread, so any connection the app opens
 * there breaks the test. It then starts the socket and waits for it. The original selector is
 * captured at construction and restored after each test.
 */
package com.beldarex.app

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import android.os.NetworkOnMainThreadException
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.beldarex.app.data.Prefs
import com.beldarex.app.data.Repo
import com.beldarex.app.ui.MainActivity
import com.beldarex.app.ui.TaskDetailActivity
import java.io.IOException
import java.net.Proxy
import java.net.ProxySelector
import java.net.SocketAddress
import java.net.URI
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Jobs 12 and 13: live updates over the socket, and the notifications they raise. */
class LiveTest : AppTest() {

    private val before = ProxySelector.getDefault()

    /** From here on the main thread may not use the network, as on a phone; OkHttp asks for a proxy on the calling thread. */
    private fun connect() {
        ProxySelector.setDefault(object : ProxySelector() {
            // A lookup on the main looper throws, as a phone would for network use on its UI
            // thread; other threads connect directly.
            override fun select(uri: URI): List<Proxy> =
                if (Looper.myLooper() == Looper.getMainLooper()) throw NetworkOnMainThreadException() else listOf(Proxy.NO_PROXY)
            override fun connectFailed(uri: URI, sa: SocketAddress, e: IOException) {}
        })
        Repo.startWs()
        // Exactly one connection: a duplicate socket would show up as a count of two.
        waitFor("socket") { backend.connected() == 1 && Repo.online.value == true }
    }

    @After fun phoneRuleOff() = ProxySelector.setDefault(before)

    private fun task(id: String) = Repo.tasks.value!!.single { it.task_id == id }

    @Test fun socketAuthenticatesMergesPushesAcksThemAndReconnects() {
        signIn()
        val dev = bound("PC-1")
        val id = newTask(dev, "写测试").task_id
        Repo.refreshDevices()
        connect()
        // The first frame the app sends is auth, carrying the signed-in token.
        val auth = backend.received.first()
        assertEquals("auth", auth.getString("type"))
        assertEquals(Prefs.token, auth.getJSONObject("payload").getString("token"))

        backend.progress(id, "编写代码", 60, "写入 test_user.py")
        waitFor("status merged") { task(id).progress == 60 && task(id).phase == "编写代码" }
        backend.ask(id, "是否继续？")
        waitFor("confirmation merged") { task(id).status == "awaiting_confirm" && task(id).confirmation?.prompt == "是否继续？" }
        val detail = open(TaskDetailActivity::class.java, Intent(app, TaskDetailActivity::class.java).putExtra("task_id", id))
        waitFor("confirmation card") { detail.findViewById<View>(R.id.cardConfirm).visibility == View.VISIBLE }
        backend.setOnline(dev, online = false)
        waitFor("device state") { Repo.devices.value!!.single().online == false }
        backend.pushError("服务端维护中")
        waitFor("error") { Repo.error.value == "服务端维护中" }
        // Four pushes so far (progress, confirmation, device state and error), hence four acks.
        waitFor("every push acked") { backend.received.count { it.getString("type") == "ack" } == 4 }

        backend.dropSockets()
        waitFor("offline") { Repo.online.value == false }
        // Advances the main looper's clock by three seconds so reconnect work scheduled on it can
        // run.
        idle(3000)
        waitFor("reconnected") { backend.connected() == 1 && Repo.online.value == true }
        // The new socket authenticates again, giving two auth frames in all.
        assertEquals(2, backend.received.count { it.getString("type") == "auth" })
    }

    @Test fun finishedFailedUnknownAndWaitingTasksNotifyBehindTheirSwitchesAndOpenTheTask() {
        signIn()
        val dev = bound("PC-1")
        val ids = (1..7).map { newTask(dev, "任务$it").task_id }
        connect()
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        // Notifications are keyed by the task id's hashCode, the same id Notifier.post uses.
        fun posted(id: String): Notification? = nm.getNotification(id.hashCode())
        fun shows(id: String, title: String, text: String) {
            waitFor("notification for $id") { posted(id) != null }
            assertEquals(title, posted(id)!!.extras.getString(Notification.EXTRA_TITLE))
            assertEquals(text, posted(id)!!.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
            assertEquals(R.drawable.ic_stat_notify, posted(id)!!.smallIcon.resId)
        }
        backend.finish(ids[0], "success", 0.9, "完成", emptyMap(), "通过")
        shows(ids[0], "任务已完成", "任务1")
        backend.finish(ids[1], "failed", 0.9, "退出码非零", emptyMap(), "进程失败")
        shows(ids[1], "任务失败", "任务2")
        backend.finish(ids[2], "unknown", 0.0, "主机休眠", emptyMap(), "缺少证据")
        shows(ids[2], "任务结果未知", "任务3")
        backend.ask(ids[3], "允许删除旧文件？")
        shows(ids[3], "任务等待确认", "允许删除旧文件？")
        val tap = shadowOf(posted(ids[3])!!.contentIntent).savedIntent
        assertEquals(TaskDetailActivity::class.java.name, tap.component!!.className)
        assertEquals(ids[3], tap.getStringExtra("task_id"))

        // With all three switches off, the next three pushes must merge into Repo yet post
        // nothing; waiting for the merge first keeps assertNull from passing merely because a push
        // had not arrived.
        Prefs.notifyDone = false; Prefs.notifyAlert = false; Prefs.notifyConfirm = false
        backend.finish(ids[4], "success", 0.9, "完成", emptyMap(), "通过")
        backend.finish(ids[5], "failed", 0.9, "失败", emptyMap(), "失败")
        backend.ask(ids[6], "再确认一次？")
        waitFor("pushes merged") { task(ids[5]).status == "failed" && task(ids[6]).confirmation != null }
        ids.drop(4).forEach { assertNull(posted(it)) }

        // The messages tab lists what was raised, newest first; a row opens its task.
        val main = open(MainActivity::class.java)
        main.click(R.id.btnBell); idle()
        // Row 0 is the confirmation for ids[3], the last notification raised, so the silenced
        // pushes put nothing ahead of it.
        val row = main.findViewById<RecyclerView>(R.id.recycler).row(0)
        assertEquals("允许删除旧文件？", row.findViewById<TextView>(R.id.tvBody).text)
        row.performClick()
        assertEquals(ids[3], shadowOf(main).nextStartedActivity.getStringExtra("task_id"))
    }
}
