/*
 * Checks the main screen in three tests. They cover tab switching from the bottom bar, tiles, bell
 * and profile rows, and the task list's overview, tabs, confirmation buttons and pull to refresh.
 * They also cover the profile's counts, links and sign-out. Each test sets up tasks and devices on
 * the backend, opens MainActivity, then waits for the asynchronous loads to show.
 */
package com.beldarex.app

import android.provider.Settings
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.beldarex.app.data.Api
import com.beldarex.app.data.Prefs
import com.beldarex.app.data.Repo
import com.beldarex.app.ui.DevicesFragment
import com.beldarex.app.ui.LoginActivity
import com.beldarex.app.ui.MainActivity
import com.beldarex.app.ui.MessagesFragment
import com.beldarex.app.ui.ProfileFragment
import com.beldarex.app.ui.TasksFragment
import com.google.android.material.tabs.TabLayout
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Jobs 4, 5 and 11: the main screen, the task list and the profile. */
class MainScreenTest : AppTest() {

    @Test fun bottomNavTilesBellAndProfileRowSwitchTabsAndServerErrorsToast() {
        // An invalid token makes the first task load fail, which must surface as the server's
        // message in a toast.
        Prefs.token = "expired"
        val main = open(MainActivity::class.java)
        fun shown() = main.supportFragmentManager.findFragmentById(R.id.container)
        assertTrue(shown() is TasksFragment)
        waitFor("the server's refusal as a toast") { toast() == "未登录或令牌已失效" }
        // Each bottom item, ending back on tasks, must put its own fragment in the container.
        for ((item, screen) in listOf(R.id.nav_devices to DevicesFragment::class, R.id.nav_messages to MessagesFragment::class,
                R.id.nav_profile to ProfileFragment::class, R.id.nav_tasks to TasksFragment::class)) {
            main.click(item); idle()
            assertTrue(screen.isInstance(shown()))
        }
        main.click(R.id.tileDevices); idle()
        assertTrue(shown() is DevicesFragment)
        main.click(R.id.nav_tasks); idle()
        main.click(R.id.btnBell); idle()
        assertTrue(shown() is MessagesFragment)
        main.click(R.id.nav_profile); idle()
        main.click(R.id.rowDevices); idle()
        assertTrue(shown() is DevicesFragment)
    }

    @Test fun taskListTabsCountsBellRefreshAndDecisionFromTheList() {
        signIn()
        val dev = bound("PC-1")
        // Four tasks in four states: one running at 30 percent, one awaiting confirmation, one
        // succeeded and one with an unknown result.
        backend.progress(newTask(dev, "写单元测试").task_id, "编写代码", 30)
        val waiting = newTask(dev, "加索引").task_id
        backend.ask(waiting, "允许执行 ALTER TABLE？")
        backend.finish(newTask(dev, "翻译 README").task_id, "success", 0.9, "完成", mapOf("process" to "pass"), "通过")
        backend.finish(newTask(dev, "整理周报").task_id, "unknown", 0.0, "主机休眠", emptyMap(), "缺少证据")

        val main = open(MainActivity::class.java)
        val overview = main.findViewById<TextView>(R.id.tvOverview)
        // The overview counts one running, one awaiting confirmation and one unknown; the
        // succeeded task is not counted.
        waitFor("overview") { overview.text == "进行中 1 · 待确认 1 · 未知 1" }
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.dotBell).visibility)
        val tabs = main.findViewById<TabLayout>(R.id.tabs)
        val list = main.findViewById<RecyclerView>(R.id.recycler)
        fun titles() = list.titles()
        // The first tab lists the unknown task alongside the running one.
        waitFor("running tab") { titles() == setOf("写单元测试", "整理周报") }
        tabs.getTabAt(2)!!.select()
        waitFor("done tab") { titles() == setOf("翻译 README") }
        tabs.getTabAt(3)!!.select()
        waitFor("failed/unknown tab") { titles() == setOf("整理周报") }
        // The confirm tile selects the awaiting-confirmation tab.
        main.click(R.id.tileConfirm)
        waitFor("confirm tab") { titles() == setOf("加索引") }

        val row = list.row(0)
        assertEquals(View.VISIBLE, row.findViewById<View>(R.id.rowConfirm).visibility)
        val token = Prefs.token
        // Approving with a bad token must fail with a toast; the reject below runs with the real
        // token restored.
        Prefs.token = "expired"
        row.findViewById<View>(R.id.btnApprove).performClick()
        waitFor("approve refused") { toast() == "操作失败：未登录或令牌已失效" }
        Prefs.token = token
        row.findViewById<View>(R.id.btnReject).performClick()
        waitFor("rejected on the backend") { backend.tasks.getValue(waiting).optString("status") == "failed" }
        val empty = main.findViewById<TextView>(R.id.tvEmpty)
        // With the only waiting task rejected, the confirm tab shows the no-data label and the
        // bell dot disappears.
        waitFor("empty label") { empty.visibility == View.VISIBLE && titles().isEmpty() }
        assertEquals(app.getString(R.string.label_no_data), empty.text)
        assertEquals(View.GONE, main.findViewById<View>(R.id.dotBell).visibility)

        // A task sent from elsewhere shows after a pull to refresh.
        Api(BuildConfig.API_BASE) { Prefs.token }.createTask(JSONObject().put("device_id", dev).put("instruction", "另一处下发的任务"))
        // The task created just above went straight through Api, bypassing Repo, so it shows only
        // after a refresh on the first tab.
        tabs.getTabAt(0)!!.select()
        // The refresh listener is private to SwipeRefreshLayout, so it is read by reflection and
        // called directly instead of simulating a pull.
        val refresh = main.findViewById<SwipeRefreshLayout>(R.id.refresh)
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(refresh) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        waitFor("refreshed list") { "另一处下发的任务" in titles() }
    }

    @Test fun profileShowsAccountCountsAndRowsThenSignsOut() {
        signIn()
        val dev = bound("PC-1")
        backend.finish(newTask(dev, "任务一").task_id, "success", 0.9, "完成", emptyMap(), "通过")
        newTask(dev, "任务二")
        Repo.refreshDevices()
        val main = open(MainActivity::class.java)
        main.switchTo(R.id.nav_profile); idle()
        // Two tasks, one of them done, and one bound device after refreshDevices.
        waitFor("counts") { main.findViewById<TextView>(R.id.tvStatTasks).text == "2" }
        assertEquals("1", main.findViewById<TextView>(R.id.tvStatDone).text)
        assertEquals("1", main.findViewById<TextView>(R.id.tvStatDevices).text)
        assertEquals("账号：${backend.account}", main.findViewById<TextView>(R.id.tvAccount).text)

        // The notification button opens the system's per-app notification settings.
        main.click(R.id.btnNotiSettings)
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(main).nextStartedActivity.action)
        main.click(R.id.rowUpdate)
        assertEquals("当前已是最新版本 v0.1.0", toast())
        main.click(R.id.rowHelp)
        assertTrue(toast()!!.startsWith("反馈渠道"))
        // Signing out blanks the token, starts the login screen and finishes this activity.
        main.click(R.id.btnLogout)
        assertTrue(Prefs.token.isBlank())
        assertEquals(LoginActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        assertTrue(main.isFinishing)
    }
}
