/*
 * Keeps one process-wide share entry point that picks a ShareAction for the requested type and
 * forwards share calls to it. Call initShareType first, because shareWebPage and shareBitmap do
 * nothing until a ShareAction exists.
 */
package com.garvefen.common.share

import android.content.Context
import android.graphics.Bitmap

class ShareManager(var context: Context) {

    companion object {
        @Volatile
        private var instance: ShareManager? = null

        fun getInstance(context: Context): ShareManager {
            // Double-checked locking; the application context is stored so the singleton holds no
            // Activity.
            return instance ?: synchronized(this) {
                instance ?: ShareManager(context.applicationContext).also {
                    instance = it
                }
            }
        }
    }

    var shareAction: ShareAction? = null

    fun initShareType(type: ShareAction.ShareType, block: (Boolean) -> Unit): ShareManager {
        //目前只有微信 支付宝添加时修改
        when (type) {
            ShareAction.ShareType.WX, ShareAction.ShareType.WXFRIEND -> {
                // An existing WxShareActionImpl is reused when switching between WX and WXFRIEND,
                // so only the first call's block is kept.
                if (shareAction !is WxShareActionImpl) {
                    shareAction = WxShareActionImpl(context, block)
                }
                (shareAction as WxShareActionImpl).initSubType(type)
            }
            ShareAction.ShareType.ALI -> {

            }
        }
        return this
    }

    //分享网页
    fun shareWebPage(title: String, des: String, webUrl: String, thumbUrl: String) {
        shareAction?.shareWebPage(title, des, webUrl, thumbUrl)
    }

    //分享图片
    fun shareBitmap(sharBitmap: Bitmap) {
        shareAction?.shareBitmap(sharBitmap)
    }

}
