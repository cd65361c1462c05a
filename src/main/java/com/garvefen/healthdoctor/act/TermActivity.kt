/*
 * Shows one term's screen: a row of entries that open the data, notice, group-message, team and
 * member-list screens, and a list of group conversations with the term's customers. initView reads
 * termId, termName and teamId from the intent, binds the list to
 * TermConversationListVM.conversationData and subscribes to bus events that reload either the
 * conversations or the customer list. initData watches TermUserListVM's customer data, reached
 * through the class name rather than an instance. Each delivery triggers loadConversations, whose
 * result refills the list through the conversationData observer, while the request state drives
 * the StateLayout. onActivityResult turns a returned notice into a PublishNotice broadcast aimed
 * at every loaded customer's group.
 */
package com.garvefen.healthdoctor.act

import android.content.Intent
import android.graphics.Color
import android.text.TextUtils
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.Observer
import com.blankj.utilcode.util.ScreenUtils
import com.jeremyliao.liveeventbus.LiveEventBus
import com.lxj.statelayout.StateLayout
import com.garvefen.common.androidktx.core.bindData
import com.garvefen.common.androidktx.core.click
import com.garvefen.common.androidktx.core.getVM
import com.garvefen.common.androidktx.core.gone
import com.garvefen.common.androidktx.core.startActivity
import com.garvefen.common.androidktx.core.startActivityForResult
import com.garvefen.common.androidktx.core.updateData
import com.garvefen.common.androidktx.core.vertical
import com.garvefen.common.androidktx.core.visible
import com.garvefen.common.androidktx.livedata.StateLiveData
import com.garvefen.common.androidktx.widget.ShapeTextView
import com.garvefen.common.act.ChatActivity
import com.garvefen.common.base.TitleBarActivity
import com.garvefen.common.bean.TermConversationWrapper
import com.garvefen.common.course.act.ClassDataActivity
import com.garvefen.common.course.act.ClassPublishNoticeActivity
import com.garvefen.common.course.act.ClassSendGroupMsgActivity
import com.garvefen.common.course.act.ClassStudentsListActivity
import com.garvefen.common.course.act.ClassTeamActivity
import com.garvefen.common.util.DensityUtil
import com.garvefen.common.util.GlobalParams
import com.garvefen.common.vm.TermConversationListVM
import com.garvefen.common.vm.TermUserListVM
import com.garvefen.healthdoctor.R
import io.rong.imlib.RongIMClient
import io.rong.imlib.model.Conversation
import kotlinx.android.synthetic.main.activity_term.*

class TermActivity : TitleBarActivity() {
    lateinit var termConversationListVM: TermConversationListVM

    private lateinit var stateLayout: StateLayout

    // Both ids fall back to 0 when the intent carries no such extra.
    private var termId = 0L
    private var teamId = 0L
    // Only the first Loading state shows the full-screen loader, so later reloads keep the list
    // visible.
    var isFirstLoad = true
    // Request code for the notice screen, matched again in onActivityResult.
    private val code_publish_notice = 10001
    var termName = ""
    override fun getBodyLayout(): Int {
        return R.layout.activity_term
    }

