package com.garvefen.common.im.adapter

import android.view.View

/**
 * Shared click listener that ignores every click.
 */
internal val BindNoOpClick11: (View) -> Unit = { }
