package com.garvefen.common.androidktx.core

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner

/**
 * 取owner范围内的ViewModel
 */
fun <T : ViewModel> getVM(owner: ViewModelStoreOwner, clazz: Class<T>): T = ViewModelProvider(owner).get(clazz)
