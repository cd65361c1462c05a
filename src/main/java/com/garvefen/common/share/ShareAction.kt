package com.garvefen.common.share

import android.graphics.Bitmap

interface ShareAction {

    /**
     * WX targets a chat session and WXFRIEND the timeline, as WxShareActionImpl maps them.
     */
    enum class ShareType {
        WX, ALI, WXFRIEND
    }

    /**
     * 选择类型
     * @param [type]
     */
    fun initSubType(type: ShareType)

    /**
     * 分享
     * @param [title]标题
     * @param [des]附加文本
     * @param [webUrl]网页链接
     * @param [thumbUrl]缩略图
     */
    fun shareWebPage(title: String, des: String, webUrl: String, thumbUrl: String)

    /**
     * 分享图片
     */
    fun shareBitmap(bitmap: Bitmap)
}
