/*
 * Binds one chat message per row of a list, choosing between a recall notice, a summary card, and
 * a left or right bubble by comparing the sender id with the local user's id. Each bind first
 * decides whether to show a time header by comparing the send time with the previous item. It then
 * parses the message's JSON extra into an ExtraInfo, falling back to a NewExtraInfo copy, and
 * dispatches on its message_type and sub_type to show exactly one content view. Behaviour flags
 * and the two callback hooks are set on the adapter before binding, and bind reads them on every
 * call. Image messages are fetched with Glide, sized from the screen width, and written only if
 * the ImageView still carries the same URL tag.
 */
package com.garvefen.common.im.adapter

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.AnimationDrawable
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.blankj.utilcode.util.AdaptScreenUtils
import com.blankj.utilcode.util.ImageUtils
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.ScreenUtils
import com.blankj.utilcode.util.TimeUtils
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import com.lxj.easyadapter.EasyAdapter
import com.lxj.easyadapter.ViewHolder
import com.lxj.xpopup.XPopup
import com.qmuiteam.qmui.widget.textview.QMUISpanTouchFixTextView
import com.garvefen.common.R
import com.garvefen.common.act.ChatUserInfoActivity
import com.garvefen.common.act.DoctorDetailActivity
import com.garvefen.common.act.MemberHealthActivity
import com.garvefen.common.androidktx.core.startActivity
import com.garvefen.common.androidktx.core.toDateString
import com.garvefen.common.androidktx.core.load
import com.garvefen.common.androidktx.core.clickSpanV2
import com.garvefen.common.androidktx.core.click
import com.garvefen.common.androidktx.core.click2
import com.garvefen.common.androidktx.core.gone
import com.garvefen.common.androidktx.core.visible
import com.garvefen.common.androidktx.core.invisible
import com.garvefen.common.androidktx.core.longClick
import com.garvefen.common.androidktx.core.widthAndHeight
import com.garvefen.common.androidktx.widget.ShapeLinearLayout
import com.garvefen.common.androidktx.widget.ShapeTextView
import com.garvefen.common.androidktx.widget.SuperLayout
import com.garvefen.common.im.bean.ChatMsg
import com.garvefen.common.im.bean.ExtraInfo
import com.garvefen.common.im.bean.NewExtraInfo
import com.garvefen.common.im.bean.User
import com.garvefen.common.util.TimeUtil
import com.garvefen.common.vm.AppVm
import com.garvefen.common.vm.PlayState
import com.garvefen.common.vm.PlayerVM

import io.rong.imlib.RongIMClient
import io.rong.imlib.model.Message

/**
 * 聊天消息列表
 */
