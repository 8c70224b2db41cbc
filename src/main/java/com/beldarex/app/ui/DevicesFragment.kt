/*
 * Shows the user's devices in a pull-to-refresh list and lets each row start a remote session,
 * rename the device or unbind it. The list comes from observing Repo.devices, and reload only asks
 * Repo to refresh. Each row's buttons call back into the fragment's dialogs, which run Repo calls
 * on the IO dispatcher and switch to Main to show toasts. The binding is only valid between
 * onCreateView and onDestroyView.
 */
package com.beldarex.app.ui

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.beldarex.app.data.Device
import com.beldarex.app.data.Repo
import com.beldarex.app.databinding.FragmentDevicesBinding
import com.beldarex.app.databinding.ItemDeviceBinding
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class DevicesFragment : Fragment() {
    private var _b: FragmentDevicesBinding? = null
    /**
     * Throws if read while _b is null, meaning before onCreateView or after onDestroyView.
     */
    private val b get() = _b!!
    /**
     * Held by the fragment rather than the view, so its items survive view recreation.
     */
    private val adapter = DeviceAdapter()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _b = FragmentDevicesBinding.inflate(inflater, container, false); return b.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        b.recycler.layoutManager = LinearLayoutManager(requireContext())
        b.recycler.adapter = adapter
        b.refresh.setOnRefreshListener { reload() }
        b.btnBind.setOnClickListener {
            startActivity(Intent(requireContext(), BindDeviceActivity::class.java))
        }
        // The observer is tied to the view lifecycle, so it is removed when the view is destroyed.
        // Each emission replaces the whole list.
        Repo.devices.observe(viewLifecycleOwner) { adapter.submit(it) }
        reload()
    }

    // Refreshes the device list off the main thread, then stops the refresh indicator
    private fun reload() {
        // Runs in the view's scope, so it is cancelled with the view before _b is cleared.
        viewLifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
            Repo.refreshDevices()
            withContext(Dispatchers.Main) { b.refresh.isRefreshing = false }
        }
    }

    override fun onDestroyView() { super.onDestroyView(); _b = null }

    private fun rename(d: Device) {
        val input = EditText(requireContext()); input.setText(d.name)
        AlertDialog.Builder(requireContext()).setTitle("重命名设备").setView(input)
            .setNegativeButton("取消", null)
            .setPositiveButton("确定") { _, _ ->
                val name = input.text.toString().trim()
                // A blank or whitespace-only name closes the dialog without any call. Success
                // shows no message, and failure shows the exception message.
                if (name.isNotBlank()) lifecycleScope.launch(Dispatchers.IO) {
                    runCatching { Repo.renameDevice(d.device_id, name) }
                        .onFailure { e -> withContext(Dispatchers.Main) { toast("重命名失败：${e.message}") } }
                }
            }.show()
    }

    private fun unbind(d: Device) {
        // The entered code is trimmed and sent even when it is empty.
        val input = EditText(requireContext()); input.hint = "二次验证码"
        AlertDialog.Builder(requireContext()).setTitle("解绑 ${d.name}")
            .setMessage("解绑后该设备需重新绑定才能接收任务")
            .setView(input).setNegativeButton("取消", null)
            .setPositiveButton("解绑") { _, _ ->
                lifecycleScope.launch(Dispatchers.IO) {
                    // A failure is shown as a toast; on success the refreshed list drops the device.
                    runCatching { Repo.unbindDevice(d.device_id, input.text.toString().trim()) }
                        .onFailure { e -> withContext(Dispatchers.Main) { toast("解绑失败：${e.message}") } }
                }
            }.show()
    }

    private fun toast(s: String) = Toast.makeText(requireContext(), s, Toast.LENGTH_SHORT).show()

    inner class DeviceAdapter : RecyclerView.Adapter<DeviceAdapter.H>() {
        private val items = mutableListOf<Device>()
        // Replaces the contents wholesale. notifyDataSetChanged redraws every row, so there are no
        // per-item animations.
        fun submit(list: List<Device>) { items.clear(); items.addAll(list); notifyDataSetChanged() }
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            H(ItemDeviceBinding.inflate(LayoutInflater.from(parent.context), parent, false))
        override fun onBindViewHolder(holder: H, position: Int) = holder.bind(items[position])
        override fun getItemCount() = items.size

        inner class H(private val b: ItemDeviceBinding) : RecyclerView.ViewHolder(b.root) {
            fun bind(d: Device) {
                b.tvName.text = d.name
                // suspended is checked first, so a device that is both suspended and online gets
                // the suspended label.
                b.tvOnline.text = if (d.suspended) "休眠/挂起" else if (d.online) "在线" else "离线"
                // An empty capabilities list joins to "", which ifBlank turns into "-".
                b.tvMeta.text = "${d.os} ${d.os_version} · Agent ${d.agent_version} · 能力：${d.capabilities.joinToString().ifBlank { "-" }}"
                b.btnRemote.setOnClickListener {
                    lifecycleScope.launch(Dispatchers.IO) {
                        // Any exception is replaced by the fixed fallback text. Otherwise the
                        // string returned by remoteStart is shown as-is.
                        val msg = runCatching { Repo.remoteStart(d.device_id) }.getOrElse { "远程桌面不可用" }
                        withContext(Dispatchers.Main) { toast(msg) }
                    }
                }
                // Listeners are reassigned on every bind because holders are recycled. This keeps
                // each click acting on the device currently shown in that row.
                b.btnRename.setOnClickListener { rename(d) }
                b.btnUnbind.setOnClickListener { unbind(d) }
            }
        }
    }
}
