package com.beldarex.app

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.lifecycle.LiveData
import androidx.recyclerview.widget.RecyclerView
import com.beldarex.app.data.Api
import com.beldarex.app.data.Prefs
import com.beldarex.app.data.Repo
import com.beldarex.app.data.Task
import com.beldarex.app.data.db.AppDatabase
import com.beldarex.app.notify.Notifier
import com.beldarex.stub.Backend
import java.time.Duration
import java.util.concurrent.Executors
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The app as Robolectric starts it (HuwoApp from the manifest), against the stand-in backend. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    val backend = Backend.shared
    val app get() = RuntimeEnvironment.getApplication()
    private val worker = Executors.newSingleThreadExecutor()

    @Before fun freshBackend() {
        backend.reset()
        // A value posted as the last test ended was cleared from the main looper with it; LiveData
        // would take it as still pending and drop every later post.
        val notSet = LiveData::class.java.getDeclaredField("NOT_SET").apply { isAccessible = true }.get(null)
        val pending = LiveData::class.java.getDeclaredField("mPendingData").apply { isAccessible = true }
        listOf(Repo.tasks, Repo.devices, Repo.online, Repo.offlineMode, Repo.error, Notifier.messages).forEach { pending.set(it, notSet) }
    }

    @After fun freshApp() {
        Repo.stopWs()
        Repo.useMock = false
        Repo.tasks.value = emptyList(); Repo.devices.value = emptyList(); Repo.offlineMode.value = false
        forgetDatabase()
        worker.shutdown()
    }

    /** The database instance outlives the test's application, as it would not outlive the process. */
    fun forgetDatabase() = AppDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)

    fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Lets the main thread run until [cond] holds, as the app's IO work and pushes come in. */
    fun waitFor(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            idle()
            if (cond()) return
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(20)
        }
    }

    /** Runs [block] off the main thread, as Room requires. */
    fun <T> offMain(block: () -> T): T = worker.submit(block).get()

    fun signIn() {
        Prefs.token = Api(BuildConfig.API_BASE) { "" }.login(backend.account, backend.password)
        Prefs.account = backend.account
    }

    /** An agent bound through the app's own bind call; gives its device id. */
    fun bound(name: String): String {
        backend.addAgent("BC-$name", name)
        return Repo.bindDevice("BC-$name", backend.totp).device_id
    }

    fun newTask(deviceId: String, instruction: String): Task =
        Repo.createTask(deviceId, "codebuddy", instruction, "D:\\code", emptyList(), 1800).also { idle() }

    fun <A : Activity> open(cls: Class<A>, intent: Intent? = null): A =
        Robolectric.buildActivity(cls, intent ?: Intent(app, cls)).setup().get()

    fun toast(): String? = ShadowToast.getTextOfLatestToast()?.toString()

    fun Activity.click(id: Int) = findViewById<View>(id).performClick()

    fun RecyclerView.titles() = (0 until adapter!!.itemCount).map { row(it).findViewById<TextView>(R.id.tvTitle).text.toString() }.toSet()

    fun RecyclerView.row(i: Int): View {
        measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
        layout(0, 0, 1080, measuredHeight)
        return findViewHolderForAdapterPosition(i)!!.itemView
    }
}
