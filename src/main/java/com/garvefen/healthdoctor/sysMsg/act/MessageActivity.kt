/*
 * Shows two fixed rows, official messages at index 0 and work reminders at index 1, and keeps
 * their unread counts current. The official count is read from shared preferences; the work count
 * comes from MessageViewModel's statistic request. Both counts are refreshed on every onResume,
 * and each one is also refreshed by its own bus event, SystemMessage or IntentionSystemMessage.
 * onResume uses mViewModel, which is created in initData.
 */
package com.garvefen.healthdoctor.sysMsg.act

import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import com.jeremyliao.liveeventbus.LiveEventBus
import com.garvefen.common.androidktx.core.getVM
import com.garvefen.common.androidktx.core.sp
import com.garvefen.common.androidktx.core.startActivity
import com.garvefen.common.base.TitleBarActivity
import com.garvefen.common.network.Status
import com.garvefen.common.vm.AppVm
import com.garvefen.healthdoctor.R
import com.garvefen.healthdoctor.sysMsg.adapter.MessageControlAdapter
import com.garvefen.healthdoctor.sysMsg.bean.MessageControlBean
import com.garvefen.healthdoctor.sysMsg.vm.MessageViewModel
import kotlinx.android.synthetic.main.activity_message.*

/**
 * 系统消息：官方消息和工作提醒的入口，各带未读数
 */
class MessageActivity : TitleBarActivity() {
    lateinit var mViewModel: MessageViewModel
    lateinit var mAdapter: MessageControlAdapter
    // Row order matters: the counts are written to index 0 and 1 by position, so inserting a row
    // would shift them onto the wrong entries.
    val listData = mutableListOf(
        MessageControlBean(R.drawable.icon_official_message, "官方消息", "", "", 0, MessageControlBean.INNER_MSG_TYPE),
        MessageControlBean(R.drawable.icon_work_notice, "工作提醒", "", "", 0, MessageControlBean.PRO_MSG_TYPE)
    )

    override fun getBodyLayout(): Int = R.layout.activity_message

    override fun initView() {
        super.initView()
        titleBar().setTitle("系统消息")
        rvMessageControl.layoutManager = LinearLayoutManager(this)
        mAdapter = MessageControlAdapter(data = listData)
        mAdapter.setOnItemClickListener { _, _, position ->
            if (listData[position].msgType == MessageControlBean.INNER_MSG_TYPE) {
                startActivity<OfficialMessageActivity>()
            } else {
                startActivity<WorkNoticeActivity>()
            }
        }
        rvMessageControl.adapter = mAdapter
    }

    override fun initData() {
        mViewModel = getVM(MessageViewModel::class.java)
        //工作提醒未读数
        mViewModel.messageStatisticLiveData.observe(this, Observer {
            if (it.status == Status.SUCCESS) {
                // Only a successful statistic changes the count, and a missing unReadTotal shows
                // 0; errors leave the old number.
                listData[1].unReadNum = it.data?.unReadTotal ?: 0
                mAdapter.notifyItemChanged(1)
            }
        })
        LiveEventBus.get<Any>("SystemMessage").observe(this, Observer {
            setOfficialMessageNum()
        })
        LiveEventBus.get<Any>("IntentionSystemMessage").observe(this, Observer {
            mViewModel.getMessageStatistic()
        })
    }

    override fun onResume() {
        super.onResume()
        setOfficialMessageNum()
        mViewModel.getMessageStatistic()
    }

    /**
     * 官方消息未读数
     */
    private fun setOfficialMessageNum() {
        // The key is per user, e.g. user 42 reads 42_official_message_num; with no user it reads
        // 0_official_message_num, and a missing key gives 0.
        listData[0].unReadNum = sp("chat_sp_group").getInt("${AppVm.user.value?.nowId ?: 0}_official_message_num", 0)
        mAdapter.notifyItemChanged(0)
    }
}
