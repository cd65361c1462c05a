/*
 * Picks at most one customer-status dialog from a CustomerStatus snapshot and shows it as one step
 * of the dispatcher queue. A numeric dialogType is chosen first from card_prop, then from the
 * guest, new-customer, new-card or enable/pass_time fields, with boolean flags read through sp()
 * limiting some reminders to one showing. LoginConstant.loginFrom can then change which dialog
 * appears. The chosen dialog receives the callback that continues the queue; when no dialog
 * applies, postNextTask is called directly.
 */
package com.garvefen.common.customerstatus.control

import android.content.Context

import com.garvefen.common.androidktx.core.putBoolean
import com.garvefen.common.androidktx.core.sp
import com.garvefen.common.androidktx.core.toDateMills
import com.garvefen.common.bean.CustomerStatus
import com.garvefen.common.constant.LoginConstant
import com.garvefen.common.customerstatus.DialogInterceptor
import com.garvefen.common.customerstatus.ExecuteStatusCallBack
import com.garvefen.common.customerstatus.dialog.BaseTypeDialog
import com.garvefen.common.customerstatus.dialog.Type1Dialog
import com.garvefen.common.customerstatus.dialog.Type2Dialog
import com.garvefen.common.customerstatus.dialog.Type3Dialog
import com.garvefen.common.customerstatus.dialog.Type4Dialog
import com.garvefen.common.customerstatus.dialog.Type5Dialog
import com.garvefen.common.customerstatus.dialog.Type6Dialog
import com.garvefen.common.customerstatus.dialog.Type7And2Dialog
import com.garvefen.common.customerstatus.dialog.Type7And3Dialog
import com.garvefen.common.customerstatus.dialog.Type7Dialog
import com.garvefen.common.customerstatus.dialog.Type8Dialog
import com.garvefen.common.customerstatus.dialog.Type9Dialog
import com.garvefen.common.util.TimeUtil
import com.garvefen.common.vm.AppVm

import java.lang.ref.WeakReference
import java.util.Date

/**
 * The context is held weakly, so intercept has to check it before each use.
 */
