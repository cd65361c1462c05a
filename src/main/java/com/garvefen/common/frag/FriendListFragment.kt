/*
 * Shows the members from FriendListVM.getFilterMembers as an alphabetic list with a letter index
 * bar, and opens ChatUserInfoActivity when a row is tapped. Pull-to-refresh, the auto-refresh at
 * the end of initView and two event-bus keys all call FriendListVM.getFilterMembers() to reload.
 * Results come back through the LiveData observer and the state callbacks. Each of them rebinds
 * the list with setupData and ends the refresh spinner. initData reads loadingPopupView, which is
 * only assigned in initView, so initView has to run first.
 */
package com.garvefen.common.frag

import android.content.Intent
import android.graphics.Color
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager

import com.blankj.utilcode.util.ToastUtils
import com.jeremyliao.liveeventbus.LiveEventBus
import com.lxj.easyadapter.ViewHolder
import com.lxj.xpopup.XPopup
import com.lxj.xpopup.impl.LoadingPopupView
import com.garvefen.common.R
import com.garvefen.common.act.ChatUserInfoActivity
import com.garvefen.common.androidktx.base.BaseFragment
import com.garvefen.common.androidktx.core.gone
import com.garvefen.common.androidktx.core.load
import com.garvefen.common.androidktx.core.loge
import com.garvefen.common.androidktx.core.observeState
import com.garvefen.common.androidktx.core.visible
import com.garvefen.common.androidktx.core.bindData
import com.garvefen.common.androidktx.core.itemClick
import com.garvefen.common.androidktx.core.vertical
import com.garvefen.common.androidktx.core.toBundle
import com.garvefen.common.androidktx.widget.ShapeTextView
import com.garvefen.common.bean.User
import com.garvefen.common.vm.FriendListVM

import kotlinx.android.synthetic.main.fragment_friend_list.view.*

import qdx.indexbarlayout.IndexBar

class FriendListFragment : BaseFragment() {

    /**
     * Assigned in initView; reading it before that throws UninitializedPropertyAccessException.
     */
    lateinit var loadingPopupView: LoadingPopupView
    override fun getLayoutId() = R.layout.fragment_friend_list

    override fun initData() {
        // A null value is bound as an empty list, which clears the rows instead of keeping the old
        // ones.
        FriendListVM.getFilterMembers.observe(
            this, {

                loge("获取过滤到的会员4444444：${FriendListVM.getFilterMembers.value}")

                setupData(FriendListVM.getFilterMembers.value ?: arrayListOf())

                // Ends the spinner started by a pull or by autoRefresh, so each reload path has to
                // reach a call like this.
                requireView().memberRefresh.finishRefresh()
            })

        // Every branch rebinds with the current value and stops refreshing, so the list matches
        // the ViewModel on success, error or empty; only error also shows a toast.
        loadingPopupView.observeState(this, FriendListVM.getFilterMembers.state,
            onSuccess = {

                loge("获取过滤到的会员：${FriendListVM.getFilterMembers.value}")

                setupData(FriendListVM.getFilterMembers.value ?: arrayListOf())

                requireView().memberRefresh.finishRefresh()

            },
            onError = {
                ToastUtils.showShort("获取失败")
                loge("获取过滤到的会员22222：${FriendListVM.getFilterMembers.value}")

                setupData(FriendListVM.getFilterMembers.value ?: arrayListOf())

                requireView().memberRefresh.finishRefresh()
            },
            onEmpty = {
                loge("获取过滤到的会员111：${FriendListVM.getFilterMembers.value}")

                setupData(FriendListVM.getFilterMembers.value ?: arrayListOf())

                requireView().memberRefresh.finishRefresh()
            })

        // Remark edits made elsewhere trigger a reload; the String payload is ignored.
        LiveEventBus.get<String>("SetRemarksInfo").observe(this) {
            FriendListVM.getFilterMembers()
        }
        // A block-setting change also reloads, so the block icons in the rows are redrawn.
        LiveEventBus.get<String>("BlockMsg").observe(this) {
            FriendListVM.getFilterMembers()
        }

    }

