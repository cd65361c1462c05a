/*
 * Shows the doctor's "my" tab: profile details, links to helper, settings and agreement pages, and
 * an app-update row. initView reads a saved "is_update" flag to set the badge and wires the click
 * handlers. initData observes AppVm.user to fill the profile views and UpdateVM.updateInfo to
 * compare versions, save the flag and show the update popup. Both methods reach their views
 * through requireView(), so they only work once the fragment's view exists. The update row only
 * sends a request; the result is handled by the observer in initData.
 */
package com.garvefen.healthdoctor.fragment

import android.graphics.Color
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.blankj.utilcode.util.LogUtils
import com.lxj.xpopup.XPopup
import com.garvefen.common.act.WebActivity
import com.garvefen.common.androidktx.core.load
import com.garvefen.common.androidktx.core.putBoolean
import com.garvefen.common.androidktx.core.sp
import com.garvefen.common.androidktx.core.startActivity
import com.garvefen.common.androidktx.core.toast
import com.garvefen.common.androidktx.core.click
import com.garvefen.common.androidktx.core.gone
import com.garvefen.common.androidktx.core.visible
import com.garvefen.common.androidktx.widget.SuperLayout
import com.garvefen.common.base.NewBaseFragment
import com.garvefen.common.vm.AppVm
import com.garvefen.common.vm.UpdateVM
import com.garvefen.common.widget.UpdatePopup
import com.garvefen.healthdoctor.R
import com.garvefen.healthdoctor.act.HelperActivity
import com.garvefen.healthdoctor.act.ProfileActivity
import com.garvefen.healthdoctor.act.SystemActivity

/**
 * 我的tab
 */
class MyFragment : NewBaseFragment() {

    override fun getLayoutViewId(): Int {
        return R.layout.fragment_doctor_my
    }

    override fun initView(rootView: View) {
        // The flag is written by the updateInfo observer below, so at start the badge reflects the
        // last completed update check rather than a fresh one.
        if (sp("system_group").getBoolean("is_update", false)) {
            requireView().findViewById<View>(R.id.tv_red).visible()
            // Only the new-version case changes the right-hand text of the update row; the else
            // branch hides the badge and leaves that text as the layout defines it.
            requireView().findViewById<SuperLayout>(R.id.sl_update).rightTextView().visible()
            requireView().findViewById<SuperLayout>(R.id.sl_update).rightTextView().setTextColor(Color.parseColor("#5388FF"))
            requireView().findViewById<SuperLayout>(R.id.sl_update).rightTextView().text = "检测到新版本"
        } else {
            requireView().findViewById<View>(R.id.tv_red).gone()
        }

        /**
         * 点击个人信息
         */
        requireView().findViewById<View>(R.id.llAvatar).click {
            startActivity<ProfileActivity>()
        }
        /**
         * 服务专线
         */
        requireView().findViewById<View>(R.id.slService).click {
            startActivity<HelperActivity>()
        }
        /**
         * 帮助
         */
        requireView().findViewById<View>(R.id.slHelp).click {
            startActivity<HelperActivity>()
        }
        /**
         * 注销协议
         */
        requireView().findViewById<View>(R.id.slZX).click {
            // The agreement URL comes from the cached config; while it is null or empty a tap only
            // requests the config and opens nothing, so the user must tap again after it loads.
            val info = AppVm.configInfo.value
            if (!info?.cancellationAgreement.isNullOrEmpty()) {
                startActivity<WebActivity>("title" to "注销协议", "url" to info?.cancellationAgreement)
            } else {
                AppVm.getConfigInfov14()
            }
        }
        /**
         * 用户协议
         */
        requireView().findViewById<View>(R.id.slXY).click {
            // Same pattern as the cancellation agreement: open the page if the URL is cached,
            // otherwise request the config.
            val info = AppVm.configInfo.value
            if (!info?.useAgreement.isNullOrEmpty()) {
                startActivity<WebActivity>("title" to "用户协议", "url" to info?.useAgreement)
            } else {
                AppVm.getConfigInfov14()
            }
        }
        /**
         * 隐私政策
         */
        requireView().findViewById<View>(R.id.slYS).click {
            // Same pattern again, for the privacy policy URL.
            val info = AppVm.configInfo.value
            if (!info?.privacyAgreement.isNullOrEmpty()) {
                startActivity<WebActivity>("title" to "隐私政策", "url" to info?.privacyAgreement)
            } else {
                AppVm.getConfigInfov14()
            }
        }
        /**
         * 版本更新
         */
        requireView().findViewById<View>(R.id.sl_update).click {
            // No UI change happens here; the response arrives through UpdateVM.updateInfo,
            // observed in initData.
            UpdateVM.getUpdateInfo(requireContext().packageName)
        }
        /**
         * 系统设置
         */
        requireView().findViewById<View>(R.id.slSystem).click {
            startActivity<SystemActivity>()
        }
    }

