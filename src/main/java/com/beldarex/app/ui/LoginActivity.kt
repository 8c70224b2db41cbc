/*
 * Signs the user in with an account plus either a password or an SMS code, and skips the screen
 * when a token is already stored. Network calls run on the IO dispatcher inside lifecycleScope and
 * switch to the main thread before touching views or toasts. A successful login stores the token
 * and account in Prefs, calls Repo.startWs, then opens MainActivity and finishes this activity.
 */
package com.beldarex.app.ui

import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.beldarex.app.BuildConfig
import com.beldarex.app.data.Api
import com.beldarex.app.data.Prefs
import com.beldarex.app.data.Repo
import com.beldarex.app.databinding.ActivityLoginBinding
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class LoginActivity : AppCompatActivity() {

    lateinit var binding: ActivityLoginBinding

    // A fresh client on each access, without a token before login
    val api: Api
        get() = Api(BuildConfig.API_BASE, { "" })

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityLoginBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Returning here skips all listener setup, and goMain finishes this activity, so no button
        // is wired on this path.
        if (Prefs.token.isNotBlank()) { goMain(); return }

        binding.btnLogin.setOnClickListener { doLogin(false) }
        binding.btnLoginByCode.setOnClickListener { doLogin(true) }
        binding.btnSendCode.setOnClickListener {
            val phone = binding.etAccount.text.toString().trim()
            if (phone.isBlank()) { toast("请输入手机号"); return@setOnClickListener }
            lifecycleScope.launch(Dispatchers.IO) {
                // runCatching turns any thrown failure into a failed Result, so exactly one of the
                // two toasts below is shown.
                val r = runCatching { api.sendSms(phone) }
                if (r.isSuccess) withContext(Dispatchers.Main) { toast("验证码已发送（Mock 固定 123456）") }
                r.exceptionOrNull()?.let { withContext(Dispatchers.Main) { toast("发送失败：${it.message}") } }
            }
        }
    }

    private fun doLogin(byCode: Boolean) {
        val account = binding.etAccount.text.toString().trim()
        val pwd = if (byCode) binding.etCode.text.toString().trim()
        else binding.etPassword.text.toString().trim()
        if (account.isBlank() || pwd.isBlank()) { toast("请输入完整信息"); return }
        // Both login buttons stay disabled until the call finishes, which blocks a second
        // concurrent request; they are re-enabled on the main thread on success and on failure.
        binding.btnLogin.isEnabled = false
        binding.btnLoginByCode.isEnabled = false
        lifecycleScope.launch(Dispatchers.IO) {
            val r = runCatching {
                // When byCode is true, the code field's text is passed where the password would
                // go.
                if (byCode) api.loginByCode(account, pwd) else api.login(account, pwd)
            }
            withContext(Dispatchers.Main) {
                binding.btnLogin.isEnabled = true
                binding.btnLoginByCode.isEnabled = true
                r.onSuccess { token ->
                    Prefs.token = token
                    Prefs.account = account
                    Repo.startWs()
                    goMain()
                }
                r.exceptionOrNull()?.let { toast("登录失败：${it.message}") }
            }
        }
    }

    fun goMain() {
        startActivity(Intent(this, MainActivity::class.java))
        finish()
    }

    fun toast(msg: String) = Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
}
