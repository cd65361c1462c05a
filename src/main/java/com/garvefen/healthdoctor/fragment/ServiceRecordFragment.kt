package com.garvefen.healthdoctor.fragment

import android.content.Intent
import android.graphics.Color
import android.os.Handler
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.jeremyliao.liveeventbus.LiveEventBus
import com.garvefen.common.act.ChatActivity
import com.garvefen.common.androidktx.core.bindData
import com.garvefen.common.androidktx.core.click
import com.garvefen.common.androidktx.core.getVM
import com.garvefen.common.androidktx.core.gone
import com.garvefen.common.androidktx.core.itemClick
import com.garvefen.common.androidktx.core.toBundle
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
import java.util.ArrayList

class ServiceRecordFragment : NewBaseFragment(){
  override fun getLayoutViewId() = R.layout.fragment_zixun
  lateinit var messageVm: MessageVm
  var fragmentFirstCreate = true

  override fun initView(rootView: View) {
    messageVm = getVM(MessageVm::class.java)
    view?.findViewById<RecyclerView>(R.id.recyclerView)!!.apply {
      vertical().bindData(messageVm.serviceList,R.layout.adapter_zixun){holder,t,_->
        holder.getView<TextView>(R.id.tvFirstName).text = t.customer_name?.firstOrNull()?.toString() ?: ""
        holder.getView<TextView>(com.garvefen.roommeet.R.id.tvName).text = t.customer_name.toString()
        holder.getView<TextView>(com.garvefen.roommeet.R.id.tvTime).text = t.time.toString()
        holder.getView<TextView>(R.id.tvMsg).visible()
        holder.getView<TextView>(R.id.tvMsg).text = t.content.toString()
        if(t.gender == 2){
          holder.getView<ShapeTextView>(R.id.tvFirstName).setMSolid(Color.parseColor("#FFC9D0"))
        }else{
          holder.getView<ShapeTextView>(R.id.tvFirstName).setMSolid(Color.parseColor("#C9EAFF"))
        }
        if(t.at_me){
          holder.getView<TextView>(R.id.tvMsg).setTextColor(Color.parseColor("#BF0000"))
        }else{
          holder.getView<TextView>(R.id.tvMsg).setTextColor(Color.parseColor("#999999"))
        }
        if(t.unread == 0){
          holder.getView<TextView>(R.id.tvNum).gone()
        }else{
          holder.getView<TextView>(R.id.tvNum).visible()
          holder.getView<TextView>(R.id.tvNum).text = t.unread.toString()
        }
        holder.getView<View>(R.id.tv_del).click {
          RongIMClient.getInstance().removeConversation(Conversation.ConversationType.GROUP,t.group_id,object :RongIMClient.ResultCallback<Boolean>() {
            override fun onSuccess(p0: Boolean?) {
              messageVm.serviceConversationData.value?.remove(t)
              view?.findViewById<RecyclerView>(R.id.recyclerView)!!.adapter?.notifyDataSetChanged()
            }

            override fun onError(p0: RongIMClient.ErrorCode?) {
            }
          })
        }
        holder.getView<View>(R.id.llUser).click {
          activity?.let { context ->
            val intent = Intent(context, ChatActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            intent.putExtras(arrayOf<Pair<String, Any?>>("group_id" to t.group_id,
              "member_id" to t.customer_id.toString(),
              "group_name" to t.customer_name.toString(),
              "is_service" to true
              ).toBundle()!!)
            context.startActivity(intent)
          }
        }
      }.itemClick<ConversationWrapper>{_,_,_ ->

      }
    }
  }

  override fun initData() {
    setData()
    LiveEventBus.get<Any>("DoctorCustomerListChange").observe(this){
        //2秒后拉取通讯录任务
        Handler().postDelayed({
          if(activity!=null && !activity?.isFinishing!!){
            DoctorVM.getAllMemberSimpleCst()
          }
        },2000)
    }
  }
  override fun onResume() {
    super.onResume()
    if (!fragmentFirstCreate){
      messageVm.loadMessageData()
    }
    fragmentFirstCreate = false
  }

  private fun setData() {
    messageVm.serviceConversationData.observe(this) {
      view?.findViewById<RecyclerView>(R.id.recyclerView)!!.apply {
        updateData(it)
      }
    }
    messageVm.initData(viewLifecycleOwner)
  }
}
