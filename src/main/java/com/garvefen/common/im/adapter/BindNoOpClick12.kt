package com.garvefen.common.im.adapter

import android.view.View

/**
 * Click listener with an empty body, so clicks have no effect.
 */
internal val BindNoOpClick12: (View) -> Unit = { }
