/*
 * Holds one room's details in a single data class, keeping each participant group as both an id
 * list and an object list, with start, end and room times as strings beside the estimateTime and
 * currentTime longs.
 */
package com.garvefen.roommeet.call.bean

/**
 * Nullable var fields can be reassigned or cleared after construction, while val fields such as
 * roomId, owner and state stay fixed; equals and copy cover every constructor property.
 */
data class VideoRoom(
    var appointOrderDetailDTO: AppointOrderDetailDTO?,
    var audienceIds: List<Int>?,
    var audiences: List<Audience>?,
    var endTime: String?,
    val estimateTime: Long,
    val currentTime: Long,
    var host: Host?,
    var hostAssistantIds: List<Int>?,
    var hostAssistants: List<HostAssistant>?,
    val hostId: Long,
    var hostInnerAssistantIds: List<Int>?,//内部主持人
    var hostInnerAssistants: List<HostInnerAssistant>?,//内部主持人
    val materials: String,
    var members: List<Member>?,
    val owner: Owner,
    val remark: String,
    val roomId: Long,
    val roomName: String,
    val roomTime: String,
    var roomToken: String?,
    val roomType: Int,
    val roomTypeName: String,
    val sourceId: Int,
    val startTime: String?,
    val state: Int,
    val stateName: String,
    var joinType: Int?,
    var joinTypeName: String?
)
