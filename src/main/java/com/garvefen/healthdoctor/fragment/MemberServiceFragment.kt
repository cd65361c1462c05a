/*
 * Shows a doctor's service members as a vertical list grouped under A–Z and "#" headers, with a
 * side index bar that jumps to a letter and a search entry that opens SearchActivity.
 * Pull-to-refresh, the automatic refresh on open, and the two LiveEventBus events all call
 * DoctorVM.getAllMemberSimpleCst. The result comes back through DoctorVM.memberServiceSimpleList.
 * Its observer tags each member with an index letter, rebuilds endList in grouped order and
 * rebinds the RecyclerView. The index bar listener reads that same endList, so a jump only finds
 * members once a successful load has filled it.
 */
package com.garvefen.healthdoctor.fragment

import android.graphics.Color
import android.view.View
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.jeremyliao.liveeventbus.LiveEventBus
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.garvefen.common.act.MemberHealthActivity
import com.garvefen.common.androidktx.core.bindData
import com.garvefen.common.androidktx.core.click
import com.garvefen.common.androidktx.core.gone
import com.garvefen.common.androidktx.core.itemClick
import com.garvefen.common.androidktx.core.startActivity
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

class MemberServiceFragment : NewBaseFragment() {

    /**
     * These are the only letters that get their own group. Any other first letter is replaced by
     * "#", which this list leaves out on purpose.
     */
    private val letters = arrayListOf("A", "B", "C", "D", "E", "F", "G", "H", "I",
        "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z")

    /**
     * This holds the grouped members in display order. The index bar listener searches it and the
     * row binder indexes into it, so both see the last successful load.
     */
    private val endList = arrayListOf<ImMemberInfo>()

    override fun getLayoutViewId() = R.layout.fragment_member

