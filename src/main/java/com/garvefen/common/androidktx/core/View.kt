/*
 * Click, visibility and size helpers for View; the animation helper waits for layout through post
 * and rewrites layoutParams.height on every frame.
 */
package com.garvefen.common.androidktx.core

import android.animation.Animator
import android.animation.ValueAnimator
import android.view.View

/**
 * 点击
 */
infix fun View.click(action: (view: View) -> Unit) {
    setOnClickListener { action(it) }
}

/**
 * 防重复点击：距上次响应不到interval毫秒的点击被忽略
 */
fun View.click2(interval: Long = 500, action: (view: View) -> Unit) {
    // lastClickTime lives in this listener's closure, so each click2 call has its own timer;
    // starting at 0 lets the first click through. With interval 500, clicks at t, t+300 and t+600
    // run, skip, run, because ignored clicks do not restart the timer.
    var lastClickTime = 0L
    setOnClickListener {
        val now = System.currentTimeMillis()
        if (now - lastClickTime >= interval) {
            lastClickTime = now
            action(it)
        }
    }
}

/**
 * 长按，事件被消费
 */
fun View.longClick(action: (view: View) -> Unit) {
    setOnLongClickListener {
        action(it)
        // Returning true consumes the long press, so no click follows it.
        true
    }
}

fun View.gone() {
    visibility = View.GONE
}

fun View.visible() {
    visibility = View.VISIBLE
}

fun View.invisible() {
    visibility = View.INVISIBLE
}

val View.isVisible: Boolean
    /**
     * JvmName avoids a JVM signature clash with the isVisible() function below.
     */
    @JvmName("isVisibleProperty")
    get() = visibility == View.VISIBLE

fun View.isVisible() = visibility == View.VISIBLE

/**
 * 设置宽高（像素）
 */
fun View.widthAndHeight(width: Int, height: Int): View {
    val params = layoutParams
    if (params == null) {
        // With no layoutParams yet, a plain ViewGroup.LayoutParams is created. Reassigning
        // existing params is what triggers a new layout.
        layoutParams = android.view.ViewGroup.LayoutParams(width, height)
    } else {
        params.width = width
        params.height = height
        layoutParams = params
    }
    return this
}

/**
 * 高度从当前值动画变到targetHeight
 */
fun View.animateHeight(
    targetHeight: Int,
    duration: Long = 300,
    listener: Animator.AnimatorListener? = null,
    action: ((Float) -> Unit)? = null
): View {
    // post waits until the view is laid out, so height is its measured value rather than 0.
    post {
        ValueAnimator.ofInt(height, targetHeight).apply {
            addUpdateListener {
                val params = layoutParams
                params.height = it.animatedValue as Int
                layoutParams = params
                // The fraction runs from 0 to 1 over the duration.
                action?.invoke(it.animatedFraction)
            }
            if (listener != null) addListener(listener)
            setDuration(duration)
            start()
        }
    }
    return this
}
