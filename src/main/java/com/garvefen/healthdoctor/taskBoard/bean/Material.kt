/*
 * Describes one file by name, type and URL as Parcelable data.
 */
package com.garvefen.healthdoctor.taskBoard.bean

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * fileType alone may be null or reassigned.
 */
@Parcelize
data class Material(val fileName: String, var fileType: String? = "", val fileUrl: String) : Parcelable
