// Replacement for com.lxj.easyadapter.EasyAdapter (EasyAdapter library, not served here):
// a RecyclerView adapter of one item layout whose rows are filled by bind().
package com.lxj.easyadapter

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

open class EasyAdapter<T>(var data: List<T>, private val layoutId: Int) :
    RecyclerView.Adapter<ViewHolder>() {

    private var onItemClickListener: OnItemClickListener? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val holder = ViewHolder.createViewHolder(parent.context, parent, layoutId)
        holder.itemView.setOnClickListener { v ->
            val position = holder.bindingAdapterPosition
            if (position != RecyclerView.NO_POSITION) onItemClickListener?.onItemClick(v, holder, position)
        }
        holder.itemView.setOnLongClickListener { v ->
            val position = holder.bindingAdapterPosition
            position != RecyclerView.NO_POSITION &&
                onItemClickListener?.onItemLongClick(v, holder, position) == true
        }
        return holder
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        bind(holder, data[position], position)
    }

    override fun getItemCount(): Int = data.size

    /**
     * bind is an empty open method in this stub, so an adapter that does not override it shows
     * unfilled rows; in EasyAdapter it is abstract.
     */
    open fun bind(holder: ViewHolder, t: T, position: Int) {}

    fun setOnItemClickListener(listener: OnItemClickListener?) {
        onItemClickListener = listener
    }

    interface OnItemClickListener {
        fun onItemClick(view: View, holder: RecyclerView.ViewHolder, position: Int)
        fun onItemLongClick(view: View, holder: RecyclerView.ViewHolder, position: Int): Boolean = false
    }
}
