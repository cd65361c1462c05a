/*
 * Collects a titled summary, validates it, and posts it as a title/content map on the
 * "SendSummaryMsg" LiveEventBus channel before closing. The send button in the title bar runs the
 * checks. A watcher on the content field caps the field at 500 characters and keeps the
 * remaining-count label current.
 */
package com.garvefen.common.act

import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.widget.EditText
import android.widget.TextView
import com.blankj.utilcode.util.ToastUtils
import com.jeremyliao.liveeventbus.LiveEventBus
import com.garvefen.common.R
import com.garvefen.common.androidktx.core.click
import com.garvefen.common.base.TitleBarActivity

class SummaryActivity: TitleBarActivity() {
    override fun getBodyLayout(): Int = R.layout.activity_summary

    // Guards against posting the summary more than once
    var isPublsh = true

    override fun initView() {
        super.initView()
        titleBar().setup(titleText = "小结", rightText = "发送")

        titleBar().rightTextView().click {
            val title = findViewById<EditText>(R.id.etTitle).text.toString().trim()
            val content = findViewById<EditText>(R.id.etContent).text.toString().trim()
            // Checks run in order and only the first failure is toasted, so an empty title hides
            // any content error; both lengths are measured after trimming.
            when{
                title.isEmpty() -> ToastUtils.make().setGravity(Gravity.CENTER, 0, 0).show("标题不能为空")
                title.length > 60 -> ToastUtils.make().setGravity(Gravity.CENTER, 0, 0).show("标题字数限制在60以内")
                content.isEmpty() -> ToastUtils.make().setGravity(Gravity.CENTER, 0, 0).show("内容不能为空")
                content.length > 500 -> ToastUtils.make().setGravity(Gravity.CENTER, 0, 0).show("内容字数限制在500以内")
                else -> {
                    if (isPublsh) {
                        isPublsh = false
                        LiveEventBus.get<Map<String,String>>("SendSummaryMsg").post(mapOf("title" to title, "content" to content))
                    }
                    // Runs on every valid tap, whether or not this tap made the post.
                    finish()
                }
            }
        }

        findViewById<EditText>(R.id.etContent).addTextChangedListener(object : TextWatcher{
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable?) {
                val content = findViewById<EditText>(R.id.etContent).text.toString().trim()
                // Setting the text fires this watcher again; with exactly 500 characters, that
                // second pass takes the else branch and shows 0字. For 120 characters the label
                // reads 380字. Because the text is trimmed first, leading and trailing spaces are
                // dropped whenever it is cut.
                if (content.length > 500) {
                    findViewById<EditText>(R.id.etContent).setText(content.substring(0,500))
                    findViewById<EditText>(R.id.etContent).setSelection(500)
                }else findViewById<TextView>(R.id.tvNum).text = "${500 - content.length}字"
            }
        })
    }

    override fun initData() {
    }
}
