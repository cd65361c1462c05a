/*
 * Models one health-education item that may carry text, video, live-stream or audio content, plus
 * its author and subject list. Most text fields default to empty strings, while flags and counts
 * are nullable Ints. Computed properties turn each flag into a Boolean that is true only when the
 * stored value is exactly 1.
 */
package com.garvefen.common.bean

/**
 * Article: 健康宣教
 */
data class Article(
    /**
     * 文章ID
     */
    var id: Long? = null,
    /**
     * 0:非置顶
     * 1:置顶
     */
    var is_top: Int? = null,
    /**
     * 轮播大图
     */
    var is_big_pic: Int? = null,
    /**
     * 0:普通视频，1：医生秀
     */
    var is_doctor_show: Int? = null,

    var title: String = "",
    var intro: String = "",
    var cover: String = "",
    var big_pic: String = "",
    var video_url: String = "",
    var pub_time: Long? = null,
    /**
     * 管哪个科目的视频
     * ASTHMA("1", "哮喘"),
     * BRONCHIECTASIS("2", "支气管扩张"),
     * CHRONIC_OBSTRUCTIVE_PULMONARY("3", "慢阻肺")
     */
    var tags: String = "",
    /**
     * 阅读次数
     */
    var read_count: Int? = null,
    var is_collect: Int? = null,
    /**
     * 0超生视频
     * 1直播
     */
    var is_live: Int? = null,
    var live_url: String = "",

    /**
     * 六分钟诊断音频专有
     */
    var audio_url: String = "",
    /**
     * 六分钟诊断音频封面
     */
    var audio_cover: String = "",

    /**
     * 文章内容
     */
    var content: String = "",

    var doctor: User? = null,

    /**
     * 六分钟诊断音频时长
     */
    var audio_time_length: Int? = null,
    var subjectWordList: List<Subject>? = null,
){
    /**
     * 是否置顶
     */
    val isTop: Boolean
        get() = is_top != null && is_top == 1

    /**
     * 是否直播
     */
    val isLive: Boolean
        get() = is_live != null && is_live == 1

    /**
     * 是否医生秀
     */
    val isDoctorShow: Boolean
        get() = is_doctor_show != null && is_doctor_show == 1

    /**
     * 是否收藏
     */
    val isCollect: Boolean
        get() = is_collect != null && is_collect == 1

    /**
     * Returns audio_url as stored, so an item without audio yields an empty string rather than
     * null.
     */
    val audioUrl: String
        get() = audio_url ?: ""


    /**
     * Returns audio_cover unchanged, giving an empty string when no cover was set.
     */
    val audioCover: String
        get() = audio_cover ?: ""

    /**
     * Returns title unchanged, defaulting to an empty string.
     */
    val mTitle: String
        get() = title ?: ""

    /**
     * Only 1 counts as a banner picture; null, 0 or 2 all give false.
     */
    val isBigPic: Boolean
        get() = is_big_pic != null && is_big_pic == 1
}
