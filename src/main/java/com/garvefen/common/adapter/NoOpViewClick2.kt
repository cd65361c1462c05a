/*
 * A view click handler whose invoke body is empty, so taps do nothing.
 */
package com.garvefen.common.adapter

import android.view.View

internal object NoOpViewClick2 : Function1<View, Unit> {
    override fun invoke(p1: View) {
    }

}
