/*
 * RecyclerView setup helpers: layout managers, an EasyAdapter over one item layout, click wiring,
 * a solid divider decoration and scrolling to the end. bindData must run before updateData and the
 * RecyclerView itemClick. Both find the adapter by casting to EasyAdapter and do nothing when that
 * fails.
 */
package com.garvefen.common.androidktx.core

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lxj.easyadapter.EasyAdapter
import com.lxj.easyadapter.ViewHolder

/**
 * 竖向列表；spanCount大于1时为网格
 */
fun RecyclerView.vertical(spanCount: Int = 0, reverseLayout: Boolean = false): RecyclerView {
    // spanCount 0 or 1 gives a plain list; 3 gives a three-column grid.
    layoutManager = if (spanCount > 1) GridLayoutManager(context, spanCount, RecyclerView.VERTICAL, reverseLayout)
    else LinearLayoutManager(context, RecyclerView.VERTICAL, reverseLayout)
    return this
}

/**
 * 横向列表；spanCount大于1时为网格
 */
fun RecyclerView.horizontal(spanCount: Int = 0, reverseLayout: Boolean = false): RecyclerView {
    // For horizontal grids, spanCount is the number of rows.
    layoutManager = if (spanCount > 1) GridLayoutManager(context, spanCount, RecyclerView.HORIZONTAL, reverseLayout)
    else LinearLayoutManager(context, RecyclerView.HORIZONTAL, reverseLayout)
    return this
}

/**
 * 用一个条目布局显示data，bindFn填充每一行；返回设置好的adapter
 */
fun <T> RecyclerView.bindData(
    data: List<T>,
    layoutId: Int,
    bindFn: (holder: ViewHolder, t: T, position: Int) -> Unit
): EasyAdapter<T> {
    val easyAdapter = object : EasyAdapter<T>(data, layoutId) {
        override fun bind(holder: ViewHolder, t: T, position: Int) {
            bindFn(holder, t, position)
        }
    }
    adapter = easyAdapter
    return easyAdapter
}

/**
 * 换掉bindData设置的adapter的数据并刷新
 */
@Suppress("UNCHECKED_CAST")
fun <T> RecyclerView.updateData(data: List<T>) {
    (adapter as? EasyAdapter<T>)?.let {
        // The cast does not check element types, so the new list must match the type the adapter
        // was built with.
        it.data = data
        it.notifyDataSetChanged()
    }
}

/**
 * 条目点击，回调adapter当前的数据、被点的holder和位置
 */
fun <T> EasyAdapter<T>.itemClick(
    listener: (data: List<T>, holder: RecyclerView.ViewHolder, position: Int) -> Unit
): EasyAdapter<T> {
    setOnItemClickListener(object : EasyAdapter.OnItemClickListener {
        override fun onItemClick(view: View, holder: RecyclerView.ViewHolder, position: Int) {
            // data is read at click time, so after updateData the listener sees the new list.
            listener(data, holder, position)
        }
    })
    return this
}

/**
 * 条目点击，用于bindData设置过adapter的RecyclerView
 */
fun RecyclerView.itemClick(
    listener: (data: List<Any?>, holder: RecyclerView.ViewHolder, position: Int) -> Unit
): RecyclerView {
    // Without an EasyAdapter no listener is set, and the call does nothing.
    val easyAdapter = adapter as? EasyAdapter<*> ?: return this
    easyAdapter.setOnItemClickListener(object : EasyAdapter.OnItemClickListener {
        override fun onItemClick(view: View, holder: RecyclerView.ViewHolder, position: Int) {
            listener(easyAdapter.data, holder, position)
        }
    })
    return this
}

/**
 * 条目之间的分隔线，size为像素
 */
fun RecyclerView.divider(color: Int, size: Int): RecyclerView {
    val paint = Paint().apply { this.color = color }
    addItemDecoration(object : RecyclerView.ItemDecoration() {
        // Only a LinearLayoutManager (grids included) with HORIZONTAL orientation counts as
        // horizontal; any other manager, or none, is treated as vertical.
        private fun isVertical(parent: RecyclerView) =
            (parent.layoutManager as? LinearLayoutManager)?.orientation != RecyclerView.HORIZONTAL

        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            val position = parent.getChildAdapterPosition(view)
            // Reserves size pixels below, or to the right of, each item except the last, so no
            // line trails the list. Views with no adapter position get no gap.
            if (position == RecyclerView.NO_POSITION || position == state.itemCount - 1) return
            if (isVertical(parent)) outRect.bottom = size else outRect.right = size
        }

        override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
            val vertical = isVertical(parent)
            for (i in 0 until parent.childCount) {
                val child = parent.getChildAt(i)
                val position = parent.getChildAdapterPosition(child)
                if (position == RecyclerView.NO_POSITION || position == state.itemCount - 1) continue
                if (vertical) {
                    // Fills the gap reserved by getItemOffsets. With size 2 and a child bottom at
                    // 100, the rect spans 100 to 102 across the child's width.
                    c.drawRect(child.left.toFloat(), child.bottom.toFloat(), child.right.toFloat(),
                        (child.bottom + size).toFloat(), paint)
                } else {
                    c.drawRect(child.right.toFloat(), child.top.toFloat(), (child.right + size).toFloat(),
                        child.bottom.toFloat(), paint)
                }
            }
        }
    })
    return this
}

/**
 * 滚到最后一条
 */
fun RecyclerView.scrollToEnd() {
    val count = adapter?.itemCount ?: 0
    // An empty or missing adapter leaves the position unchanged; scrollToPosition jumps without
    // animation.
    if (count > 0) scrollToPosition(count - 1)
}
