/*
 * Drives the devices tab and the bind screen against the test backend, checking both what the app
 * shows and what the backend stored. Every check that depends on a reply goes through waitFor,
 * because the app's requests finish off the main thread and their results return through the
 * looper.
 */
package com.beldarex.app

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.beldarex.app.data.Prefs
import com.beldarex.app.data.Repo
import com.beldarex.app.ui.BindDeviceActivity
import com.beldarex.app.ui.MainActivity
import com.google.zxing.client.android.Intents
import com.journeyapps.barcodescanner.CaptureActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** Jobs 9 and 10: the devices and binding one. */
class DevicesTest : AppTest() {

    /**
     * Fills the single EditText of the newest dialog and presses its positive button, which is how
     * rename and unbind take their input.
     */
    private fun answer(text: String) {
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        (shadowOf(dialog).view as EditText).setText(text)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    }

    @Test fun devicesListStateRenameUnbindWithSecondCodeAndRemoteDesktop() {
        signIn()
        val work = bound("WORK-PC")
        val home = bound("HOME-PC")
        // The second device is marked online but suspended, which the list shows with its own
        // state label instead of plain online.
        backend.setOnline(home, online = true, suspended = true)
        val main = open(MainActivity::class.java)
        main.switchTo(R.id.nav_devices); idle()
        val list = main.findViewById<RecyclerView>(R.id.recycler)
        fun text(row: Int, id: Int) = list.row(row).findViewById<TextView>(id).text.toString()
        waitFor("devices") { list.adapter?.itemCount == 2 }
        assertEquals("WORK-PC", text(0, R.id.tvName))
        assertEquals("在线", text(0, R.id.tvOnline))
        assertEquals("休眠/挂起", text(1, R.id.tvOnline))
        assertTrue(text(0, R.id.tvMeta).endsWith("能力：codebuddy, rustdesk"))

        val token = Prefs.token
        // With the token swapped out, the rename is refused and only a toast appears; the token is
        // restored before the retry.
        Prefs.token = "expired"
        list.row(0).findViewById<View>(R.id.btnRename).performClick()
        answer("办公室电脑")
        waitFor("rename refused") { toast() == "重命名失败：未登录或令牌已失效" }
        Prefs.token = token
        list.row(0).findViewById<View>(R.id.btnRename).performClick()
        answer("办公室电脑")
        waitFor("renamed") { text(0, R.id.tvName) == "办公室电脑" }
        assertEquals("办公室电脑", backend.devices.getValue(work).getString("name"))

        list.row(1).findViewById<View>(R.id.btnUnbind).performClick()
        // A wrong second code must be refused before the backend's current TOTP unbinds the
        // device.
        answer("000000")
        waitFor("unbind refused") { toast() == "解绑失败：二次验证码错误" }
        list.row(1).findViewById<View>(R.id.btnUnbind).performClick()
        answer(backend.totp)
        waitFor("unbound") { list.adapter?.itemCount == 1 }
        assertTrue(home !in backend.devices)

        // After the unbind, row 0 is still the work computer, whose remote button requests a
        // desktop session.
        list.row(0).findViewById<View>(R.id.btnRemote).performClick()
        waitFor("remote desktop") { toast()?.startsWith("已请求远程桌面：session=rdp_") == true }
    }

    @Test fun bindByCodeAndSecondCodeOrByScanningTheAgentsQrCode() {
        signIn()
        backend.addAgent("BIND-1", "WORK-PC")
        backend.addAgent("SCAN-2", "HOME-PC")
        val bind = open(BindDeviceActivity::class.java)
        val code = bind.findViewById<TextView>(R.id.etCode)
        val totp = bind.findViewById<TextView>(R.id.etTotp)
        val result = bind.findViewById<TextView>(R.id.tvResult)
        // Empty fields are rejected in the activity with a toast, before any request.
        bind.click(R.id.btnBind)
        assertEquals("请输入绑定码与二次验证码", toast())

        code.text = "BIND-1"; totp.text = "000000"
        bind.click(R.id.btnBind)
        waitFor("refused") { result.text == "绑定失败：二次验证码错误" }
        totp.text = backend.totp
        bind.click(R.id.btnBind)
        waitFor("bound") { result.text.startsWith("绑定成功：WORK-PC") }
        waitFor("device list") { Repo.devices.value!!.map { it.name } == listOf("WORK-PC") }

        // The scanner hands its result back as ZXing's capture activity would.
        bind.click(R.id.btnScan)
        // The scan button starts the barcode capture activity for a result; the test answers with
        // a bind link, and its code parameter fills the code field.
        val scan = shadowOf(bind).nextStartedActivityForResult.intent
        assertEquals(CaptureActivity::class.java.name, scan.component!!.className)
        shadowOf(bind).receiveResult(scan, Activity.RESULT_OK, Intent().putExtra(Intents.Scan.RESULT, "huwo://bind?code=SCAN-2&t=9"))
        assertEquals("SCAN-2", code.text.toString())
        bind.click(R.id.btnBind)
        waitFor("bound by scan") { result.text.startsWith("绑定成功：HOME-PC") }
    }
}
