package com.garvefen.healthdoctor.fragment

import android.graphics.Color
import android.os.Handler
import android.view.View
import android.widget.TextView
import androidx.lifecycle.Observer
import com.jeremyliao.liveeventbus.LiveEventBus
import com.garvefen.common.act.ChatActivity
import com.garvefen.common.androidktx.core.bindData
import com.garvefen.common.androidktx.core.click
import com.garvefen.common.androidktx.core.gone
import com.garvefen.common.androidktx.core.getVM
import com.garvefen.common.androidktx.core.itemClick
import com.garvefen.common.androidktx.core.startActivity
import com.garvefen.common.androidktx.core.updateData
import com.garvefen.common.androidktx.core.vertical
import com.garvefen.common.androidktx.core.visible
import com.garvefen.common.androidktx.widget.ShapeTextView
import com.garvefen.common.base.NewBaseFragment
import com.garvefen.healthdoctor.R
import com.garvefen.healthdoctor.bean.ConversationWrapper
import com.garvefen.healthdoctor.vm.DoctorVM
import com.garvefen.healthdoctor.vm.MessageVm
import io.rong.imlib.RongIMClient
import io.rong.imlib.model.Conversation
import kotlinx.android.synthetic.main.fragment_zixun.*

class ZiXunFragment : NewBaseFragment() {

    lateinit var messageVm: MessageVm
    var isFirstLoad = true

    override fun getLayoutViewId(): Int {
        return R.layout.fragment_zixun
    }

    override fun initView(rootView: View) {
        messageVm = getVM(MessageVm::class.java)
        recyclerView.vertical().bindData(
            messageVm.zxList,
            R.layout.adapter_zixun
        ) { holder, t, i ->
            holder.getView<TextView>(R.id.tvFirstName).text = t.customer_name?.firstOrNull()?.toString() ?: ""
            holder.getView<TextView>(R.id.tvName).text = t.customer_name.toString()
            holder.getView<TextView>(R.id.tvTime).text = t.time.toString()
            holder.getView<View>(R.id.tvMsg).visible()
            holder.getView<TextView>(R.id.tvMsg).text = t.content.toString()
            if (t.gender == 2) {
                holder.getView<ShapeTextView>(R.id.tvFirstName).mSolid = Color.parseColor("#FFC9D0")
            } else {
                holder.getView<ShapeTextView>(R.id.tvFirstName).mSolid = Color.parseColor("#C9EAFF")
            }
            if (t.at_me) {
                holder.getView<TextView>(R.id.tvMsg).setTextColor(Color.parseColor("#BF0000"))
            } else {
                holder.getView<TextView>(R.id.tvMsg).setTextColor(Color.parseColor("#999999"))
            }
            if (t.unread == 0) holder.getView<View>(R.id.tvNum).gone() else {
                holder.getView<View>(R.id.tvNum).visible()
                holder.getView<TextView>(R.id.tvNum).text = t.unread.toString()
            }
            holder.getView<View>(R.id.tv_del).click {
                RongIMClient.getInstance().removeConversation(
                    Conversation.ConversationType.GROUP,
                    t.group_id,
                    object : RongIMClient.ResultCallback<Boolean?>() {
                        override fun onSuccess(aBoolean: Boolean?) {
                            var data: ArrayList<ConversationWrapper>? =
                                messageVm.zxConversationData.value
                            data?.remove(t)
                            recyclerView.adapter?.notifyDataSetChanged()
                        }

                        override fun onError(errorCode: RongIMClient.ErrorCode) {}
                    })
            }
            holder.getView<View>(R.id.llUser).click {
                startActivity<ChatActivity>(
                    "group_id" to t.group_id,
                    "member_id" to t.customer_id.toString(),
                    "fdt_id" to t.fdt_id.toString(),
                    "group_name" to t.customer_name.toString()
                )
            }
        }.itemClick<ConversationWrapper> { data, holder, position ->

        }
    }

    override fun initData() {
        setData()
        LiveEventBus.get<Any>("DoctorCustomerListChange").observe(
            this,
            Observer { t: Any? ->
                // Reload the member list shortly after the customer list changes
                Handler().postDelayed({
                    if (activity != null && !activity!!.isFinishing) {
                        DoctorVM.getAllMembers()
                    }
                }, 2000L)
            }
        )
    }

    var fragmentFirstCreate = true
    override fun onResume() {
        super.onResume()
        if (!fragmentFirstCreate)  messageVm.loadMessageData()
        fragmentFirstCreate = false
    }

    private fun setData() {
        messageVm.zxConversationData.observe(viewLifecycleOwner, Observer { list ->
            recyclerView.updateData(list)
        })
        messageVm.initData(viewLifecycleOwner)
    }
}
