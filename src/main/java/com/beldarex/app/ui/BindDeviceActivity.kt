/*
 * Binds a device to the account, either by scanning a QR code that only fills in the code field or
 * by submitting a typed bind code plus a second verification code. The bind call runs on the IO
 * dispatcher through Repo, and its result is shown on the main thread. A successful bind starts a
 * background refresh of the device list.
 */
package com.beldarex.app.ui

import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.google.zxing.integration.android.IntentIntegrator
import com.beldarex.app.data.Repo
import com.beldarex.app.databinding.ActivityBindDeviceBinding
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class BindDeviceActivity : AppCompatActivity() {
    private lateinit var binding: ActivityBindDeviceBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityBindDeviceBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.toolbar.setNavigationOnClickListener { finish() }

        // 扫码：用 ZXing 集成库。前提：依赖已加入 com.journeyapps:zxing-android-embedded
        binding.btnScan.setOnClickListener {
            IntentIntegrator(this)
                .setDesiredBarcodeFormats(IntentIntegrator.QR_CODE)
                .setPrompt("扫描电脑端 HUWO Agent 的绑定二维码")
                .setBeepEnabled(false)
                .initiateScan()
        }

        // 手动绑定
        binding.btnBind.setOnClickListener {
            val code = binding.etCode.text.toString().trim()
            val totp = binding.etTotp.text.toString().trim()
            if (code.isBlank() || totp.isBlank()) { toast("请输入绑定码与二次验证码"); return@setOnClickListener }
            // The button stays disabled until the call returns, so repeated taps cannot send
            // duplicate bind requests.
            binding.btnBind.isEnabled = false
            lifecycleScope.launch(Dispatchers.IO) {
                // runCatching turns any exception from bindDevice into a Result, so a failure
                // reaches the result text instead of crashing the coroutine.
                val r = runCatching { Repo.bindDevice(code, totp) }
                // Views may only be touched on the main thread.
                withContext(Dispatchers.Main) {
                    binding.btnBind.isEnabled = true
                    r.onSuccess { d ->
                        binding.tvResult.text = "绑定成功：${d.name}（${d.device_id}）"
                        // Refreshes the cached device list in the background; its outcome is
                        // neither awaited nor reported.
                        lifecycleScope.launch(Dispatchers.IO) { Repo.refreshDevices() }
                        toast("设备已绑定")
                    }.onFailure { binding.tvResult.text = "绑定失败：${it.message}" }
                }
            }
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data)
        if (result?.contents != null) {
            // 内容含 code= 时取其参数值，否则整段作为绑定码
            val text = result.contents
            // For example, "x?code=AB12&t=1" yields "AB12", while a plain "AB12" is used whole.
            val code = if (text.contains("code=")) {
                text.substringAfter("code=").substringBefore("&")
            } else text
            binding.etCode.setText(code)
        } else {
            // Null contents means the scan was cancelled or the result belongs to another request,
            // so it is passed on.
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    private fun toast(msg: String) = Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
}
