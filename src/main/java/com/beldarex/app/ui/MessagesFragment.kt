/*
 * Lists Notifier's message history and opens TaskDetailActivity for a tapped row, passing the same
 * task_id extra the notifications carry. Each change to Notifier.messages builds a new adapter
 * over that snapshot and toggles the empty label.
 */
package com.beldarex.app.ui

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.beldarex.app.databinding.FragmentMessagesBinding
import com.beldarex.app.databinding.ItemMessageBinding
import com.beldarex.app.notify.Notifier
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** 消息页：应用发出的任务通知，最新的在前；点一条打开该任务。 */
class MessagesFragment : Fragment() {
    private var _b: FragmentMessagesBinding? = null
    /**
     * Valid only between onCreateView and onDestroyView; outside that window the !! throws.
     */
    private val b get() = _b!!

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _b = FragmentMessagesBinding.inflate(inflater, container, false); return b.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        b.recycler.layoutManager = LinearLayoutManager(requireContext())
        // Observing with the view's lifecycle stops updates once the view is destroyed, so the
        // callback never reaches a nulled binding.
        Notifier.messages.observe(viewLifecycleOwner) { list ->
            b.recycler.adapter = MessageAdapter(list)
            b.tvEmpty.isVisible = list.isEmpty()
        }
    }

    override fun onDestroyView() { super.onDestroyView(); _b = null }

    inner class MessageAdapter(private val items: List<Notifier.Message>) : RecyclerView.Adapter<MessageAdapter.H>() {
        /**
         * Inside the holder, b is the row's binding and shadows the fragment's b.
         */
        inner class H(val b: ItemMessageBinding) : RecyclerView.ViewHolder(b.root)
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            H(ItemMessageBinding.inflate(LayoutInflater.from(parent.context), parent, false))
        override fun getItemCount() = items.size
        override fun onBindViewHolder(holder: H, position: Int) {
            val m = items[position]
            holder.b.tvTitle.text = m.title
            holder.b.tvBody.text = m.body
            // Timestamps show month-day and hours:minutes:seconds in the default locale, with no
            // year.
            holder.b.tvTime.text = SimpleDateFormat("MM-dd HH:mm:ss", Locale.getDefault()).format(Date(m.ts))
            holder.b.root.setOnClickListener {
                startActivity(Intent(requireContext(), TaskDetailActivity::class.java).putExtra("task_id", m.task_id))
            }
        }
    }
}
