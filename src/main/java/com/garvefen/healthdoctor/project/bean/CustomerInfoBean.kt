/*
 * Holds a customer's name, head portrait and IM group identifier.
 */
package com.garvefen.healthdoctor.project.bean

data class CustomerInfoBean(
    val customerName: String,
    val headPortrait: String,
    val imGroupId: String
)
