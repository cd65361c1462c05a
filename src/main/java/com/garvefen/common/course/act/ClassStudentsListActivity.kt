/*
 * Shows the members of one term as an A–Z grouped list backed by the shared
 * TermUserListVM.projectDoctorTermCustomerData. A pull-to-refresh, started once automatically and
 * again whenever a "SetRemarksInfo" event arrives, calls getProjectDoctorTermCustomer(termId).
 * Both the LiveData observer and the observeState callbacks pass the result to setupData and end
 * the refresh. setupData rebinds the RecyclerView. The side index bar scrolls to the first member
 * whose index_letter matches the tapped letter, and tapping a row opens ClassStudentsInfoActivity.
 */
package com.garvefen.common.course.act

import android.graphics.Color
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.ToastUtils
import com.jeremyliao.liveeventbus.LiveEventBus
import com.lxj.xpopup.XPopup
import com.lxj.xpopup.impl.LoadingPopupView
import com.garvefen.common.R
import com.garvefen.common.androidktx.core.bindData
import com.garvefen.common.androidktx.core.gone
import com.garvefen.common.androidktx.core.itemClick
import com.garvefen.common.androidktx.core.loge
import com.garvefen.common.androidktx.core.observeState
import com.garvefen.common.androidktx.core.startActivity
import com.garvefen.common.androidktx.core.vertical
import com.garvefen.common.androidktx.core.visible
import com.garvefen.common.androidktx.widget.ShapeTextView
import com.garvefen.common.base.TitleBarActivity
import com.garvefen.common.bean.User
import com.garvefen.common.vm.TermUserListVM
import kotlinx.android.synthetic.main.activity_class_send_group_msg_choose.*

class ClassStudentsListActivity : TitleBarActivity() {
    // Created in initView and must be assigned before initData passes it to observeState, or the
    // lateinit access throws.
    lateinit var loadingPopupView: LoadingPopupView
    // Stays 0 when the launching intent carries no "termId" extra, and that 0 is then sent with
    // every reload request.
    var termId = 0L
    override fun getBodyLayout(): Int {
        return R.layout.activity_class_send_group_msg_choose
    }

    override fun initView() {
        super.initView()
        loadingPopupView = XPopup.Builder(this)
            .asLoading("加载中")
        val title = this.intent.getStringExtra("title") ?: ""
        termId = this.intent.getLongExtra("termId",0)

        titleBar().setup(title = title)
        // The layout's send button is hidden, so rows here are only viewed and opened, never sent
        // to.
        tv_send.gone()

    }

    override fun initData() {

            // Fires on every new value, so any reload also rebinds the list and stops the refresh
            // spinner.
            TermUserListVM.projectDoctorTermCustomerData.observe(this, {

                loge("获取过滤到的会员4444444："+TermUserListVM.projectDoctorTermCustomerData.value)
                setupData(TermUserListVM.projectDoctorTermCustomerData.value ?: arrayListOf())

                memberRefresh.finishRefresh()

            })
            // Every state callback falls back to an empty list when the value is null and finishes
            // the refresh, so the spinner cannot stay stuck whichever state the load ends in.
            loadingPopupView.observeState(this, TermUserListVM.projectDoctorTermCustomerData.state, null, {

                loge("获取过滤到的会员："+TermUserListVM.projectDoctorTermCustomerData.value)

                setupData(TermUserListVM.projectDoctorTermCustomerData.value ?: arrayListOf())
                memberRefresh.finishRefresh()

            }, {//失败

                ToastUtils.make().setGravity(Gravity.CENTER, 0, 0).show("获取失败")

                loge("获取过滤到的会员22222："+TermUserListVM.projectDoctorTermCustomerData.value)

                setupData(TermUserListVM.projectDoctorTermCustomerData.value ?: arrayListOf())
                memberRefresh.finishRefresh()

            }, {

                loge("获取过滤到的会员111："+TermUserListVM.projectDoctorTermCustomerData.value)

                setupData(TermUserListVM.projectDoctorTermCustomerData.value ?: arrayListOf())
                memberRefresh.finishRefresh()
            })
        // The bar always lists all 26 letters, even those with no member.
        index_layout.indexBar.setIndexsList(
            arrayListOf(
                "A",
                "B",
                "C",
                "D",
                "E",
                "F",
                "G",
                "H",
                "I",
                "J",
                "K",
                "L",
                "M",
                "N",
                "O",
                "P",
                "Q",
                "R",
                "S",
                "T",
                "U",
                "V",
                "W",
                "X",
                "Y",
                "Z",
            )
        )
        index_layout.indexBar.setIndexChangeListener { s ->
            val index = TermUserListVM.projectDoctorTermCustomerData.value?.indexOfFirst {
                it.index_letter == s
            } ?: 0

            try {
                val recyclerView = findViewById<RecyclerView>(R.id.recyclerView)
                // A -1 index, for example tapping "Q" with no Q member, is skipped here, so
                // nothing scrolls.
                if (index >= 0 && recyclerView != null && recyclerView.layoutManager != null) {
                    recyclerView.scrollToPosition(index)
                    // scrollToPositionWithOffset with offset 0 pins the matching row to the top,
                    // whereas scrollToPosition alone only brings it into view. A layout manager
                    // that is not linear makes the cast throw, and the catch absorbs it.
                    val manager = recyclerView.layoutManager as LinearLayoutManager
                    manager.scrollToPositionWithOffset(index, 0)
                }

            } catch (e: Exception) {
                e.printStackTrace()
            }

        }

        memberRefresh.setOnRefreshListener {
            TermUserListVM.getProjectDoctorTermCustomer(termId)
        }
        // Calls the refresh listener, which makes the first data request.
        memberRefresh.autoRefresh()

        //修改备注后收到的方法
        LiveEventBus.get<Any>("SetRemarksInfo").observe(this) {
            // Reloads so that changed remarks show up in the names.
            TermUserListVM.getProjectDoctorTermCustomer(termId)
        }


    }

