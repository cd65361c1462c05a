/*
 * A view click handler that ignores the view and does nothing.
 */
package com.garvefen.common.adapter

import android.view.View

internal object NoOpViewClick : Function1<View, Unit> {
    override fun invoke(p1: View) {
    }
}
