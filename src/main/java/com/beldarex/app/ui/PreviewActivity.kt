/*
 * Shows the intent's "content" string extra as text, falling back to a placeholder when the extra
 * is missing or blank; the toolbar navigation button closes the screen.
 */
package com.beldarex.app.ui

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.beldarex.app.databinding.ActivityPreviewBinding

/** 通用内容预览：展示 intent 中传入的文本内容。 */
class PreviewActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val binding = ActivityPreviewBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.toolbar.setNavigationOnClickListener { finish() }
        binding.tvContent.text = intent.getStringExtra("content").orEmpty().ifBlank { "（空文件）" }
    }
}
