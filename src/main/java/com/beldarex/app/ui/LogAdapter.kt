/*
 * Shows a fixed list of LogLine entries in a RecyclerView, one inflated ItemLogBinding row per
 * entry, with the entry's time, level and message.
 */
package com.beldarex.app.ui

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.beldarex.app.data.LogLine
import com.beldarex.app.databinding.ItemLogBinding
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class LogAdapter(private val items: List<LogLine>) : RecyclerView.Adapter<LogAdapter.H>() {
    class H(val b: ItemLogBinding) : RecyclerView.ViewHolder(b.root)
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): H {
        return H(ItemLogBinding.inflate(LayoutInflater.from(parent.context), parent, false))
    }
    override fun onBindViewHolder(holder: H, position: Int) {
        val item = items[position]
        // A new formatter is built on every bind, and it keeps only hours, minutes and seconds, so
        // entries on different days at 09:05:07 both show 09:05:07.
        val fmt = SimpleDateFormat("HH:mm:ss", Locale.getDefault())
        // Date reads item.ts as epoch milliseconds, and the time is shown in the device's default
        // time zone.
        holder.b.tvTime.text = fmt.format(Date(item.ts))
        holder.b.tvLevel.text = item.level
        holder.b.tvMessage.text = item.message
    }
    override fun getItemCount(): Int = items.size
}
