/*
 * Plain holder pairing a file name with a file type, both null when unset.
 */
package com.garvefen.common.bean

data class mFile(
    var fileName: String?= null,
    var fileType: String?= null,
)
