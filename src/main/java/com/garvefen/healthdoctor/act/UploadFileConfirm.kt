/*
 * Consent screen shown before uploading patient material. The protocol text is chosen by the
 * xy_type extra and loaded through AppConfigVM. Confirming requires the agreement box to be
 * ticked. Then there are two outcomes: the screen returns RESULT_OK to the caller, or it stores
 * the "don't prompt again" choice and opens UploadFileActivity.
 */
package com.garvefen.healthdoctor.act

import android.app.Activity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.blankj.utilcode.util.ToastUtils
import com.garvefen.common.Util
import com.garvefen.common.androidktx.core.click
import com.garvefen.common.androidktx.core.getVM
import com.garvefen.common.androidktx.core.putBoolean
import com.garvefen.common.androidktx.core.sp
import com.garvefen.common.androidktx.core.startActivity
import com.garvefen.common.androidktx.widget.ShapeTextView
import com.garvefen.common.base.TitleBarActivity
import com.garvefen.common.vm.AppVm
import com.garvefen.healthdoctor.R
import com.garvefen.healthdoctor.vm.AppConfigVM

class UploadFileConfirm : TitleBarActivity() {
    /*
    * 1 患者上传资料协议--》档案资料
2 患者上传资料协议--》我的
3 患者上传资料协议--》订单
*/
    companion object{
        /**
         * These three values are matched against the xy_type extra in showProtocol to pick one of
         * the config's protocol texts.
         */
        const val MATERIAL_UPLOAD_PROTOCOL = 1
        const val MATERIAL_UPLOAD_PROTOCOL_CUSTOMER_MY = 2
        const val MATERIAL_UPLOAD_PROTOCOL_CUSTOMER_ORDER = 3

    }
    override fun initView() {
        super.initView()
        titleBar().setup(title = "资料上传")
        // When true, the screen acts as a pure consent check for its caller and never opens the
        // upload screen itself.
        val forResult = intent.getBooleanExtra("forResult", false)
        // The confirm button's selected state always mirrors the agreement tick, so it appears
        // enabled only while the user agrees.
        findViewById<LinearLayout>(R.id.ll_sel_agree).click {
            findViewById<ImageView>(R.id.iv_agree).isSelected =
                !findViewById<ImageView>(R.id.iv_agree).isSelected
            findViewById<TextView>(R.id.tv_confirm).isSelected =
                findViewById<ImageView>(R.id.iv_agree).isSelected
        }
        findViewById<LinearLayout>(R.id.ll_not_prompt).click {
            findViewById<ImageView>(R.id.iv_not_prompt).isSelected =
                !findViewById<ImageView>(R.id.iv_not_prompt).isSelected
        }
        // The forResult path finishes before the preference write. In that mode the "don't prompt"
        // tick is never saved.
        findViewById<TextView>(R.id.tv_confirm).click {
            if (!findViewById<ImageView>(R.id.iv_agree).isSelected) {
                return@click
            }
            if (forResult) {
                setResult(Activity.RESULT_OK)
                finish()
                return@click
            }
            val sp = this.sp()
            sp.putBoolean(
                "is_not_prompt",
                findViewById<ImageView>(R.id.iv_not_prompt).isSelected
            )
            startActivity<UploadFileActivity>()
            finish()
        }
        // If the config has not loaded yet, a toast is shown instead of dialing. Otherwise the
        // service number is passed to Util.callWithPermission.
        findViewById<ShapeTextView>(R.id.tv_server_phone).click {
            val config = AppVm.config.value
            if (config == null) {
                ToastUtils.showShort("电话获取失败")
                return@click
            }
            Util.callWithPermission(this, config.service_tel!!)
        }
    }

    override fun getBodyLayout(): Int = R.layout.activity_upload_confirm
    lateinit var appConfigVM: AppConfigVM
    override fun initData() {
        appConfigVM = getVM()


        // A missing extra falls back to 1, the archive-material protocol.
        val intExtra = intent.getIntExtra("xy_type", MATERIAL_UPLOAD_PROTOCOL)

        val activity = this
        appConfigVM.configInfo14.observe(activity) {
            showProtocol(intExtra,  activity, it)

        }

        // The fetch comes after the observer is registered, so configInfo14 reaches showProtocol.
        appConfigVM.getConfigInfo14_2()
    }

    /**
     * Any unknown type also shows material_upload_protocol, and a null text becomes "". The
     * literal two-character sequence backslash-n is turned into real line breaks. For example, the
     * stored text "第一条\n第二条", with a literal backslash-n, is shown on two lines.
     */
    private fun showProtocol(
        intExtra: Int,
        activity: UploadFileConfirm,
        it: AppConfigVM.ConfigInfo
    ) {
        findViewById<ShapeTextView>(R.id.tvXY).text =(when (intExtra) {
            MATERIAL_UPLOAD_PROTOCOL -> it.material_upload_protocol
            MATERIAL_UPLOAD_PROTOCOL_CUSTOMER_MY -> it.material_upload_protocol_customer_my
            MATERIAL_UPLOAD_PROTOCOL_CUSTOMER_ORDER -> it.material_upload_protocol_customer_order
            else-> it.material_upload_protocol

        }?:"").replace("\\n", "\n")
    }
}
