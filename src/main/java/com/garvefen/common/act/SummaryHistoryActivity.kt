/*
 * Lists past consultation summaries for one group, with the list, refresh layout and empty view
 * wired through MemberVM.bindRecyclerView. Each row shows the send time and content. Tapping a row
 * opens SummaryDetailActivity with that row's content. The group id is stored on the view model
 * before binding, and the adapter is attached to the view model's list afterwards.
 */
package com.garvefen.common.act

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.blankj.utilcode.util.TimeUtils
import com.garvefen.common.R
import com.garvefen.common.androidktx.core.bindData
import com.garvefen.common.androidktx.core.getVM
import com.garvefen.common.androidktx.core.itemClick
import com.garvefen.common.androidktx.core.toBundle
import com.garvefen.common.androidktx.core.vertical
import com.garvefen.common.androidktx.widget.SuperLayout
import com.garvefen.common.base.TitleBarActivity
import com.garvefen.common.vm.MemberVM
import android.widget.TextView

class SummaryHistoryActivity : TitleBarActivity() {

lateinit var memberVM: MemberVM

    override fun getBodyLayout(): Int = R.layout.layout_refresh

    override fun initView() {
        super.initView()
        memberVM = getVM(MemberVM::class.java)
        // A missing extra becomes an empty id rather than null.
        memberVM.group_id = intent.getStringExtra("group_id") ?: ""
        titleBar().setup(titleText = "日常咨询小结")
        memberVM.bindRecyclerView(this,findViewById<RecyclerView>(R.id.recyclerView),
            findViewById<SmartRefreshLayout>(R.id.smartRefresh),
            findViewById<LinearLayout>(R.id.empty_view))

        findViewById<RecyclerView>(R.id.recyclerView).vertical()
            .bindData(memberVM.listData.value!!, R.layout.adapter_summary_history) { holder, t, i ->
                val superLayout = holder.getView<SuperLayout>(R.id.superLayout)
                superLayout.setup(
                    tvValue = TimeUtils.millis2String(t.sent_time!!,"yyyy/MM/dd HH:mm")
                )

                // A null content is shown as the literal text null by the string template.
                holder.getView<TextView>(R.id.tvContent).text = "${t.content}"
            }.itemClick { data, _, position ->
                val context: Context = this
                val intent = Intent(context, SummaryDetailActivity::class.java)
                // A context that is not an Activity needs FLAG_ACTIVITY_NEW_TASK.
                if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                // The content is passed under the "summary" key, the same key
                // SummaryDetailActivity reads.
                intent.putExtras(arrayOf("summary" to data[position].content).toBundle()!!)
                context.startActivity(intent)
            }
    }

    override fun initData() {

    }
}
