/*
 * Same fields as Audience, except age and sex may be null and reassigned.
 */
package com.garvefen.roommeet.call.bean

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class Host(
    var age: Int?,
    val headPortrait: String,
    val isHost: Boolean,
    val roleName: String,
    var sex: String?,
    val userId: Int,
    val userName: String,
    val userType: Int
):Parcelable
