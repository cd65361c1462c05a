/*
 * Sends web pages and images to WeChat through its open SDK. Construction registers an app id
 * chosen by AppVm.isDoctor(), and initSubType picks the chat or timeline scene. Both share methods
 * build a WXMediaMessage, which sendToWx gives a thumbnail, wraps in a request and passes to
 * IWXAPI. Without WeChat installed, a centered toast is shown instead.
 */
package com.garvefen.common.share

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.text.TextUtils
import android.view.Gravity
import com.blankj.utilcode.util.ToastUtils
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXImageObject
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.garvefen.common.App
import com.garvefen.common.R
import com.garvefen.common.vm.AppVm
import kotlinx.coroutines.MainScope

class WxShareActionImpl(var context: Context, var block: (Boolean) -> Unit) : ShareAction {

    var wxApi: IWXAPI

    val scope = MainScope()

    private var mTargetScene = SendMessageToWX.Req.WXSceneSession //默认发送会话消息

    init {
        val wx_appid = if (AppVm.isDoctor()) {
            "WX_DOCTOR_APP_ID_PLACEHOLDER"
        } else {
            "WX_APP_ID_PLACEHOLDER"
        }
        wxApi = WXAPIFactory.createWXAPI(context, wx_appid, true)
        wxApi.registerApp(wx_appid)
    }

    override fun initSubType(type: ShareAction.ShareType) {
        // Any type other than WX, including ALI, selects the timeline scene; until this is called,
        // chat is used.
        mTargetScene = if (type == ShareAction.ShareType.WX) {
            SendMessageToWX.Req.WXSceneSession
        } else {
            SendMessageToWX.Req.WXSceneTimeline
        }
    }

    override fun shareWebPage(title: String, des: String, webUrl: String, thumbUrl: String) {
        if (wxApi.isWXAppInstalled) {
            var webpage = WXWebpageObject()
            webpage.webpageUrl = webUrl
            var msg = WXMediaMessage(webpage)
            msg.title = title
            msg.description = des
            // With no thumbnail URL, the logo mipmap (doctor or regular) is decoded and sent right
            // away.
            if (TextUtils.isEmpty(thumbUrl)) {
                val resId =
                    if (AppVm.isDoctor()) R.mipmap.ic_doctor_app_logo else R.mipmap.ic_app_logo
                var bmp = BitmapFactory.decodeResource(context.resources, resId)
                this.sendToWx(msg, bmp, "webpage")
            } else {
                // Otherwise the request goes out only once Glide delivers the bitmap; onLoadFailed
                // is not overridden, so a failed load sends nothing.
                Glide.with(App.context).asBitmap().load(thumbUrl).into(object : SimpleTarget<Bitmap>() {

                    override fun onResourceReady(
                        resource: Bitmap,
                        transition: Transition<in Bitmap>?
                    ) {
                        // sendToWx may recycle the bitmap it gets, so it receives a copy rather
                        // than Glide's own resource.
                        sendToWx(msg, resource.copy(Bitmap.Config.ARGB_8888, false), "webpage")
                    }

                })
            }
        } else {
            ToastUtils.make().setGravity(Gravity.CENTER, 0, 0).show("请先安装微信")
        }
    }

    override fun shareBitmap(bmp: Bitmap) {
        if (wxApi.isWXAppInstalled) {
            val imgObj = WXImageObject(bmp)
            val msg = WXMediaMessage()
            msg.mediaObject = imgObj
            sendToWx(msg, bmp, "img")
        } else {
            ToastUtils.make().setGravity(Gravity.CENTER, 0, 0).show("请先安装微信")
        }
    }

    fun sendToWx(msg: WXMediaMessage, bmp: Bitmap?, type: String) {
        bmp?.let {
            // The thumbnail is always 150x150 px with filtering, whatever the source's aspect
            // ratio.
            val thumbBmp = Bitmap.createScaledBitmap(bmp, 150, 150, true)
            // createScaledBitmap may hand back the source bitmap itself
            if (thumbBmp !== bmp) {
                // Recycling a bitmap that was returned unchanged would destroy the thumbnail
                // itself.
                bmp.recycle()
            }
            msg.setThumbImage(thumbBmp)
        }
        val req = SendMessageToWX.Req()
        req.transaction = buildTransaction(type)
        req.message = msg
        // The scene is read at send time, so on the Glide path an initSubType call made before the
        // image loads changes the target.
        req.scene = mTargetScene
        wxApi.sendReq(req)
    }

    private fun buildTransaction(type: String?): String {
        // The type prefix is joined with the epoch milliseconds, e.g. "img" and 123456 give
        // "img123456".
        return if (type == null) System.currentTimeMillis().toString() else type + System.currentTimeMillis()
    }

}
