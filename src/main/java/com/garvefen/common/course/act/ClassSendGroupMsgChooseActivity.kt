/*
 * Lets the user pick members from the member list held statically in TermUserListVM and send them
 * a group message. initView reads the title, content and termId extras and wires "select all" and
 * send. initData creates the ProjectVM, rebuilds the list whenever the member data or its load
 * state changes, and starts a refresh that loads members for termId. Selection lives in each
 * User's isChecked flag, so select-all and row taps both change those list items and then redraw
 * the adapter. On confirmation the request goes through ProjectVM, and its result closes the
 * screen with RESULT_OK.
 */
package com.garvefen.common.course.act

import android.app.Activity
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager

import com.blankj.utilcode.util.ToastUtils
import com.jeremyliao.liveeventbus.LiveEventBus
import com.lxj.xpopup.XPopup
import com.lxj.xpopup.impl.LoadingPopupView
import com.garvefen.common.R
import com.garvefen.common.androidktx.core.bindData
import com.garvefen.common.androidktx.core.click
import com.garvefen.common.androidktx.core.gone
import com.garvefen.common.androidktx.core.getVM
import com.garvefen.common.androidktx.core.itemClick
import com.garvefen.common.androidktx.core.load
import com.garvefen.common.androidktx.core.loge
import com.garvefen.common.androidktx.core.observeState
import com.garvefen.common.androidktx.core.toJson
import com.garvefen.common.androidktx.core.vertical
import com.garvefen.common.androidktx.core.visible
import com.garvefen.common.androidktx.widget.ShapeTextView
import com.garvefen.common.base.TitleBarActivity
import com.garvefen.common.bean.User
import com.garvefen.common.util.GlobalParams
import com.garvefen.common.util.MDialog
import com.garvefen.common.vm.AppVm
import com.garvefen.common.vm.ProjectVM
import com.garvefen.common.vm.TermUserListVM

import kotlinx.android.synthetic.main.activity_class_send_group_msg_choose.*

/**
 * 发布群消息选择人员
 */
class ClassSendGroupMsgChooseActivity:TitleBarActivity() {
    // Assigned in initData. It is used by the send confirmation and observed for the send result.
    lateinit var projectVM:ProjectVM
    // Created in initView and passed to observeState in initData, so initView must run first;
    // reading it earlier throws UninitializedPropertyAccessException.
    lateinit var loadingPopupView: LoadingPopupView
    // Stays 0 when the intent carries no termId extra. Both the member reload and the send request
    // use it.
    var termId:Long = 0
    var content:String = ""
    override fun getBodyLayout(): Int {
        return R.layout.activity_class_send_group_msg_choose
    }

    override fun initView() {
        super.initView()
        loadingPopupView = XPopup.Builder(this@ClassSendGroupMsgChooseActivity).asLoading("加载中")
        val title = intent.getStringExtra("title")?:""
        content = intent.getStringExtra("content")?:""
        termId = intent.getLongExtra("termId",0)
        titleBar().setup(title = title, rightText = "全选")
        // Only sets flags to true and never clears them. It changes the items of the shared list
        // in place, then redraws the whole adapter.
        titleBar().rightTextView().click {
            TermUserListVM.projectDoctorTermCustomerData.value?.forEach {
                it.isChecked = true
            }
            recyclerView.adapter?.notifyDataSetChanged()
        }
        tv_send.click {
            val idList = ArrayList<String>()
            // Checked members are gathered in list order: idList gets their groupImId as strings,
            // and sb gets their names joined by "、". For checked A, B and C, sb holds "A、B、C", and
            // the count prefix later inserted at index 0 states 3.
            val sb = StringBuffer()
            // 第一个选中的会员前不加分隔符
            var first = true
            TermUserListVM.projectDoctorTermCustomerData.value?.forEach {
                if (it.isChecked) {
                    idList.add(it.groupImId.toString())
                    if(!first){
                        sb.append("、")
                    }
                    first = false
                    sb.append(it.customer_name)

                }
            }
            // With nothing checked, a toast appears instead of the confirmation dialog, and no
            // request is sent.
            if(idList.size>0){
                MDialog.tip(
                    this@ClassSendGroupMsgChooseActivity, "提示", sb.insert(0,"发布消息给如下${idList.size}名会员:").toString(), "取消", "发布",
                    object : MDialog.MDialogCallBack {
                        override fun onCancel() {
                        }

                        override fun onOk() {
                            // imgUrl stays an empty string unless GlobalParams.gmImgList has
                            // entries, in which case it holds their JSON. The doctor id falls back
                            // to 0 when there is no logged-in user.
                            var imgUrl = ""
                            if (!GlobalParams.gmImgList.isNullOrEmpty()) {
                                imgUrl = GlobalParams.gmImgList.toJson()
                            }
                            projectVM.getProjectDoctorGroupMsg(
                                termId,
                                AppVm.user.value?.doctor_id ?: 0,
                                content,
                                imgUrl,
                                idList
                            )
                            // These run right after the request is issued, before any result
                            // arrives. addAll appends to gmIdList without clearing it, so ids from
                            // earlier sends stay alongside the new ones. The broadcast passes the
                            // message text to observers of "ClassSendGroupMsg".
                            GlobalParams.gmTermId = termId
                            GlobalParams.gmIdList.addAll(idList)
                            LiveEventBus.get<String>("ClassSendGroupMsg").broadcast(content)
                        }

                        override fun onLeft() {
                        }

                    })
            }else{
                ToastUtils.make().setGravity(Gravity.CENTER, 0, 0).show("请先选择发送人员")
            }

        }
    }

