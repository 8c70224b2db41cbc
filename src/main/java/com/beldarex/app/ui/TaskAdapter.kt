/*
 * ListAdapter that renders Task rows with the title, status colour, phase, progress, time, device
 * and approval bar. DIFF matches rows by task_id and compares a subset of fields, so submitting a
 * new list rebinds only rows whose compared fields changed. The three click callbacks come from
 * the constructor and are attached to each row on every bind.
 */
package com.beldarex.app.ui

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.beldarex.app.data.Task
import com.beldarex.app.data.TaskStatus
import com.beldarex.app.databinding.ItemTaskBinding
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** 任务列表适配：标题 / 状态 / 阶段 / 进度条 / 时间 / 设备 / 操作按钮。 */
class TaskAdapter(
    private val onItemClick: (Task) -> Unit,
    private val onApprove: (Task) -> Unit,
    private val onReject: (Task) -> Unit
) : ListAdapter<Task, TaskAdapter.Holder>(DIFF) {

    /**
     * It is inner so bind can reach the adapter's callbacks.
     */
    inner class Holder(private val b: ItemTaskBinding) : RecyclerView.ViewHolder(b.root) {

        fun bind(task: Task) {
            val status = task.statusEnum
            // A blank title falls back to the first 30 characters of the instruction.
            b.tvTitle.text = task.title.ifBlank { task.instruction.take(30) }
            b.tvStatus.text = status.label
            b.tvStatus.setTextColor(ContextCompat.getColor(b.root.context, status.color))
            b.tvPhase.text = task.phase.ifBlank { task.instruction }
            b.progress.progress = task.progress
            // created_at is passed to Date as epoch milliseconds and shown as month-day and
            // 24-hour time.
            b.tvTime.text = TIME.format(Date(task.created_at))
            // Long device ids are cut to their first 12 characters.
            b.tvDevice.text = "设备：${task.device_id.take(12)}"
            b.tvTool.text = task.tool

            // 仅「待确认」状态显示审批条。
            val awaiting = status == TaskStatus.AWAITING_CONFIRM
            // Visibility is set both ways because a recycled holder may still show the bar from an
            // earlier task.
            b.rowConfirm.isVisible = awaiting
            // The listeners are replaced on each bind so they capture the task now shown, not one
            // from before recycling.
            b.btnApprove.setOnClickListener { onApprove(task) }
            b.btnReject.setOnClickListener { onReject(task) }
            b.root.setOnClickListener { onItemClick(task) }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        return Holder(ItemTaskBinding.inflate(LayoutInflater.from(parent.context), parent, false))
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        holder.bind(getItem(position))
    }

    companion object {
        /**
         * This one formatter is shared by every holder, and its locale is fixed when the class
         * loads.
         */
        private val TIME = SimpleDateFormat("MM-dd HH:mm", Locale.getDefault())
        val DIFF: DiffUtil.ItemCallback<Task> = object : DiffUtil.ItemCallback<Task>() {
            override fun areItemsTheSame(a: Task, b: Task) = a.task_id == b.task_id
            // Fields outside this check, such as instruction, tool, device_id and created_at, do
            // not trigger a rebind unless updated_at or another compared field changes too.
            override fun areContentsTheSame(a: Task, b: Task) =
                a.status == b.status && a.progress == b.progress &&
                a.phase == b.phase && a.updated_at == b.updated_at && a.title == b.title
        }
    }
}
