/*
 * Binds each ChatMsg to one shared chat-row layout and picks one of four forms: a recalled notice,
 * a summary card, a right-hand bubble for messages whose sender_user_id equals the local user id,
 * or a left-hand bubble for everyone else. bind parses the message's extra JSON into an ExtraInfo,
 * then branches on message_type and, for text, on sub_type, showing one child view and hiding its
 * siblings. The row flags (service, private, project, showType, remarks, customerId) and the two
 * listeners are read on every bind, so a change reaches only rows bound after it. Long presses
 * open a popup whose copy and recall items go to the clipboard or to cancelMsg, which recalls
 * through RongIMClient only within two minutes of sending. processImageMsg sizes image and video
 * thumbnails once Glide delivers the bitmap.
 */
package com.garvefen.common.adapter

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
import com.blankj.utilcode.util.ClipboardUtils
import com.blankj.utilcode.util.ImageUtils
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.ScreenUtils
import com.blankj.utilcode.util.TimeUtils
import com.blankj.utilcode.util.ToastUtils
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
import com.garvefen.common.androidktx.core.clickSpanV2
import com.garvefen.common.androidktx.core.click
import com.garvefen.common.androidktx.core.click2
import com.garvefen.common.androidktx.core.longClick
import com.garvefen.common.androidktx.core.gone
import com.garvefen.common.androidktx.core.visible
import com.garvefen.common.androidktx.core.invisible
import com.garvefen.common.androidktx.core.load
import com.garvefen.common.androidktx.core.widthAndHeight
import com.garvefen.common.androidktx.core.startActivity
import com.garvefen.common.androidktx.core.toDateString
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
import io.rong.message.RecallNotificationMessage

/**
 * The list and the local user are passed in; user supplies the right-hand name and portrait, and
 * its realId is captured once into localUserId to decide which side a message is drawn on.
 */