    fun setupData(members: ArrayList<User>) {
        recyclerView.vertical().bindData<User>(
            members,
            R.layout.adapter_class_send_group_msg_choose
        ) { holder, t, pos ->
            if (pos > 0) {
                // A letter header appears only where the letter changes from the previous row. For
                // A, A, B, rows 0 and 2 show it and row 1 hides it. This assumes the list arrives
                // sorted by index_letter.
                if (members[pos - 1].index_letter != t.index_letter) {
                    holder.getView<View>(R.id.tvIndex).visible()

                    (holder.getView<View>(R.id.tvIndex) as TextView).text = "${t.index_letter}"
                } else {
                    holder.getView<View>(R.id.tvIndex).gone()
                }

            } else {
                holder.getView<View>(R.id.tvIndex).visible()
                (holder.getView<View>(R.id.tvIndex) as TextView).text = "${t.index_letter}"
            }
            (holder.getView<View>(R.id.tvIndex) as TextView).text = "${t.index_letter}"
            holder.getView<View>(R.id.iv_block_msg).gone()
            holder.getView<View>(R.id.iv_choose).gone()//选中图标
            holder.getView<View>(R.id.tvFirstName).visible()
            // Only gender 2 gets the first fill colour. Any other value, including unset, gets the
            // second.
            if (t.gender == 2) {
                (holder.getView<View>(R.id.tvFirstName) as ShapeTextView).setMSolid(Color.parseColor("#FFC9D0"))
            } else {
                (holder.getView<View>(R.id.tvFirstName) as ShapeTextView).setMSolid(Color.parseColor("#C9EAFF"))
            }

            //备注显示逻辑
            if (t.show_type == 1L && !TextUtils.isEmpty(t.remarks)) {//1.显示备注
                (holder.getView<View>(R.id.tvFirstName) as TextView).text = t.remarks!![0].toString()
                (holder.getView<View>(R.id.tvName) as TextView).text = t.remarks
            } else {
                (holder.getView<View>(R.id.tvFirstName) as TextView).text =
                    t.customer_name?.firstOrNull()?.toString() ?: ""
                (holder.getView<View>(R.id.tvName) as TextView).text = t.customer_name
            }


        }.itemClick { list: List<User>, itemView: RecyclerView.ViewHolder, index: Int ->
            startActivity<ClassStudentsInfoActivity>(
                "is_show_send_msg_btn" to true,
                "customerId" to list[index].customerId,
                "termId" to list[index].termId,
                        "teamId" to list[index].teamId,
                        "orderId" to list[index].orderId,
                "groupImId" to list[index].groupImId
            )
        }

    }

}
