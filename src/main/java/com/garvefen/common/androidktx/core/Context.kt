/*
 * Context and Fragment shortcuts for resources and toasts, and for starting activities with extras
 * packed into a Bundle. toBundle converts key/value pairs by their runtime type, and intentOf
 * builds the Intent from that Bundle. The many start-style aliases all end in the same intentOf
 * call. Fragment versions go through requireContext, and the replace helpers swap fragments with
 * commitAllowingStateLoss.
 */
package com.garvefen.common.androidktx.core

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Parcelable
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import java.io.Serializable

fun Context.color(id: Int) = ContextCompat.getColor(this, id)

/**
 * requireContext throws IllegalStateException when the fragment is not attached; the same holds
 * for every Fragment helper here.
 */
fun Fragment.color(id: Int) = requireContext().color(id)

fun Context.drawable(id: Int): Drawable? = ContextCompat.getDrawable(this, id)

fun Fragment.drawable(id: Int): Drawable? = requireContext().drawable(id)

fun Context.toast(msg: CharSequence?) {
    Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
}

fun Fragment.toast(msg: CharSequence?) {
    requireContext().toast(msg)
}

/**
 * 按值的类型放进Bundle；不支持的类型抛出IllegalArgumentException
 */
fun Array<out Pair<String, Any?>>.toBundle(): Bundle? {
    val bundle = Bundle()
    // Branch order matters. Boxed numbers, String, Bundle and arrays also match broader types
    // (CharSequence, Parcelable, Serializable), so they must be tested first. For example, a
    // String hits putString, not putCharSequence. A later duplicate key overwrites an earlier one.
    forEach { (key, value) ->
        when (value) {
            // A null value is stored through putString, so the key exists with a null value.
            null -> bundle.putString(key, null)
            is String -> bundle.putString(key, value)
            is Int -> bundle.putInt(key, value)
            is Long -> bundle.putLong(key, value)
            is Boolean -> bundle.putBoolean(key, value)
            is Double -> bundle.putDouble(key, value)
            is Float -> bundle.putFloat(key, value)
            is Short -> bundle.putShort(key, value)
            is Byte -> bundle.putByte(key, value)
            is Char -> bundle.putChar(key, value)
            is CharSequence -> bundle.putCharSequence(key, value)
            is Bundle -> bundle.putBundle(key, value)
            is Parcelable -> bundle.putParcelable(key, value)
            is IntArray -> bundle.putIntArray(key, value)
            is LongArray -> bundle.putLongArray(key, value)
            is Array<*> -> when {
                // isArrayOf checks the array's runtime element type, so an Array<Any> holding only
                // strings is not taken as a String array and falls through to putSerializable.
                value.isArrayOf<String>() -> @Suppress("UNCHECKED_CAST") bundle.putStringArray(key, value as Array<String>)
                value.isArrayOf<Parcelable>() -> @Suppress("UNCHECKED_CAST") bundle.putParcelableArray(key, value as Array<Parcelable>)
                else -> bundle.putSerializable(key, value)
            }
            is Serializable -> bundle.putSerializable(key, value)
            else -> throw IllegalArgumentException("Unsupported bundle value type ${value.javaClass.name} for key $key")
        }
    }
    // Always a Bundle, never null; an empty input gives an empty Bundle.
    return bundle
}

/**
 * 打开Activity的Intent，参数放进extras；不是从Activity打开时加NEW_TASK
 */
inline fun <reified T : Activity> Context.intentOf(vararg bundle: Pair<String, Any?>): Intent =
    Intent(this, T::class.java).apply {
        // The !! cannot fail because toBundle always returns a Bundle. Unsupported value types
        // throw IllegalArgumentException here, before any activity starts.
        if (bundle.isNotEmpty()) putExtras(bundle.toBundle()!!)
        // A non-Activity context such as the application cannot start an activity without
        // NEW_TASK, so the flag is added only in that case.
        if (this@intentOf !is Activity) addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }

inline fun <reified T : Activity> Context.startActivity(vararg bundle: Pair<String, Any?>) {
    startActivity(intentOf<T>(*bundle))
}

inline fun <reified T : Activity> Fragment.startActivity(vararg bundle: Pair<String, Any?>) {
    startActivity(requireContext().intentOf<T>(*bundle))
}

/**
 * This and the aliases below all forward to startActivity<T> with the same extras.
 */
inline fun <reified T : Activity> Context.startActivityKTX(vararg bundle: Pair<String, Any?>) =
    startActivity<T>(*bundle)

inline fun <reified T : Activity> Context.start(vararg bundle: Pair<String, Any?>) =
    startActivity<T>(*bundle)

inline fun <reified T : Activity> Fragment.start(vararg bundle: Pair<String, Any?>) =
    startActivity<T>(*bundle)

inline fun <reified T : Activity> Context.goto(vararg bundle: Pair<String, Any?>) =
    startActivity<T>(*bundle)

inline fun <reified T : Activity> Context.navigate(vararg bundle: Pair<String, Any?>) =
    startActivity<T>(*bundle)

inline fun <reified T : Activity> Context.toAct(vararg bundle: Pair<String, Any?>) =
    startActivity<T>(*bundle)

inline fun <reified T : Activity> Context.jumpAct(vararg bundle: Pair<String, Any?>) =
    startActivity<T>(*bundle)

inline fun <reified T : Activity> Activity.startActivityForResult(requestCode: Int, vararg bundle: Pair<String, Any?>) {
    // The receiver is an Activity, so intentOf adds no NEW_TASK and the started activity can
    // return its result to this one.
    startActivityForResult(intentOf<T>(*bundle), requestCode)
}

inline fun <reified T : Activity> Fragment.startActivityForResult(requestCode: Int, vararg bundle: Pair<String, Any?>) {
    startActivityForResult(requireContext().intentOf<T>(*bundle), requestCode)
}

inline fun <reified T : Activity> Activity.startActForResult(requestCode: Int, vararg bundle: Pair<String, Any?>) =
    startActivityForResult<T>(requestCode, *bundle)

/**
 * 用Fragment替换容器里的内容
 */
fun FragmentActivity.replace(containerId: Int, fragment: Fragment) {
    // commitAllowingStateLoss lets the replace run even after state is saved, at the cost that it
    // may be lost if the activity is restored.
    supportFragmentManager.beginTransaction().replace(containerId, fragment).commitAllowingStateLoss()
}

fun Fragment.replace(containerId: Int, fragment: Fragment) {
    // Uses childFragmentManager, so containerId must be a view inside this fragment's own layout.
    childFragmentManager.beginTransaction().replace(containerId, fragment).commitAllowingStateLoss()
}
