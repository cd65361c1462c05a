/*
 * Shows a member's profile for one customer within a term, using ids read from the launching
 * intent. Member card data comes from MemberVM and fills the name, card and expiry views behind a
 * StateLayout that shows loading until that data arrives. ProjectVM supplies term details such as
 * remarks and team name, and each emission rebinds click handlers that open the remarks and team
 * screens. A "SetRemarksInfo" event carrying this customer's id reloads those term details.
 * stateLayout is created in initView and must exist before initData registers the member observer
 * with it.
 */
package com.garvefen.common.course.act

import android.content.Intent
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.Observer
import com.blankj.utilcode.util.BarUtils
import com.blankj.utilcode.util.TimeUtils
import com.jeremyliao.liveeventbus.LiveEventBus
import com.lxj.statelayout.StateLayout
import com.necer.utils.CalendarUtil
import com.garvefen.common.R
import com.garvefen.common.act.ChatActivity
import com.garvefen.common.act.ChatRemarksActivity
import com.garvefen.common.androidktx.core.getVM
import com.garvefen.common.androidktx.core.toBundle
import com.garvefen.common.androidktx.core.click2
import com.garvefen.common.androidktx.core.visible
import com.garvefen.common.androidktx.widget.ShapeTextView
import com.garvefen.common.base.AdaptActivity
import com.garvefen.common.bean.ConsumerInfo
import com.garvefen.common.util.AppUtils
import com.garvefen.common.view.GradientColorTextView
import com.garvefen.common.view.GradientColorTextViewTwo
import com.garvefen.common.vm.MemberVM
import com.garvefen.common.vm.ProjectVM

class ClassStudentsInfoActivity : AdaptActivity() {

    lateinit var memberVM: MemberVM
    lateinit var projectVM: ProjectVM

    /**
     * Set from the intent; the send-message button is only made visible when this is true.
     */
    var isShowSendMsgBtn: Boolean = false

    /**
     * Each id defaults to 0 when its extra is absent; customerId is passed to getMemberInfo as a
     * string and compared as a string with event payloads.
     */
    var customerId: Long = 0

    var termId: Long = 0

    var teamId: Long = 0

    var orderId: Long = 0

    var groupImId: String = ""

    lateinit var stateLayout: StateLayout

    override fun getLayoutId() = R.layout.activity_class_students_info

    override fun initView() {
        BarUtils.setStatusBarLightMode(this, false)

        isShowSendMsgBtn = intent.getBooleanExtra("is_show_send_msg_btn", false)
        customerId = intent.getLongExtra("customerId", 0)
        termId = intent.getLongExtra("termId", 0)
        teamId = intent.getLongExtra("teamId", 0)
        orderId = intent.getLongExtra("orderId", 0)
        groupImId = intent.getStringExtra("groupImId") ?: ""

        // Wraps the activity content and starts in the loading state, which the memberData
        // observer below is tied to through observeWithStateLayout.
        stateLayout = StateLayout(this).wrap(this).showLoading()
        var params: ViewGroup.LayoutParams? = findViewById<View>(R.id.fakeTitleBar).layoutParams
        var barHeight = 0
        // A failed status bar lookup leaves barHeight at 0, which the minimum below then replaces.
        try {
            barHeight = AppUtils.getStatusBarHeight(this)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // The fake title bar is at least 30dp tall
        val miniSpace = CalendarUtil.dp2px(this, 30).toFloat()
        // For example, 30dp at a density of 3 is 90px, so a 72px status bar is raised to 90px.
        if (barHeight == 0 || barHeight < miniSpace) {
            barHeight = miniSpace.toInt()
        }
        params!!.height = barHeight
        findViewById<View>(R.id.fakeTitleBar).layoutParams = params
        findViewById<TextView>(R.id.tv_title).text = "会员档案"
        findViewById<ImageView>(R.id.ivClose).click2 {
            finish()
        }
        if (isShowSendMsgBtn) {
            findViewById<ShapeTextView>(R.id.tv_send_msg).visible()
        }
        // The listener is attached whether or not the button was made visible; the member id is
        // sent as a string and the term id as a Long.
        findViewById<ShapeTextView>(R.id.tv_send_msg).click2 {
            val intent = Intent(this, ChatActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            intent.putExtras(
                arrayOf(
                    "group_id" to groupImId,
                    "member_id" to customerId.toString(),
                    "term_id" to termId
                ).toBundle()!!
            )
            startActivity(intent)
        }
        // The payload is cast to String, and the detail is refetched only when it equals this
        // screen's customer id.
        LiveEventBus.get<Any>("SetRemarksInfo").observe(this, Observer {
            if (TextUtils.equals(customerId.toString(), it as String)) {
                projectVM.getProjectDoctorTermCustomerDetail(customerId, termId)
            }
        })
    }


    override fun initData() {
        memberVM = getVM(MemberVM::class.java)
        projectVM = getVM(ProjectVM::class.java)
        memberVM.memberData.observeWithStateLayout(this, stateLayout, Observer<ConsumerInfo> {
            findViewById<GradientColorTextView>(R.id.tvName).text = (it?.displayName ?: "")
            findViewById<GradientColorTextView>(R.id.tvCardName).text =
                (it?.card_name ?: "暂无会员")
            // A null or empty customer code shows the all-zero placeholder number instead.
            if (TextUtils.isEmpty(it.customer_code)) {
                findViewById<GradientColorTextViewTwo>(R.id.tv_card_num).text = "NO.000000000000"
            } else {
                findViewById<GradientColorTextViewTwo>(R.id.tv_card_num).text =
                    "NO.${it.customer_code}"
            }
            findViewById<TextView>(R.id.tvDuration).text = it?.cardDuration
            // The card counts as expired when card_end is set and the current time is past
            // card_end_mills, which is then assumed non-null.
            if (it?.card_end != null && TimeUtils.getNowDate().time > it.card_end_mills!!) {
                findViewById<TextView>(R.id.tvDuration).text = "已过期"
            }
        })
        memberVM.getMemberInfo(customerId.toString())
        projectVM.projectDoctorTermCustomerDetailData.observe(this, {
            // Remarks are shown only when showType is 1 and the text is non-empty; any other case
            // clears the view.
            if (it?.showType == 1L && !TextUtils.isEmpty(it.remarks)) {
                findViewById<TextView>(R.id.tv_remarks).text = it.remarks
            } else {
                findViewById<TextView>(R.id.tv_remarks).text = ""
            }
            // The listener is set again on each emission so it sends the latest remarks and
            // showType.
            findViewById<LinearLayout>(R.id.ll_remarks).click2 { t ->
                val intent = Intent(this, ChatRemarksActivity::class.java)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                intent.putExtras(
                    arrayOf(
                        "orderId" to orderId,
                        "customerId" to customerId,
                        "remarks" to it.remarks,
                        "show_type" to it.showType
                    ).toBundle()!!
                )
                startActivity(intent)
            }
            findViewById<TextView>(R.id.tv_team_name).text = it.teamName
            findViewById<LinearLayout>(R.id.ll_team_name).click2 {
                val intent = Intent(this, ClassTeamActivity::class.java)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                intent.putExtras(
                    arrayOf(
                        "title" to "管理团队",
                        "teamId" to teamId
                    ).toBundle()!!
                )
                startActivity(intent)
            }
        })
        // Initial load of term details; later reloads come from the remarks event.
        projectVM.getProjectDoctorTermCustomerDetail(customerId, termId)
    }
}
