/*
 * Holds an article id with visibility and collected flags; every field must be supplied.
 */
package com.garvefen.common.bean

data class CollectUIBean(var articleId: Int, var visible: Boolean, var isCollect: Boolean)
