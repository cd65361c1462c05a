/*
 * Shows a doctor's member list grouped under A–Z and "#" headers, with a side index bar that jumps
 * to the first member of a tapped letter. initView wires up search, the index bar and
 * pull-to-refresh, and starts a refresh that calls DoctorVM.getAllMembers. initData observes
 * DoctorVM.memberSimpleList, gives each member an index letter from the pinyin first letter of
 * customerName, and rebuilds endList with the sorted letter groups first and "#" last before
 * binding it in setupData. endList is the shared order that both the index listener and the
 * adapter read, and two LiveEventBus keys trigger a reload.
 */
package com.garvefen.healthdoctor.fragment

import android.graphics.Color
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.jeremyliao.liveeventbus.LiveEventBus
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.garvefen.common.act.MemberHealthActivity
import com.garvefen.common.androidktx.core.bindData
import com.garvefen.common.androidktx.core.click
import com.garvefen.common.androidktx.core.gone
import com.garvefen.common.androidktx.core.itemClick
import com.garvefen.common.androidktx.core.start
import com.garvefen.common.androidktx.core.vertical
import com.garvefen.common.androidktx.core.visible
import com.garvefen.common.androidktx.widget.ShapeTextView
import com.garvefen.common.base.NewBaseFragment
import com.garvefen.common.global.PinyinUtils
import com.garvefen.common.im.bean.ImMemberInfo
import com.garvefen.common.network.Status
import com.garvefen.healthdoctor.R
import com.garvefen.healthdoctor.act.SearchActivity
import com.garvefen.healthdoctor.vm.DoctorVM
import qdx.indexbarlayout.IndexLayout
import java.util.Locale

class MemberFragment : NewBaseFragment() {
    /**
     * The 26 initials accepted as group headers; any other first letter a member gets is replaced
     * by "#".
     */
    private val letters = arrayListOf(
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
        "Z"
    )

    /**
     * Members in display order: the letter groups sorted A–Z, then the "#" group. It is rebuilt on
     * every successful load, and the index listener searches it, so its positions must match the
     * adapter's.
     */
    private val endList = arrayListOf<ImMemberInfo>()

    override fun getLayoutViewId(): Int = R.layout.fragment_member

