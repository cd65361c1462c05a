// Replacement for com.lxj.statelayout.StateLayout (StateLayout library, not served here).
// Wraps a view (or an activity's content) and shows one of four states in its place: the content, a
// loading spinner, an empty view or an error view. A tap on the empty or error view shows loading and
// runs the retry block given to config().
package com.lxj.statelayout

import android.app.Activity
import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView

class StateLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {

    private var loadingLayout = 0
    private var emptyLayout = 0
    private var errorLayout = 0
    private var retry: (() -> Unit)? = null

    private var contentView: View? = null
    private var loadingView: View? = null
    private var emptyView: View? = null
    private var errorView: View? = null

    /** In a layout file, the child written inside it is the content. */
    override fun onFinishInflate() {
        super.onFinishInflate()
        if (contentView == null && childCount > 0) contentView = getChildAt(0)
    }

    /** Layout ids of 0 keep the plain built-in views. */
    fun config(
        loadingLayout: Int = 0,
        emptyLayout: Int = 0,
        errorLayout: Int = 0,
        retry: (() -> Unit)? = null
    ): StateLayout {
        this.loadingLayout = loadingLayout
        this.emptyLayout = emptyLayout
        this.errorLayout = errorLayout
        this.retry = retry
        removeStateView(loadingView)
        removeStateView(emptyView)
        removeStateView(errorView)
        loadingView = null
        emptyView = null
        errorView = null
        return this
    }

    /** Takes the view's place in its parent (with its layout params) and holds it as the content. */
    fun wrap(view: View): StateLayout {
        val parent = view.parent as? ViewGroup
        if (parent != null) {
            val index = parent.indexOfChild(view)
            val lp = view.layoutParams
            parent.removeView(view)
            parent.addView(this, index, lp)
        }
        addView(view, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        contentView = view
        return this
    }

    /** Wraps the activity's content view. */
    fun wrap(activity: Activity): StateLayout {
        val content = activity.findViewById<View>(android.R.id.content) as ViewGroup
        return wrap(content.getChildAt(0))
    }

    fun showContent(): StateLayout = show(contentView)

    fun showLoading(): StateLayout {
        if (loadingView == null) {
            loadingView = if (loadingLayout != 0) inflate(loadingLayout) else FrameLayout(context).apply {
                addView(ProgressBar(context), LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))
            }
            addStateView(loadingView!!)
        }
        return show(loadingView)
    }

    fun showEmpty(): StateLayout {
        if (emptyView == null) {
            emptyView = if (emptyLayout != 0) inflate(emptyLayout) else message("暂无数据")
            addStateView(emptyView!!)
            emptyView!!.setOnClickListener { runRetry() }
        }
        return show(emptyView)
    }

    fun showError(): StateLayout {
        if (errorView == null) {
            errorView = if (errorLayout != 0) inflate(errorLayout) else message("加载失败，点击重试")
            addStateView(errorView!!)
            errorView!!.setOnClickListener { runRetry() }
        }
        return show(errorView)
    }

    private fun runRetry() {
        val action = retry ?: return
        showLoading()
        action()
    }

    private fun show(target: View?): StateLayout {
        for (child in listOf(contentView, loadingView, emptyView, errorView)) {
            child?.visibility = if (child === target) View.VISIBLE else View.INVISIBLE
        }
        return this
    }

    private fun inflate(layoutId: Int): View = LayoutInflater.from(context).inflate(layoutId, this, false)

    private fun message(text: String): View = TextView(context).apply {
        this.text = text
        gravity = Gravity.CENTER
    }

    private fun addStateView(view: View) {
        addView(view, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    private fun removeStateView(view: View?) {
        if (view != null) removeView(view)
    }
}
