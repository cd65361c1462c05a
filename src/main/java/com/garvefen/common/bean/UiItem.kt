/*
 * Holds an Int icon and three strings, all defaulted, as Serializable.
 */
package com.garvefen.common.bean

import java.io.Serializable

data class UiItem(var icon: Int = 0, var title: String = "", var right: String = "", var intro: String = "") : Serializable