    override fun initView(rootview: View) {
        requireView().findViewById<View>(R.id.slSearch).click {
            start<SearchActivity>( "is_service" to false)
        }
        // The bar lists "#" after Z because the "#" group is always appended last to endList.
        requireView().findViewById<IndexLayout>(R.id.index_layout).indexBar.setIndexsList(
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
                "#"
            )
        )
        // Jumps to the first member whose index_letter equals the tapped letter. For example, with
        // endList letters [A, A, C, #], tapping "C" gives position 2. A letter with no members
        // gives -1, and nothing scrolls.
        requireView().findViewById<IndexLayout>(R.id.index_layout).indexBar.setIndexChangeListener { letter ->
            var position = endList.indexOfFirst { it.index_letter == letter }
            if (position >= 0) {
                // Any exception here, such as a layout manager that is not a LinearLayoutManager,
                // is printed and the scroll is skipped.
                try {
                    var recycleView =
                        requireView().findViewById<RecyclerView?>(R.id.recyclerView)
                    if (recycleView != null && recycleView.layoutManager != null) {
                        recycleView.scrollToPosition(position)
                        var layoutManager = recycleView.layoutManager as LinearLayoutManager
                        // An offset of 0 pins the target item to the top, while scrollToPosition
                        // alone only brings it into view.
                        layoutManager.scrollToPositionWithOffset(position, 0)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
        // Each pull reloads members, and the result arrives through the memberSimpleList observer
        // in initData, which ends the refresh.
        requireView().findViewById<SmartRefreshLayout>(R.id.memberRefresh).setOnRefreshListener {
            DoctorVM.getAllMembers()
        }
        // Starts a refresh as soon as the view is set up, so the first load happens without a
        // pull.
        requireView().findViewById<SmartRefreshLayout>(R.id.memberRefresh).autoRefresh()
    }

    override fun initData() {
        DoctorVM.memberSimpleList.observe(this, androidx.lifecycle.Observer {
            // SUCCESS with data rebuilds the list and ends the refresh as successful. ERROR ends
            // it as failed, and other statuses are ignored.
            when (it.status) {
                Status.SUCCESS -> {
                    it.data?.let {
                        // Cleared first so that repeated loads do not append duplicates.
                        endList.clear()
                        // Members without an A-Z initial go under "#" after the sorted ones
                        var notLetter = arrayListOf<ImMemberInfo>()
                        var letter = arrayListOf<ImMemberInfo>()
                        it.forEach {
                            if (it.customerName != null) {
                               // The first pinyin letter is uppercased to match the entries in
                               // letters, so a lowercase "z" becomes "Z". Any result outside A–Z
                               // moves the member into "#".
                               var pinyin = PinyinUtils.getPinyinFirstLetter(it.customerName!!).toUpperCase(Locale.getDefault())
                                it.index_letter =pinyin
                                if(!letters.contains(it.index_letter)){
                                    it.index_letter = "#"
                                    notLetter.add(it)
                                } else {
                                   letter.add(it)
                                }
                            } else {
                                // A member without a name cannot be indexed, so it joins the "#"
                                // group.
                                it.index_letter = "#"
                                notLetter.add(it)
                            }
                        }

                        // sortBy is stable, so members sharing a letter keep the order in which
                        // the data delivered them.
                        if (letter.size > 1) {
                            letter.sortBy {
                                it.index_letter
                            }
                        }
                        endList.addAll(letter)
                        endList.addAll(notLetter)
                        // The adapter receives endList itself, so header checks and click lookups
                        // read the same order the index bar searches.
                        setupData(endList)
                        requireView().findViewById<SmartRefreshLayout>(R.id.memberRefresh).finishRefresh()
                    }
                }
                Status.ERROR -> {
                    requireView().findViewById<SmartRefreshLayout>(R.id.memberRefresh).finishRefresh(false)
                }
                else -> {
                }
            }
        })
        // Both bus events only trigger a reload. The new list then flows through the
        // memberSimpleList observer above.
        LiveEventBus.get<Any>("ActionReloadMember").observe(this, androidx.lifecycle.Observer {
            it as Map<String, String>
            DoctorVM.getAllMembers()
        })

        LiveEventBus.get<Any>("DoctorCustomerListChange").observe(this, androidx.lifecycle.Observer {
            DoctorVM.getAllMembers()
        })
    }

    /**
     * Binds each member row. The letter header appears only on the first row of each group: it
     * shows at position 0 and wherever the letter differs from the previous row's. For example,
     * letters [A, A, B] show headers at positions 0 and 2.
     */
    private fun setupData(members: ArrayList<ImMemberInfo>) {
        requireView().findViewById<RecyclerView>(R.id.recyclerView).vertical()
            .bindData<ImMemberInfo>(members, R.layout.adapter_member) { holder, t, pos ->
                if (pos > 0) {
                    if (members[pos - 1].index_letter == t.index_letter) {
                        holder.getView<View>(R.id.tvIndex).gone()
                    } else {
                        holder.getView<View>(R.id.tvIndex).visible()
                        holder.getView<TextView>(R.id.tvIndex).text = t.index_letter.toString()
                    }
                } else {
                    holder.getView<View>(R.id.tvIndex).visible()
                    holder.getView<TextView>(R.id.tvIndex).text = t.index_letter.toString()
                }
                // The header text is set on every row, even when the header is hidden, so a
                // recycled view always carries the current letter.
                holder.getView<TextView>(R.id.tvIndex).text = t.index_letter.toString()
                // The avatar shows the first character of the name, or stays empty when there is
                // no name.
                holder.getView<TextView>(R.id.tvFirstName).text = t.customerName?.take(1) ?: ""
                holder.getView<TextView>(com.garvefen.roommeet.R.id.tvName).text = t.customerName ?: ""
                holder.getView<TextView>(R.id.tv_id_num).text = "会员号："+t.customerCode

                // Gender 2 gets a pink avatar fill, and every other value gets blue.
                if(t.customerGender != 2){
                    holder.getView<ShapeTextView>(R.id.tvFirstName).setMSolid(Color.parseColor("#C9EAFF"))
                }else{
                    holder.getView<ShapeTextView>(R.id.tvFirstName).setMSolid(Color.parseColor("#FFC9D0"))
                }

                var tags = t.tags

                // A null tag list hides all three tag views, the same as an empty one.
                if(tags == null){
                    holder.getView<View>(R.id.tag1).gone()
                    holder.getView<View>(R.id.tag2).gone()
                    holder.getView<View>(R.id.tag3).gone()
                }else{
                    // At most three tags are shown. Three or more fill all slots, and any tags
                    // past the third are not displayed.
                    when(tags.size){
                        0 -> {
                            holder.getView<View>(R.id.tag1).gone()
                            holder.getView<View>(R.id.tag2).gone()
                            holder.getView<View>(R.id.tag3).gone()
                        }
                        // Views are recycled, so unused tag slots must be hidden explicitly, or
                        // they would keep text from an earlier row.
                        1 -> {
                            holder.getView<View>(R.id.tag1).visible()
                            holder.getView<TextView>(R.id.tag1).text = tags[0]
                            holder.getView<View>(R.id.tag2).gone()
                            holder.getView<View>(R.id.tag3).gone()
                        }
                        2 -> {
                            holder.getView<View>(R.id.tag1).visible()
                            holder.getView<TextView>(R.id.tag1).text = tags[0]
                            holder.getView<View>(R.id.tag2).visible()
                            holder.getView<TextView>(R.id.tag2).text = tags[1]
                            holder.getView<View>(R.id.tag3).gone()
                        }
                        else -> {
                            holder.getView<View>(R.id.tag1).visible()
                            holder.getView<TextView>(R.id.tag1).text = tags[0]
                            holder.getView<View>(R.id.tag2).visible()
                            holder.getView<TextView>(R.id.tag2).text = tags[1]
                            holder.getView<View>(R.id.tag3).visible()
                            holder.getView<TextView>(R.id.tag3).text = tags[2]
                        }
                    }
                }

            }.itemClick { rv, view, pos ->
                start<MemberHealthActivity>("member_id" to members[pos].customerId.toString(),"group_id" to members[pos].imGroupId,"is_show_send_msg_btn" to true,"is_service" to false)
            }

    }
}
