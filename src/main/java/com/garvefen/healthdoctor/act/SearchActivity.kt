package com.garvefen.healthdoctor.act

import android.widget.EditText
import android.widget.TextView
import androidx.core.widget.doAfterTextChanged
import androidx.recyclerview.widget.RecyclerView
import com.garvefen.common.act.MemberHealthActivity
import com.garvefen.common.androidktx.core.bindData
import com.garvefen.common.androidktx.core.itemClick
import com.garvefen.common.androidktx.core.startActivity
import com.garvefen.common.androidktx.core.updateData
import com.garvefen.common.androidktx.core.vertical
import com.garvefen.common.base.TitleBarActivity
import com.garvefen.common.im.bean.ImMemberInfo
import com.garvefen.healthdoctor.R
import com.garvefen.healthdoctor.vm.DoctorVM

/**
 * 搜索会员：在会员列表（随访is_service / 会诊）中按姓名或会员号查找，点击打开会员档案
 */
class SearchActivity : TitleBarActivity() {

    var isService = false

    override fun getBodyLayout(): Int = R.layout.activity_search_member

    override fun initView() {
        super.initView()
        isService = intent.getBooleanExtra("is_service", false)
        titleBar().setup(title = "搜索会员")
        findViewById<RecyclerView>(R.id.rvSearch).vertical()
            .bindData(listOf<ImMemberInfo>(), R.layout.item_search_member) { holder, t, _ ->
                holder.getView<TextView>(R.id.tvName).text = t.customerName
                holder.getView<TextView>(R.id.tv_id_num).text = "会员号：" + t.customerCode
            }.itemClick { data, _, position ->
                startActivity<MemberHealthActivity>(
                    "member_id" to data[position].customerId.toString(),
                    "group_id" to data[position].imGroupId,
                    "is_show_send_msg_btn" to true,
                    "is_service" to isService
                )
            }
        findViewById<EditText>(R.id.etSearch).doAfterTextChanged { search(it.toString().trim()) }
    }

    override fun initData() {
    }

    private fun search(key: String) {
        val members = (if (isService) DoctorVM.memberServiceSimpleList else DoctorVM.memberSimpleList)
            .value?.data ?: listOf()
        findViewById<RecyclerView>(R.id.rvSearch).updateData(
            if (key.isEmpty()) listOf()
            else members.filter { listOf(it.customerName, it.customerCode).any { s -> s?.contains(key) == true } }
        )
    }
}