    override fun initView() {
        super.initView()
        termId = intent.getLongExtra("termId", 0)
        termName = intent.getStringExtra("termName") ?: ""
        teamId = intent.getLongExtra("teamId", 0)
        titleBar().setup(title = termName)
        // The retry action asks for the customer list again, and the observer in initData then
        // reloads the conversations.
        stateLayout = StateLayout(this).wrap(rv_list).config {
            TermUserListVM.getProjectDoctorTermCustomer(termId)
        }.showLoading()
        // Must be assigned before the adapter and observers below read it, since the field is
        // lateinit.
        termConversationListVM = getVM(TermConversationListVM::class.java)
        val fixedWidth = DensityUtil.dip2px(this, 224f)
        val gap = DensityUtil.dip2px(this, 16f)
        val screenWidth = ScreenUtils.getScreenWidth()
        // With a 720 px screen at density 2, fixedWidth is 448 and gap is 32, so offset is (720 -
        // 448) / 6 - 32 ≈ 13.3 and each side margin becomes -13. When offset is negative, the
        // margins turn positive and narrow the row instead.
        val offset = (screenWidth - fixedWidth) / 6f - gap

        // negative side margins spread the entry row across the screen width
        val params = ll_term_all.layoutParams as LinearLayout.LayoutParams
        params.marginStart = -offset.toInt()
        params.marginEnd = -offset.toInt()
        ll_term_all.layoutParams = params
        ll_term_data.click {
            startActivity<ClassDataActivity>("title" to "资料管理", "is_uploading" to true, "termId" to termId)
        }
        ll_term_notice.click {
            startActivityForResult<ClassPublishNoticeActivity>(code_publish_notice, "title" to "新建公告", "termId" to termId, "termName" to termName)
        }
        ll_term_send_msgs.click {
            startActivity<ClassSendGroupMsgActivity>("title" to "新建群发", "termId" to termId)
        }
        ll_term_team.click {
            startActivity<ClassTeamActivity>("title" to "项目团队", "teamId" to teamId)
        }
        tv_term_user_list.click {
            startActivity<ClassStudentsListActivity>("title" to "会员列表", "termId" to termId)
        }
        // The adapter starts from the list the view model holds at this moment, and later lists
        // arrive through updateData in the observer below.
        rv_list.vertical().bindData(termConversationListVM.conversationData.value as ArrayList<TermConversationWrapper>, R.layout.adapter_friend_session_list) { holder, data, position ->
            with(holder) {
                // The avatar image is hidden in favour of a one-character badge, tinted pink when
                // gender is 2 and blue for any other value.
                getView<View>(com.garvefen.roommeet.R.id.ivAvatar).gone()
                getView<View>(R.id.iv_block_msg).gone()
                getView<View>(R.id.tvFirstName).visible()
                if (data.gender == 2) {
                    getView<ShapeTextView>(R.id.tvFirstName).setMSolid(Color.parseColor("#FFC9D0"))
                } else {
                    getView<ShapeTextView>(R.id.tvFirstName).setMSolid(Color.parseColor("#C9EAFF"))
                }
                // Remarks replace the customer name only when show_type is 1 and remarks are
                // non-empty. Otherwise customer_name is used, and a null or empty one gives no
                // first character.
                if (data.show_type == 1L && !TextUtils.isEmpty(data.remarks)) {
                    getView<TextView>(R.id.tvFirstName).text = data.remarks!![0].toString()
                    (getView<TextView>(com.garvefen.roommeet.R.id.tvName)).text = data.remarks
                } else {
                    getView<TextView>(R.id.tvFirstName).text = data.customer_name?.firstOrNull()?.toString() ?: ""
                    (getView<TextView>(com.garvefen.roommeet.R.id.tvName)).text = data.customer_name
                }
                (getView<TextView>(com.garvefen.roommeet.R.id.tvTime)).text = data.time.toString()
                getView<View>(R.id.tvMsg).visible()
                // Messages that mention the current user are shown in red, all others in grey.
                if (data.at_me) {
                    getView<TextView>(R.id.tvMsg).setTextColor(Color.parseColor("#BF0000"))
                } else {
                    getView<TextView>(R.id.tvMsg).setTextColor(Color.parseColor("#999999"))
                }
                if (!TextUtils.isEmpty(data.content)) {
                    (getView<TextView>(R.id.tvMsg)).text = data.content.toString()
                } else {
                    (getView<TextView>(R.id.tvMsg)).text = ""
                }
                // The unread badge appears only for a positive count.
                if (data.unread > 0) {
                    getView<View>(R.id.tvNum).visible()
                    (getView<TextView>(R.id.tvNum)).text = data.unread.toString()
                } else {
                    getView<View>(R.id.tvNum).gone()
                }
                getView<View>(R.id.tv_del).click {
                    // Deletes the group conversation in the IM client. On success, the same row
                    // object is removed from the view model's list and the whole adapter is
                    // redrawn. On error, the row stays.
                    RongIMClient.getInstance().removeConversation(Conversation.ConversationType.GROUP, data.group_id, object : RongIMClient.ResultCallback<Boolean>() {
                        override fun onSuccess(p0: Boolean?) {
                            termConversationListVM.conversationData.value?.remove(data)
                            rv_list.adapter?.notifyDataSetChanged()
                        }

                        override fun onError(p0: RongIMClient.ErrorCode?) {

                        }

                    })
                }
                // Opens the chat with the row's group, customer and term ids.
                getView<View>(R.id.llUser).click {
                    startActivity<ChatActivity>(
                        "group_id" to data.group_id,
                        "member_id" to data.customer_id,
                        "term_id" to data.termId,
                    )
                }
            }
        }

        // Every new list replaces the adapter's data, and a null list clears it.
        termConversationListVM.conversationData.observe(this, Observer {
            rv_list.updateData(it ?: ArrayList())
        })

        // UpdateConversation and ClearMsg only reload the conversations and leave the customer
        // list as it is.
        LiveEventBus.get<Any>("UpdateConversation").observe(this, Observer<Any> {
            termConversationListVM.loadConversations()
        })

        // Sticky, so a message event posted before this screen subscribed still triggers one load
        // when it starts observing.
        LiveEventBus.get<Any>("EventMsgComing").observeSticky(this, Observer<Any> {
            termConversationListVM.loadConversations()
        })
        // A remark change reloads the customer list, and through the observer in initData the
        // conversations follow, so the new remarks reach the rows.
        LiveEventBus.get<Any>("SetRemarksInfo").observe(this, Observer<Any> {
            TermUserListVM.getProjectDoctorTermCustomer(termId)
        })

        LiveEventBus.get<Any>("ClearMsg").observe(this, Observer<Any> {
            termConversationListVM.loadConversations()
        })
    }

    override fun initData() {
        // Each customer list that arrives starts a conversation reload, which links the two view
        // models.
        TermUserListVM.projectDoctorTermCustomerData.observe(this, Observer {
            termConversationListVM.loadConversations()
        })
        // Any state other than Loading or Error, such as success, shows the list.
        TermUserListVM.projectDoctorTermCustomerData.state.observe(this, Observer {
            when (it) {
                StateLiveData.State.Loading -> {
                    if (isFirstLoad) {
                        stateLayout.showLoading()
                    }
                    isFirstLoad = false
                }
                StateLiveData.State.Error -> {
                    stateLayout.showError()
                }
                else -> {
                    stateLayout.showContent()
                }
            }
        })
        // The first request. Its Loading state still finds isFirstLoad true and shows the loader.
        TermUserListVM.getProjectDoctorTermCustomer(termId)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only the notice request is handled, and only when it returned an intent. resultCode is
        // not checked.
        if (requestCode == code_publish_notice && data != null) {
            val content = data.getStringExtra("content")
            val list = ArrayList<String>()
            // With the customer list not loaded, there is no one to send the notice to. Each
            // customer's groupImId becomes one target id for the notice.
            for (item in TermUserListVM.projectDoctorTermCustomerData.value ?: return) {
                list.add(item.groupImId.toString())
            }
            // The term id and target list are left in GlobalParams for whatever handles the
            // PublishNotice event. addAll appends to any ids already stored.
            GlobalParams.pnTermId = termId
            GlobalParams.pnIdList.addAll(list)
            // The notice text is sent as the event payload.
            LiveEventBus.get<Any>("PublishNotice").broadcast(content)
        }
    }

}