class CustomerStatusDialogControl(
    var context: WeakReference<Context>,
    var data: CustomerStatus
) :
    DialogInterceptor {
    override fun intercept(executeStatusCallBack: ExecuteStatusCallBack) {
        // Without a Context nothing can be shown, so the queue is advanced at once instead of
        // stalling.
        if (context.get() == null) {
            executeStatusCallBack.postNextTask()
            return
        }
        // A dialogType of 0 means no status dialog; dialogTip is the text handed to whichever
        // dialog is chosen.
        var dialogType = 0
        var dialogTip = ""
        // The flag key joins customer_id and card_prop and defaults to true. For example, customer
        // 42 with card_prop 5 checks "42_card_prop_5": on the first check it yields type 7 with
        // termDays as the tip and stores false.
        if (data.card_prop == 5 || data.card_prop == 6) {//卡属性
            //每个用户每种卡属性只提醒一次
            if (sp().getBoolean("${AppVm.user.value?.customer_id}_card_prop_${data.card_prop}", true)) {
                sp().putBoolean(
                    "${AppVm.user.value?.customer_id}_card_prop_${data.card_prop}",
                    false
                )
                dialogTip = "${data.termDays}"
                dialogType = if (data.card_prop == 5) {
                    7
                } else {
                    8
                }
            }
        }
        // The rest runs only when the card_prop step set nothing, including repeat checks where
        // that flag is already false. The first matching branch wins, so guest outranks the
        // new-customer, new-card and enable checks.
        if (dialogType == 0) {
            when {
                data.guest -> {//游客
                    // A guest with guest_remind false keeps type 0.
                    if (data.guest_remind) {
                        val endDate = data.guest_pass_date
                        //访客过期时间为空
                        if (endDate.isNullOrEmpty()) {
                            // With no expiry date the guest dialog is chosen on every call, with
                            // no once-only flag.
                            dialogType = 4
                        } else {
                            // Only a gap of exactly 1, 3 or 7 between now and the expiry date can
                            // select type 4.
                            val remaining = TimeUtil.getGapCount(
                                Date(),
                                Date(data.guest_pass_date!!.toDateMills())
                            )
                            dialogType = when (remaining) {
                                1 -> {
                                    // Unlike the card_prop key, these keys carry no customer_id,
                                    // so each gap's flag is shared by every customer using these
                                    // preferences.
                                    if (sp().getBoolean("is_one_show", true)) {
                                        sp().putBoolean("is_one_show", false)
                                        4
                                    } else {
                                        0
                                    }
                                }
                                3 -> {
                                    if (sp().getBoolean("is_three_show", true)) {
                                        sp().putBoolean("is_three_show", false)
                                        4
                                    } else {
                                        0
                                    }
                                }
                                7 -> {
                                    if (sp().getBoolean("is_seven_show", true)) {
                                        sp().putBoolean("is_seven_show", false)
                                        4
                                    } else {
                                        0
                                    }
                                }
                                else
                                -> {
                                    // Any other gap shows nothing.
                                    0
                                }

                            }
                        }
                    }

                }
                data.remind_new_customer_buy -> {
                    dialogType = 5
                }

                data.remind_new_customer_wait_open_service -> {
                    dialogType = 6
                }

                data.hasNewCard == 1 -> {
                    dialogType = 9
                }

                else -> {
                    // Example: enable false with pass_time true gives 2; enable true needs both
                    // pass_time and remind to give 3, otherwise 0.
                    dialogType = when {
                        !data.enable && !data.pass_time -> 1
                        !data.enable && data.pass_time -> 2
                        data.enable && data.pass_time && data.remind -> 3
                        else -> 0
                    }
                    // The tip is set here even when the type ends up 0, so a login-driven dialog
                    // below can receive pass_date.
                    dialogTip = data.pass_date ?: ""
                }
            }
        }
        when {
            ((dialogType == 0 || dialogType == 7) && LoginConstant.loginFrom == 1) -> {
                // For loginFrom 1 with type 0 or 7, loginFrom is reset to 0 before branching. Type
                // 7 shows Type7Dialog, while type 0 just advances the queue.
                LoginConstant.loginFrom = 0
                if (dialogType == 7) {
                    context.get()?.let {
                        Type7Dialog(it).apply {
                            this.executeStatusCallBack = executeStatusCallBack
                            setDialogTip(dialogTip)
                        }.show()
                    }
                } else {
                    executeStatusCallBack.postNextTask()
                }
            }
            ((dialogType == 0 || dialogType == 7) && LoginConstant.loginFrom == 3) -> {
                // Type 0 and type 7 both show Type7And3Dialog here, and loginFrom is left
                // unchanged.
                context.get()?.let {
                    Type7And3Dialog(it).apply {
                        this.executeStatusCallBack = executeStatusCallBack
                        setDialogTip(dialogTip)
                    }.show()
                }
            }
            ((dialogType == 0 || dialogType == 7) && LoginConstant.loginFrom == 2) -> {
                // Same as above for loginFrom 2, with Type7And2Dialog and loginFrom left
                // unchanged.
                context.get()?.let {
                    Type7And2Dialog(it).apply {
                        this.executeStatusCallBack = executeStatusCallBack
                        setDialogTip(dialogTip)
                    }.show()
                }
            }

            // Reached for types 1 to 9 when no login branch above matched. Type 7 gets here only
            // when loginFrom is not 1, 2 or 3, so its inner choice falls to Type7Dialog.
            dialogType > 0 -> {
                context.get()?.let {
                    when (dialogType) {
                        1 -> {
                            Type1Dialog(it)
                        }
                        2 -> {
                            Type2Dialog(it)
                        }
                        3 -> {
                            Type3Dialog(it)
                        }
                        4 -> {
                            Type4Dialog(it)
                        }
                        5 -> {
                            Type5Dialog(it)
                        }
                        6 -> {
                            Type6Dialog(it)
                        }
                        7 -> {
                            when (LoginConstant.loginFrom) {
                                2 -> Type7And2Dialog(it)
                                3 -> Type7And3Dialog(it)
                                else -> Type7Dialog(it)
                            }
                        }
                        8 -> {
                            Type8Dialog(it)
                        }
                        9 -> {
                            Type9Dialog(it)
                        }
                        else -> null
                    }.apply {
                        // The dialog gets the callback and the tip before show; from then on, the
                        // queue continues only through that callback.
                        this?.executeStatusCallBack = executeStatusCallBack
                        this?.setDialogTip(dialogTip)
                    }?.show()
                }
            }
            else -> {
                // Type 0 with no login override advances the queue immediately.
                executeStatusCallBack.postNextTask()
            }
        }
    }
}