    override fun initData() {
        projectVM = getVM(ProjectVM::class.java)
        // This observer and every state callback below do the same two things: rebuild the adapter
        // from the current value, with null treated as an empty list, and end the pull-to-refresh
        // animation.
        TermUserListVM.projectDoctorTermCustomerData.observe(this){
            loge("获取过滤到的会员4444444：${TermUserListVM.projectDoctorTermCustomerData.value}")
            setupData(TermUserListVM.projectDoctorTermCustomerData.value ?: arrayListOf())
            memberRefresh.finishRefresh()
        }
        loadingPopupView.observeState(
            this,
            TermUserListVM.projectDoctorTermCustomerData.state,
            onSuccess = {
                //刷新结束
                loge("获取过滤到的会员：${TermUserListVM.projectDoctorTermCustomerData.value}")
                setupData(TermUserListVM.projectDoctorTermCustomerData.value ?: arrayListOf())
                memberRefresh.finishRefresh()
            },
            onError = {
                ToastUtils.make().setGravity(Gravity.CENTER, 0, 0).show("获取失败")
                loge("获取过滤到的会员22222：${TermUserListVM.projectDoctorTermCustomerData.value}")
                setupData(TermUserListVM.projectDoctorTermCustomerData.value ?: arrayListOf())
                memberRefresh.finishRefresh()
            },
            onIdle = {
                loge("获取过滤到的会员111：${TermUserListVM.projectDoctorTermCustomerData.value}")
                setupData(TermUserListVM.projectDoctorTermCustomerData.value ?: arrayListOf())
                memberRefresh.finishRefresh()
            })

        // Any emission closes the screen with RESULT_OK. The emitted value is not inspected.
        projectVM.projectDoctorGroupMsgData.observe(this) {
            setResult(Activity.RESULT_OK)
            finish()
        }
        index_layout.indexBar.setIndexsList(arrayListOf("A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L","M", "N", "O", "P", "Q", "R","S", "T", "U", "V", "W", "X", "Y", "Z"))
        index_layout.indexBar.setIndexChangeListener { char ->
            var position = TermUserListVM.projectDoctorTermCustomerData.value?.indexOfFirst {
                it.index_letter == char
            } ?: 0
            try {
                if (position >= 0 && recyclerView != null && recyclerView.layoutManager != null) {
                    recyclerView.scrollToPosition(position)
                    (recyclerView.layoutManager as LinearLayoutManager).scrollToPositionWithOffset(position, 0)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        // Pulling down reloads members for termId. autoRefresh starts the first load when the
        // screen opens, and the result arrives through the observers above.
        memberRefresh.setOnRefreshListener {
            TermUserListVM.getProjectDoctorTermCustomer(termId)
        }
        memberRefresh.autoRefresh()
    }
    // Each call binds a new adapter to members. The letter header shows only on the first row of
    // each run of equal index_letter values, so the headers rely on the list being grouped by
    // letter. For A, A, B, row 0 shows A, row 1 hides its header and row 2 shows B.
    fun setupData(members: ArrayList<User>) {
        recyclerView.vertical().bindData(members, R.layout.adapter_class_send_group_msg_choose) { holder, item, position ->
            if (position > 0) {
                if (members[position - 1].index_letter == item.index_letter) {
                    holder.getView<View>(R.id.tvIndex).gone()
                } else {
                    holder.getView<View>(R.id.tvIndex).visible()
                    holder.getView<TextView>(R.id.tvIndex).text = item.index_letter.toString()
                }
            } else {
                holder.getView<View>(R.id.tvIndex).visible()
                holder.getView<TextView>(R.id.tvIndex).text = item.index_letter.toString()
            }
            holder.getView<TextView>(R.id.tvIndex).text = item.index_letter.toString()
            // Every row hides the block icon and shows the choice icon, whose image follows
            // isChecked.
            holder.getView<View>(R.id.iv_block_msg).gone()
            holder.getView<View>(R.id.iv_choose).visible()
            //是否选中
            if (item.isChecked) {
                holder.getView<ImageView>(R.id.iv_choose).load(R.mipmap.icon_choose)
            } else {
                holder.getView<ImageView>(R.id.iv_choose).load(R.mipmap.icon_choose_un)
            }

            holder.getView<View>(R.id.tvFirstName).visible()
            // Gender 2 gets one background color for the initial badge, and every other value,
            // including unset ones, gets the other.
            when (item.gender) {
                2 -> {
                    holder.getView<ShapeTextView>(R.id.tvFirstName).mSolid =
                        Color.parseColor("#FFC9D0")
                }
                else -> {
                    holder.getView<ShapeTextView>(R.id.tvFirstName).mSolid =
                        Color.parseColor("#C9EAFF")
                }
            }

            // The remark is shown only when show_type is 1 and the remark is non-empty. Otherwise
            // customer_name is used, and a null or empty one gives no first character.
            if (item.show_type == 1L && !item.remarks.isNullOrEmpty()) {//1备注
                holder.getView<TextView>(R.id.tvFirstName).text = "${item.remarks!![0]}"
                holder.getView<TextView>(R.id.tvName).text = "${item.remarks}"
            } else {
                holder.getView<TextView>(R.id.tvFirstName).text = item.customer_name?.firstOrNull()?.toString() ?: ""
                holder.getView<TextView>(R.id.tvName).text = "${item.customer_name}"
            }
        }.itemClick { data, _, position ->
            //点击某一项
            data[position].isChecked = !data[position].isChecked
            recyclerView.adapter?.notifyDataSetChanged()
        }
    }
}
