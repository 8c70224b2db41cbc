/*
 * Brand splash screen that cycles loading tips and then routes by the saved token. Both the tip
 * rotation and the delayed route run on one main-looper handler. onDestroy clears that handler so
 * neither fires after the activity is gone.
 */
package com.beldarex.app.ui

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.beldarex.app.R
import com.beldarex.app.data.Prefs

/** 启动页：品牌开屏，约 2.4s 后自动跳登录或主页（已登录则跳主页）。 */
class SplashActivity : AppCompatActivity() {

    private val handler = Handler(Looper.getMainLooper())
    private var tipIndex = 0
    private val tips = listOf(R.string.splash_loading, R.string.home_greeting_title, R.string.slogan)

    // 加载提示每 1.2s 轮换一次。
    private val rotate = object : Runnable {
        override fun run() {
            // If the view is missing, it returns without reposting, which ends the rotation.
            val tv = findViewById<TextView>(R.id.tvLoading) ?: return
            // The modulo wraps the index, so runs 0, 1, 2, 3 show tips 0, 1, 2, 0.
            tv.setText(tips[tipIndex % tips.size])
            tipIndex++
            handler.postDelayed(this, 1200)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        // This is posted at once, so the first tip appears right away and then changes every 1200
        // ms.
        handler.post(rotate)

        // 停顿约 2.4s 后路由：已保存 Token 直接进主页，否则进登录页。
        handler.postDelayed({
            // A blank token goes to login.
            val next = if (Prefs.token.isBlank()) LoginActivity::class.java else MainActivity::class.java
            startActivity(Intent(this, next))
            finish()
        }, 2400)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Passing null removes every pending callback and message on this handler.
        handler.removeCallbacksAndMessages(null)
    }
}
