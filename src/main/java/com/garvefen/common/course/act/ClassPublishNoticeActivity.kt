/*
 * Lets the user write a notice for a term and publish it from the title bar's right-hand button.
 * initView reads the title, termId and termName extras, wires the publish click and sets the input
 * hint. initData creates the view model and observes the publish result. Each emission hides the
 * keyboard, shows a toast and returns the trimmed text to the caller with result code 10001, then
 * closes the screen.
 */
package com.garvefen.common.course.act

import android.content.Intent
import android.view.Gravity
import android.widget.EditText
import android.text.TextUtils
import com.blankj.utilcode.util.ToastUtils
import com.qmuiteam.qmui.util.QMUIKeyboardHelper
import com.garvefen.common.R
import com.garvefen.common.androidktx.core.click
import com.garvefen.common.androidktx.core.getVM
import com.garvefen.common.base.TitleBarActivity
import com.garvefen.common.vm.ProjectVM

/**
 * Description: 发布公告
 */
class ClassPublishNoticeActivity : TitleBarActivity() {

    var termId: Long = 0
    lateinit var projectVM: ProjectVM
    override fun getBodyLayout(): Int {
        return R.layout.activity_class_publish_notice
    }


    override fun initView() {
        super.initView()
        val title = intent.getStringExtra("title") ?: ""
        // termId is kept in a field, and the publish handler reads it when clicked; a missing
        // extra gives 0.
        termId = intent.getLongExtra("termId", 0)
        val termName = intent.getStringExtra("termName") ?: ""
        titleBar().setup(
            titleText = title,
            rightText = "发布"
        )
        //发布
        titleBar().rightTextView().click {
            // The text is trimmed before the check, so input made only of whitespace counts as
            // empty.
            if(TextUtils.isEmpty(findViewById<EditText>(R.id.et_content).text.toString().trim())){
                ToastUtils.make().setGravity(Gravity.CENTER,0,0).show("请先填写公告内容")
                return@click
            }
            val content=findViewById<EditText>(R.id.et_content).text.toString().trim()
            // projectVM is assigned in initData, so this handler depends on initData having run
            // before any click.
            projectVM.getProjectDoctorTermNoticePush(termId,content)
        }
        findViewById<EditText>(R.id.et_content).hint="向${termName}发送公告"
    }

    override fun initData() {
        projectVM = getVM(this, ProjectVM::class.java)
        // Every emission is treated as success; the payload is never inspected.
        projectVM.projectDoctorTermNoticePushData.observe(this){
            QMUIKeyboardHelper.hideKeyboard(findViewById<EditText>(R.id.et_content))
            ToastUtils.make().setGravity(Gravity.CENTER,0,0).show("发布成功")
            val intent=Intent()
            // The returned content is re-read from the input and trimmed again, matching the text
            // that was sent.
            intent.putExtra("content",findViewById<EditText>(R.id.et_content).text.toString().trim())
            setResult(10001,intent)
            finish()
        }
    }
}
