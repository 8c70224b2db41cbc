/*
 * Profile screen that shows the saved account, task and device counts that follow Repo's
 * observable lists, and shortcut rows for notifications, devices, updates, help and logout. The
 * binding exists only from onCreateView to onDestroyView, and all view access in between goes
 * through the non-null getter. Logout calls Repo.stopWs, clears Prefs, opens LoginActivity and
 * finishes the host activity.
 */
package com.beldarex.app.ui

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.beldarex.app.R
import com.beldarex.app.data.Prefs
import com.beldarex.app.data.Repo
import com.beldarex.app.data.TaskStatus
import com.beldarex.app.databinding.FragmentProfileBinding

/** 个人页：账号信息、统计、快捷入口、退出登录 */
class ProfileFragment : Fragment() {

    private var _binding: FragmentProfileBinding? = null
    /**
     * Throws if it is read before onCreateView or after onDestroyView, because _binding is null
     * outside that window.
     */
    private val binding get() = _binding!!

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        _binding = FragmentProfileBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        binding.tvUser.text = "机器人伙伴"
        // A blank account shows "-".
        binding.tvAccount.text = "账号：${Prefs.account.ifBlank { "-" }}"

        // 统计联动 Repo
        Repo.tasks.observe(viewLifecycleOwner) { list ->
            binding.tvStatTasks.text = list.size.toString()
            // Only SUCCESS tasks count as done. For example, five tasks with two SUCCESS show 5
            // and 2.
            binding.tvStatDone.text = list.count { it.statusEnum == TaskStatus.SUCCESS }.toString()
        }
        Repo.devices.observe(viewLifecycleOwner) { list ->
            binding.tvStatDevices.text = list.count { it.online }.toString()
        }

        // 通知设置（跳系统通知设置）
        binding.btnNotiSettings.setOnClickListener {
            // If starting the system settings screen throws, for example because no activity
            // handles the intent, a toast is shown instead.
            runCatching {
                startActivity(
                    Intent(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                        .putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, requireContext().packageName)
                )
            }.onFailure {
                Toast.makeText(requireContext(), "请在系统设置中管理通知", Toast.LENGTH_SHORT).show()
            }
        }
        // 我的设备 → 跳“设备”Tab
        binding.rowDevices.setOnClickListener {
            (activity as? MainActivity)?.switchTo(R.id.nav_devices)
        }
        binding.rowUpdate.setOnClickListener {
            Toast.makeText(requireContext(), "当前已是最新版本 v0.1.0", Toast.LENGTH_SHORT).show()
        }
        binding.rowHelp.setOnClickListener {
            Toast.makeText(requireContext(), "反馈渠道：feedback@support.example", Toast.LENGTH_SHORT).show()
        }
        // Finishing the host activity after starting LoginActivity keeps Back from returning to a
        // logged-out profile.
        binding.btnLogout.setOnClickListener {
            Repo.stopWs()
            Prefs.clear()
            startActivity(Intent(requireContext(), LoginActivity::class.java))
            requireActivity().finish()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The fragment can outlive its view, so dropping the binding here releases the old view
        // hierarchy.
        _binding = null
    }
}
