/*
 * A (View) -> Unit handler whose invoke does nothing, so a tap has no effect.
 */
package com.garvefen.common.im.adapter

import android.view.View

internal class DoctorServiceAvatarClick : (View) -> Unit {
    override fun invoke(it: View) {}
}
