/*
 * Nested data classes that hold project, class, term, file, upload and banner records. Every
 * property is a var with a default, so each class can be built with no arguments and filled in
 * later. Lists nest the classes: DataBean and ProjectDefaultDataBean hold ProjectClassBean and
 * ItemListBean lists, and ItemListBean holds its own ProjectClassBean list.
 */
package com.garvefen.common.bean

/**
 * Has no members of its own and only groups the nested classes.
 */
class ProjectBean {

    data class DataBean(
        var isChecked: Boolean = false,
        var projectId: Long? = null,
        var projectName: String? = null,
        var projectInfo: String? = null,
        var classList: List<ProjectClassBean>? = null,
        var bannerList: List<BannerListBean>? = null,
        var itemList: List<ItemListBean>? = null,
    )

    /**
     * The banners here use BannerBean, while DataBean uses BannerListBean.
     */
    data class ProjectDefaultDataBean(
        var bannerList: List<BannerBean>? = null,
        var projectList: List<ItemListBean>? = null,
        var classList: List<ProjectClassBean>? = null,
    )

    /**
     * Ids and most text fields default to 0 or "" and are non-null, so they can be read without
     * null checks. The ids and texts left nullable, and openStatus, may be null.
     */
    data class ProjectClassBean(
        var id: Long? = null,
        var classId: String? = null,
        var className: String? = null,
        var classInfo: String? = null,//课程简介
        var groupImId: String? = null,
        var classCoverImage: String? = null,
        var classIntroImage: String? = null,
        var classIntroImageHeight: Int? = null,
        var classIntroImageWidth: Int? = null,
        var projectId: Long? = null,
        var orderId: Long = 0,
        var termId: Long = 0,
        var termName: String = "",
        var coverImage: String? = null, //课程封面
        var customerId: Long = 0,
        var content: String? = "",
        var termOpenTitle: String = "",//默认开课信息
        var termOpenLink: String = "",//默认开课链接
        var teamId: Long = 0,
        var openStatus: Int? = 0,// 开课状态 0：未开课 1：已开课 2：已结课
        var articles: List<Article>? = null,
        var customerName: String? = "",
        var remarks: String = "",
        var showType: Long = 0,//默认为0 1 音频 2 视频 3 文本 10 图片 20直播
    )


    /**
     * classId is a Long here but a String in ProjectClassBean. groupImIds gets a new list for each
     * instance, so adding to one bean leaves the others unchanged.
     */
    data class ProjectTermBean(
        var termId: Long = 0,
        var termName: String = "",
        var teamId: Long = 0,
        var classId: Long = 0,
        var coverImage: String = "",
        var orderIds: String = "",
        var groupImIds: MutableList<String> = mutableListOf(),
    )

    data class ProjectTermFileBean(
        var isShowTime: Boolean = false,
        var create_time: String? = null,
        var update_time: String? = null,
        var is_deleted: Int = 0,
        var id: Long = 0,
        var orderId: Long = 0,
        var customerId: Long = 0,
        var termId: Long = 0,
        var fileName: String? = null,
        var fileUrl: String? = null,
        var sourceType: Int = 0,// 0：手机端 1：网页端
        var operatorId: Long = 0,

        )

    /**
     * type is "image" unless set, and path, fileName, fileSize and url stay "" until assigned.
     */
    data class UploadingImgBean(
        var type: String = "image",//图片：image  视频_video
        var path: String = "",
        var fileName: String = "",
        var fileSize: String = "",
        var url: String = "",//图片url
    )

    data class BannerListBean(
        var bannerName: String? = null,
        var bannerImage: String? = null,
        var bannerLink: String? = null,
    )

    /**
     * id and projectId default to 0 rather than null, unlike the nullable projectId in DataBean.
     */
    data class ItemListBean(
        var id: Long = 0,
        var projectId: Long = 0,
        var projectName: String? = null,
        var coverImage: String? = null,
        var itemName: String? = null,
        var itemInfo: String? = null,
        var classList: List<ProjectClassBean>? = null,
    )

}
