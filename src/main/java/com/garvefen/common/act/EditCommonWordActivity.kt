/*
 * Lets the user write or edit one common phrase and save it through DoctorVM. initView reads the
 * is_service flag and an optional CommonWord extra, prefills the text box, and makes the title
 * bar's right text trigger the save. initData gets the view model and watches the save state. The
 * loading popup is built in initView, so initView must run before initData uses it.
 */
package com.garvefen.common.act

import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import com.blankj.utilcode.util.ToastUtils
import com.jeremyliao.liveeventbus.LiveEventBus
import com.lxj.xpopup.XPopup
import com.lxj.xpopup.impl.LoadingPopupView
import com.garvefen.common.R
import com.garvefen.common.androidktx.core.click
import com.garvefen.common.androidktx.core.getVM
import com.garvefen.common.androidktx.core.observeState
import com.garvefen.common.base.TitleBarActivity
import com.garvefen.common.bean.CommonWord
import com.garvefen.common.vm.DoctorVM
import kotlinx.android.synthetic.main.activity_edit_common_word.*

class EditCommonWordActivity : TitleBarActivity() {
    var isService: Boolean = false
    var commonWord: CommonWord? = null
    lateinit var doctorVM:DoctorVM
    lateinit var loadingPopupView: LoadingPopupView
    override fun getBodyLayout() = R.layout.activity_edit_common_word
    override fun initView() {
        super.initView()
        isService = intent.getBooleanExtra("is_service", false)
        loadingPopupView = XPopup.Builder(this).asLoading("正在保存")
        titleBar().setup(
            title = "编辑常用语", rightText = "保存"
        )
        titleBar().rightTextView().click {
            // Passes the existing id when a CommonWord extra was given, and null when it wasn't.
            doctorVM.addOrUpdateCommonWord(isService,etWord.text.toString(),commonWord?.id)
        }
        etWord.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable?) {
                // Show how many of the 500 allowed characters remain
                val num = etWord.text?.length ?: 0
                // Counts down from the limit: 120 typed characters show "380/500".
                tvNum.text = (500 - num).toString() + "/500"
            }

        })
        // A missing extra gives null, so the box stays empty and the save sends a null id.
        commonWord = intent.getSerializableExtra("data") as CommonWord?
        commonWord?.let {
            etWord.setText(it.sentence)
            // Puts the cursor after the prefilled text.
            etWord.setSelection(etWord.text.length)

        }

    }

    override fun initData() {
        doctorVM = getVM(DoctorVM::class.java)
        // On success it toasts, posts ActionUpdateCommonWord on LiveEventBus and closes the
        // screen. On error it only toasts, so the user can retry.
        loadingPopupView.observeState(this, doctorVM.addOrUpdateCommonWordData.state, onSuccess = {
            ToastUtils.make().setGravity(Gravity.CENTER, 0, 0).show("保存成功")
            LiveEventBus.get<Any>("ActionUpdateCommonWord").post("")
            finish()
        }, onError = {
            ToastUtils.make().setGravity(Gravity.CENTER, 0, 0).show("保存失败")
        })
    }
}
