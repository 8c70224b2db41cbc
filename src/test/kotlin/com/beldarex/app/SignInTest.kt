/*
 * Drives the splash and login screens against the backend. It checks the splash tips that change
 * over time and which screen the splash opens with and without a saved token. It then covers
 * password sign-in with blank, wrong and correct details, and sign-in with an SMS code. Each path
 * ends by checking the next started activity and what Prefs holds.
 */
package com.beldarex.app

import android.widget.TextView
import com.beldarex.app.data.Prefs
import com.beldarex.app.ui.LoginActivity
import com.beldarex.app.ui.MainActivity
import com.beldarex.app.ui.SplashActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Jobs 1–3: the start, sign-in with a password, sign-in with an SMS code. */
class SignInTest : AppTest() {

    @Test fun splashRotatesTipsThenOpensLoginWithoutTokenAndMainWithOne() {
        val splash = open(SplashActivity::class.java)
        val tip = splash.findViewById<TextView>(R.id.tvLoading)
        assertEquals(app.getString(R.string.splash_loading), tip.text)
        // After idle(1200) the tip shows the greeting, and after a further idle(1200) the slogan.
        // With no token saved, the next started screen is login.
        idle(1200)
        assertEquals(app.getString(R.string.home_greeting_title), tip.text)
        idle(1200)
        assertEquals(app.getString(R.string.slogan), tip.text)
        assertEquals(LoginActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)

        // The backend never issued "saved", yet the splash still opens the main screen.
        Prefs.token = "saved"
        val again = open(SplashActivity::class.java)
        idle(2400)
        assertEquals(MainActivity::class.java.name, shadowOf(again).nextStartedActivity.component!!.className)
    }

    @Test fun signInWithPasswordRefusesBlankAndWrongThenOpensMain() {
        val login = open(LoginActivity::class.java)
        login.click(R.id.btnLogin)
        assertEquals("请输入完整信息", toast())

        login.findViewById<TextView>(R.id.etAccount).text = backend.account
        login.findViewById<TextView>(R.id.etPassword).text = "wrong"
        login.click(R.id.btnLogin)
        // The toast puts the backend's message after a fixed prefix, and no token is stored on
        // refusal.
        waitFor("refusal") { toast() == "登录失败：账号或密码错误" }
        assertTrue(Prefs.token.isBlank())

        login.findViewById<TextView>(R.id.etPassword).text = backend.password
        login.click(R.id.btnLogin)
        waitFor("main screen") { shadowOf(login).peekNextStartedActivity() != null }
        assertEquals(MainActivity::class.java.name, shadowOf(login).nextStartedActivity.component!!.className)
        // The stored token is one the backend issued, and every such token starts with tok_.
        assertTrue(Prefs.token.startsWith("tok_"))
        assertEquals(backend.account, Prefs.account)
    }

    @Test fun smsSignInRefusesBlankPhoneThenSignsInWithTheSentCode() {
        val login = open(LoginActivity::class.java)
        login.click(R.id.btnSendCode)
        assertEquals("请输入手机号", toast())

        login.findViewById<TextView>(R.id.etAccount).text = "13800000000"
        login.click(R.id.btnSendCode)
        waitFor("code sent") { toast()?.startsWith("验证码已发送") == true }
        // The backend answers sms/send by storing 123456 for that phone, so this code verifies.
        login.findViewById<TextView>(R.id.etCode).text = "123456"
        login.click(R.id.btnLoginByCode)
        waitFor("main screen") { shadowOf(login).peekNextStartedActivity() != null }
        assertEquals(MainActivity::class.java.name, shadowOf(login).nextStartedActivity.component!!.className)
        assertTrue(Prefs.token.isNotBlank())
    }
}
