/*
 * Shows the personal plan text for one term. initData registers two observers, one on the plan
 * data's load state and one on its value, and only then requests the plan. Both observers toggle
 * the no-data placeholder. The value observer also shows or hides the plan text view.
 */
package com.garvefen.common.course.act

import android.widget.RelativeLayout
import androidx.lifecycle.Observer
import com.garvefen.common.R
import com.garvefen.common.androidktx.core.getVM
import com.garvefen.common.androidktx.core.gone
import com.garvefen.common.androidktx.core.visible
import com.garvefen.common.androidktx.livedata.StateLiveData
import com.garvefen.common.androidktx.widget.ShapeTextView
import com.garvefen.common.base.TitleBarActivity
import com.garvefen.common.vm.ProjectVM

/**
 * Description: 我的专属计划
 */
class ClassPlanActivity : TitleBarActivity() {

    lateinit var projectVM: ProjectVM

    override fun getBodyLayout(): Int {
        return R.layout.layout_class_plan
    }

    override fun initView() {
        super.initView()
        titleBar().setup(titleText = "我的专属计划")
    }

    override fun initData() {
        // This key is "term_id" with an underscore, unlike the "termId" key used by the notice
        // screens. A missing extra gives 0.
        val termId = intent.getLongExtra("term_id", 0)
        projectVM = getVM(this, ProjectVM::class.java)
        projectVM.projectTermPlanData.state.observe(this, Observer {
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
        })
        // Non-empty content hides the placeholder and shows the text. Null or empty content does
        // the reverse.
        projectVM.projectTermPlanData.observe(this) {
            if (!it.content.isNullOrEmpty()) {
                findViewById<RelativeLayout>(R.id.rl_no_data).gone()
                findViewById<ShapeTextView>(R.id.tv_content).visible()
                findViewById<ShapeTextView>(R.id.tv_content).text = it.content
            } else {
                findViewById<RelativeLayout>(R.id.rl_no_data).visible()
                findViewById<ShapeTextView>(R.id.tv_content).gone()
            }
        }
        // The request is made only after both observers are registered.
        projectVM.getProjectTermPlan(termId)
    }
}