    /**
     * Wires the search entry, index bar and refresh layout. It ends by starting a refresh so the
     * list loads as soon as the view is shown.
     */
    override fun initView(rootView: View) {


        // The "is_service" extra is set to true, matching the extra sent when a member row is
        // tapped.
        requireView().findViewById<View>(R.id.slSearch).click {
            activity?.startActivity<SearchActivity>(
                "is_service" to true
            )
        }

        // The bar also shows "#" after Z. Picking it jumps to the group of members that have no
        // usable letter, which is always placed last.
        requireView().findViewById<IndexLayout>(R.id.index_layout).indexBar.setIndexsList(
            arrayListOf(
                "A", "B", "C", "D", "E", "F", "G", "H", "I",
                "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S",
                "T", "U", "V", "W", "X", "Y", "Z", "#"
            )
        )
        // Jumps to the group for the chosen letter. For example, with endList = [Anna(A), Alan(A),
        // Bo(B)], choosing "B" finds position 2. A letter that no member has gives -1 and nothing
        // happens.
        requireView().findViewById<IndexLayout>(R.id.index_layout).indexBar.setIndexChangeListener { word ->

            // first member whose index letter matches the selected one
            val position = endList.indexOfFirst { it.index_letter == word }

            if (position >= 0) {
                try {
                    val rv = view?.findViewById<RecyclerView>(R.id.recyclerView)
                    if (rv == null || rv.layoutManager == null)
                        return@setIndexChangeListener
                    rv.scrollToPosition(position)
                    // The cast expects a LinearLayoutManager; any exception from it or from
                    // scrolling is caught and printed. With an offset of 0, the group's first
                    // member lands at the top, instead of just somewhere on screen.
                    val mLayoutManager = rv.layoutManager as LinearLayoutManager
                    mLayoutManager.scrollToPositionWithOffset(position, 0)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }

        // Each pull runs a new fetch. The spinner is closed later by the list observer, not here.
        requireView().findViewById<SmartRefreshLayout>(R.id.memberRefresh)
            .setOnRefreshListener {
                DoctorVM.getAllMemberSimpleCst()
            }
        // This shows the refresh animation and fires the listener above, which starts the first
        // load.
        requireView().findViewById<SmartRefreshLayout>(R.id.memberRefresh).autoRefresh()
    }

    /**
     * The list observer is tied to viewLifecycleOwner because it touches views through
     * requireView. The bus observers use the fragment's own lifecycle and only start a fetch.
     */
    override fun initData() {

        DoctorVM.memberServiceSimpleList
            .observe(this@MemberServiceFragment.viewLifecycleOwner, Observer {

                // Only SUCCESS and ERROR stop the refresh spinner. Any other status is ignored.
                when (it.status) {

                    Status.SUCCESS -> {

                        // If the data is null, the whole update is skipped and endList stays as it
                        // was.
                        val list = it.data ?: return@Observer

                        // Clearing first stops members from a previous load from being listed
                        // twice.
                        endList.clear()

                        // Members with a letter in A–Z and those under "#" are collected apart, so
                        // the "#" group can be added after all the letters.
                        val letter = arrayListOf<ImMemberInfo>()
                        val notLetter = arrayListOf<ImMemberInfo>()

                        // members without a name or without a latin first letter go under "#"
                        list.forEach { entity ->

                            if (entity.customerName != null) {

                                // The first letter comes from the name and is upper-cased, so "z"
                                // becomes "Z" and matches the letters list.
                                entity.index_letter = PinyinUtils.getPinyinFirstLetter(entity.customerName).toUpperCase(Locale.getDefault())

                                if (!letters.contains(entity.index_letter)) {
                                    entity.index_letter = "#"
                                    notLetter.add(entity)
                                } else {
                                    letter.add(entity)
                                }
                            } else {
                                entity.index_letter = "#"
                                notLetter.add(entity)
                            }
                        }

                        // sortBy is stable, so members that share a letter keep the order the
                        // server sent.
                        if (letter.size > 1)
                            letter.sortBy { entity ->
                                entity.index_letter
                            }

                        // The final order is A–Z groups, then "#". The header logic in setupData
                        // needs this, since it compares each row with the row before it.
                        endList.addAll(letter)
                        endList.addAll(notLetter)



                        setupData(endList)

                        // Stops the pull-to-refresh animation once the new list is bound.
                        requireView().findViewById<SmartRefreshLayout>(R.id.memberRefresh).finishRefresh()
                    }
                    Status.ERROR -> {
                        requireView().findViewById<SmartRefreshLayout>(R.id.memberRefresh).finishRefresh()
                    }
                    else -> {}
                }
            })

        // Either bus event causes a fresh fetch. The result still arrives through
        // memberServiceSimpleList.
        LiveEventBus.get<Any>("ActionReloadMember").observe(this, Observer {

            DoctorVM.getAllMemberSimpleCst()
        })

        LiveEventBus.get<Any>("DoctorCustomerListChange").observe(this, Observer {

            DoctorVM.getAllMemberSimpleCst()
        })

    }


    /**
     * Binds each row from the members list passed in, which is the same endList object. A tap
     * opens MemberHealthActivity for the tapped member, passing its id as text and its IM group
     * id.
     */
    private fun setupData(members: ArrayList<ImMemberInfo>) {

        requireView().findViewById<RecyclerView>(R.id.recyclerView)
            .vertical()
            .bindData(members, R.layout.adapter_member, { holder, data, position ->

                when {

                    // A header shows only where the letter changes. For [Anna(A), Alan(A), Bo(B)],
                    // the headers show at rows 0 and 2 and are hidden at row 1. Row 0 always shows
                    // one.
                    position > 0 -> {
                        if (members[position - 1].index_letter == data.index_letter) {
                            holder.getView<View>(R.id.tvIndex).gone()
                        } else {
                            holder.getView<View>(R.id.tvIndex).visible()
                            holder.getView<TextView>(R.id.tvIndex).text =
                                data.index_letter.toString()
                        }
                    }

                    else -> {
                        holder.getView<View>(R.id.tvIndex).visible()
                        holder.getView<TextView>(R.id.tvIndex).text =
                            data.index_letter.toString()
                    }
                }

                holder.getView<TextView>(R.id.tvIndex).text =
                    data.index_letter.toString()

                // The avatar circle shows the first character of the name, or nothing when there
                // is no name.
                holder.getView<TextView>(R.id.tvFirstName).text =
                    data.customerName?.take(1) ?: ""



                holder.getView<TextView>(com.garvefen.roommeet.R.id.tvName).text = data.customerName ?: ""
                holder.getView<TextView>(R.id.tv_id_num).text =
                    "会员号：${data.customerCode}"


                // A gender value of 2 gives the avatar one fill colour. Any other value, including
                // unknown ones, gives the other colour.
                when (data.customerGender) {
                    2 -> {
                        holder.getView<ShapeTextView>(R.id.tvFirstName).mSolid =
                            Color.parseColor("#FFC9D0")
                    }
                    else -> {
                        holder.getView<ShapeTextView>(R.id.tvFirstName).mSolid =
                            Color.parseColor("#C9EAFF")
                    }
                }

                // At most three tag views exist. A null or empty tag list hides all three.
                when (data.tags) {

                    null -> {
                        holder.getView<View>(R.id.tag1).gone()
                        holder.getView<View>(R.id.tag2).gone()
                        holder.getView<View>(R.id.tag3).gone()
                    }

                    else -> {

                        when (data.tags!!.size) {

                            0 -> {
                                holder.getView<View>(R.id.tag1).gone()
                                holder.getView<View>(R.id.tag2).gone()
                                holder.getView<View>(R.id.tag3).gone()
                            }

                            1 -> {
                                holder.getView<View>(R.id.tag1).visible()
                                holder.getView<TextView>(R.id.tag1).text =
                                    data.tags!![0]
                                holder.getView<View>(R.id.tag2).gone()
                                holder.getView<View>(R.id.tag3).gone()
                            }

                            2 -> {
                                holder.getView<View>(R.id.tag1).visible()
                                holder.getView<TextView>(R.id.tag1).text =
                                    data.tags!![0]
                                holder.getView<View>(R.id.tag2).visible()
                                holder.getView<TextView>(R.id.tag2).text =
                                    data.tags!![1]
                                holder.getView<View>(R.id.tag3).gone()
                            }

                            else -> {
                                // With three or more tags, the first three are shown and the rest
                                // are not displayed.
                                holder.getView<View>(R.id.tag1).visible()
                                holder.getView<TextView>(R.id.tag1).text =
                                    data.tags!![0]
                                holder.getView<View>(R.id.tag2).visible()
                                holder.getView<TextView>(R.id.tag2).text =
                                    data.tags!![1]
                                holder.getView<View>(R.id.tag3).visible()
                                holder.getView<TextView>(R.id.tag3).text =
                                    data.tags!![2]
                            }
                        }
                    }
                }
            })
            .itemClick { data, _, i ->

                activity?.startActivity<MemberHealthActivity>(
                    "member_id" to data[i].customerId.toString(),
                    "group_id" to data[i].imGroupId,
                    "is_show_send_msg_btn" to true,
                    "is_service" to true
                )
            }
    }
}
