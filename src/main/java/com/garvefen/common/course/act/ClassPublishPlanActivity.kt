/*
 * Shows one customer and term's plan text, lets the user edit it and publishes it. On load it asks
 * ProjectVM for the saved plan. If text comes back, it is shown read-only in tv_content and the
 * right button reads 继续编辑; otherwise the editor et_content is shown. That button reopens the
 * editor, or, while the editor is visible, publishes the trimmed text. A publish result closes the
 * screen, returning the text under result code 10002.
 */
package com.garvefen.common.course.act

import android.content.Intent
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import com.blankj.utilcode.util.ToastUtils
import com.qmuiteam.qmui.util.QMUIKeyboardHelper
import com.garvefen.common.R
import com.garvefen.common.androidktx.core.click
import com.garvefen.common.androidktx.core.getVM
import com.garvefen.common.androidktx.core.gone
import com.garvefen.common.androidktx.core.visible
import com.garvefen.common.base.TitleBarActivity
import com.garvefen.common.vm.ProjectVM
import kotlinx.android.synthetic.main.activity_class_publish_plan.*

class ClassPublishPlanActivity : TitleBarActivity() {
    // Assigned in initData; the publish tap uses it, so initData must have run first.
    lateinit var projectVM: ProjectVM
    var orderId: Long = 0
    var customerId: Long = 0
    var termId: Long = 0

    override fun getBodyLayout(): Int {
        return R.layout.activity_class_publish_plan
    }

    override fun initView() {
        super.initView()
        // Missing extras fall back to 0; these ids go unchanged to both ProjectVM requests.
        orderId = intent.getLongExtra("orderId", 0)
        customerId = intent.getLongExtra("customerId", 0)
        termId = intent.getLongExtra("termId", 0)
        //发布
        titleBar().setup(message = "定制计划", rightText = "发布")
        titleBar().rightTextView().click {
            // Whether the editor is visible decides the action, so one button both publishes and
            // reopens editing.
            if (et_content.visibility == View.VISIBLE) {
                if (TextUtils.isEmpty(et_content.text.toString().trim())) {
                    ToastUtils.make().setGravity(Gravity.CENTER, 0, 0).show("请先填写计划内容")
                    return@click
                }
                //发布
                projectVM.getProjectDoctorTermPlan(orderId, customerId, termId, et_content.text.toString().trim())
            } else {
                //编辑
                tv_content.gone()
                et_content.visible()
                titleBar().setup(message = "定制计划", rightText = "发布")
            }
        }
    }

    override fun initData() {
        projectVM = getVM(ProjectVM::class.java)
        projectVM.projectDoctorTermGetPlanData.observe(this) {
            if (!TextUtils.isEmpty(it.content)) {
                titleBar().setup(message = "定制计划", rightText = "继续编辑")
                tv_content.visible()
                tv_content.text = it.content
                et_content.gone()
                et_content.setText(it.content)
                // The editor is pre-filled with the fetched text and the cursor is put at its end,
                // so 继续编辑 resumes from the saved plan.
                et_content.setSelection(it.content!!.length)
                et_content.clearFocus()
                return@observe
            }
            tv_content.gone()
            et_content.visible()
        }
        projectVM.getProjectDoctorTermGetPlan(customerId, termId)
        projectVM.projectDoctorTermPlanData.observe(this) {
            QMUIKeyboardHelper.hideKeyboard(et_content)
            ToastUtils.make().setGravity(Gravity.CENTER, 0, 0).show("发布成功")
            var intent = Intent()
            intent.putExtra("content", et_content.text.toString().trim())
            setResult(10002, intent)
            finish()
        }
    }
}
