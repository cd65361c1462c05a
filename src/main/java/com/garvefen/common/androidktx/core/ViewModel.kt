/*
 * Fetches a ViewModel from an owner's store by class. It returns the existing instance for that
 * class, or creates one through ViewModelProvider's default factory; the reified form infers the
 * class.
 */
package com.garvefen.common.androidktx.core

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner

/**
 * 取owner（Activity或Fragment）范围内的ViewModel
 */
fun <T : ViewModel> ViewModelStoreOwner.getVM(clazz: Class<T>): T = ViewModelProvider(this).get(clazz)

inline fun <reified T : ViewModel> ViewModelStoreOwner.getVM(): T = getVM(T::class.java)