class ChatAdapter(data: List<ChatMsg>, var user: User) :
    EasyAdapter<ChatMsg>(data, R.layout.adapter_chat) {

    /**
     * The key is a compile-time constant, so callers can use it through the class name without
     * holding an adapter instance.
     */
    companion object {
        const val ResendMsg = "ResendMsg"
    }

    /**
     * These three widths are fixed at construction from the screen width and used by
     * processImageMsg to size bubbles. On a 1080 px screen they come to 216 (maxWidth, for tall or
     * square images), 540 (maxWidth2, for wide images) and 180 (minWidth, the floor every image is
     * raised to).
     */
    var maxWidth = (ScreenUtils.getScreenWidth() / 5f).toInt()
    var maxWidth2 = (ScreenUtils.getScreenWidth() / 2f).toInt()
    var minWidth = (ScreenUtils.getScreenWidth() / 6f).toInt()
    /**
     * The flags from here to customerId are only read inside bind. Changing one through its setter
     * does not refresh rows that are already bound; those rows pick up the new value the next time
     * they are bound.
     */
    var isService = false
    var isPrivate = false
    var isProject = false
    /**
     * Only the value 1 lets the remarks text replace a sender's displayName in the left-side name
     * and initial.
     */
    var showType = 0L
    /**
     * An empty value turns off the remarks substitution, because both name rules require
     * TextUtils.isEmpty(remarks) to be false.
     */
    var remarks = ""
    var termId = 0L
    /**
     * This is the id bind compares with sender_user_id to put a message on the right (own) or left
     * (other) side. It also picks the recall wording.
     */
    var localUserId = 0L
    /**
     * In project mode the remarks replace the name only for the sender whose customer_id equals
     * this value. Every other sender keeps its displayName.
     */
    var customerId = 0L

    fun isService(isService: Boolean) {
        this.isService = isService
    }

    fun isPrivate(isPrivate: Boolean) {
        this.isPrivate = isPrivate
    }

    fun isProject(isProject: Boolean) {
        this.isProject = isProject
    }

    /**
     * A null argument becomes 0, which counts as "not 1" and so turns off remark naming.
     */
    fun setShowType(showType: Long?) {
        this.showType = showType?:0
    }

    /**
     * A null argument becomes the empty string, which bind treats the same as having no remarks.
     */
    fun setRemarksDesc(remarks: String?) {
        this.remarks = remarks?:""
    }

    fun setTermId(termId: Long?) {
        this.termId = termId?:0
    }

    /**
     * A null argument becomes 0 and is then compared with info.user.customer_id in project mode.
     */
    fun setCustomerId(customerId: Long?) {
        this.customerId = customerId?:0
    }

    /**
     * localUserId is computed once here from user.realId, using 0 when realId is null. Assigning a
     * new value to user later does not recompute it.
     */
    init {
        localUserId = user!!.realId ?: 0L
    }

    /**
     * Every visibility that any branch changes is set again explicitly on each call, because a
     * holder can be bound again for a different message. The control flow is: time header, then
     * recall or not, then parse extra, then summary or left/right, then message_type, then
     * sub_type.
     */
    override fun bind(holder: ViewHolder, t: ChatMsg, position: Int) {

        // tTime is the send time. With the previous message at 0 and this one at 300000, the
        // difference is not under 300000, so the time header shows.
        var tTime = t!!.sent_time!!
        // Only items after the first are compared with their predecessor. The item at position 0
        // always gets a header.
        if (position > 0) {
            /**
             * 最上面显示一次时间然后加5分钟显示一次
             */
            if (tTime - data?.get(position - 1)!!.sent_time!! < 300000L) {/*5分钟以内*/
                holder.getView<View>(R.id.tvTime).gone()
            } else {
                /**
                 * 每5分钟更新一次date
                 */
                holder.getView<View>(R.id.tvTime).visible()
                // The header text also uses tTime, so it reads the sent_time.
                holder.getView<TextView>(R.id.tvTime).text = TimeUtil.getDate(tTime)
            }
        } else {
            // The top row has no predecessor, so its date is always shown.
            holder.getView<View>(R.id.tvTime).visible()
            holder.getView<TextView>(R.id.tvTime).text = TimeUtil.getDate(tTime)
        }

        // This is reset to visible first because the summary, begin/end-service and end-of-branch
        // cases below may hide the whole row. Without the reset, a reused holder would stay
        // hidden.
        holder.getView<View>(R.id.ll_chat_all).visible()

        // A recalled message replaces every bubble and the summary card with a single line of
        // text.
        if (t!!.isRecall()) {
            /*撤销--消息*/
            holder.getView<View>(R.id.flLeft).gone()
            holder.getView<View>(R.id.flRight).gone()
            holder.getView<View>(R.id.cvSummary).gone()
            holder.getView<View>(R.id.tvRecall).visible()
            // Messages from others are prefixed with userInfo.name, or with nothing when that name
            // is null. The local user's own recall uses a fixed second-person sentence.
            if (t.sender_user_id != localUserId) {
                var sendName = t.userInfo?.name ?: ""
                var sendTxt = sendName + "撤回了一条消息"
                holder.getView<TextView>(R.id.tvRecall).text = sendTxt
            } else {
                holder.getView<TextView>(R.id.tvRecall).text = "你撤回了一条消息 "
            }
        } else {
            holder.getView<View>(R.id.tvRecall).gone()
            // The extra JSON carries the message type, sub type, sender user and media details.
            // The parse is attempted first as ExtraInfo.
            var mInfo: ExtraInfo? = null
            try {
                mInfo = t.extra?.let {
                    // The Gson instance is lenient and reads dates in the format yyyy-MM-dd
                    // HH:mm:ss. A new instance is built for every bind.
                    GsonBuilder().setLenient().setDateFormat("yyyy-MM-dd HH:mm:ss").create()
                        .fromJson<ExtraInfo>(it, object : TypeToken<ExtraInfo>() {}.type)
                }!!
            } catch (e: Exception) {
                // Any exception from the first attempt lands here. The same extra is parsed again
                // as NewExtraInfo, and its fields are copied into a fresh ExtraInfo, so the rest
                // of bind only ever deals with ExtraInfo.
                e.printStackTrace()
                mInfo = ExtraInfo()
                val newExtraInfo = t.extra?.let {
                    GsonBuilder().setLenient().setDateFormat("yyyy-MM-dd HH:mm:ss").create()
                        .fromJson<NewExtraInfo>(it, object : TypeToken<NewExtraInfo>() {}.type)
                }
                // Only these ten fields are copied. Anything else on ExtraInfo, such as file_info,
                // stays at the value a fresh ExtraInfo() gives it.
                mInfo!!.user = newExtraInfo!!.user
                mInfo!!.group_name = newExtraInfo!!.group_name
                mInfo!!.fdt_id = newExtraInfo!!.fdt_id
                mInfo!!.sender_role = newExtraInfo!!.sender_role
                mInfo!!.duration = newExtraInfo!!.duration
                mInfo!!.message_type = newExtraInfo!!.message_type
                mInfo!!.term_id = newExtraInfo!!.term_id
                mInfo!!.sub_type = newExtraInfo!!.sub_type
                mInfo!!.sub_title = newExtraInfo!!.sub_title
                mInfo!!.sub_desc = newExtraInfo!!.sub_desc
            }

            var info = mInfo
            //            处理消息类型---摘要
            if (info?.message_type == "summary") {
                holder.getView<View>(R.id.ll_chat_all).gone()
                holder.getView<View>(R.id.cvSummary).visible()
                holder.getView<View>(R.id.flLeft).gone()
                holder.getView<View>(R.id.flRight).gone()
                // Apart from the sent_time string formatted by TimeUtils.millis2String, every
                // argument passed to setup is 0 or null.
                holder.getView<SuperLayout>(R.id.llSummary)
                    .setup(
                        0,
                        null,
                        null,
                        0,
                        TimeUtils.millis2String(t!!.sent_time!!),
                        null,
                        0
                    )
                holder.getView<TextView>(R.id.tvSummary).text = t.content
                // Clicking the summary text runs a SummaryClick built around this message.
                holder.getView<View>(R.id.tvSummary).click(SummaryClick(t))

                // The label is the sender's displayName with a fixed suffix appended.
                var showTxt = info?.user?.displayName + "建议"
                holder.getView<TextView>(R.id.tvDoctorSuggest).text = showTxt

                // Gender value 2 selects the icon_wm placeholder. Every other value, including
                // null, selects icon_man.
                val personIcon = if (info?.user!!.gender != 2) {
                    R.mipmap.icon_man
                } else {
                    R.mipmap.icon_wm
                }
                holder.getView<ImageView>(R.id.tvSuggestHeadImg).load(info?.user?.head_portrait, personIcon, isCircle = true)
            } else {
                holder.getView<View>(R.id.cvSummary).gone()
                // Any sender id other than localUserId puts the message in the left bubble,
                // including when localUserId is 0.
                if (t.sender_user_id != localUserId) {
                    /**
                     * for left!
                     */
                    holder.getView<View>(R.id.flLeft).visible()
                    // The card views belong only to the begin/end-service and card sub types. They
                    // are hidden up front, and those sub types turn them back on.
                    holder.getView<View>(R.id.flRight).gone()
                    holder.getView<View>(R.id.tv_card_content).gone()
                    holder.getView<View>(R.id.tv_card_start_btn).gone()

                    // Case one is a doctor viewing a service chat where the sender is marked as a
                    // customer-service doctor ("1"). The sender is shown with the service head
                    // icon, a blank name and a DoctorServiceAvatarClick handler.
                    if (isService && AppVm.isDoctor && !TextUtils.isEmpty(info?.user?.is_customer_service_doctor) && TextUtils.equals("1", info?.user?.is_customer_service_doctor)) {
                        holder.getView<View>(R.id.tvFirstName).gone()
                        holder.getView<ImageView>(R.id.ivLeftAvatar).load(R.mipmap.icon_im_service_head, isCircle = true)
                        holder.getView<View>(R.id.ivLeftAvatar).click(DoctorServiceAvatarClick())
                        holder.getView<TextView>(R.id.tvLeftName).text = ""
                    } else if (isService && !AppVm.isDoctor) {/*医生关联的服务咨询，不显示用户的详细信息*/
                        holder.getView<View>(R.id.tvFirstName).gone()
                        holder.getView<ImageView>(R.id.ivLeftAvatar).load(R.mipmap.icon_im_service_head, isCircle = true)
                        holder.getView<View>(R.id.ivLeftAvatar).click(ServiceAvatarClick())
                        holder.getView<TextView>(R.id.tvLeftName).text = ""
                    } else {
                        // Both arms give the same gender-based placeholder, so the icon depends
                        // only on the sender's gender.
                        val personIcon = if (TextUtils.isEmpty(user!!.head_portrait)&&!AppVm.isDoctor) {
                            if (info?.user!!.gender != 2) {
                                R.mipmap.icon_man
                            } else {
                                R.mipmap.icon_wm
                            }
                        } else {
                            if (info?.user!!.gender != 2) {
                                R.mipmap.icon_man
                            } else {
                                R.mipmap.icon_wm
                            }
                        }
                        // For a non-doctor viewer, a sender with an empty head_portrait gets just
                        // the placeholder. Otherwise the portrait URL is loaded, with personIcon
                        // as the fallback.
                        if (TextUtils.isEmpty(info?.user?.head_portrait)&&!AppVm.isDoctor) {//没有图片，并且不是医生的话，只显示性别头像
                            holder.getView<ImageView>(R.id.ivLeftAvatar).load(personIcon, isCircle = true)
                        } else {
                            holder.getView<ImageView>(R.id.ivLeftAvatar).load(info?.user?.head_portrait, personIcon, isCircle = true)
                        }
                        // The click target depends on chat kind. Private chats open
                        // ChatUserInfoActivity for the sender's customer_id. Otherwise a sender
                        // with doctor_id not 0 and customer_id 0 opens DoctorDetailActivity, and
                        // any other sender opens MemberHealthActivity.
                        holder.getView<View>(R.id.ivLeftAvatar).click {
                            if (isPrivate) {
                                it.context.startActivity<ChatUserInfoActivity>("friend_id" to info?.user!!.customer_id.toString(), "customer_name" to info?.user!!.customer_name.toString(), "is_show_send_msg_btn" to false)
                            } else {
                                /*纯医生（customer_id 为 0）查看医生详情，否则查看健康档案*/
                                if (!(info?.user?.doctor_id != 0L && info?.user?.customer_id == 0L)) {
                                    // In project mode a non-doctor sender's avatar opens nothing.
                                    // Only the pure-doctor path still navigates.
                                    if (!isProject) {
                                        it.context.startActivity<MemberHealthActivity>("member_id" to info?.user!!.customer_id.toString(), "group_id" to info?.user!!.groupImId.toString(), "fdt_id" to info?.user!!.fdtId.toString(), "is_show_send_msg_btn" to false, "is_service" to isService)
                                    }
                                } else {
                                    it.context.startActivity<DoctorDetailActivity>("doctorId" to info?.user?.doctor_id)
                                }
                            }
                        }

                        // The coloured initial badge is only shown when the viewer is a doctor.
                        // For other viewers it is hidden.
                        if (AppVm.isDoctor) {
                            holder.getView<View>(R.id.tvFirstName).visible()
                            if (!TextUtils.isEmpty(info?.user!!.displayName)) {
                                // The initial comes from remarks only under the remark rule. For
                                // example, with remarks "Ab", showType 1 and customerId 7 in
                                // project mode, a sender with customer_id 7 shows "A", while
                                // customer_id 8 shows the first character of its own displayName.
                                var tempName = if ((isPrivate || isProject) && showType == 1L && !TextUtils.isEmpty(
                                        remarks
                                    )
                                ) {
                                    if (isProject) {
                                        if (info?.user!!.customer_id != customerId) {
                                            info?.user!!.displayName!![0].toString()
                                        } else {
                                            remarks[0].toString()
                                        }
                                    } else {
                                        remarks[0].toString()
                                    }
                                } else {
                                    info?.user!!.displayName!![0].toString()
                                }
                                holder.setText(R.id.tvFirstName, tempName)
                            }
                            // The badge colour is chosen on every bind, using the same gender rule
                            // as the avatar: 2 selects pink, anything else light blue.
                            if (info?.user!!.gender != 2) {
                                holder.getView<ShapeTextView>(R.id.tvFirstName).setMSolid(Color.parseColor("#C9EAFF"))/*男孩*/
                            } else {
                                holder.getView<ShapeTextView>(R.id.tvFirstName).setMSolid(Color.parseColor("#FFC9D0"))/*女孩*/
                            }
                        } else {
                            holder.getView<View>(R.id.tvFirstName).gone()
                        }
                        // This follows the same rule as the initial above, but yields the full
                        // remarks text or the full displayName.
                        var showName = if ((isPrivate || isProject) && showType == 1L && !TextUtils.isEmpty(
                                remarks
                            )
                        ) {
                            if (isProject) {
                                if (info?.user!!.customer_id != customerId) {
                                    info?.user!!.displayName!!
                                } else {
                                    remarks
                                }
                            } else {
                                remarks
                            }
                        } else {
                            info?.user!!.displayName!!
                        }
                        holder.getView<TextView>(R.id.tvLeftName).text = showName
                    }

                    // This dispatches on message_type. Only text, image, video, voice and file
                    // have branches, and for any other value none of the left content views is
                    // changed here.
                    when (info?.message_type) {
                        "text" -> {
                            holder.getView<View>(R.id.ivLeft).gone()
                            holder.getView<View>(R.id.tvLeftVideoDuration).gone()
                            holder.getView<View>(R.id.ivLeftPlay).gone()
                            holder.getView<View>(R.id.llLeftContent).gone()
                            holder.getView<View>(R.id.llLeftFile).gone()

                            // Service begin and end markers are not shown as bubbles. Doctors see
                            // them as a centred card, and other users have the whole row hidden.
                            if (TextUtils.equals(
                                    "beginService",
                                    info?.sub_type
                                ) || TextUtils.equals("endService", info?.sub_type)
                            ) {
                                holder.getView<View>(R.id.flLeft).gone()
                                holder.getView<View>(R.id.flRight).gone()
                                if (AppVm.isDoctor) {
                                    holder.getView<View>(R.id.tv_card_content).visible()
                                    holder.getView<TextView>(R.id.tv_card_content).text = t?.content
                                } else {
                                    holder.getView<View>(R.id.ll_chat_all).gone()
                                }
                            } else {
                                // Text messages are narrowed further by sub_type. Each case shows
                                // one of the plan link, the notice box, the sign-in link or the
                                // plain text, and hides the other three.
                                when {
                                    TextUtils.equals("plan", info?.sub_type) -> {
                                        holder.getView<View>(R.id.tv_left_plan_desc).visible()
                                        holder.getView<View>(R.id.ll_left_notice).gone()
                                        holder.getView<View>(R.id.tv_left_signin_content).gone()
                                        holder.getView<View>(R.id.tvLeftContent).gone()
                                        // Assigning flags replaces every paint flag with the
                                        // underline flag, which gives the link-like look.
                                        holder.getView<TextView>(R.id.tv_left_plan_desc).paint.flags =
                                            Paint.UNDERLINE_TEXT_FLAG
                                        holder.getView<TextView>(R.id.tv_left_plan_desc).text =
                                            info?.sub_desc
                                        // The single adapter-wide listener is attached only when
                                        // one has been set. The same listener instance serves
                                        // every row and every one of these sub types.
                                        if (getMyOnClickListener() != null) {
                                            holder.getView<TextView>(R.id.tv_left_plan_desc)
                                                .setOnClickListener(getMyOnClickListener())
                                        }
                                    }
                                    TextUtils.equals("notice", info?.sub_type) -> {
                                        holder.getView<View>(R.id.tv_left_plan_desc).gone()
                                        holder.getView<View>(R.id.ll_left_notice).visible()
                                        holder.getView<View>(R.id.tv_left_signin_content).gone()
                                        holder.getView<View>(R.id.tvLeftContent).gone()
                                        holder.getView<TextView>(R.id.tv_left_notice_title).text =
                                            info?.sub_title
                                        holder.getView<TextView>(R.id.tv_left_notice_desc).text =
                                            info?.sub_desc
                                        if (getMyOnClickListener() != null) {
                                            holder.getView<ShapeLinearLayout>(R.id.ll_left_notice)
                                                .setOnClickListener(getMyOnClickListener())
                                        }
                                    }
                                    TextUtils.equals("sign_in", info?.sub_type) -> {
                                        holder.getView<View>(R.id.tv_left_plan_desc).gone()
                                        holder.getView<View>(R.id.ll_left_notice).gone()
                                        holder.getView<View>(R.id.tv_left_signin_content).visible()
                                        holder.getView<View>(R.id.tvLeftContent).gone()
                                        holder.getView<ShapeTextView>(R.id.tv_left_signin_content).text =
                                            info?.sub_desc
                                        holder.getView<ShapeTextView>(R.id.tv_left_signin_content).paint.flags =
                                            Paint.UNDERLINE_TEXT_FLAG
                                        if (getMyOnClickListener() != null) {
                                            holder.getView<ShapeTextView>(R.id.tv_left_signin_content)
                                                .setOnClickListener(getMyOnClickListener())
                                        }
                                    }
                                    else -> {
                                        holder.getView<View>(R.id.tv_left_plan_desc).gone()
                                        holder.getView<View>(R.id.ll_left_notice).gone()
                                        holder.getView<View>(R.id.tv_left_signin_content).gone()
                                        holder.getView<View>(R.id.tvLeftContent).visible()
                                        holder.getView<ShapeTextView>(R.id.tvLeftContent).text =
                                            t?.content
                                        // Messages from others only offer copy on long press.
                                        // Recall appears only in the right-side menus.
                                        processLongPress(
                                            holder,
                                            holder.getView(R.id.tvLeftContent),
                                            t,
                                            arrayOf("复制"),
                                            position
                                        )
                                    }
                                }
                            }
                        }
                        "image", "video" -> {
                            // Images and videos share the ivLeft thumbnail. Video only adds the
                            // play icon and the duration label on top of it.
                            holder.getView<View>(R.id.ivLeft).visible()
                            holder.getView<View>(R.id.llLeftFile).gone()
                            holder.getView<View>(R.id.llLeftContent).gone()
                            holder.getView<View>(R.id.tv_left_plan_desc).gone()
                            holder.getView<View>(R.id.ll_left_notice).gone()
                            holder.getView<View>(R.id.tv_left_signin_content).gone()
                            holder.getView<View>(R.id.tvLeftContent).gone()

                            if (info?.message_type == "video") {
                                holder.getView<View>(R.id.ivLeftPlay).visible()
                                holder.getView<View>(R.id.tvLeftVideoDuration).visible()
                                val durationStr = info?.duration
                                // An empty or missing duration hides the label. A non-empty value
                                // must be a decimal integer string, because toLong throws on
                                // anything else.
                                if (durationStr.isNullOrEmpty()) {
                                    holder.getView<View>(R.id.tvLeftVideoDuration).gone()
                                } else {
                                    holder.getView<TextView>(R.id.tvLeftVideoDuration).text =
                                        durationStr.toLong().toDateString("mm:ss")
                                }
                            } else {
                                holder.getView<View>(R.id.ivLeftPlay).gone()
                                holder.getView<View>(R.id.tvLeftVideoDuration).gone()
                            }
                            // The left side always loads from content, since a remote sender has
                            // no local_url to prefer.
                            processImageMsg(
                                holder,
                                t?.content!!,
                                holder.getView<ImageView>(R.id.ivLeft),
                                info?.message_type == "video"
                            )
                        }
                        "voice" -> {
                            holder.getView<View>(R.id.ivLeft).gone()
                            holder.getView<View>(R.id.tvLeftVideoDuration).gone()
                            holder.getView<View>(R.id.ivLeftPlay).gone()
                            holder.getView<View>(R.id.llLeftFile).gone()
                            holder.getView<View>(R.id.llLeftContent).visible()
                            holder.getView<View>(R.id.tv_left_plan_desc).gone()
                            holder.getView<View>(R.id.ll_left_notice).gone()
                            holder.getView<View>(R.id.tv_left_signin_content).gone()
                            holder.getView<View>(R.id.tvLeftContent).gone()
                            // The label is the duration string with two apostrophes appended.
                            holder.getView<TextView>(R.id.tvLeftDuration).text =
                                info?.duration + "''"
                            // The icon's background must be an AnimationDrawable, or this cast
                            // throws. The animation state is only set here, so it changes when the
                            // row is bound again.
                            val animationLeft =
                                holder.getView<ImageView>(R.id.icLeftVoice).background as AnimationDrawable
                            /*正在播放的语音显示动画*/
                            if (t.content == PlayerVM.mUrl && PlayerVM.state.value == PlayState.Playing) {
                                animationLeft.start()
                            } else {
                                animationLeft.stop()
                            }
                            // Tapping the voice bubble runs a LeftVoiceClick built around this
                            // message.
                            holder.getView<View>(R.id.llLeftContent).click(LeftVoiceClick(t))
                        }
                        "file" -> {
                            holder.getView<View>(R.id.ivLeft).gone()
                            holder.getView<View>(R.id.tvLeftVideoDuration).gone()
                            holder.getView<View>(R.id.ivLeftPlay).gone()
                            holder.getView<View>(R.id.llLeftContent).gone()
                            holder.getView<View>(R.id.tv_left_plan_desc).gone()
                            holder.getView<View>(R.id.ll_left_notice).gone()
                            holder.getView<View>(R.id.tv_left_signin_content).gone()
                            holder.getView<View>(R.id.tvLeftContent).gone()
                            holder.getView<View>(R.id.llLeftFile).visible()
                            // The file name is written only when file_info exists. Otherwise the
                            // label keeps whatever text it already had.
                            if (info?.file_info != null) {
                                holder.getView<TextView>(R.id.tvLeftFileName).text =
                                    info?.file_info?.name
                            }
                            // The click handler receives both the parsed info and the message.
                            holder.getView<View>(R.id.llLeftFile).click(LeftFileClick(info, t))
                        }
                    }
                } else {
                    /**
                     * for right!
                     */
                    holder.getView<View>(R.id.flLeft).gone()
                    // The card views are hidden here for the same reason as on the left side: only
                    // the card sub types turn them back on.
                    holder.getView<View>(R.id.flRight).visible()
                    holder.getView<View>(R.id.tv_card_content).gone()
                    holder.getView<View>(R.id.tv_card_start_btn).gone()

                    // The local user's name is shown above their own bubble only when the viewer
                    // is a doctor, and it comes from the adapter's user rather than from the
                    // message extra.
                    if (!AppVm.isDoctor) {/*只有是医生的时候才可以显示名字*/
                        holder.getView<View>(R.id.tvRightName).gone()
                        holder.getView<TextView>(R.id.tvRightName).text = ""
                    } else {
                        holder.getView<View>(R.id.tvRightName).visible()
                        holder.getView<TextView>(R.id.tvRightName).text = user!!.displayName
                    }

                    // In a service chat, a doctor's own avatar is the service head icon. In every
                    // other case the gender rule from info.user picks the placeholder.
                    var personIcon = if (isService && AppVm.isDoctor) {
                        R.mipmap.icon_im_service_head
                    } else if (TextUtils.isEmpty(user!!.head_portrait)&&!AppVm.isDoctor) {//没有图片并且不是医生的话，只显示性别头像
                        if (info?.user!!.gender != 2) {/*自己的信息*/
                            R.mipmap.icon_man
                        } else {
                            R.mipmap.icon_wm
                        }
                    } else {
                        if (info?.user!!.gender != 2) {/*自己的信息*/
                            R.mipmap.icon_man
                        } else {
                            R.mipmap.icon_wm
                        }
                    }
                    // The placeholder alone is shown for a doctor in a service chat, or for a
                    // non-doctor without a portrait. Everything else loads user.head_portrait,
                    // with the placeholder as fallback.
                    if (isService && AppVm.isDoctor || TextUtils.isEmpty(user!!.head_portrait) && !AppVm.isDoctor) {
                        holder.getView<ImageView>(R.id.ivRightAvatar).load(personIcon, isCircle = true)
                    } else {
                        holder.getView<ImageView>(R.id.ivRightAvatar).load(user!!.head_portrait, personIcon, isCircle = true)
                    }

                    // The initial is taken from the message's sender data (info.user), not from
                    // the adapter's user.
                    if (!TextUtils.isEmpty(info?.user!!.displayName)) {
                        holder.setText(
                            R.id.tvRightFirstName,
                            info?.user!!.displayName!![0].toString()
                        )
                    }
                    if (info?.user!!.gender != 2) {
                        holder.getView<ShapeTextView>(R.id.tvRightFirstName)
                            .setMSolid(Color.parseColor("#C9EAFF"))/*男孩*/
                    } else {
                        holder.getView<ShapeTextView>(R.id.tvRightFirstName)
                            .setMSolid(Color.parseColor("#FFC9D0"))/*女孩*/
                    }
                    // This visibility is set again by the next check, so the value left on the
                    // view depends only on the isDoctor test that follows.
                    if (TextUtils.isEmpty(info?.user!!.head_portrait)) {
                        holder.getView<View>(R.id.tvRightFirstName).visible()
                    } else {
                        holder.getView<View>(R.id.tvRightFirstName).invisible()
                    }
                    // The badge is visible only when the local user is a doctor and the sender
                    // data in this message is not a doctor. Otherwise it is invisible, which keeps
                    // its space.
                    if (user!!.isDoctor && !info?.user!!.isDoctor) {
                        holder.getView<View>(R.id.tvRightFirstName).visible()
                    } else {
                        holder.getView<View>(R.id.tvRightFirstName).invisible()
                    }
                    // In service chats the avatar click goes to RightAvatarServiceClick. Otherwise
                    // it goes to RightAvatarClick, which is given the parsed info and this
                    // adapter.
                    if (isService) {
                        holder.getView<View>(R.id.ivRightAvatar)
                            .click(RightAvatarServiceClick())/*医生关联的服务*/
                    } else {
                        holder.getView<View>(R.id.ivRightAvatar)
                            .click(RightAvatarClick(info, this))
                    }
                    val ivFail = holder.getView<View>(R.id.ivFail)
                    // The retry icon appears only for messages whose sent_status is FAILED. Null
                    // and every other status hide it.
                    if (t?.sent_status != null && t?.sent_status == Message.SentStatus.FAILED) {
                        ivFail.visible()
                    } else {
                        ivFail.gone()
                    }
                    // The click handler is attached on every bind, even when the icon is hidden.
                    ivFail.click(FailIconClick(ivFail, t))
                    when (info?.message_type) {
                        "text" -> {
                            holder.getView<View>(R.id.ivRight).gone()
                            holder.getView<View>(R.id.tvRightVideoDuration).gone()
                            holder.getView<View>(R.id.ivRightPlay).gone()
                            holder.getView<View>(R.id.llRightFile).gone()
                            holder.getView<View>(R.id.llRightContent).gone()
                            // The begin/end-service rule is the same as on the left: a centred
                            // card for doctors, and a hidden row for everyone else.
                            if (TextUtils.equals(
                                    "beginService",
                                    info?.sub_type
                                ) || TextUtils.equals("endService", info?.sub_type)
                            ) {
                                holder.getView<View>(R.id.flLeft).gone()
                                holder.getView<View>(R.id.flRight).gone()
                                if (AppVm.isDoctor) {
                                    holder.getView<View>(R.id.tv_card_content).visible()
                                    holder.getView<TextView>(R.id.tv_card_content).text = t?.content
                                } else {
                                    holder.getView<View>(R.id.ll_chat_all).gone()
                                }
                            } else {
                                when {
                                    // The three card sub types are shown as a centred card made
                                    // from the message content, with no bubble and no avatar.
                                    TextUtils.equals(
                                        "card_content",
                                        info?.sub_type
                                    ) || TextUtils.equals(
                                        "card_content_service_on",
                                        info?.sub_type
                                    ) || TextUtils.equals(
                                        "card_content_service_off",
                                        info?.sub_type
                                    ) -> {/*医生-同意/拒绝/续费*/
                                        holder.getView<View>(R.id.flLeft).gone()
                                        holder.getView<View>(R.id.flRight).gone()
                                        holder.getView<View>(R.id.tv_card_content).visible()
                                        holder.getView<TextView>(R.id.tv_card_content).text =
                                            t?.content
                                        // For the renewal card, the last five characters become a
                                        // clickable span that calls onServiceUpdate. For example,
                                        // a 20-character content gives firstIndex 15 and lastIndex
                                        // 19, so the range passed is 15..19.
                                        if (TextUtils.equals("update_service", info?.sub_title)) {/*医生-续费*/
                                            val firstIndex = when {
                                                t?.content?.length == null -> 0
                                                else -> t.content!!.length - 5
                                            }
                                            val lastIndex = when {
                                                t?.content?.length == null -> 0
                                                else -> t.content!!.length - 1
                                            }
                                            // A null content gives 0 and 0, which fails firstIndex
                                            // < lastIndex, so no span is added. Content needs at
                                            // least 5 characters for the span to be set.
                                            if (firstIndex >= 0 && firstIndex < lastIndex && lastIndex > 0) {
                                                holder.getView<QMUISpanTouchFixTextView>(R.id.tv_card_content)
                                                    .clickSpanV2(
                                                        null,
                                                        firstIndex..lastIndex,
                                                        Color.parseColor("#4971FF")
                                                    ) {
                                                        onNewClickListener?.onServiceUpdate()
                                                    }
                                            }
                                        }
                                    }
                                    // The start-button card shows the content as a button. A tap
                                    // passes this message's message_id to onOpenClick.
                                    TextUtils.equals("card_start_btn", info?.sub_type) -> {
                                        holder.getView<View>(R.id.flLeft).gone()
                                        holder.getView<View>(R.id.flRight).gone()
                                        holder.getView<View>(R.id.tv_card_start_btn).visible()
                                        holder.getView<TextView>(R.id.tv_card_start_btn).text =
                                            t?.content
                                        // The click handler is only installed when an
                                        // OnNewClickListener has been set.
                                        if (getNewOnClickListener() != null) {
                                            holder.getView<View>(R.id.tv_card_start_btn)
                                                .click2 {
                                                    LogUtils.e("点击开启事件")
                                                    onNewClickListener?.onOpenClick(t?.message_id!!)
                                                }
                                        }
                                    }
                                    // The plan, notice and sign-in cases mirror the left side,
                                    // using the right-side view ids and the same shared click
                                    // listener.
                                    TextUtils.equals("plan", info?.sub_type) -> {
                                        holder.getView<View>(R.id.tv_right_plan_desc).visible()
                                        holder.getView<View>(R.id.ll_right_notice).gone()
                                        holder.getView<View>(R.id.tv_right_signin_content).gone()
                                        holder.getView<View>(R.id.tvRightContent).gone()
                                        holder.getView<TextView>(R.id.tv_right_plan_desc).paint.flags =
                                            Paint.UNDERLINE_TEXT_FLAG
                                        holder.getView<TextView>(R.id.tv_right_plan_desc).text =
                                            info?.sub_desc
                                        if (getMyOnClickListener() != null) {
                                            holder.getView<TextView>(R.id.tv_right_plan_desc)
                                                .setOnClickListener(getMyOnClickListener())
                                        }
                                    }
                                    TextUtils.equals("notice", info?.sub_type) -> {
                                        holder.getView<View>(R.id.tv_right_plan_desc).gone()
                                        holder.getView<View>(R.id.ll_right_notice).visible()
                                        holder.getView<View>(R.id.tv_right_signin_content).gone()
                                        holder.getView<View>(R.id.tvRightContent).gone()
                                        holder.getView<TextView>(R.id.tv_right_notice_title).text =
                                            info?.sub_title
                                        holder.getView<TextView>(R.id.tv_right_notice_desc).text =
                                            info?.sub_desc
                                        if (getMyOnClickListener() != null) {
                                            holder.getView<ShapeLinearLayout>(R.id.ll_right_notice)
                                                .setOnClickListener(getMyOnClickListener())
                                        }
                                    }
                                    TextUtils.equals("sign_in", info?.sub_type) -> {
                                        holder.getView<View>(R.id.tv_right_plan_desc).gone()
                                        holder.getView<View>(R.id.ll_right_notice).gone()
                                        holder.getView<View>(R.id.tv_right_signin_content).visible()
                                        holder.getView<View>(R.id.tvRightContent).gone()
                                        holder.getView<TextView>(R.id.tv_right_signin_content).paint.flags =
                                            Paint.UNDERLINE_TEXT_FLAG
                                        holder.getView<TextView>(R.id.tv_right_signin_content).text =
                                            info?.sub_desc
                                        if (getMyOnClickListener() != null) {
                                            holder.getView<TextView>(R.id.tv_right_signin_content)
                                                .setOnClickListener(getMyOnClickListener())
                                        }
                                    }
                                    else -> {
                                        holder.getView<View>(R.id.tv_right_plan_desc).gone()
                                        holder.getView<View>(R.id.ll_right_notice).gone()
                                        holder.getView<View>(R.id.tv_right_signin_content).gone()
                                        holder.getView<View>(R.id.tvRightContent).visible()
                                        holder.getView<ShapeTextView>(R.id.tvRightContent).text =
                                            t?.content
                                        // Own text messages offer both copy and recall on long
                                        // press.
                                        processLongPress(
                                            holder,
                                            holder.getView(R.id.tvRightContent),
                                            t,
                                            arrayOf("复制", "撤回"),
                                            position
                                        )
                                    }

                                }
                            }
                        }
                        "image", "video" -> {
                            holder.getView<View>(R.id.ivRight).visible()
                            holder.getView<View>(R.id.llRightFile).gone()
                            holder.getView<View>(R.id.llRightContent).gone()
                            holder.getView<View>(R.id.tv_right_plan_desc).gone()
                            holder.getView<View>(R.id.ll_right_notice).gone()
                            holder.getView<View>(R.id.tv_right_signin_content).gone()
                            holder.getView<View>(R.id.tvRightContent).gone()
                            if (info?.message_type == "video") {
                                holder.getView<View>(R.id.ivRightPlay).visible()
                                holder.getView<View>(R.id.tvRightVideoDuration).visible()
                                // Unlike the left side, an empty duration is shown as "0"
                                // formatted with mm:ss rather than hiding the label.
                                var vDuration = info?.duration
                                holder.getView<TextView>(R.id.tvRightVideoDuration).text =
                                    (if (vDuration.isNullOrEmpty()) "0" else vDuration).toLong().toDateString("mm:ss")
                            } else {
                                holder.getView<View>(R.id.ivRightPlay).gone()
                                holder.getView<View>(R.id.tvRightVideoDuration).gone()
                            }
                            // The local file path is preferred when it is non-empty, so an own
                            // image can be shown from the device before or without the remote URL.
                            var imageUri = t?.content
                            if (t?.local_url != null && t?.local_url?.length!! > 0) {
                                imageUri = t?.local_url!!
                            }
                            processImageMsg(
                                holder,
                                imageUri!!,
                                holder.getView<ImageView>(R.id.ivRight),
                                info?.message_type == "video"
                            )

                            // Own media offer only recall on long press.
                            processLongPress(
                                holder,
                                holder.getView<View>(R.id.ivRight),
                                t,
                                arrayOf("撤回"),
                                position
                            )
                        }
                        "voice" -> {
                            holder.getView<View>(R.id.ivRight).gone()
                            holder.getView<View>(R.id.tvRightVideoDuration).gone()
                            holder.getView<View>(R.id.ivRightPlay).gone()
                            holder.getView<View>(R.id.tv_right_plan_desc).gone()
                            holder.getView<View>(R.id.ll_right_notice).gone()
                            holder.getView<View>(R.id.tv_right_signin_content).gone()
                            holder.getView<View>(R.id.tvRightContent).gone()
                            holder.getView<View>(R.id.llRightFile).gone()
                            holder.getView<View>(R.id.llRightContent).visible()
                            holder.getView<TextView>(R.id.tvRightDuration).text =
                                info?.duration + "''"
                            // The animation plays if either the remote content or the local path
                            // matches the URL PlayerVM is playing, and PlayerVM's state is
                            // Playing. In every other case it is stopped.
                            val imageViewRight =
                                holder.getView<ImageView>(R.id.icRightVoice).background as AnimationDrawable

                            /*正在播放的语音显示动画*/
                            if ((t.content == PlayerVM.mUrl || t.local_url == PlayerVM.mUrl) && PlayerVM.state.value == PlayState.Playing) {
                                imageViewRight.start()
                            } else {
                                imageViewRight.stop()
                            }
                            // Tapping the voice bubble runs a RightVoiceClick built around this
                            // message.
                            holder.getView<View>(R.id.llRightContent).click(RightVoiceClick(t))

                            processLongPress(
                                holder,
                                holder.getView<View>(R.id.llRightContent),
                                t,
                                arrayOf("撤回"),
                                position
                            )
                        }
                        "file" -> {
                            holder.getView<View>(R.id.ivRight).gone()
                            holder.getView<View>(R.id.tvRightVideoDuration).gone()
                            holder.getView<View>(R.id.ivRightPlay).gone()
                            holder.getView<View>(R.id.tv_right_plan_desc).gone()
                            holder.getView<View>(R.id.ll_right_notice).gone()
                            holder.getView<View>(R.id.tv_right_signin_content).gone()
                            holder.getView<View>(R.id.tvRightContent).gone()
                            holder.getView<View>(R.id.llRightContent).gone()
                            holder.getView<View>(R.id.llRightFile).visible()
                            // As on the left, the name is only updated when file_info is present.
                            if (info?.file_info != null) {
                                holder.getView<TextView>(R.id.tvRightFileName).text =
                                    info?.file_info?.name
                            }
                            holder.getView<View>(R.id.llRightFile)
                                .click(RightFileClick(info, t))
                            // Own files offer only recall on long press.
                            processLongPress(
                                holder,
                                holder.getView<View>(R.id.llRightFile),
                                t,
                                arrayOf("撤回"),
                                position
                            )
                        }
                    }
                }
            }
        }
    }

    /**
     * This is one listener shared by every row's plan, notice and sign-in views. It is given the
     * clicked view, not the message.
     */
    var mOnClickListener: View.OnClickListener? = null
    fun getMyOnClickListener(): View.OnClickListener? {
        return mOnClickListener
    }

    fun setMyOnClickListener(l: View.OnClickListener) {
        mOnClickListener = l
    }

    /**
     * This hook receives the renewal-span taps and the start-button taps from the right-side card
     * sub types.
     */
    var onNewClickListener: OnNewClickListener? = null

    fun setNewOnClickListener(l: OnNewClickListener) {
        onNewClickListener = l
    }

    /**
     * bind calls this accessor only to gate the start-button click.
     */
    private fun getNewOnClickListener(): OnNewClickListener? {
        return onNewClickListener
    }

    /**
     * 长按弹出菜单
     */
    private fun processLongPress(
        holder: ViewHolder,
        target: View,
        t: ChatMsg,
        menus: Array<String>,
        position: Int
    ) {
        // The popup builder is tied to the pressed view with watchView. The menu entries,
        // position, adapter and message all go to LongPressAction, which handles the long click.
        val builder = XPopup.Builder(holder.itemView.context).watchView(target)
        target.longClick(LongPressAction(position, this, builder, menus, t))
    }

    /**
     * 撤回消息
     */
    internal fun cancelMsg(ctx: Context, msgId: Int, extraInfo: String?, targetId: String) {
        // The message is only fetched after the user confirms the dialog. The actual work is then
        // left to CancelMsgCallback, which receives the extra string, this adapter and the
        // conversation target id.
        val adapter = this
        XPopup.Builder(ctx).asConfirm("提示", "确定要撤回消息吗？") {
            RongIMClient.getInstance()
                .getMessage(msgId, CancelMsgCallback(extraInfo, adapter, targetId))
        }.show()
    }

    /**
     * The implementer handles two events from the right-side cards: onServiceUpdate for the
     * renewal span, and onOpenClick with the message's id for the start button.
     */
    interface OnNewClickListener {
        fun onServiceUpdate()
        fun onOpenClick(message_id: Int)
    }

    /**
     * 处理------消息图片的展示
     */
    private fun processImageMsg(
        holder: ViewHolder,
        urlStr: String,
        imageView: ImageView,
        isVideo: Boolean = false
    ) {
        // The view's tag is set to the URL before the asynchronous load starts. The result
        // callback can then tell whether the view has been bound to another message since the load
        // began.
        var url = urlStr
        /**
         * 这样就可以动态给url macth一个image了
         */
        imageView.tag = url
        holder?.itemView?.let {
            // The load is scoped to the item view and decoded as a Bitmap, so the bitmap's pixel
            // size can drive the layout.
            Glide.with(holder.itemView).asBitmap().load(url).into(object : SimpleTarget<Bitmap>() {
                override fun onResourceReady(
                    resource: Bitmap,
                    transition: Transition<in Bitmap>?
                ) {

                    url?.let {
                        // An image counts as wide when its width exceeds 1.2 times its height. For
                        // example, on a 1080 px screen an 800x400 bitmap is wide, so the cap is
                        // 540, giving width 540 and height 270. A 100x300 bitmap is capped at 216
                        // but raised to 180, giving height 540.
                        var max = if (resource.width * 1f > resource.height * 1.2f) {
                            maxWidth2
                        } else {
                            maxWidth
                        }
                        val resRatio = (resource.width * 1f) / resource.height
                        val width = Math.max(Math.min(max, resource.width), minWidth)
                        val height = width / resRatio
                        // If the tag no longer matches, the view now shows another message. The
                        // late bitmap is then dropped instead of overwriting it.
                        if (imageView.tag == url) {/*数据翻动---！*/
                            imageView.widthAndHeight(width, height.toInt())
                            // The corners are rounded on a copy made by ImageUtils, with a radius
                            // of 16 pt converted to pixels.
                            imageView.setImageBitmap(
                                ImageUtils.toRoundCorner(
                                    resource,
                                    AdaptScreenUtils.pt2Px(16f) * 1f
                                )
                            )
                        }
                    }
                }
            })
        }
        // The click handler is attached right away, with the original URL and the video flag,
        // whether or not the image has finished loading.
        imageView.click(ImageClick(isVideo, url, imageView))
    }
}
