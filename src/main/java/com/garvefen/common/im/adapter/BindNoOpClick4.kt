package com.garvefen.common.im.adapter

import android.view.View

/**
 * Click listener that does nothing when clicked.
 */
internal val BindNoOpClick4: (View) -> Unit = { }
