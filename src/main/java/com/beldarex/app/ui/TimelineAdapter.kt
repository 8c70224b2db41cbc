/*
 * Shows a list of task events as a RecyclerView timeline, one padded small-text TextView per
 * event, giving its time of day, status label, progress percentage and message.
 */
package com.beldarex.app.ui

import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.beldarex.app.data.TaskEvent
import com.beldarex.app.data.TaskStatus
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class TimelineAdapter(private val items: List<TaskEvent>) : RecyclerView.Adapter<TimelineAdapter.H>() {
    class H(val view: TextView) : RecyclerView.ViewHolder(view)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): H {
        val tv = TextView(parent.context)
        tv.setPadding(8,6,8,6)
        tv.textSize = 12f
        return H(tv)
    }

    override fun onBindViewHolder(holder: H, position: Int) {
        val e = items[position]
        // Date reads e.ts as epoch milliseconds, and only hours, minutes and seconds are shown.
        val t = SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(Date(e.ts))
        // The doubled %% prints a literal percent sign, so progress 40 shows as "40%", and
        // ideographic spaces separate the four fields.
        holder.view.text = "%s\u3000%s\u3000%s%%\u3000%s".format(t, TaskStatus.of(e.status).label, e.progress, e.message)
    }

    override fun getItemCount(): Int = items.size
}
