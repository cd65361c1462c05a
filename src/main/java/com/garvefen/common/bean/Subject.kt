/*
 * Holds one subject category record as a mutable data class.
 */
package com.garvefen.common.bean

/**
 * Every property is nullable and defaults to null, so an instance can be built with no arguments.
 */
data class Subject(
        var create_time: String? = null,
        var update_time: String? = null,
        var is_deleted: Int? = null,
        var id: Long? = null,
        var pid: Long? = null, //父id
        var subject_word: String? = null, //分类名称
        var level_order: Int? = null,
        var is_show: Int? = null,
        var cover_image: String? = null,
        var app_order: String? = null)
