/*
 * Name and size of a file, kept as strings and Serializable.
 */
package com.garvefen.common.im.bean

data class FileInfo(
    var name: String = "",
    var size: String = ""
    ) : java.io.Serializable