class ChatAdapter(
    data: MutableList<ChatMsg>,
    var user: User
) : EasyAdapter<ChatMsg>(data, R.layout.adapter_chat) {
    /**
     * Compared with the sender's customer_id in project chats: when they match and remark names
     * are enabled, the remark replaces the display name on the left. The setter stores null as 0.
     */
    var customerId: Long = 0
    var termId: Long = 0
    /**
     * Together with isPrivate, showType and remarks, this selects the left-hand name and initial.
     * When it is true, the left avatar click opens nothing for senders who are not routed to the
     * doctor page.
     */
    var isProject: Boolean = false
    /**
     * When true, a left avatar click opens ChatUserInfoActivity instead of the doctor or member
     * pages, and remark names may apply to every sender.
     */
    var isPrivate: Boolean = false
    /**
     * Used only when showType is 1 and the value is non-empty. Its first character feeds the
     * initial badge, so an empty remark falls back to the display name.
     */
    var remarks: String = ""
    /**
     * Switches avatars to the service head icon and changes what a left avatar click does; the
     * isService(Boolean) method below writes the same field.
     */
    var isService = false
    /**
     * Only the value 1 enables remark names. Null from setShowType becomes 0, which, like any
     * value other than 1, keeps display names.
     */
    var showType: Long = 0

    /**
     * Plain setter. bind reads the field each time, so rows already on screen change only after
     * they are rebound.
     */
    fun isService(
        isService: Boolean
    ) {
        this.isService = isService
    }

    fun isPrivate(
        isPrivate: Boolean
    ) {
        this.isPrivate = isPrivate
    }

    fun isProject(
        isProject: Boolean
    ) {
        this.isProject = isProject
    }

    /**
     * Null is stored as 0, so a missing show type disables remark names instead of failing.
     */
    fun setShowType(
        showType: Long?
    ) {
        this.showType = showType ?: 0
    }

    /**
     * Null becomes an empty string, which the TextUtils.isEmpty checks in bind treat as having no
     * remark.
     */
    fun setRemarksDesc(
        remarks: String?
    ) {
        this.remarks = remarks ?: ""
    }

    fun setTermId(
        termId: Long?
    ) {
        this.termId = termId ?: 0
    }

    /**
     * Null becomes 0; the value is compared with extra.user.customer_id when the chat is a project
     * chat.
     */
    fun setCustomerId(
        customerId: Long?
    ) {
        this.customerId = customerId ?: 0
    }

    companion object {
        const val ResendMsg = "ResendMsg"
    }

    /**
     * Bitmap width caps are computed once from the screen width when the adapter is built. With a
     * 1080 px screen: maxWidth 216 for tall or square images, maxWidth2 540 for wide ones,
     * minWidth 180 as a floor.
     */
    var maxWidth = (ScreenUtils.getScreenWidth() / 5f).toInt()
    var maxWidth2 = (ScreenUtils.getScreenWidth() / 2f).toInt()
    var minWidth = (ScreenUtils.getScreenWidth() / 6f).toInt()
    /**
     * Captured at construction and never refreshed: assigning a new user later does not move
     * messages between sides. A null realId becomes 0.
     */
    var localUserId =
        user.realId ?: 0L


    /**
     * One listener shared by the plan, notice and sign_in cards on both sides. It is attached only
     * if it is non-null when the row binds, and its receiver must tell the cards apart by the
     * clicked view.
     */
    var mOnClickListener: View.OnClickListener? = null

    fun setMyOnClickListener(l: View.OnClickListener) {
        mOnClickListener = l
    }

    fun getMyOnClickListener(): View.OnClickListener? {
        return mOnClickListener
    }

    /**
     * Receives the service-update span click and the start-button click. The start button gets its
     * click handler only if this is set before the row binds.
     */
    var onNewClickListener: OnNewClickListener? = null

    fun setNewOnClickListener(l: OnNewClickListener) {
        onNewClickListener = l
    }

    private fun getNewOnClickListener(): OnNewClickListener? {
        return onNewClickListener
    }

    /**
     * Because the holder's views are reused across positions, each branch sets the visibility of
     * the views it relies on instead of trusting layout defaults. The order matters: time label,
     * row container reset, recall check, extra parsing, then type dispatch.
     */
    override fun bind(
        holder: ViewHolder,
        t: ChatMsg,
        position: Int
    ) {
        val tvTime = holder.getView<TextView>(R.id.tvTime)
        // The label shows the send time and appears once the gap to the previous message reaches
        // 5 minutes. For example, a previous message at 0 and this one at 300000 give 300000 - 0,
        // which is not below 300000, so the label shows. sent_time must be non-null on this
        // message and on the one before it.
        val time = t.sent_time!!
        if (position > 0) {
            val preSentTime = (data[position - 1]).sent_time!!
            //比上一个间隔大于5分钟就显示
            if (time - preSentTime < 5 * 60 * 1000L) {
                tvTime.gone()
            } else {
                tvTime.visible()
                tvTime.text = TimeUtil.getDate(time)
            }
        } else {
            // The first item has no predecessor, so its time label always shows.
            tvTime.visible()
            tvTime.text = TimeUtil.getDate(time)
        }
        // Reset on every bind because summary rows, and service-event rows seen by non-doctors,
        // hide the whole container; a reused holder would otherwise stay hidden.
        holder.getView<View>(R.id.ll_chat_all).visible()
        // A recalled message shows only tvRecall, with both bubbles and the summary card hidden.
        // The message's extra is not parsed on this path.
        if (t.isRecall) {

            holder.getView<View>(R.id.flLeft).gone()
            holder.getView<View>(R.id.flRight).gone()
            holder.getView<View>(R.id.cvSummary).gone()
            holder.getView<View>(R.id.tvRecall).visible()
            if (t.sender_user_id == localUserId) {
                (holder.getView<View>(R.id.tvRecall) as TextView).text = "你撤回了一条消息 "
            } else {
                // For other senders the name comes from userInfo; with no userInfo the text is
                // just the bare recall notice.
                val str = (t.userInfo?.name ?: "") + "撤回了一条消息"
                (holder.getView<View>(R.id.tvRecall) as TextView).text = str
            }
        } else {
            holder.getView<View>(R.id.tvRecall).gone()
            // extra is parsed leniently as ExtraInfo with dates in yyyy-MM-dd HH:mm:ss. Any
            // exception here, a parse error or a null result, sends control to the fallback below.
            var extra = try {
                t.extra?.let {
                    GsonBuilder().setLenient().setDateFormat("yyyy-MM-dd HH:mm:ss").create()
                        .fromJson<ExtraInfo>(
                            it,
                            object : TypeToken<ExtraInfo>() {}.type
                        )
                }!!

            } catch (e: Exception) {
                e.printStackTrace()
                // Fallback: parse the same JSON as NewExtraInfo and copy ten fields into a fresh
                // ExtraInfo. Fields not copied, such as file_info, keep whatever ExtraInfo() gives
                // them.
                val new = ExtraInfo()
                val newExtra = t.extra?.let {
                    GsonBuilder().setLenient().setDateFormat("yyyy-MM-dd HH:mm:ss").create()
                        .fromJson<NewExtraInfo>(
                            it,
                            object : TypeToken<NewExtraInfo>() {}.type
                        )
                }!!
                new.user = newExtra.user
                new.group_name = newExtra.group_name
                new.fdt_id = newExtra.fdt_id
                new.sender_role = newExtra.sender_role
                new.duration = newExtra.duration
                new.message_type = newExtra.message_type
                new.term_id = newExtra.term_id
                new.sub_type = newExtra.sub_type
                new.sub_title = newExtra.sub_title
                new.sub_desc = newExtra.sub_desc
                new
            }

            // Summary messages replace the whole chat container with the summary card: the content
            // text, a time string from sent_time, and the suggesting user's name and avatar.
            if (extra.message_type == "summary") {
                holder.getView<View>(R.id.ll_chat_all).gone()
                holder.getView<View>(R.id.cvSummary).visible()
                holder.getView<View>(R.id.flLeft).gone()
                holder.getView<View>(R.id.flRight).gone()

                val superLayout = holder.getView<SuperLayout>(R.id.llSummary)
                // millis2String uses that library's default date pattern, unlike the
                // TimeUtil.getDate format used by the time label above.
                val timeStr = TimeUtils.millis2String(t.sent_time!!)
                superLayout.setup(0, null, null, null, timeStr, 0, 0)
                val summaryTv = holder.getView<TextView>(R.id.tvSummary)
                summaryTv.text = t.content
                summaryTv.click {
                }
                val suggestTv = holder.getView<TextView>(R.id.tvDoctorSuggest)
                val doctorSuggest = "${extra.user?.displayName}建议"
                suggestTv.text = doctorSuggest
                val suggestHeadImg = holder.getView<ImageView>(R.id.tvSuggestHeadImg)
                // Gender rule used throughout: only gender 2 selects icon_wm; null or any other
                // value, such as 1, selects icon_man.
                val gender1 = extra.user!!.gender
                val avatar1 =
                    if (gender1 == null || gender1.toInt() != 2) R.mipmap.icon_man else R.mipmap.icon_wm
                suggestHeadImg.load(extra.user?.head_portrait, avatar1, 0, true)
            } else {
                holder.getView<View>(R.id.cvSummary).gone()
                // Right-hand bubble for the local user's own messages. The card views are hidden
                // first so that a reused row never keeps a service card.
                if (t.sender_user_id == localUserId) {
                    holder.getView<View>(R.id.flLeft).gone()
                    holder.getView<View>(R.id.flRight).visible()
                    holder.getView<View>(R.id.tv_card_content).gone()
                    holder.getView<View>(R.id.tv_card_start_btn).gone()
                    val ivRightAvatar = holder.getView<ImageView>(R.id.ivRightAvatar)
                    // The sender name shows only when the app runs as a doctor. For others the
                    // text is also cleared, so a reused view keeps no earlier name.
                    if (!AppVm.isDoctor) {
                        holder.getView<View>(R.id.tvRightName).gone()
                        holder.getView<TextView>(R.id.tvRightName).text = ""
                    } else {
                        holder.getView<View>(R.id.tvRightName).visible()
                        holder.getView<TextView>(R.id.tvRightName).text = user.displayName
                    }
                    // A doctor in a service chat always shows the service head icon for their own
                    // messages, whatever portrait is set.
                    if (isService && AppVm.isDoctor) {
                        ivRightAvatar
                            .load(
                                R.mipmap.icon_im_service_head, 0, 0, true
                            )
                    } else {
                        // A non-doctor without a portrait gets the gender icon. In every other
                        // case the user's portrait URL is loaded with the same gender icon as the
                        // second argument. The gender is read from extra.user, the sender as
                        // recorded in the message.
                        if (TextUtils.isEmpty(user.head_portrait) && !AppVm.isDoctor) {
                            val gender = extra.user!!.gender
                            val avatar =
                                if (gender == null || gender.toInt() != 2) R.mipmap.icon_man else R.mipmap.icon_wm
                            ivRightAvatar
                                .load(
                                    avatar, 0, 0, true
                                )
                        } else {
                            val gender = extra.user!!.gender
                            val avatar =
                                if (gender == null || gender.toInt() != 2) R.mipmap.icon_man else R.mipmap.icon_wm
                            ivRightAvatar
                                .load(
                                    user.head_portrait,
                                    avatar,
                                    0,
                                    true
                                )
                        }

                    }
                    // The initial badge shows the first character of the sender's display name;
                    // with an empty name, the text from an earlier bind stays.
                    if (!TextUtils.isEmpty(extra.user!!.displayName)) {
                        holder.setText(
                            R.id.tvRightFirstName,
                            extra.user!!.displayName!![0].toString()
                        )
                    }
                    // Badge background follows the same gender rule as the icons: one colour for
                    // gender 2, the other for null or anything else.
                    if (extra.user!!.gender == null || extra.user!!.gender!!.toInt() != 2 /*不是女，男*/)
                        (holder.getView<View>(R.id.tvRightFirstName) as ShapeTextView).setMSolid(
                            Color.parseColor(
                                "#C9EAFF"
                            )
                        )
                    else (holder.getView<View>(R.id.tvRightFirstName) as ShapeTextView).setMSolid(
                        Color.parseColor(
                            "#FFC9D0"
                        )
                    )
                    if (TextUtils.isEmpty(extra.user!!.head_portrait))
                        holder.getView<View>(R.id.tvRightFirstName).visible()
                    else holder.getView<View>(R.id.tvRightFirstName).invisible()
                    // This decides the badge's final visibility, replacing the result just above:
                    // it is visible only when the local user is a doctor and the sender recorded
                    // in extra is not, and invisible otherwise.
                    if (user.isDoctor) {
                        if (!extra.user!!.isDoctor) holder.getView<View>(R.id.tvRightFirstName)
                            .visible()
                        else holder.getView<View>(R.id.tvRightFirstName).invisible()
                    } else
                        holder.getView<View>(R.id.tvRightFirstName).invisible()
                    if (isService)
                        holder.getView<View>(R.id.ivRightAvatar).click {
                        }
                    else
                        holder.getView<View>(R.id.ivRightAvatar).click {
                        }

                    //消息发送失败
                    val failView = holder.getView<View>(R.id.ivFail)
                    // The failure marker shows only for SentStatus.FAILED; a null status or any
                    // other status hides it.
                    if (t.sent_status != null && t.sent_status == Message.SentStatus.FAILED) {
                        failView.visible()
                    } else {
                        failView.gone()
                    }
                    failView.click {

                    }

                    // A message_type outside these four cases sets none of the right bubble's
                    // children, so they keep the visibility of an earlier bind. A new type needs
                    // its own branch that sets every child.
                    when (extra.message_type) {
                        "image", "video" -> {
                            holder.getView<View>(R.id.ivRight).visible()
                            holder.getView<View>(R.id.llRightFile).gone()
                            holder.getView<View>(R.id.llRightContent).gone()
                            holder.getView<View>(R.id.tv_right_plan_desc).gone()
                            holder.getView<View>(R.id.ll_right_notice).gone()
                            holder.getView<View>(R.id.tv_right_signin_content).gone()
                            holder.getView<View>(R.id.tvRightContent).gone()
                            // Video rows add a play icon and a duration label. The duration string
                            // is parsed as a Long in milliseconds-style input to toDateString with
                            // mm:ss, and a null or empty string falls back to 0.
                            if (extra.message_type == "video") {
                                holder.getView<View>(R.id.ivRightPlay).visible()
                                holder.getView<View>(R.id.tvRightVideoDuration).visible()
                                (holder.getView<View>(R.id.tvRightVideoDuration) as TextView).text =
                                    (extra.duration?.ifEmpty { "0" } ?: "0").toLong().toDateString("mm:ss")
                            } else {
                                holder.getView<View>(R.id.ivRightPlay).gone()
                                holder.getView<View>(R.id.tvRightVideoDuration).gone()
                            }
                            // 本地文件存在时优先显示本地文件
                            val content =
                                if (t.local_url != null && t.local_url!!.isNotEmpty()) t.local_url else t.content
                            // For the sender, a non-empty local_url is loaded instead of content,
                            // so a just-sent image or video displays from the device before any
                            // remote URL is used.
                            processImageMsg(
                                holder,
                                content!!,
                                holder.getView(R.id.ivRight),
                                extra.message_type == "video"
                            )
                            // Own images and videos offer only recall on long press; there is no
                            // copy item.
                            processLongPress(holder, holder.getView(R.id.ivRight), t, arrayOf("撤回"),position)
                        }
                        "text" -> {
                            holder.getView<View>(R.id.ivRight).gone()
                            holder.getView<View>(R.id.tvRightVideoDuration).gone()
                            holder.getView<View>(R.id.ivRightPlay).gone()
                            holder.getView<View>(R.id.llRightFile).gone()
                            holder.getView<View>(R.id.llRightContent).gone()
                            // Service start and end events are not bubbles: doctors see the
                            // content as a centred card, while other users have the whole row
                            // hidden.
                            if (TextUtils.equals(
                                    "beginService",
                                    extra.sub_type
                                ) || TextUtils.equals("endService", extra.sub_type)
                            ) {
                                holder.getView<View>(R.id.flLeft).gone()
                                holder.getView<View>(R.id.flRight).gone()
                                if (AppVm.isDoctor) {
                                    holder.getView<View>(R.id.tv_card_content).visible()
                                    (holder.getView<View>(R.id.tv_card_content) as TextView).text =
                                        t.content
                                } else {
                                    holder.getView<View>(R.id.ll_chat_all).gone()
                                }

                            } else if (TextUtils.equals("card_content", extra.sub_type) || TextUtils.equals(
                                    "card_content_service_on",
                                    extra.sub_type
                                ) || TextUtils.equals("card_content_service_off", extra.sub_type)
                            ) {
                                holder.getView<View>(R.id.flLeft).gone()
                                holder.getView<View>(R.id.flRight).gone()
                                holder.getView<View>(R.id.tv_card_content).visible()
                                (holder.getView<View>(R.id.tv_card_content) as TextView).text =
                                    t.content
                                // For update_service cards, the last five characters become a span
                                // that calls onServiceUpdate. Example: content of length 12 gives
                                // start 7, end 11 and the range 7..11.
                                if (TextUtils.equals(
                                        "update_service",
                                        extra.sub_title
                                    )
                                ) {
                                    // 末尾几个字可点击
                                    var start = t.content?.length ?: 0
                                    start -= 5
                                    var end = t.content?.length ?: 0
                                    end -= 1

                                    // Guards short content. Length 5 gives start 0 and end 4, so
                                    // the span is applied; length 4 gives start -1, so no span is
                                    // added.
                                    if (start in 0 until end && end > 0) {
                                        holder.getView<QMUISpanTouchFixTextView>(R.id.tv_card_content)
                                            .clickSpanV2(
                                                range = start..end,
                                                color = Color.parseColor("#4971FF")
                                            ) {
                                                if (getNewOnClickListener() != null) {
                                                    getNewOnClickListener()!!.onServiceUpdate()
                                                }
                                            }
                                    }

                                }
                            } else if (TextUtils.equals("card_start_btn", extra.sub_type)) {
                                holder.getView<View>(R.id.flLeft).gone()
                                holder.getView<View>(R.id.flRight).gone()
                                holder.getView<View>(R.id.tv_card_start_btn).visible()
                                (holder.getView<View>(R.id.tv_card_start_btn) as TextView).text =
                                    t.content
                                // The button's click handler is attached only when a listener
                                // already exists at bind time. message_id must be non-null when
                                // the button is tapped.
                                if (getNewOnClickListener() != null) {
                                    (holder.getView<TextView>(R.id.tv_card_start_btn)).click2 {
                                        LogUtils.e("点击开启事件")
                                        if (onNewClickListener != null) {
                                            onNewClickListener!!.onOpenClick(t.message_id!!)
                                        }
                                    }
                                }

                            } else if (TextUtils.equals(
                                    "plan",
                                    extra.sub_type
                                )
                            ) {//处理健康干预卡片问题
                                (holder.getView<TextView>(R.id.tv_right_plan_desc)).visible()
                                // Plan cards show sub_desc underlined in tv_right_plan_desc, with
                                // the notice, sign-in and plain-text views hidden.
                                holder.getView<View>(R.id.ll_right_notice).gone()
                                (holder.getView<TextView>(R.id.tv_right_signin_content)).gone()
                                (holder.getView<TextView>(R.id.tvRightContent)).gone()
                                (holder.getView<TextView>(R.id.tv_right_plan_desc)).paint.flags =
                                    Paint.UNDERLINE_TEXT_FLAG//下划线
                                (holder.getView<TextView>(R.id.tv_right_plan_desc)).text = extra.sub_desc
                                // The plan, notice and sign-in cards all receive the same
                                // mOnClickListener.
                                if (getMyOnClickListener() != null) {
                                    (holder.getView<TextView>(R.id.tv_right_plan_desc))
                                        .setOnClickListener(getMyOnClickListener())
                                }
                            } else if (TextUtils.equals("notice", extra.sub_type)) {
                                (holder.getView<TextView>(R.id.tv_right_plan_desc)).gone()
                                // Notice cards show sub_title and sub_desc inside ll_right_notice;
                                // the click goes to the shared listener on the whole container.
                                holder.getView<View>(R.id.ll_right_notice).visible()
                                (holder.getView<TextView>(R.id.tv_right_signin_content)).gone()
                                (holder.getView<TextView>(R.id.tvRightContent)).gone()
                                (holder.getView<TextView>(R.id.tv_right_notice_title)).text = extra.sub_title
                                (holder.getView<TextView>(R.id.tv_right_notice_desc)).text = extra.sub_desc
                                if (getMyOnClickListener() != null) {
                                    (holder.getView<ShapeLinearLayout>(R.id.ll_right_notice))
                                        .setOnClickListener(getMyOnClickListener())
                                }
                            } else if (TextUtils.equals("sign_in", extra.sub_type)) {
                                (holder.getView<TextView>(R.id.tv_right_plan_desc)).gone()
                                // Sign-in cards show sub_desc underlined, following the same
                                // pattern as plan cards.
                                holder.getView<View>(R.id.ll_right_notice).gone()
                                (holder.getView<TextView>(R.id.tv_right_signin_content)).visible()
                                (holder.getView<TextView>(R.id.tvRightContent)).gone()
                                (holder.getView<TextView>(R.id.tv_right_signin_content)).paint.flags =
                                    Paint.UNDERLINE_TEXT_FLAG
                                (holder.getView<TextView>(R.id.tv_right_signin_content)).text = extra.sub_desc
                                if (getMyOnClickListener() != null) {
                                    (holder.getView<TextView>(R.id.tv_right_signin_content))
                                        .setOnClickListener(getMyOnClickListener())
                                }
                            } else {
                                (holder.getView<TextView>(R.id.tv_right_plan_desc)).gone()
                                // Any other text sub_type, including none, is shown as a plain
                                // bubble with the message content.
                                holder.getView<View>(R.id.ll_right_notice).gone()
                                (holder.getView<TextView>(R.id.tv_right_signin_content)).gone()
                                (holder.getView<TextView>(R.id.tvRightContent)).visible()
                                (holder.getView<ShapeTextView>(R.id.tvRightContent)).text = t.content
                                // Own plain text offers both copy and recall.
                                processLongPress(
                                    holder,
                                    holder.getView(R.id.tvRightContent),
                                    t,
                                    arrayOf("复制", "撤回"),position
                                )
                            }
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
                            // Voice rows show the duration followed by two apostrophes, so a
                            // duration of 12 reads 12''.
                            holder.getView<View>(R.id.llRightContent).visible()
                            (holder.getView<View>(R.id.tvRightDuration) as TextView).text =
                                extra.duration.toString() + "''"
                            val ivRightVoice = holder.getView<View>(R.id.icRightVoice) as ImageView

                            // The icon's background must be an AnimationDrawable. It animates when
                            // this message's content or local_url is the player's current URL and
                            // the state is Playing. The state is read only at bind time, so the
                            // row must be rebound to follow playback changes.
                            val mAnimationDrawable = ivRightVoice.background as AnimationDrawable
                            if ((t.content == PlayerVM.mUrl || t.local_url == PlayerVM.mUrl) && PlayerVM.state.value == PlayState.Playing) {
                                mAnimationDrawable.start()
                            } else {
                                mAnimationDrawable.stop()
                            }
                            holder.getView<View>(R.id.llRightContent).click {
                                // Tapping hands the whole message to PlayerVM, which decides what
                                // URL to play.
                                PlayerVM.loadMsgUrl(t)
                            }
                            processLongPress(
                                holder,
                                holder.getView(R.id.llRightContent),
                                t,
                                arrayOf("撤回"), position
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
                            // The file name is set only when file_info exists; otherwise the label
                            // keeps its earlier text. Extras parsed through the NewExtraInfo
                            // fallback get no file_info from it.
                            if (extra.file_info != null) {
                                (holder.getView<View>(R.id.tvRightFileName) as TextView).text =
                                    extra.file_info!!.name
                            }
                            holder.getView<View>(R.id.llRightFile).click {
                            }
                            processLongPress(
                                holder,
                                holder.getView(R.id.llRightFile),
                                t,
                                arrayOf("撤回"), position
                            )
                        }
                    }

                } else {
                    // Left-hand bubble for every sender other than the local user. Card views are
                    // hidden first, as on the right.
                    holder.getView<View>(R.id.flLeft).visible()
                    holder.getView<View>(R.id.flRight).gone()
                    holder.getView<View>(R.id.tv_card_content).gone()
                    holder.getView<View>(R.id.tv_card_start_btn).gone()
                    // A doctor in a service chat sees the service head icon, with no name, only
                    // for senders whose is_customer_service_doctor() returns 1.
                    if (isService && AppVm.isDoctor && !TextUtils.isEmpty(extra.user?.is_customer_service_doctor())
                        && TextUtils.equals("1", extra.user?.is_customer_service_doctor())
                    ) {
                        holder.getView<View>(R.id.tvFirstName).gone()
                        holder.getView<ImageView>(R.id.ivLeftAvatar)
                            .load(R.mipmap.icon_im_service_head, 0, 0, true)
                        holder.getView<View>(R.id.ivLeftAvatar).click {
                        }
                        (holder.getView<TextView>(R.id.tvLeftName)).text = ""
                    } else if (isService && !AppVm.isDoctor) {
                        // A non-doctor in a service chat sees every other sender as the service
                        // head icon. The name is cleared, and tapping the avatar only shows a
                        // short toast.
                        holder.getView<View>(R.id.tvFirstName).gone()
                        holder.getView<ImageView>(R.id.ivLeftAvatar)
                            .load(R.mipmap.icon_im_service_head, 0, 0, true)
                        holder.getView<View>(R.id.ivLeftAvatar).click {
                            ToastUtils.showShort("用户健康管家")
                        }
                        (holder.getView<TextView>(R.id.tvLeftName)).text = ""
                    } else {
                        val ivLeftAvatar = holder.getView<ImageView>(R.id.ivLeftAvatar)
                        // Same avatar rule as the right side, but the portrait comes from
                        // extra.user, the sender, rather than from the local user.
                        if (TextUtils.isEmpty(extra.user!!.head_portrait) && !AppVm.isDoctor) {
                            val gender = extra.user!!.gender
                            val avatar =
                                if (gender == null || gender.toInt() != 2) R.mipmap.icon_man else R.mipmap.icon_wm
                            ivLeftAvatar
                                .load(
                                    avatar, 0, 0, true
                                )
                        } else {

                            val gender = extra.user!!.gender
                            val avatar =
                                if (gender == null || gender.toInt() != 2) R.mipmap.icon_man else R.mipmap.icon_wm
                            ivLeftAvatar
                                .load(
                                    extra.user!!.head_portrait,
                                    avatar,
                                    0,
                                    true
                                )
                        }
                        ivLeftAvatar
                            .click {
                                // Avatar click routing: private chats open the friend's info page.
                                // Otherwise, a sender with a doctor_id and customer_id 0 opens the
                                // doctor page, and any other sender opens member health unless
                                // this is a project chat, where nothing opens.
                                if (isPrivate) {
                                    it.context.startActivity<ChatUserInfoActivity>(
                                        "friend_id" to extra.user!!.customer_id.toString(),
                                        "customer_name" to extra.user!!.customer_name.toString(),
                                        "is_show_send_msg_btn" to false
                                    )
                                } else {
                                    // Example: doctor_id 5 with customer_id 0 opens
                                    // DoctorDetailActivity. doctor_id 5 with customer_id 9 falls
                                    // through to the member-health check.
                                    if (extra.user!!.doctor_id != 0L && extra.user!!.customer_id == 0L) {
                                        it.context.startActivity<DoctorDetailActivity>(
                                            "doctorId" to extra.user?.doctor_id,
                                        )
                                    } else if (!isProject) {
                                        it.context.startActivity<MemberHealthActivity>(
                                            "member_id" to extra.user!!.customer_id.toString(),
                                            "group_id" to extra.user!!.groupImId.toString(),
                                            "fdt_id" to extra.user!!.fdtId.toString(),
                                            "is_show_send_msg_btn" to false,
                                            "is_service" to isService
                                        )
                                    }
                                }
                            }
                        // Only doctors see the initial badge on the left.
                        if (AppVm.isDoctor) {
                            holder.getView<View>(R.id.tvFirstName).visible()
                            if (!TextUtils.isEmpty(extra.user!!.displayName)) {
                                // The initial follows the same choice as the name below, reduced
                                // to its first character. Example: a project chat, showType 1,
                                // remarks set and a sender whose customer_id equals customerId
                                // gives the remark's first character; other project senders get
                                // their display name's first character.
                                holder.setText(
                                    R.id.tvFirstName,
                                    if ((isPrivate || isProject) && showType == 1L && !TextUtils.isEmpty(
                                            remarks
                                        )
                                    ) {
                                        if (isProject && extra.user!!.customer_id == customerId)
                                            remarks[0].toString()
                                        else if (isProject) {

                                            extra.user!!.displayName!![0].toString()
                                        } else {
                                            remarks[0].toString()
                                        }
                                    } else {
                                        extra.user!!.displayName!![0].toString()
                                    }
                                )
                            }
                            // Badge colour follows the gender rule used for the right-hand badge.
                            if (extra.user!!.gender == null || extra.user!!.gender!!.toInt() != 2 /*不是女，男*/)
                                (holder.getView<View>(R.id.tvFirstName) as ShapeTextView).setMSolid(
                                    Color.parseColor(
                                        "#C9EAFF"
                                    )
                                )
                            else (holder.getView<View>(R.id.tvFirstName) as ShapeTextView).setMSolid(
                                Color.parseColor("#FFC9D0")
                            )
                        } else {
                            holder.getView<View>(R.id.tvFirstName).gone()
                        }
                        (holder.getView<TextView>(R.id.tvLeftName)).text =
                            if ((isPrivate || isProject) && showType == 1L && !TextUtils.isEmpty(
                                    remarks
                                )
                            ) {
                                // In project chats the remark labels only the sender matching
                                // customerId. In private chats it labels every sender, and
                                // otherwise the display name is used. displayName must be non-null
                                // whenever it is chosen.
                                if (isProject && extra.user!!.customer_id == customerId)
                                    remarks
                                else if (isProject) {
                                    extra.user!!.displayName!!
                                } else {
                                    remarks
                                }
                            } else {
                                extra.user!!.displayName!!
                            }
                    }
                    // Left dispatch mirrors the right. Differences: no local_url preference,
                    // different long-press items, and no card_content or card_start_btn sub_types.
                    when (extra.message_type) {
                        "image", "video" -> {
                            holder.getView<View>(R.id.ivLeft).visible()
                            holder.getView<View>(R.id.llLeftFile).gone()
                            holder.getView<View>(R.id.llLeftContent).gone()
                            holder.getView<View>(R.id.tv_left_plan_desc).gone()
                            holder.getView<View>(R.id.ll_left_notice).gone()
                            holder.getView<View>(R.id.tv_left_signin_content).gone()
                            holder.getView<View>(R.id.tvLeftContent).gone()
                            if (extra.message_type == "video") {
                                holder.getView<View>(R.id.ivLeftPlay).visible()
                                holder.getView<View>(R.id.tvLeftVideoDuration).visible()
                                // Unlike the right side, a null or empty duration hides the label
                                // instead of showing 0.
                                if (extra.duration.isNullOrEmpty()) holder.getView<View>(R.id.tvLeftVideoDuration)
                                    .gone()
                                else {
                                    (holder.getView<View>(R.id.tvLeftVideoDuration) as TextView).text =
                                        (extra.duration ?: "0").toLong().toDateString("mm:ss")
                                }
                            } else {
                                holder.getView<View>(R.id.ivLeftPlay).gone()
                                holder.getView<View>(R.id.tvLeftVideoDuration).gone()
                            }
                            val content = t.content
                            // Received media is loaded from content; content must be non-null.
                            processImageMsg(
                                holder,
                                content!!,
                                holder.getView(R.id.ivLeft),
                                extra.message_type == "video"
                            )
                        }
                        "text" -> {
                            holder.getView<View>(R.id.ivLeft).gone()
                            holder.getView<View>(R.id.tvLeftVideoDuration).gone()
                            holder.getView<View>(R.id.ivLeftPlay).gone()
                            holder.getView<View>(R.id.llLeftContent).gone()
                            holder.getView<View>(R.id.llLeftFile).gone()
                            // Service events from others behave as on the right: a centred card
                            // for doctors and a hidden row for everyone else.
                            if (TextUtils.equals(
                                    "beginService",
                                    extra.sub_type
                                ) || TextUtils.equals("endService", extra.sub_type)
                            ) {
                                holder.getView<View>(R.id.flLeft).gone()
                                holder.getView<View>(R.id.flRight).gone()
                                if (AppVm.isDoctor) {
                                    holder.getView<View>(R.id.tv_card_content).visible()
                                    (holder.getView<View>(R.id.tv_card_content) as TextView).text =
                                        t.content
                                } else {
                                    holder.getView<View>(R.id.ll_chat_all).gone()
                                }

                            } else if (TextUtils.equals(
                                    "plan",
                                    extra.sub_type
                                )
                            ) {//处理健康干预卡片问题
                                (holder.getView<TextView>(R.id.tv_left_plan_desc)).visible()
                                holder.getView<View>(R.id.ll_left_notice).gone()
                                (holder.getView<TextView>(R.id.tv_left_signin_content)).gone()
                                (holder.getView<TextView>(R.id.tvLeftContent)).gone()
                                (holder.getView<TextView>(R.id.tv_left_plan_desc)).paint.flags =
                                    Paint.UNDERLINE_TEXT_FLAG//下划线
                                (holder.getView<TextView>(R.id.tv_left_plan_desc)).text = extra.sub_desc
                                if (getMyOnClickListener() != null) {
                                    (holder.getView<TextView>(R.id.tv_left_plan_desc))
                                        .setOnClickListener(getMyOnClickListener())
                                }
                            } else if (TextUtils.equals("notice", extra.sub_type)) {
                                (holder.getView<TextView>(R.id.tv_left_plan_desc)).gone()
                                holder.getView<View>(R.id.ll_left_notice).visible()
                                (holder.getView<TextView>(R.id.tv_left_signin_content)).gone()
                                (holder.getView<TextView>(R.id.tvLeftContent)).gone()
                                (holder.getView<TextView>(R.id.tv_left_notice_title)).text = extra.sub_title
                                (holder.getView<TextView>(R.id.tv_left_notice_desc)).text = extra.sub_desc
                                if (getMyOnClickListener() != null) {
                                    (holder.getView<ShapeLinearLayout>(R.id.ll_left_notice))
                                        .setOnClickListener(getMyOnClickListener())
                                }
                            } else if (TextUtils.equals("sign_in", extra.sub_type)) {
                                (holder.getView<TextView>(R.id.tv_left_plan_desc)).gone()
                                holder.getView<View>(R.id.ll_left_notice).gone()
                                (holder.getView<TextView>(R.id.tv_left_signin_content)).visible()
                                (holder.getView<TextView>(R.id.tvLeftContent)).gone()
                                (holder.getView<ShapeTextView>(R.id.tv_left_signin_content)).text = extra.sub_desc
                                (holder.getView<ShapeTextView>(R.id.tv_left_signin_content)).paint.flags =
                                    Paint.UNDERLINE_TEXT_FLAG
                                if (getMyOnClickListener() != null) {
                                    (holder.getView<ShapeTextView>(R.id.tv_left_signin_content))
                                        .setOnClickListener(getMyOnClickListener())
                                }
                            } else {
                                (holder.getView<TextView>(R.id.tv_left_plan_desc)).gone()
                                holder.getView<View>(R.id.ll_left_notice).gone()
                                (holder.getView<TextView>(R.id.tv_left_signin_content)).gone()
                                (holder.getView<TextView>(R.id.tvLeftContent)).visible()
                                (holder.getView<ShapeTextView>(R.id.tvLeftContent)).text = t.content
                                // Received text can be copied but not recalled.
                                processLongPress(
                                    holder,
                                    holder.getView(R.id.tvLeftContent),
                                    t,
                                    arrayOf(
                                        "复制",
                                    ), position
                                )
                            }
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
                            (holder.getView<View>(R.id.tvLeftDuration) as TextView).text =
                                extra.duration.toString() + "''"
                            val ivLeftVoice = holder.getView<View>(R.id.icLeftVoice) as ImageView

                            val mAnimationDrawable = ivLeftVoice.background as AnimationDrawable
                            // Playback matching here compares only content with the player URL,
                            // since received voice is identified by its content.
                            if (t.content == PlayerVM.mUrl && PlayerVM.state.value == PlayState.Playing) {
                                mAnimationDrawable.start()
                            } else {
                                mAnimationDrawable.stop()
                            }
                            holder.getView<View>(R.id.llLeftContent).click {
                                PlayerVM.loadMsgUrl(t)
                            }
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
                            if (extra.file_info != null) {
                                (holder.getView<View>(R.id.tvLeftFileName) as TextView).text =
                                    extra.file_info!!.name
                            }
                            holder.getView<View>(R.id.llLeftFile).click {
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Attaches a long-press popup whose items are the given labels. The items are matched by their
     * text, so the labels passed in must be exactly the two handled below.
     */
    private fun processLongPress(
        holder: ViewHolder,
        view: View,
        t: ChatMsg,
        args: Array<String>,
        position: Int
    ) {
        // The builder is created at bind time and watches the view, so the popup attaches near the
        // pressed point.
        val builder = XPopup.Builder(holder.itemView.context).watchView(view)
        view.longClick {
            builder.hasShadowBg(true).isViewMode(true).asAttachList(args, null) { _, text ->
                when (text) {
                    "复制" -> {
                        // Copies the raw content string.
                        ClipboardUtils.copyText(t.content)
                    }
                    "撤回" -> {
                        // Missing fields are replaced with defaults before cancelMsg: message_id
                        // 0, and empty strings for extra and target_id.
                        cancelMsg(
                            view.context,
                            t.message_id ?: 0,
                            t.extra ?: "",
                            t.target_id ?: ""
                        )
                    }
                }
            }.show()
            // Returning true consumes the long press, so no click fires after the menu opens.
            true
        }
    }

    /**
     * Asks for confirmation, then loads the message by its local id and recalls it only if it was
     * sent less than two minutes ago; extraInfo is passed to recallMessage as its second argument.
     */
    fun cancelMsg(
        ctx: Context,
        msgId: Int,
        extraInfo: String,
        targetId: String
    ) {
        XPopup.Builder(ctx)
            .asConfirm("提示", "确定要撤回消息吗？") {
                RongIMClient.getInstance().getMessage(msgId, object : RongIMClient.ResultCallback<Message>() {
                    override fun onSuccess(message: Message?) {
                        // Window check in milliseconds. Sent at 1000000 with now at 1100000 gives
                        // 100000 < 120000, so the recall goes ahead; now at 1130000 gives 130000,
                        // so the too-late toast shows. The returned message must be non-null.
                        if (System.currentTimeMillis() - message!!.sentTime < 120000) {
                            RongIMClient.getInstance().recallMessage(
                                message,
                                extraInfo,
                                object : RongIMClient.ResultCallback<RecallNotificationMessage>() {
                                    override fun onSuccess(recallNotificationMessage: RecallNotificationMessage) {
                                    }

                                    override fun onError(e: RongIMClient.ErrorCode) {
                                        // The recall failed on the client side; only a short toast
                                        // is shown.
                                        ToastUtils.showShort("消息撤回失败")
                                    }
                                }
                            )
                        } else {
                            ToastUtils.showShort("超过2分钟的消息无法撤回")
                        }
                    }

                    override fun onError(e: RongIMClient.ErrorCode?) {
                    }
                })
            }.show()
    }

    /**
     * Loads the URL as a bitmap and, when it arrives, resizes the view to fit within the width
     * caps while keeping the aspect ratio, then sets a round-cornered copy.
     */
    private fun processImageMsg(
        holder: ViewHolder,
        url: String,
        imageView: ImageView,
        isVideo: Boolean = false
    ) {
        // The tag records which URL this view was last asked to show; the callback checks it so a
        // late load cannot overwrite a reused view bound to another message.
        imageView.tag = url
        Glide.with(holder.itemView).asBitmap().load(url)
            .into(object : SimpleTarget<Bitmap>() {
                override fun onResourceReady(
                    resource: Bitmap,
                    transition: Transition<in Bitmap>?
                ) {
                    // An image counts as wide when its width exceeds 1.2 times its height.
                    // Example: 800x400 gives 800 > 480, so the wide cap is used.
                    val isHeightWidth = resource.width * 1f > (resource.height) * 1.2f
                    val targetMaxWidth = if (isHeightWidth) maxWidth2 else maxWidth
                    val w = resource.width * 1f
                    val h = resource.height * 1f
                    val ratio = w / h

                    // Width is the bitmap width clamped between minWidth and the chosen cap, and
                    // height follows the ratio. With a 1080 px screen, 800x400 gives 540x270.
                    // 100x300 is narrow, so the width becomes 180 and the height 540.
                    var targetW = minOf(targetMaxWidth, resource.width)
                    targetW = maxOf(targetW, minWidth)
                    val targetH = targetW / ratio

                    if (imageView.tag == url) {
                        imageView.widthAndHeight(targetW, targetH.toInt())

                        // Corners are rounded by 16 pt converted to pixels through
                        // AdaptScreenUtils.
                        imageView.setImageBitmap(
                            ImageUtils.toRoundCorner(
                                resource, AdaptScreenUtils.pt2Px(16f) * 1f
                            )
                        )
                    }
                }
            })

        imageView.click {
        }
    }

    /**
     * Callbacks for card interactions. onServiceUpdate fires from the tail span of update_service
     * cards, and onOpenClick from the start button with that message's id.
     */
    interface OnNewClickListener {
        fun onServiceUpdate()
        fun onOpenClick(message_id: Int)
    }
}
