/*
 * Truncates overlong Editable text and shows a centered toast warning when it does so.
 */
package com.garvefen.healthdoctor.utils

import android.text.Editable
import android.view.Gravity

import com.blankj.utilcode.util.ToastUtils

fun Editable.checkLength(inputMaxLength: Int = 500, tip: String = "输入内容超出最大长度") {
    if (this.length > inputMaxLength) {
        ToastUtils.make()
            .setGravity(Gravity.CENTER, 0, 0)
            .show(tip)
        // For example, 503 characters at the default limit of 500 keeps the first 500 and drops
        // the last 3.
        delete(inputMaxLength, this.length)
    }

}