    override fun initView() {
        loadingPopupView = XPopup.Builder(context).asLoading("加载中")

        // The bar offers only these 26 letters, so a member whose index_letter is none of them
        // cannot be jumped to.
        requireView().index_layout.getIndexBar().setIndexsList(
            arrayListOf(
                "A", "B", "C",
                "D", "E", "F",
                "G", "H", "I",
                "J", "K", "L",
                "M", "N", "O",
                "P", "Q", "R",
                "S", "T", "U",
                "V", "W", "X",
                "Y", "Z"
            )
        )

        requireView().index_layout.getIndexBar().setIndexChangeListener(object :
            IndexBar.IndexChangeListener {
            override fun indexChanged(s: String?) {

                // First member with the selected letter; -1 if none, 0 if no data yet
                val position = FriendListVM.getFilterMembers.value
                    ?.indexOfFirst { u -> u.index_letter == s } ?: 0

                // Exceptions while scrolling are printed and dropped, for example a layout manager
                // that is not a LinearLayoutManager.
                try {
                    // Skips -1, where no member has the chosen letter, so the list stays where it
                    // is.
                    if (position >= 0 && requireView().recyclerView != null && requireView().recyclerView.layoutManager != null) {
                        requireView().recyclerView.scrollToPosition(position)
                        val mLayoutManager: LinearLayoutManager =
                            requireView().recyclerView.layoutManager as LinearLayoutManager
                        // Offset 0 puts the letter's first row at the top, which scrollToPosition
                        // alone does not. For example, with letters [A, B, B], pressing B gives
                        // position 1 and the first B row moves to the top.
                        mLayoutManager.scrollToPositionWithOffset(position, 0)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        })

        requireView().memberRefresh.setOnRefreshListener {
            FriendListVM.getFilterMembers()
        }
        requireView().memberRefresh.autoRefresh()
    }

    /**
     * Builds a new vertical adapter on every call. The letter header appears only on the first row
     * of each run of equal index_letter, so members must come sorted by letter. For example, [A,
     * A, B] shows headers at rows 0 and 2.
     */
    fun setupData(members: ArrayList<User>) {
        requireView().recyclerView.vertical().bindData(
            data = members,
            layoutId = R.layout.adapter_friend_list,
            convert = { holder: ViewHolder, item, position ->

                if (position > 0) {
                    if (members[position - 1].index_letter == item.index_letter) {
                        holder.getView<View>(R.id.tvIndex).gone()
                    } else {
                        holder.getView<View>(R.id.tvIndex).visible()
                        holder.getView<TextView>(R.id.tvIndex).text =
                            item.index_letter.toString()
                    }
                } else {
                    holder.getView<View>(R.id.tvIndex).visible()
                    holder.getView<TextView>(R.id.tvIndex).text = item.index_letter.toString()
                }
                holder.getView<TextView>(R.id.tvIndex).text = item.index_letter.toString()

                if (TextUtils.equals("1", item.block_msg)
                    || TextUtils.equals("2", item.block_msg)
                    || TextUtils.equals("3", item.block_msg)
                ) {
                    // A block_msg of "1", "2" or "3" shows the block icon and the initial badge.
                    // Any other value, null included, hides both.
                    holder.getView<View>(R.id.iv_block_msg).visible()
                    holder.getView<View>(R.id.tvFirstName).visible()

                    // A gender of 2 gets one fill colour; any other value, or null, gets the
                    // other.
                    if (item.gender != null && item.gender == 2) {
                        holder.getView<ShapeTextView>(R.id.tvFirstName)
                            .setMSolid(Color.parseColor("#FFC9D0"))
                    } else {
                        holder.getView<ShapeTextView>(R.id.tvFirstName)
                            .setMSolid(Color.parseColor("#C9EAFF"))
                    }

                    // The initial comes from remarks only when show_type is 1 and remarks is
                    // non-empty. Otherwise the first character of customer_name is taken, or
                    // nothing when it is null or empty.
                    if (item.show_type == 1L && !TextUtils.isEmpty(item.remarks)) {
                        holder.getView<TextView>(R.id.tvFirstName).text =
                            item.remarks!![0].toString()
                    } else {
                        holder.getView<TextView>(R.id.tvFirstName).text =
                            item.customer_name?.take(1) ?: ""
                    }
                } else {
                    holder.getView<View>(R.id.iv_block_msg).gone()
                    holder.getView<View>(R.id.tvFirstName).gone()
                }

                holder.getView<ImageView>(R.id.ivAvatar).load(item.head_portrait,
                    placeholder = R.mipmap.ic_default_avatar, isCircle = true)
                if (item.show_type == 1L && !TextUtils.isEmpty(item.remarks)) {
                    // The name follows the same rule as the initial: remarks only when show_type
                    // is 1 and remarks is non-empty, otherwise customer_name.
                    holder.getView<TextView>(R.id.tvName).text = item.remarks.toString()
                } else {
                    holder.getView<TextView>(R.id.tvName).text = item.customer_name.toString()
                }
            }
        ).itemClick { data, _, position ->
            activity?.let { context ->
                val intent = Intent(context, ChatUserInfoActivity::class.java)
                // Starts the activity in a new task.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                // friend_id and customer_name go through toString, so the extras are always
                // strings; the !! throws if toBundle returns null.
                intent.putExtras(arrayOf<Pair<String, Any?>>(
                    "friend_id" to data[position].friend_id.toString(),
                    "customer_name" to data[position].customer_name.toString(),
                    "is_show_send_msg_btn" to true
                ).toBundle()!!)
                // Runs only inside activity?.let, so a tap while the fragment is detached does
                // nothing.
                context.startActivity(intent)
            }
        }
    }

}
