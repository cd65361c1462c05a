/*
 * Groups page fields with a nullable list of AssociateListBean entries, and each default-built
 * instance gets its own new empty list.
 */
package com.garvefen.common.bean

data class AssociatePageBean(
        var introImage: String? = "",
        var attentionImage: String? = "",
        var shareOurServiceIntro: String? = "",
        var associateNum: Int = 0,
        var associateCheckNum: Int = 0,
        var associateList: MutableList<AssociateListBean>? = mutableListOf()
)
