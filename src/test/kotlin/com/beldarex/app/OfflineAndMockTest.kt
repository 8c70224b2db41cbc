/*
 * Checks that tasks and devices cached in Room return on a later start while the backend refuses,
 * with the list marked offline. It also checks that mock mode fills the whole UI without the
 * backend.
 */
package com.beldarex.app

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.beldarex.app.data.Prefs
import com.beldarex.app.data.Repo
import com.beldarex.app.ui.MainActivity
import com.beldarex.app.ui.TaskDetailActivity
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.assertEquals
import org.junit.Test

/** Jobs 14 and 15: the Room cache at the next start, and mock mode. */
class OfflineAndMockTest : AppTest() {

    @Test fun cachedTasksAndDevicesShowAtTheNextStartAndAFailedRefreshShowsOffline() {
        signIn()
        val dev = bound("PC-1")
        val id = newTask(dev, "翻译 README").task_id
        backend.finish(id, "success", 0.9, "完成", emptyMap(), "通过")
        Repo.refreshTasks(); Repo.refreshDevices()
        // Room queries must run off the main thread, so the cache is read through offMain.
        waitFor("cached") { offMain { Repo.db.cache().task(id)?.status == "success" && Repo.db.cache().devices().size == 1 } }

        // The next start: nothing in memory, the database opened anew, the backend refusing.
        Repo.tasks.value = emptyList(); Repo.devices.value = emptyList()
        // A new start is simulated: the in-memory lists are emptied, the database instance is
        // forgotten and the token is made invalid before Repo.init.
        forgetDatabase()
        Prefs.token = "expired"
        Repo.init(app)
        waitFor("cache shown") { Repo.tasks.value!!.map { it.task_id } == listOf(id) && Repo.devices.value!!.map { it.device_id } == listOf(dev) }

        val main = open(MainActivity::class.java)
        val empty = main.findViewById<TextView>(R.id.tvEmpty)
        // The failed refresh shows the offline label even though the cached task exists; that task
        // is listed under the done tab.
        waitFor("offline label") { empty.text == app.getString(R.string.label_offline) }
        assertEquals(View.VISIBLE, empty.visibility)
        main.findViewById<TabLayout>(R.id.tabs).getTabAt(2)!!.select()
        waitFor("cached task listed") { main.findViewById<RecyclerView>(R.id.recycler).titles() == setOf("翻译 README") }
    }

    @Test fun mockModeRunsTheWholeUiOnMockData() {
        // Mock mode works here without any sign-in.
        Repo.useMock = true
        val main = open(MainActivity::class.java)
        waitFor("overview") { main.findViewById<TextView>(R.id.tvOverview).text == "进行中 1 · 待确认 1 · 未知 1" }
        main.switchTo(R.id.nav_devices); idle()
        val devices = main.findViewById<RecyclerView>(R.id.recycler)
        waitFor("mock devices") { devices.adapter?.itemCount == 2 }
        assertEquals("DESKTOP-WIN11", devices.row(0).findViewById<TextView>(R.id.tvName).text)

        // The mock task tsk_mock_3 carries four log lines, three timeline entries and a verdict
        // whose first line names success.
        val d = open(TaskDetailActivity::class.java, Intent(app, TaskDetailActivity::class.java).putExtra("task_id", "tsk_mock_3"))
        waitFor("mock detail") { d.findViewById<RecyclerView>(R.id.recyclerLogs).adapter?.itemCount == 4 }
        assertEquals(3, d.findViewById<RecyclerView>(R.id.recyclerTimeline).adapter!!.itemCount)
        assertEquals("判定结果：success　理由：三级校验全部通过", d.findViewById<TextView>(R.id.tvVerdict).text.lines().first())
    }
}
