package com.garvefen.common.vm

import androidx.lifecycle.ViewModel

/**
 * Base of the app's view models (AppVm).
 */
open class BaseViewModel : ViewModel()
