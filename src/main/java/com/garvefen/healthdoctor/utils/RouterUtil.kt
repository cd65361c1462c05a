/*
 * Routes an incoming Intent's data URI to app pages. A push link with isFromPush=true and a
 * targetId opens, after one second, a fragment container chosen by the targetId text. A roomInfo
 * query value is parsed as JSON into a WebNativeBean. For type 1, its pageparams is parsed into a
 * RoomNativeBean, and the room introduction screen starts with that roomId. Both checks run on the
 * same intent, so one URI can trigger both.
 */
package com.garvefen.healthdoctor.utils

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.text.TextUtils

import com.blankj.utilcode.util.GsonUtils
import com.qmuiteam.qmui.arch.QMUIFragmentActivity
import com.garvefen.common.base.FragContainerActivity
import com.garvefen.common.bean.RoomNativeBean
import com.garvefen.common.bean.WebNativeBean
import com.garvefen.healthdoctor.fragment.MemberFragment
import com.garvefen.healthdoctor.fragment.MemberServiceFragment
import com.garvefen.healthdoctor.fragment.ServiceRecordFragment
import com.garvefen.healthdoctor.fragment.ZiXunFragment
import com.garvefen.roommeet.call.activity.RoomIntroduceActivity
import com.garvefen.roommeet.call.fragment.MeetIntroduceFragment

class RouterUtil {
    companion object {
        /**
         * Picks the page by substring, with CST checked first: any targetId containing CST opens
         * the service-record container, so "CST_PROJECT" goes there too. One containing only
         * PROJECT opens nothing, and any other opens the consultation list.
         */
        private fun openTargetPage(targetId: String) {
            when {
                targetId.contains("CST") -> {
                    FragContainerActivity.start("服务记录", ServiceRecordFragment::class.java.name, null, "会员列表", MemberServiceFragment::class.java.name, true)
                }
                targetId.contains("PROJECT") -> {
                    // project pushes open no page
                }
                else -> {
                    FragContainerActivity.start("咨询记录", ZiXunFragment::class.java.name, null, "会员列表", MemberFragment::class.java.name, null)
                }
            }
        }

        fun routerActivity(intent: Intent, mContext: Context) {
            intent.let {
                if (it.data != null) {
                    val isFromPush = it.data?.getQueryParameter("isFromPush").orEmpty()
                    val targetId = it.data?.getQueryParameter("targetId").orEmpty()
                    // isFromPush must equal "true" exactly, so "TRUE" or "1" is ignored.
                    if (!isFromPush.isNullOrEmpty() && !targetId.isNullOrEmpty() && TextUtils.equals("true", isFromPush)) {
                        // Handler() binds to the calling thread's Looper, so this must run on a
                        // thread that has one, such as the main thread.
                        Handler().postDelayed({
                            openTargetPage(targetId)
                        }, 1000)
                    }
                }
                val roomInfo = it.data?.getQueryParameter("roomInfo").orEmpty()
                if (!TextUtils.isEmpty(roomInfo)) {
                    // Malformed JSON yields null and returns, silently skipping room routing.
                    val wm = try { GsonUtils.fromJson(roomInfo, WebNativeBean::class.java) } catch (e: Exception) { null } ?: return
                    val type = wm.type
                    val content = wm.pageparams
                    // Only type 1 is handled, and any other type does nothing.
                    when (type) {
                        1 -> {
                            val roomBean = try { GsonUtils.fromJson(content, RoomNativeBean::class.java) } catch (e: Exception) { null } ?: return

                            val bundle = Bundle()
                            bundle.putLong("roomId", roomBean.roomId)
                            mContext.startActivity(
                                QMUIFragmentActivity.intentOf(
                                    mContext,
                                    RoomIntroduceActivity::class.java,
                                    MeetIntroduceFragment::class.java,
                                    bundle
                                )
                            )
                        }
                    }
                }
            }
        }
    }
}
