/*
 * Immutable record of two flags, a restriction code and a nested Project, with every field
 * required.
 */
package com.garvefen.common.im.bean

data class ImProjectInfoBean(
    val hasChat: Boolean,
    val haveEquity: Boolean,
    val project: Project,
    val restrictionType: Int
) {
    /**
     * Nested data class, so code outside refers to it as ImProjectInfoBean.Project.
     */
    data class Project(
        val buyTime: Long,
        val doctorChatTimes: Long,
        val doctorChatType: Int,
        val doctorList: List<Doctor>,
        val projectId: Int,
        val smallCoverImage: String,
        val title: String
    )
}
