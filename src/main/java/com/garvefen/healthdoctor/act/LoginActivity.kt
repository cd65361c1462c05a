/*
 * Runs a phone-number and SMS-code login screen. initView wires the click handlers, which check
 * input on the device before calling LoginVM's sendSms or login. initData observes LoginVM's state
 * LiveData: it shows or dismisses a loading popup, shows toasts, starts the code countdown, and
 * opens MainActivityII when login data arrives. The checked flag must be true before either
 * request is sent, and it flips each time the policy text is tapped. A launch with a non-zero
 * is_show_logout extra first logs out and tells the user why.
 */
package com.garvefen.healthdoctor.act

import android.content.Intent
import android.graphics.Color
import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import com.blankj.utilcode.util.AdaptScreenUtils
import com.blankj.utilcode.util.RegexUtils
import com.blankj.utilcode.util.ToastUtils
import com.lxj.xpopup.XPopup
import com.lxj.xpopup.impl.LoadingPopupView
import com.qmuiteam.qmui.util.QMUIKeyboardHelper
import com.garvefen.common.Util
import com.garvefen.common.act.WebActivity
import com.garvefen.common.act.WebNewActivity
import com.garvefen.common.androidktx.core.click
import com.garvefen.common.androidktx.core.click2
import com.garvefen.common.androidktx.core.clickSpanV2
import com.garvefen.common.androidktx.core.getVM
import com.garvefen.common.androidktx.core.sizeDrawable
import com.garvefen.common.androidktx.core.toBundle
import com.garvefen.common.androidktx.livedata.StateLiveData
import com.garvefen.common.base.AdaptActivity
import com.garvefen.common.bean.Config
import com.garvefen.common.util.MDialog
import com.garvefen.common.vm.AppVm
import com.garvefen.healthdoctor.R
import com.garvefen.healthdoctor.vm.LoginVM
import kotlinx.android.synthetic.main.activity_login.*

