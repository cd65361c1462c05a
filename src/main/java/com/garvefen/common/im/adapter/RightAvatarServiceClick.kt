/*
 * Its invoke ignores the tapped view and does nothing.
 */
package com.garvefen.common.im.adapter

import android.view.View

internal class RightAvatarServiceClick : (View) -> Unit {
    override fun invoke(it: View) {}
}
