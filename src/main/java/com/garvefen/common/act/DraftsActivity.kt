/*
 * Edits a draft kept in shared preferences under "drafts_content". initData restores the saved
 * text with the cursor at its end. Each text change saves the trimmed text again and updates a
 * remaining-count label. The title bar's right button posts the trimmed text, if it is not empty,
 * on the "ActionSendCommonWord" LiveEventBus channel and then closes the screen.
 */
package com.garvefen.common.act

import android.text.Editable
import android.text.TextWatcher

import com.jeremyliao.liveeventbus.LiveEventBus
import com.garvefen.common.R
import com.garvefen.common.androidktx.core.*
import com.garvefen.common.base.TitleBarActivity

import kotlinx.android.synthetic.main.activity_drafts.*

class DraftsActivity : TitleBarActivity() {
    override fun getBodyLayout(): Int {
        return R.layout.activity_drafts
    }

    override fun initView() {
        super.initView()
        titleBar().setup(title ="草稿箱",rightText ="发送" )
        titleBar().rightTextView().click2 {
            var inputStr = etContent.text.toString().trim()
            // Blank input closes the screen without posting, and the saved draft is left as it is.
            if (inputStr.isNotEmpty()) {
                //发送频道
                LiveEventBus.get<Any>("ActionSendCommonWord")
                    .post(inputStr)
            }
            finish()
        }
        etContent.addTextChangedListener(object: TextWatcher {
                override fun beforeTextChanged(
                    s: CharSequence?,
                    start: Int,
                    count: Int,
                    after: Int
                ) {

                }

                override fun onTextChanged(
                    s: CharSequence?,
                    start: Int,
                    before: Int,
                    count: Int
                ) {
                }

                override fun afterTextChanged(s: Editable?) {
                    var str = etContent.text.toString().trim()
                    // The count is 1000 minus the trimmed length, so 12 typed characters show
                    // "988字".
                    tvNum.text = "${1000 - str.length}字"

                    // The trimmed text is saved, so leading and trailing spaces are not restored.
                    sp().putString("drafts_content",str)
                }


            })
    }

    override fun initData() {
        val temp = sp().getString("drafts_content","")
        if (!temp.isNullOrEmpty()) {
            etContent.setText(temp)
            // This places the cursor after the restored text.
            etContent.setSelection(temp.length)

        }
    }
}
