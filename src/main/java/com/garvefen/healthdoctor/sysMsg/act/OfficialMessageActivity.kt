package com.garvefen.healthdoctor.sysMsg.act

import android.text.TextUtils
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import com.jeremyliao.liveeventbus.LiveEventBus
import com.garvefen.common.act.WebActivity
import com.garvefen.common.androidktx.core.getVM
import com.garvefen.common.androidktx.core.putInt
import com.garvefen.common.androidktx.core.sp
import com.garvefen.common.androidktx.core.startActivity
import com.garvefen.common.base.TitleBarActivity
import com.garvefen.common.network.Status
import com.garvefen.common.vm.AppVm
import com.garvefen.healthdoctor.R
import com.garvefen.healthdoctor.sysMsg.adapter.OfficialMessageAdapter
import com.garvefen.healthdoctor.sysMsg.bean.InnerMessageListBean
import com.garvefen.healthdoctor.sysMsg.vm.MessageViewModel
import kotlinx.android.synthetic.main.activity_official_message.*

/**
 * 官方消息：站内信列表，分页加载；打开后官方消息未读数清零
 */
class OfficialMessageActivity : TitleBarActivity() {
    lateinit var mViewModel: MessageViewModel
    lateinit var mAdapter: OfficialMessageAdapter
    val listData = mutableListOf<InnerMessageListBean.Record>()
    var page = 1
    val pageSize = 20

    override fun getBodyLayout(): Int = R.layout.activity_official_message

    override fun initView() {
        super.initView()
        titleBar().setTitle("官方消息")
        rvOfficialMessage.layoutManager = LinearLayoutManager(this)
        mAdapter = OfficialMessageAdapter(data = listData)
        //有链接的消息打开链接
        mAdapter.setOnItemChildClickListener { _, _, position ->
            val record = listData[position]
            if (!TextUtils.isEmpty(record.url)) {
                startActivity<WebActivity>("title" to record.title, "url" to record.url)
            }
        }
        mAdapter.loadMoreModule.setOnLoadMoreListener {
            page += 1
            mViewModel.getInnerMessageList(page, pageSize)
        }
        rvOfficialMessage.adapter = mAdapter
    }

    override fun initData() {
        mViewModel = getVM(MessageViewModel::class.java)
        mViewModel.innerMessageListLiveData.observe(this, Observer {
            when (it.status) {
                Status.SUCCESS -> {
                    val records = it.data?.records.orEmpty()
                    if (page == 1) mAdapter.setList(records) else mAdapter.addData(records)
                    if (records.size < pageSize) {//没有更多数据了
                        mAdapter.loadMoreModule.loadMoreEnd(true)
                    } else {
                        mAdapter.loadMoreModule.loadMoreComplete()
                    }
                }
                Status.ERROR -> mAdapter.loadMoreModule.loadMoreFail()
                else -> {}
            }
        })
        mViewModel.getInnerMessageList(page, pageSize)

        //官方消息已读，未读数清零
        sp("chat_sp_group").putInt("${AppVm.user.value?.nowId ?: 0}_official_message_num", 0)
        LiveEventBus.get<Any>("SystemMessage").broadcast(false)
    }
}
