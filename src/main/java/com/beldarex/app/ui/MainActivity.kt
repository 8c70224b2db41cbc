/*
 * Hosts the four tab fragments under a bottom navigation bar and shows each server error from Repo
 * as a short toast. Every selection, tapped or made through switchTo, replaces the container's
 * fragment with a fresh instance.
 */
package com.beldarex.app.ui

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.beldarex.app.R
import com.beldarex.app.data.Repo
import com.beldarex.app.databinding.ActivityMainBinding

/** 主页：底部导航切换 任务 / 设备 / 消息 / 我的，服务端错误以 Toast 提示。 */
class MainActivity : AppCompatActivity() {
    private lateinit var binding: ActivityMainBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.bottomNav.setOnItemSelectedListener { item ->
            val f = when (item.itemId) {
                R.id.nav_devices -> DevicesFragment()
                R.id.nav_messages -> MessagesFragment()
                R.id.nav_profile -> ProfileFragment()
                else -> TasksFragment()
            }
            // Returning true below lets the bar mark the item as selected.
            supportFragmentManager.beginTransaction().replace(R.id.container, f).commit()
            true
        }
        Repo.error.observe(this) { msg -> Toast.makeText(this, msg, Toast.LENGTH_SHORT).show() }
        // Only on first creation: selecting the tasks item fires the listener to add the first
        // fragment, while after recreation the fragment manager restores the one shown.
        if (savedInstanceState == null) {
            switchTo(R.id.nav_tasks)
            // Android 13+ 需要通知权限
            if (Build.VERSION.SDK_INT >= 33 &&
                checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
            ) requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1)
        }
    }

    fun switchTo(itemId: Int) { binding.bottomNav.selectedItemId = itemId }
}
