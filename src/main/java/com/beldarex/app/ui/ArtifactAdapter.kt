/*
 * Shows a fixed list of artifacts in a RecyclerView and passes each row's download URL to the
 * preview or download callback supplied by the caller.
 */
package com.beldarex.app.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.beldarex.app.data.Artifact
import com.beldarex.app.databinding.ItemArtifactBinding

class ArtifactAdapter(
    private val items: List<Artifact>,
    private val onPreview: (String) -> Unit,
    private val onDownload: (String) -> Unit,
) : RecyclerView.Adapter<ArtifactAdapter.H>() {

    class H(val b: ItemArtifactBinding) : RecyclerView.ViewHolder(b.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): H {
        return H(ItemArtifactBinding.inflate(LayoutInflater.from(parent.context), parent, false))
    }

    override fun onBindViewHolder(holder: H, position: Int) {
        val a = items[position]
        // A blank name falls back to the path, and the size prints raw, so 2048 becomes "2048 B".
        holder.b.tvName.text = a.name.ifBlank { a.path }
        holder.b.tvSize.text = "%d B".format(a.size)
        holder.b.btnPreview.visibility = if (a.previewable) View.VISIBLE else View.GONE
        // Listeners are set on every bind because holders are recycled, and old listeners would
        // fire for an earlier item.
        holder.b.btnPreview.setOnClickListener { onPreview(a.download_url) }
        holder.b.btnDownload.setOnClickListener { onDownload(a.download_url) }
    }

    override fun getItemCount(): Int = items.size
}