class LoginActivity : AdaptActivity() {
    // Consent to both agreements starts false and gates both sendSms and login; tapping tvPolicy
    // flips it.
    private var checked = false
    // Assigned in initData, but read only inside click handlers, so it has to be set before the
    // first tap.
    private lateinit var loginVM: LoginVM
    // Created once here and driven by the loginData observers in initData. Disabling outside-touch
    // dismissal keeps it on screen until the request ends.
    private lateinit var progressDialog: LoadingPopupView
    override fun initView() {
        // 99: session expired; any other non-zero value: logged in on another device
        if (intent.getIntExtra("is_show_logout", 0) != 0) {
            AppVm.logout()
            // The extra is read a second time to pick the case: an expired session gets only a
            // toast, while any other non-zero value gets a dialog with a contact option.
            if (intent.getIntExtra("is_show_logout", 0) == 99) {
                ToastUtils.showLong("身份验证已过期\n请重新登录")
            } else
                MDialog.tip(this,
                    "您的账户已于其他设备登录,当前设备将退出登录,如非您本人操作,请及时联系我们。",
                    "我知道了", "联系客服", object : MDialog.MDialogCallBack {
                        override fun onLeft() {
                        }

                        override fun onOk() {
                            // Dialing depends on the cached Config. If it has not loaded, only a
                            // failure toast is shown.
                            val config: Config? = AppVm.config.value
                            if (config == null) {
                                ToastUtils.showShort("电话获取失败")
                                return
                            }

                            Util.callWithPermission(this@LoginActivity, config.service_tel!!)
                        }

                        override fun onCancel() {

                        }

                    })
        }


        progressDialog = XPopup.Builder(this).dismissOnTouchOutside(false).asLoading("正在登录")
        findViewById<EditText>(R.id.etPhone).addTextChangedListener(MyTextWatcher())
        findViewById<EditText>(R.id.etCode).addTextChangedListener(MyTextWatcher())

        // Checks run in order: empty phone, phone format, empty code, code over 6 characters, then
        // consent. The first failure shows a toast and stops. For example, a 7-character code is
        // rejected, but a 4-character code passes because only the upper length is checked.
        tvLogin.click {
            QMUIKeyboardHelper.hideKeyboard(etPhone)
            val phone = etPhone.text.toString()
            if (phone.isEmpty()) {
                showErrToastMsg("请输入手机号")
                return@click
            }
            if (!RegexUtils.isMobileSimple(phone)) {
                showErrToastMsg("请输入正确的手机号")
                return@click
            }
            val code = etCode.text.toString()
            if (code.isEmpty()) {
                showErrToastMsg("请输入验证码")
                return@click
            }
            if (code.length > 6) {
                showErrToastMsg("请输入正确的验证码")
                return@click
            }
            if (!checked) {
                ToastUtils.showShort("请您仔细阅读并勾选《隐私政策》和《用户协议》")
                return@click
            }

            loginVM.login(phone, code)

        }
        tv_register.click {
            // The current time in milliseconds is appended as the t query parameter, so each
            // opening requests a different URL.
            val em = System.currentTimeMillis()
            WebNewActivity.start(
                "申请",
                url = "https://www.healthportal.example/form_register/?type=2&t=$em",
                context = this@LoginActivity
            )
        }
        // Uses the same phone and consent checks as login, with no code check. On success, the
        // countdown is started by the sendSmsData observer, not here.
        tvGetCode.click {
            QMUIKeyboardHelper.hideKeyboard(tvGetCode)
            val phone = etPhone.text.toString()
            if (phone.isEmpty()) {
                showErrToastMsg("请输入手机号")
                return@click
            }
            if (!RegexUtils.isMobileSimple(phone)) {
                showErrToastMsg("请输入正确的手机号")
                return@click
            }
            if (!checked) {
                ToastUtils.showShort("请您仔细阅读并勾选《隐私政策》和《用户协议》")
                return@click
            }
            loginVM.sendSms(phone)
        }
        // Starts with the unchecked icon, matching checked = false. Its size is 16pt converted to
        // pixels.
        tvPolicy.sizeDrawable(AdaptScreenUtils.pt2Px(16f), R.mipmap.ic_uncheck)
        tvPolicy.click2 {
            checked = !checked
            tvPolicy.sizeDrawable(
                AdaptScreenUtils.pt2Px(16f),
                if (checked) R.mipmap.ic_checked else R.mipmap.ic_uncheck
            )
        }
        // character ranges of the two agreement titles inside the policy text
        tvPolicy.clickSpanV2(range = 7..13,
            color = Color.parseColor("#1C71AE")) {
            // When the privacy URL has not loaded yet, a tap requests the config info instead of
            // opening a page. The user has to tap again once it arrives.
            val URL = AppVm.configInfo.value?.privacyAgreement
            if (!URL.isNullOrEmpty()) {
                val intent = Intent(this, WebActivity::class.java)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                // The URL and a fixed title go to WebActivity as the "url" and "title" extras.
                intent.putExtras(arrayOf<Pair<String, Any?>>("title" to "隐私政策", "url" to URL).toBundle()!!)
                startActivity(intent)
            } else AppVm.getConfigInfov14()
        }
        tvPolicy.clickSpanV2(range = 14..20,
            color = Color.parseColor("#1C71AE")) {
            // Same flow as the privacy span, using the user-agreement URL from the same config
            // info.
            val URL = AppVm.configInfo.value?.useAgreement
            if (!URL.isNullOrEmpty()) {
                val intent = Intent(this, WebActivity::class.java)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                intent.putExtras(arrayOf<Pair<String, Any?>>("title" to "用户协议", "url" to URL).toBundle()!!)
                startActivity(intent)
            } else AppVm.getConfigInfov14()
        }
    }

    override fun initData() {
        loginVM = getVM(LoginVM::class.java)
        // Loading shows the popup. Error dismisses it and shows errMsg only after the dismissal
        // finishes. Success is left to the loginData value observer below.
        loginVM.loginData.state.observe(this) {
            when (it) {
                StateLiveData.State.Loading -> {
                    progressDialog.show()
                }
                StateLiveData.State.Error -> {
                    progressDialog.dismissWith {
                        ToastUtils.showShort(loginVM.loginData.errMsg)
                    }
                }
                else -> {

                }
            }
        }
        // On success, the user sees a confirmation toast, tvGetCode starts its countdown, and
        // focus moves to the code field with the keyboard open.
        loginVM.sendSmsData.state.observe(this) {
            when (it) {
                StateLiveData.State.Error -> {
                    ToastUtils.showShort(loginVM.sendSmsData.errMsg)
                }
                StateLiveData.State.Success -> {
                    ToastUtils.showShort("验证码已发送")
                    tvGetCode.startCountDown()
                    QMUIKeyboardHelper.showKeyboard(etCode, 0)
                }
                else -> {

                }
            }
        }
        // Runs whenever loginData gets a value. It waits for the popup to close, then opens
        // MainActivityII and finishes this screen, so login is not left on the back stack.
        loginVM.loginData.observe(this) {
            progressDialog.dismissWith {
                val intent = Intent(this, MainActivityII::class.java)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                startActivity(intent)
                finish()
            }
        }
    }


    // Empty messages are skipped, so no blank toast is shown.
    private fun showErrToastMsg(msg: String) {
        if (msg.isNotEmpty()) ToastUtils.showShort(msg)

    }

    override fun getLayoutId(): Int = R.layout.activity_login

    override fun isLightMode() = false


    inner class MyTextWatcher() : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

        }

        override fun afterTextChanged(s: Editable?) {

        }

    }
}
