/*
 * Shows a member's profile screen. initView reads the ids, the group chat id and the button flag
 * from intent extras, sets up the loading state and the optional chat button, and subscribes to
 * the SetRemarksInfo bus event. initData creates MemberVM and ProjectVM, binds member data into
 * the card views, and requests both member info and project detail. Rendering of the project
 * detail is handed to ProjectDetailObserver, which is given this activity itself. initData uses
 * stateLayout and the ids set in initView, so initView must run first.
 */
package com.garvefen.common.act

import android.content.Intent
import android.text.TextUtils
import android.widget.ImageView
import android.widget.TextView
import com.blankj.utilcode.util.BarUtils
import com.blankj.utilcode.util.TimeUtils
import com.jeremyliao.liveeventbus.LiveEventBus
import com.lxj.statelayout.StateLayout
import com.garvefen.common.R
import com.garvefen.common.androidktx.core.getVM
import com.garvefen.common.androidktx.core.click
import com.garvefen.common.androidktx.core.toBundle
import com.garvefen.common.androidktx.core.visible
import com.garvefen.common.androidktx.widget.ShapeTextView
import com.garvefen.common.view.GradientColorTextView
import com.garvefen.common.view.GradientColorTextViewTwo
import com.garvefen.common.vm.MemberVM
import com.garvefen.common.vm.ProjectVM

class ClassStudentsInfoActivity :AdaptActivity(){

    /**
     * Each id defaults to 0 when the launching intent lacks that extra. All four are read from
     * extras in initView and can be changed later through the setters below.
     */
    private var  customerId:Long = 0
    private var  termId :Long = 0
    private var  teamId:Long = 0
    private var  orderId:Long = 0
    private var isShowSendMsgBtn :Boolean = false

    fun isShowSendMsgBtn(): Boolean {
        return isShowSendMsgBtn
    }

    fun setShowSendMsgBtn(isShowSendMsgBtn: Boolean) {
        this.isShowSendMsgBtn = isShowSendMsgBtn
    }

    /**
     * Group chat id forwarded as group_id to ChatActivity; it is an empty string when the extra is
     * missing.
     */
    var groupImId = ""
    lateinit var stateLayout: StateLayout
    lateinit var memberVM: MemberVM
    lateinit var projectVM: ProjectVM

    override fun getLayoutId(): Int {
        return R.layout.activity_class_students_info
    }

    fun getCustomerId(): Long {
        return customerId
    }

    fun setCustomerId(customerId: Long) {
        this.customerId = customerId
    }

    fun getTermId(): Long {
        return termId
    }

    fun setTermId(termId: Long) {
        this.termId = termId
    }

    fun getTeamId(): Long {
        return teamId
    }

    fun setTeamId(teamId: Long) {
        this.teamId = teamId
    }

    fun getOrderId(): Long {
        return orderId
    }

    fun setOrderId(orderId: Long) {
        this.orderId = orderId
    }

    override fun initView() {
        BarUtils.setStatusBarLightMode(this, false)
        isShowSendMsgBtn = intent.getBooleanExtra("is_show_send_msg_btn",false)
        customerId = intent.getLongExtra("customerId", 0)
        termId = intent.getLongExtra("termId", 0)
        teamId = intent.getLongExtra("teamId", 0)
        orderId = intent.getLongExtra("orderId", 0)
        groupImId = intent.getStringExtra("groupImId")?: ""
        // Wraps this activity's content and starts in the loading view; initData ties memberData
        // to this layout through observeWithStateLayout.
        stateLayout = StateLayout(this).wrap(this).showLoading()
        findViewById<TextView>(R.id.tv_title).text= "会员档案"
        findViewById<ImageView>(R.id.ivClose).click {
            finish()
        }
        // Only the button's visibility depends on the flag; the click handler below is set in both
        // cases.
        if(isShowSendMsgBtn){
            findViewById<ShapeTextView>(R.id.tv_send_msg).visible()
        }
        findViewById<ShapeTextView>(R.id.tv_send_msg).click{
            val chatIntent = Intent(this@ClassStudentsInfoActivity, ChatActivity::class.java)
            chatIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // member_id is sent as a String and term_id as a Long, so the receiving screen has to
            // read them with matching types.
            chatIntent.putExtras(
                arrayOf(
                    "group_id" to groupImId,
                    "member_id" to customerId.toString(),
                    "term_id" to termId
                ).toBundle()!!
            )
            startActivity(chatIntent)
        }

        LiveEventBus.get("SetRemarksInfo")
            .observe(this) {
                // The bus payload is cast to String, so a payload of another type throws
                // ClassCastException. The reload happens only when the payload equals customerId's
                // decimal text, e.g. "42" for customerId 42.
                val memberId = it as String
                if(TextUtils.equals(customerId.toString(), memberId)) {
                    // projectVM is assigned in initData, so this callback relies on initData
                    // having run before any event is delivered.
                    projectVM.getProjectDoctorTermCustomerDetail(
                        customerId, termId
                    )
                }
            }
    }


    override fun initData() {
        memberVM = getVM(MemberVM::class.java)
        projectVM = getVM(ProjectVM::class.java)
        memberVM.memberData.observeWithStateLayout(this, stateLayout) {
            findViewById<GradientColorTextView>(R.id.tvName).text = it?.displayName ?: ""
            findViewById<GradientColorTextView>(R.id.tvCardName).text = it?.card_name ?: "暂无会员"
            // TextUtils.isEmpty treats a null code and an empty code alike, and both show the
            // twelve-zero placeholder instead of NO. followed by the code.
            if(TextUtils.isEmpty(it.customer_code)){
                findViewById<GradientColorTextViewTwo>(R.id.tv_card_num).text = "NO.000000000000"
            }else{
                findViewById<GradientColorTextViewTwo>(R.id.tv_card_num).text = "NO."+it.customer_code
            }
            findViewById<TextView>(R.id.tvDuration).text = it?.cardDuration
            // An expired card overrides the duration text: when card_end is earlier than the
            // current Date, the expired label replaces the cardDuration set just above. A null
            // card_end keeps cardDuration.
            if(it?.card_end != null){
                if(TimeUtils.getNowDate() > it?.card_end!!){
                    findViewById<TextView>(R.id.tvDuration).text = "已过期"
                }
            }
        }
        // The member lookup takes the id as text, while the project detail takes the Long ids. A
        // customerId of 0 from a missing extra is sent as "0".
        memberVM.getMemberInfo(customerId.toString())


        projectVM.projectDoctorTermCustomerDetailData.observe(this, ProjectDetailObserver(this))
        projectVM.getProjectDoctorTermCustomerDetail(customerId, termId)
    }
}
