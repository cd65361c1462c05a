/*
 * Shows the user's saved common phrases in a list, with add, edit and delete, in one of two modes
 * chosen by the boolean "is_service" extra. That flag is read once in initView and passed on every
 * load, every delete and every launch of EditCommonWordActivity. Deletes go through DoctorVM, and
 * a loading popup follows the delete state. A successful delete posts the "ActionUpdateCommonWord"
 * event, and this screen listens for that event to reload the list.
 */
package com.garvefen.common.act

import android.content.Intent
import android.graphics.Color
import android.view.Gravity
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.AdaptScreenUtils
import com.blankj.utilcode.util.ToastUtils
import com.jeremyliao.liveeventbus.LiveEventBus
import com.lxj.statelayout.StateLayout
import com.lxj.xpopup.XPopup
import com.lxj.xpopup.impl.LoadingPopupView
import com.garvefen.common.R
import com.garvefen.common.androidktx.core.bindData
import com.garvefen.common.androidktx.core.click
import com.garvefen.common.androidktx.core.divider
import com.garvefen.common.androidktx.core.getVM
import com.garvefen.common.androidktx.core.observeState
import com.garvefen.common.androidktx.core.toBundle
import com.garvefen.common.androidktx.core.vertical
import com.garvefen.common.androidktx.widget.ShapeTextView
import com.garvefen.common.base.TitleBarActivity
import com.garvefen.common.vm.DoctorVM

class CommonWordActivity : TitleBarActivity() {
    lateinit var doctorVM: DoctorVM
    lateinit var stateLayout: StateLayout
    var isService = false
    lateinit var loadingPopupView: LoadingPopupView
    override fun getBodyLayout(): Int = R.layout.activity_common_word

    override fun initView() {
        super.initView()
        // The flag is false when the extra is absent, and every later call uses this value.
        isService = intent.getBooleanExtra("is_service", false)
        loadingPopupView = XPopup.Builder(this)
            .asLoading("正在删除")
        // The empty-state lambda reads doctorVM only when it runs, so doctorVM must be assigned
        // before anything invokes it.
        stateLayout = StateLayout(this).config(0, R.layout.layout_no_commonword) {
            doctorVM.getCustomCommonWordData(isService)
        }.wrap(findViewById<RecyclerView>(R.id.rvWord))
        doctorVM = getVM(DoctorVM::class.java)
        titleBar().setup(title = "管理常用语")
        findViewById<ShapeTextView>(R.id.tvAdd).click {
            val intent = Intent(this@CommonWordActivity, EditCommonWordActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            intent.putExtras(arrayOf("is_service" to isService).toBundle()!!)
            this@CommonWordActivity.startActivity(intent)
        }
    }

    override fun initData() {
        // Binds the loading popup to the delete request state, so the popup and toasts follow each
        // delete call.
        loadingPopupView.observeState(this, doctorVM.delCommonWordData.state, onSuccess = {
            LiveEventBus.get<Any>("ActionUpdateCommonWord").post("")
            ToastUtils.make().setGravity(Gravity.CENTER, 0, 0).show("删除成功")
        }, onFailed = {
            ToastUtils.make().setGravity(Gravity.CENTER, 0, 0).show("删除失败")
        })
        // The list is rebuilt from scratch each time the observed data arrives, with a fresh
        // vertical layout, divider and adapter.
        doctorVM.customCommonWordData.observeWithStateLayout(this, stateLayout) {
            findViewById<RecyclerView>(R.id.rvWord)
                .vertical()
                .divider(Color.parseColor("#f1f1f1"), AdaptScreenUtils.pt2Px(1f))
                .bindData(it, R.layout.adapter_common_word) { holder, item, position ->
                    holder.getView<TextView>(R.id.tvContent).text = item.sentence
                    val edit = holder.getView<ImageView>(R.id.ivEdit)
                    edit.click {
                        val context = edit.context
                        val intent = Intent(context, EditCommonWordActivity::class.java)
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        // Passing the item under "data" tells the edit screen to change an
                        // existing phrase rather than add one.
                        intent.putExtras(arrayOf("data" to item, "is_service" to isService).toBundle()!!)
                        context.startActivity(intent)
                    }
                    holder.getView<ImageView>(R.id.ivDel).click {
                        XPopup.Builder(this@CommonWordActivity)
                            .asConfirm("提示", "您确定要删除该常用语吗？") {
                                // Requires item.id to be non-null. A null id throws here instead
                                // of sending a delete.
                                doctorVM.delCommonWord(isService, item.id!!)
                            }.show()
                    }
                }
        }
        // The first load runs once when the screen opens. Later loads come only from the event
        // below or from the empty-state lambda.
        doctorVM.getCustomCommonWordData(isService)
        // Observing with this activity as owner ties the subscription to its lifecycle. Any post
        // of this event, including the one after a delete, reloads the list.
        LiveEventBus.get<Any>("ActionUpdateCommonWord").observe(this) {
            doctorVM.getCustomCommonWordData(isService)
        }
    }
}
