/*
 * A tap handler whose invoke does nothing with the view.
 */
package com.garvefen.common.im.adapter

import android.view.View

internal class ServiceAvatarClick : (View) -> Unit {
    override fun invoke(it: View) {}
}
