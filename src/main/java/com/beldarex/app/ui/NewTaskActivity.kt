/*
 * Collects a task form (instruction, tool, target device, working directory, comma-separated
 * artifact names and a timeout) and submits it through Repo.createTask off the main thread. The
 * device choices come from observing Repo.devices, and a refresh is launched on IO when the screen
 * opens. Submitting disables the button until the result comes back on Main. Success shows the
 * task id and closes the screen, while failure shows the error message.
 */
package com.beldarex.app.ui

import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.SeekBar
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.beldarex.app.data.Repo
import com.beldarex.app.databinding.ActivityNewTaskBinding
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class NewTaskActivity : AppCompatActivity() {
    lateinit var binding: ActivityNewTaskBinding
    private val tools = listOf("codebuddy", "doubao", "tongyi_lingma", "cursor")
    /**
     * Stays in the same order as the device spinner's entries so that submit can index it by the
     * selected position. It is empty until Repo.devices first emits.
     */
    private var deviceIds: List<String> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityNewTaskBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.toolbar.setNavigationOnClickListener { finish() }

        binding.spinnerTool.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, tools)

        // Each emission rebuilds the ids and the adapter from the same list, which keeps spinner
        // positions and ids aligned.
        Repo.devices.observe(this) { list ->
            deviceIds = list.map { it.device_id }
            binding.spinnerDevice.adapter = ArrayAdapter(
                this, android.R.layout.simple_spinner_dropdown_item,
                list.map { "${it.name}（${if (it.online) "在线" else "离线"}）" }
            )
        }
        lifecycleScope.launch(Dispatchers.IO) { Repo.refreshDevices() }

        // 附件：仅占位——上传接口需要服务端支持
        binding.tvAttach.text = "MVP 支持附件占位（联调环境可留空）"
        binding.btnAttach.setOnClickListener { toast("MVP 附件上传需服务端支持分片接口") }

        binding.seekTimeout.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(sb: SeekBar, v: Int, fromUser: Boolean) { binding.tvTimeout.text = v.toString() }
            override fun onStartTrackingTouch(sb: SeekBar) {}
            override fun onStopTrackingTouch(sb: SeekBar) {}
        })

        binding.btnSubmit.setOnClickListener { submit() }
    }

    private fun submit() {
        val instruction = binding.etInstruction.text.toString().trim()
        // toast returns Unit, so `return toast(...)` shows the message and leaves submit.
        if (instruction.isBlank()) return toast("请输入任务指令")
        if (deviceIds.isEmpty()) return toast("请先绑定设备")
        val deviceId = deviceIds[binding.spinnerDevice.selectedItemPosition]
        val tool = tools[binding.spinnerTool.selectedItemPosition]
        val workdir = binding.etWorkdir.text.toString().trim()
        // For " a.txt, ,b.log" this gives ["a.txt", "b.log"]. Blank pieces are dropped, so an
        // empty field yields an empty list.
        val artifacts = binding.etArtifacts.text.toString().split(",").map { it.trim() }.filter { it.isNotEmpty() }
        val timeout = binding.seekTimeout.progress

        // The button is re-enabled on Main whether createTask succeeds or fails.
        binding.btnSubmit.isEnabled = false
        lifecycleScope.launch(Dispatchers.IO) {
            // runCatching turns any exception from createTask into a failure result, which is then
            // shown as a toast.
            val result = runCatching { Repo.createTask(deviceId, tool, instruction, workdir, artifacts, timeout) }
            withContext(Dispatchers.Main) {
                binding.btnSubmit.isEnabled = true
                result
                    .onSuccess { task -> toast("任务已下发：${task.task_id}"); finish() }
                    .onFailure { e -> toast("下发失败：${e.message}") }
            }
        }
    }

    private fun toast(msg: String) = Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
}
