/*
 * Shows the task list from Repo.tasks, filtered by whichever of four tabs is selected, plus a
 * summary line and a bell dot that both depend on how many tasks await confirmation. Repo LiveData
 * drives render, and selecting a tab swaps the filter and re-renders from the cached value without
 * fetching. The initial load and pull-to-refresh call Repo.refreshTasks on the IO dispatcher, and
 * the results come back only through the observer. Approve and reject actions on rows call
 * Repo.confirm on IO, and failures are shown as a toast on the main thread.
 */
package com.beldarex.app.ui

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.android.material.tabs.TabLayout
import com.beldarex.app.R
import com.beldarex.app.data.Repo
import com.beldarex.app.data.Task
import com.beldarex.app.data.TaskStatus
import com.beldarex.app.databinding.FragmentTasksBinding
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class TasksFragment : Fragment() {

    private var _binding: FragmentTasksBinding? = null
    /**
     * Throws once onDestroyView has nulled _binding, so anything touching it must run while the
     * view exists.
     */
    private val binding get() = _binding!!
    private lateinit var adapter: TaskAdapter
    /**
     * Matches the else branch of applyFilter, so the first render, before any tab event, shows the
     * tab 0 view; keep the two in sync.
     */
    private var filter: (Task) -> Boolean = { it.statusEnum.isActive && it.statusEnum != TaskStatus.AWAITING_CONFIRM }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentTasksBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        adapter = TaskAdapter(
            { t -> startActivity(Intent(requireContext(), TaskDetailActivity::class.java).putExtra("task_id", t.task_id)) },
            { t -> confirm(t, "approve") },
            { t -> confirm(t, "reject") },
        )
        binding.recycler.layoutManager = LinearLayoutManager(requireContext())
        binding.recycler.adapter = adapter

        // List order fixes tab positions 0 to 3, which applyFilter and tileConfirm's getTabAt(1)
        // both rely on.
        listOf(TAB_RUNNING, TAB_CONFIRM, TAB_DONE, TAB_PROBLEM).forEach { binding.tabs.addTab(binding.tabs.newTab().setText(it)) }
        binding.tabs.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) = applyFilter(tab.position)
            override fun onTabUnselected(tab: TabLayout.Tab) {}
            // Reselecting the current tab also re-renders from cached data.
            override fun onTabReselected(tab: TabLayout.Tab) = applyFilter(tab.position)
        })

        binding.refresh.setOnRefreshListener { reload() }
        binding.fabNew.setOnClickListener { startActivity(Intent(requireContext(), NewTaskActivity::class.java)) }
        binding.tileNew.setOnClickListener { startActivity(Intent(requireContext(), NewTaskActivity::class.java)) }
        // Selecting index 1 fires onTabSelected, which applies the awaiting-confirm filter.
        binding.tileConfirm.setOnClickListener { binding.tabs.getTabAt(1)?.select() }
        binding.tileDevices.setOnClickListener { switchTab(R.id.nav_devices) }
        binding.tileRemote.setOnClickListener { switchTab(R.id.nav_devices) }
        binding.btnBell.setOnClickListener { switchTab(R.id.nav_messages) }

        Repo.tasks.observe(viewLifecycleOwner) { render(it) }
        Repo.offlineMode.observe(viewLifecycleOwner) { off ->
            binding.refresh.isRefreshing = false
            // Changes the text only, not visibility, and the next render with an empty result
            // replaces it with the no-data label.
            if (off) binding.tvEmpty.text = getString(R.string.label_offline)
        }
        reload()
    }

    private fun switchTab(itemId: Int) {
        (activity as? MainActivity)?.switchTo(itemId)
    }

    private fun applyFilter(pos: Int) {
        filter = when (pos) {
            1 -> { t -> t.statusEnum == TaskStatus.AWAITING_CONFIRM }
            2 -> { t -> t.statusEnum == TaskStatus.SUCCESS }
            3 -> { t -> t.statusEnum == TaskStatus.FAILED || t.statusEnum == TaskStatus.UNKNOWN }
            // 进行中：排除 AWAITING_CONFIRM（会出现在"待确认"tab）
            else -> { t -> t.statusEnum.isActive && t.statusEnum != TaskStatus.AWAITING_CONFIRM }
        }
        // A null value before the first load renders as an empty list.
        render(Repo.tasks.value ?: emptyList())
    }

    private fun render(list: List<Task>) {
        val filtered = list.filter(filter)
        adapter.submitList(filtered)
        binding.tvEmpty.visibility = if (filtered.isEmpty()) View.VISIBLE else View.GONE
        if (filtered.isEmpty()) binding.tvEmpty.text = getString(R.string.label_no_data)

        // Counts use the unfiltered list, so the summary is the same on every tab; for example, 2
        // RUNNING, 1 PENDING and 3 AWAITING_CONFIRM give 3 and 3 and show the dot.
        val running = list.count { it.statusEnum == TaskStatus.RUNNING || it.statusEnum == TaskStatus.PENDING }
        val confirm = list.count { it.statusEnum == TaskStatus.AWAITING_CONFIRM }
        val unknown = list.count { it.statusEnum == TaskStatus.UNKNOWN }
        binding.tvOverview.text = "进行中 $running · 待确认 $confirm · 未知 $unknown"
        binding.dotBell.visibility = if (confirm > 0) View.VISIBLE else View.GONE
    }

    private fun reload() {
        lifecycleScope.launch(Dispatchers.IO) { Repo.refreshTasks() }
    }

    private fun confirm(task: Task, decision: String) {
        lifecycleScope.launch(Dispatchers.IO) {
            // A task without a confirmation sends an empty string as confirm_id; on success
            // nothing is shown here, and any list change must come through Repo.tasks.
            runCatching { Repo.confirm(task.task_id, task.confirmation?.confirm_id ?: "", decision) }
                .onFailure { e -> withContext(Dispatchers.Main) { Toast.makeText(requireContext(), "操作失败：${e.message}", Toast.LENGTH_SHORT).show() } }
        }
    }

    /**
     * The fragment outlives its view, so the binding is dropped here to avoid keeping the
     * destroyed view.
     */
    override fun onDestroyView() { super.onDestroyView(); _binding = null }

    companion object {
        private const val TAB_RUNNING = "进行中"
        private const val TAB_CONFIRM = "待确认"
        private const val TAB_DONE = "已完成"
        private const val TAB_PROBLEM = "失败/未知"
    }
}
