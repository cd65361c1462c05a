/*
 * Shows a refreshable list of notices for the term passed in the launching intent. initView sets
 * the title, falling back to a fixed default when no "title" extra is given. initData gives the
 * view model its term and binds the list rows to the view model's list data. It then connects the
 * view model to the list and refresh views. Two observers, one on the list contents and one on its
 * load state, show or hide the no-data placeholder.
 */
package com.garvefen.common.course.act

import android.widget.RelativeLayout
import androidx.recyclerview.widget.RecyclerView
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.garvefen.common.R
import com.garvefen.common.androidktx.core.bindData
import com.garvefen.common.androidktx.core.getVM
import com.garvefen.common.androidktx.core.gone
import com.garvefen.common.androidktx.core.vertical
import com.garvefen.common.androidktx.core.visible
import com.garvefen.common.androidktx.livedata.StateLiveData
import com.garvefen.common.base.TitleBarActivity
import com.garvefen.common.vm.ProjectTermNoticeVM

/**
 * Description: 公告列表页
 */
class ClassNoticeActivity : TitleBarActivity() {

    lateinit var projectTermNoticeVM: ProjectTermNoticeVM
    override fun getBodyLayout(): Int {
        return R.layout.layout_common_refresh_list
    }

    override fun initView() {
        super.initView()
        val title = intent.getStringExtra("title") ?: "项目公告"
        titleBar().setup(titleText = title)
    }

    override fun initData() {
        // The extra key is "termId" in camel case. A missing extra gives 0, which is still passed
        // to the view model.
        val termId = intent.getLongExtra("termId", 0)
        projectTermNoticeVM = getVM(this, ProjectTermNoticeVM::class.java)
        // The term is assigned before the list and refresh views are wired up.
        projectTermNoticeVM.termId = termId
        // The row binding receives listData.value directly, so the view model must already hold a
        // non-null list. Otherwise the !! throws.
        findViewById<RecyclerView>(R.id.rv_list).vertical()
            .bindData(projectTermNoticeVM.listData.value!!, R.layout.item_class_notice) { holder, element, i ->
                val content = element.content
                // A null notice content is shown as an empty string.
                holder.setText(R.id.tv_content, content ?: "")
            }
        projectTermNoticeVM.bindRecyclerView(
            this,
            findViewById<RecyclerView>(R.id.rv_list),
            findViewById<SmartRefreshLayout>(R.id.srl_refresh)
        )
        // This observer and the state observer below both toggle rl_no_data, so whichever fires
        // last decides whether it is visible.
        projectTermNoticeVM.listData.observe(this) {
            if (it.isNullOrEmpty()) {
                findViewById<RelativeLayout>(R.id.rl_no_data).visible()
            } else {
                findViewById<RelativeLayout>(R.id.rl_no_data).gone()
            }
        }
        // Only Success and Empty change the placeholder; every other state leaves it as it was.
        projectTermNoticeVM.listData.state.observe(this) {
            when (it) {
                StateLiveData.State.Success -> {
                    findViewById<RelativeLayout>(R.id.rl_no_data).gone()
                }

                StateLiveData.State.Empty -> {
                    findViewById<RelativeLayout>(R.id.rl_no_data).visible()
                }
                else -> {

                }
            }
        }
    }
}
