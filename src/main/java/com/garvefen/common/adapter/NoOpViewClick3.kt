/*
 * A do-nothing view click handler; taps on its view have no effect.
 */
package com.garvefen.common.adapter

import android.view.View

internal object NoOpViewClick3 : Function1<View, Unit> {
    override fun invoke(p1: View) {
    }

}
