package com.garvefen.common.act

import androidx.fragment.app.Fragment
import com.lxj.xpopup.impl.LoadingPopupView
import com.garvefen.common.R
import com.garvefen.common.base.TitleBarActivity
import com.garvefen.common.im.adapter.ChatAdapter
import com.garvefen.common.im.bean.ChatTimeBean
import com.garvefen.common.im.bean.Doctor
import com.garvefen.common.im.bean.User
import com.garvefen.common.im.vm.ImServiceViewModel
import com.garvefen.common.vm.ChatVM
import com.garvefen.common.vm.FdtVM
import com.garvefen.common.vm.MemberVM
import com.garvefen.common.vm.ProjectVM
import java.util.ArrayList

class ChatActivity : TitleBarActivity() {

    /**
     * Each lateinit property must be assigned before it is first read, or the read throws
     * UninitializedPropertyAccessException.
     */
    lateinit var fdtVM: FdtVM
    lateinit var projectVM: ProjectVM
    lateinit var memberVM: MemberVM
    lateinit var chatVM: ChatVM
    lateinit var chatAdapter: ChatAdapter
    lateinit var progressPopup: LoadingPopupView
    lateinit var loadingPopupView: LoadingPopupView


    var globalUser: User? = null
    var customerId:Long = 0
    var isOneOK = false
    var isTwoOK = false
    var configFromNetInit = false
    var listMessageInit = false
    var chatTimeBean:ChatTimeBean? = null
    var termId:Long = 0
    //团队id
    var teamId:Long = 0
    var isHasChat = false

    private var messageId = 0
    //是否是计划聊天
    var isProject = false
    //是否是私人助理
    var isPrivate = false
    var isService = false
    var orderId:Long =0
    lateinit var imServiceModel: ImServiceViewModel

    lateinit var menuFragment:Fragment
    val code_sign_in = 10001
    val code_publish_plan = 10002
    private var userHide = false
    var isUserScrolling = false
    var customer_name = ""
    //菜单键盘高度
    var menuHeight = 0

    private var unusedTimes = 0
    override fun getBodyLayout(): Int {
        return R.layout.activity_chat
    }

    var isAddBtn = true
    var isAddServiceTip = true
    /**
     * Declared val, so this one list lives as long as the activity and is never replaced; its
     * contents can only change in place.
     */
    private val doctorListData:ArrayList<Doctor> = ArrayList<Doctor>()

    companion object{
        const val offServiceTip = "世界上最温暖的莫过于有人惦记~很抱歉，现在是非工作时间，您的专属健康顾问还未在线，您可以选择留下信息，我们会第一时间与您联系。如果您有任何紧急服务需要帮助，请致电会员专线：4000-000-000。"
        const val onServiceTip = "心有所盼，定有回响，欢迎您，我的好朋友！在这里，您的专属健康顾问会及时回复您的问题，陪伴您使用健康医疗服务权益，给我留言吧！"
        // In milliseconds: 3*60*60*1000 = 10,800,000, which is three hours. This fits in Int
        // without overflow.
        const val serviceOnDiff = 3*60*60*1000
        // In milliseconds: 30*60*1000 = 1,800,000, which is thirty minutes.
        const val serviceOffDiff = 30*60*1000
        const val UpdateConversation = "UpdateConversation"
        const val SendSummaryMsg = "SendSummaryMsg"
        const val UpdateConversationFriend = "UpdateConversationFriend"
    }

}