    override fun initData() {
        // A null user leaves the profile views showing whatever they already held.
        AppVm.user.observe(this, { user ->
            if (null != user) {
                // 加载头像
                requireView().findViewById<ImageView>(R.id.ivAvatar).load(user.head_portrait, R.mipmap.ic_default_avatar, isCircle = true)
                // Missing fields fall back to empty text, and missing remarks fall back to "无".
                var userName = ""
                var doctorTitle = ""
                var hospitalName = ""
                var remirk = "无"
                if (null != user.doctor_name) userName = user.doctor_name!!
                if (null != user.title) doctorTitle = user.title!!
                hospitalName = user.hospital?.hospital_name ?: ""
                val tvName = requireView().findViewById<TextView>(R.id.tvName)
                tvName.text = userName
                val tvTitle = requireView().findViewById<TextView>(R.id.tvTitle)
                tvTitle.text = doctorTitle
                val tvIntro = requireView().findViewById<TextView>(R.id.tvIntro)
                if (null != user.remarks) remirk = user.remarks!!
                tvIntro.text = remirk
            }
        }, true)

        UpdateVM.updateInfo.observe(this) { info ->
            try {
                // Versions are compared as integers after removing the dots, for example "3.1.4"
                // gives 314 and "3.2.0" gives 320, so 314 < 320 means an update exists.
                val oldVersion = "3.1.4".replace(".", "").toInt()
                // A null info or version throws NullPointerException, and non-digit text throws
                // NumberFormatException; both are RuntimeExceptions and end in the catch below.
                val newVersion = info!!.version!!.replace(".", "").toInt()
                val isNeedSaveVersion = oldVersion < newVersion
                // Saving the result lets initView show or hide the badge on the next launch
                // without asking the server again.
                sp("system_group").putBoolean("is_update", isNeedSaveVersion)
                var isForceUpdate = false
                if (isNeedSaveVersion) {
                    requireView().findViewById<View>(R.id.tv_red).visible()
                    // The update is forced only when the running version "3.1.4" appears in the
                    // server's forced-version list.
                    if (!info.forceUpdateVersionsList.isNullOrEmpty()) {
                        info.forceUpdateVersionsList?.forEach {
                            if (TextUtils.equals("3.1.4", it)) {
                                isForceUpdate = true
                            }
                        }
                    }
                    // Both popups cannot be dismissed by back press or outside touch; they differ
                    // only in the force flag passed to UpdatePopup.
                    if (isForceUpdate) {
                        XPopup.Builder(requireContext()).dismissOnBackPressed(false).dismissOnTouchOutside(false).asCustom(UpdatePopup(requireContext(), true, info)).show()
                    } else {
                        XPopup.Builder(requireContext()).dismissOnBackPressed(false).dismissOnTouchOutside(false).asCustom(UpdatePopup(requireContext(), false, info)).show()
                    }
                } else {
                    requireView().findViewById<View>(R.id.tv_red).gone()
                    toast("当前已是最新版本")

                }
            } catch (e: RuntimeException) {
                // On failure the result is only logged, so the saved flag and the badge keep their
                // earlier state.
                LogUtils.e("版本更新失败：" + e.localizedMessage)
            }
        }
    }
}
