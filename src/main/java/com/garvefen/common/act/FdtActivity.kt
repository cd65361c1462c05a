/*
 * Shows a doctor list with a keyword search and three filter panels: department and location, each
 * a two-level list of parents and children, and title, a flat list of config codes. Before any
 * search, the list and its refresh layout are fed by DoctorListVM. The first search rebinds the
 * same RecyclerView to FdtSearchVM's list and routes load-more to it, and isFirst records that
 * switch. Each filter pick stores its value on FdtSearchVM and calls search(), which copies the
 * typed keyword and starts a load. Panels and the keyboard are closed through hideList and
 * hideKeyboard, which taps on the overlay views call.
 */
package com.garvefen.common.act

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.TextView
import com.blankj.utilcode.util.SizeUtils
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.lxj.easyadapter.ViewHolder
import com.necer.utils.CalendarUtil
import com.scwang.smartrefresh.layout.api.RefreshLayout
import com.scwang.smartrefresh.layout.listener.OnRefreshLoadMoreListener
import com.garvefen.common.App
import com.garvefen.common.R
import com.garvefen.common.androidktx.core.bindData
import com.garvefen.common.androidktx.core.click
import com.garvefen.common.androidktx.core.color
import com.garvefen.common.androidktx.core.getVM
import com.garvefen.common.androidktx.core.gone
import com.garvefen.common.androidktx.core.invisible
import com.garvefen.common.androidktx.core.isVisible
import com.garvefen.common.androidktx.core.itemClick
import com.garvefen.common.androidktx.core.load
import com.garvefen.common.androidktx.core.startActivity
import com.garvefen.common.androidktx.core.updateData
import com.garvefen.common.androidktx.core.vertical
import com.garvefen.common.androidktx.core.visible
import com.garvefen.common.androidktx.livedata.StateLiveData
import com.garvefen.common.base.AdaptActivity
import com.garvefen.common.bean.AllListData
import com.garvefen.common.bean.ConfigCodeList
import com.garvefen.common.bean.User
import com.garvefen.common.util.AppUtils
import com.garvefen.common.vm.AppVm
import com.garvefen.common.vm.DoctorListVM
import com.garvefen.common.vm.FdtSearchVM
import kotlinx.android.synthetic.main.activity_fdt.*

class FdtActivity : AdaptActivity() {
    // Supplies the list shown before the first search; its type is set from the launch bundle.
    lateinit var doctorListVM: DoctorListVM
    // Holds the search keyword, the three filter values and the paged result list; it is assigned
    // in initData, so search() needs initData to have run.
    lateinit var fdtSearchVM: FdtSearchVM
    // Doctor category read from the launch bundle and passed to both view models; 1 when absent.
    var type: Int = 1

    override fun getLayoutId(): Int = R.layout.activity_fdt

    override fun initView() {
        // Sizes the top spacer to the status bar height with 25dp as a floor: a 40px status bar on
        // a device where 25dp is 50px gives 50px, and a failed lookup gives 0 and so also gets the
        // floor.
        val params = view_top.layoutParams
        var statusBarHeight = try {
            AppUtils.getStatusBarHeight(this)
        } catch (e: Exception) {
            e.printStackTrace()
            0
        }
        var minHeight = CalendarUtil.dp2px(this, 25).toInt()
        params.height =
            if (statusBarHeight == 0 || statusBarHeight < minHeight) minHeight else statusBarHeight
        view_top.layoutParams = params
        // Reads "type" from the "fragBundles" bundle that start() puts in the intent; a missing
        // intent, bundle or key each give 1.
        type = intent?.getBundleExtra("fragBundles")?.getInt("type", 1) ?: 1
        doctorListVM = getVM(DoctorListVM::class.java)
        doctorListVM.type = type
        // Binds the rows first, then bindRecyclerView attaches DoctorListVM's loading to this list
        // and refresh layout.
        initList(doctorListVM.listData.value ?: arrayListOf())
        doctorListVM.bindRecyclerView(this, rvFtd, refresh)
        iv_back.click { finish() }
        tv_search.click { search() }
        view_et.click { hideKeyboard() }
        // Returning false leaves the touch unconsumed, so the view's click and other handlers
        // still get it after the keyboard is hidden; the same holds for the three views below.
        view_et.setOnTouchListener { view, motionEvent ->
            hideKeyboard()
            false
        }
        view_department.click { hideKeyboard() }
        view_department.setOnTouchListener { view, motionEvent ->
            hideKeyboard()
            false
        }
        view_location.click { hideKeyboard() }
        view_location.setOnTouchListener { view, motionEvent ->
            hideKeyboard()
            false
        }
        view_title.click { hideKeyboard() }
        view_title.setOnTouchListener { view, motionEvent ->
            hideKeyboard()
            false
        }
        // Visibility is read before hideKeyboard because hideKeyboard hides every panel; a tap
        // reopens the panel only if it was closed, so a second tap on the same header closes it.
        ll_department.click {
            val isVis = ll_department_list.isVisible
            hideKeyboard()
            if (!isVis) ll_department_list.visible()
            ll_location_list.gone()
            ll_title_list.gone()
        }
        ll_location.click {
            val isVis = ll_location_list.isVisible
            hideKeyboard()
            if (!isVis) ll_location_list.visible()
            ll_department_list.gone()
            ll_title_list.gone()
        }
        ll_title.click {
            val isVis = ll_title_list.isVisible
            hideKeyboard()
            if (!isVis) ll_title_list.visible()
            ll_department_list.gone()
            ll_location_list.gone()
        }
        et_search.setImeOptions(EditorInfo.IME_ACTION_SEARCH)
        // Only the search action key starts a search and is consumed; other actions fall through
        // to default handling.
        et_search.setOnEditorActionListener { textView, i, keyEvent ->
            if (i == EditorInfo.IME_ACTION_SEARCH) {
                search()
                true
            } else
                false
        }
        // While the field has focus, the panels close and view_et is shown so a tap outside the
        // field reaches hideKeyboard; losing focus hides it again.
        et_search.setOnFocusChangeListener { view, b ->
            if (b) {
                hideList()
                view_et.visible()
            } else {
                view_et.gone()
            }
        }

    }

    override fun initData() {
        fdtSearchVM = getVM(FdtSearchVM::class.java)
        fdtSearchVM.type = type.toString()
        // Each observer is registered before its fetch, so the tree that arrives builds its panel,
        // and any later emission rebuilds it.
        fdtSearchVM.departmentTree.observe(this, {
            initDepartment()
        })
        fdtSearchVM.getDepartmentTree()
        fdtSearchVM.locationTree.observe(this, {
            initLocation()
        })
        fdtSearchVM.getlocationTree()


        // Titles already cached in AppVm are used at once; otherwise the observer waits for the
        // config fetch and builds the title list once DOCTOR_TITLE is non-empty, with errors while
        // building only logged.
        if (AppVm.configCode.value != null && !AppVm.configCode.value?.DOCTOR_TITLE.isNullOrEmpty()) {
            initTitle(AppVm.configCode.value?.DOCTOR_TITLE!!)
        } else {
            AppVm.configCode.observe(this, {
                try {
                    if (!it?.DOCTOR_TITLE.isNullOrEmpty()) {
                        initTitle(it?.DOCTOR_TITLE!!)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            })
            AppVm.getConfigCode()
        }


        fdtSearchVM.listData.state.observe(this, {
            // Loading states are ignored. Every other state ends the refresh and the load-more,
            // and hasMore decides whether the no-more-data footer is shown. A new search turns
            // load-more on again after an earlier list (or the doctor list) had ended.
            if (it != StateLiveData.State.Loading) {
                if (fdtSearchVM.hasMore) {
                    refresh.finishRefresh()
                    refresh.finishLoadMore()
                    refresh.setNoMoreData(false)
                } else {
                    refresh.finishRefreshWithNoMoreData()
                    refresh.finishLoadMoreWithNoMoreData()
                }
                refresh.setBackgroundColor(Color.parseColor("#F9FAFE"))
                rl_empty.gone()
                // The empty view appears only when the state is Empty and the list holds no rows,
                // and it turns the background white.
                if (it == StateLiveData.State.Empty && fdtSearchVM.listData.value.isNullOrEmpty()) {
                    refresh.setBackgroundColor(Color.parseColor("#FFFFFF"))
                    rl_empty.visible()
                }
            }
        })

        // The search results take the list's rows only once a search has been made.
        fdtSearchVM.listData.observe(this, {
            // Until then the adapter holds DoctorListVM's rows, so emissions here are dropped; at
            // the switch search() binds the current value instead.
            if (!isFirst) rvFtd.updateData(it)
        })
    }

    companion object {
        /**
         * Starts from the application context, which is not an activity, so FLAG_ACTIVITY_NEW_TASK
         * is needed; fragBundles may carry "type".
         */
        fun start(fragBundles: Bundle? = null) {
            val intent = Intent(App.context, FdtActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            intent.putExtra("fragBundles", fragBundles)
            App.context.startActivity(intent)
        }
    }

    // Scrolls to the top, closes the keyboard and panels and copies the field's text into the view
    // model before loading, so filter picks also search with whatever keyword is typed.
    fun search() {
        sv_ftd.scrollTo(0, 0)
        hideKeyboard()
        fdtSearchVM.search = et_search.text.toString()
        // The first call rebinds the RecyclerView to FdtSearchVM's list, which must already be
        // non-null, turns pull-to-refresh off and replaces the listener so load-more pages through
        // the search instead of the doctor list.
        if (isFirst) {
            isFirst = false
            initList(fdtSearchVM.listData.value!!)
            refresh.setEnableRefresh(false)
            refresh.setOnRefreshLoadMoreListener(object : OnRefreshLoadMoreListener {
                override fun onLoadMore(refreshLayout: RefreshLayout) {
                    fdtSearchVM.loadMore()
                }

                override fun onRefresh(refreshLayout: RefreshLayout) {

                }
            })
        }
        // Runs on every call, including the first, after the keyword and filters are set.
        fdtSearchVM.load()
    }


    // Builds the row adapter used for both the doctor list and the search results, so both sources
    // supply User rows.
    private fun initList(users: List<User>) {
        rvFtd.vertical().bindData(
            users, R.layout.adapter_fdt3
        ) { holder, t, pos ->
            try {
                // Fallback avatar: gender 2 picks icon_new_wm, any other value icon_new_man.
                val resId = if (t.gender == 2) {
                    R.mipmap.icon_new_wm
                } else
                    R.mipmap.icon_new_man
                val ivAvatar = holder.getView<ImageView>(R.id.ivAvatar)
                // Tags the view with this row's user so the async callbacks below can tell whether
                // the view was rebound to another row while the image loaded.
                ivAvatar.setTag(R.id.ivAvatar, t)
                // This first load only probes the head_portrait URL: success loads it again
                // through the rounded load extension, failure loads the fallback resource, both
                // with 12dp corners, and either is skipped if the activity is finishing or the tag
                // no longer holds this user.
                Glide.with(App.context).load(t.head_portrait)
                    .into(object : SimpleTarget<Drawable>() {
                        override fun onResourceReady(
                            resource: Drawable, transition: Transition<in Drawable>?
                        ) {
                            if (isFinishing || ivAvatar.getTag(R.id.ivAvatar) !== t) return
                            holder.getView<ImageView>(R.id.ivAvatar).load(
                                t.head_portrait, roundSize = SizeUtils.dp2px(12f)
                            )
                        }

                        override fun onLoadFailed(errorDrawable: Drawable?) {
                            super.onLoadFailed(errorDrawable)
                            if (isFinishing || ivAvatar.getTag(R.id.ivAvatar) !== t) return
                            holder.getView<ImageView>(R.id.ivAvatar).load(
                                resId, roundSize = SizeUtils.dp2px(12f)
                            )
                        }
                    })
                holder.getView<TextView>(R.id.tvName).text = t.doctor_name
                // A null title or an empty department becomes an empty string, so a department
                // "Cardiology" with no title shows " Cardiology " with a space on both sides.
                val duty = t.title ?: ""
                val subject = t.department.let {
                    if (it.isNullOrEmpty()) {
                        ""
                    } else
                        it.toString()

                }
                holder.getView<TextView>(R.id.tvPart).text = " $subject $duty"
                holder.getView<TextView>(R.id.tvHospital).text =
                    if (!TextUtils.isEmpty(t.hospital?.hospital_name)) t.hospital?.hospital_name.toString() else ""
                // Both tag views are hidden on each bind, keeping their space, because holders are
                // reused; only the first two tags are shown, so one tag shows tv_area_tag_1 alone.
                holder.getView<View>(R.id.tv_area_tag_1).invisible()
                if ((t.tags?.size ?: 0) > 0) {
                    holder.setText(R.id.tv_area_tag_1, t.tags!![0])
                    holder.getView<View>(R.id.tv_area_tag_1).visible()
                }
                holder.getView<View>(R.id.tv_area_tag_2).invisible()
                if ((t.tags?.size ?: 0) > 1) {
                    holder.setText(R.id.tv_area_tag_2, t.tags!![1])
                    holder.getView<View>(R.id.tv_area_tag_2).visible()
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }.itemClick { list, holder, pos ->
            if (list.isNotEmpty())
                startActivity<DoctorDetailActivity>("doctorId" to list[pos].doctor_id)
        }

    }


    // Left index of the last applied department filter; it changes only when a child is picked, so
    // a rebuilt panel reopens that parent.
    var departmentLeftPos = 0
    // Same as departmentLeftPos, for the location panel.
    var locationLeftPos = 0
    // True until the first search; it decides which view model feeds the list.
    var isFirst = true
    // Index of the picked department child within its parent; -1 before any pick.
    var departmentRightPos = -1
    var locationRightPos = -1
    // Index of the picked title; this field drives the title highlight directly, so the highlight
    // survives rebuilds of the title list.
    var titlePos = -1
    // Rebuilds the department panel from the current tree, which must be non-null; tapping a
    // parent only highlights it and shows its children, and no filter changes until a child is
    // picked.
    private fun initDepartment() {
        // highlighted left item, kept apart from the applied filter position
        var leftPos = departmentLeftPos
        rv_department_left.vertical().bindData(
            fdtSearchVM.departmentTree.value!!,
            R.layout.item_department_left
        ) { holder: ViewHolder, t, i ->
            holder.getView<TextView>(R.id.tv_department_left).let {
                it.text = t.name
                if (i == leftPos) {
                    it.setTextColor(color(R.color.member_color_text_select))
                } else it.setTextColor(color(R.color.member_color_text_normal))
            }
        }.itemClick { list, holder, pos ->
            leftPos = pos
            rv_department_left.adapter!!.notifyDataSetChanged()
            initDepartmentChildren(
                pos,
                list[pos].name ?: "",
                list[pos].children ?: arrayListOf()
            )
        }
        // Shows the children of the last applied parent; with an empty tree the right column keeps
        // its previous content.
        if (!fdtSearchVM.departmentTree.value.isNullOrEmpty())
            initDepartmentChildren(
                departmentLeftPos,
                fdtSearchVM.departmentTree.value!![departmentLeftPos].name ?: "",
                fdtSearchVM.departmentTree.value!![departmentLeftPos].children ?: arrayListOf()
            )
    }

    // pos is the parent's index, captured so a child pick can commit it; rightPos starts at -1 on
    // each rebuild, so a freshly shown child column has no highlight.
    fun initDepartmentChildren(pos: Int, name: String, list: List<AllListData>) {
        var rightPos = -1
        rv_department_rght.vertical()
            .bindData(list, R.layout.item_department_right) { holder, t, i ->
                holder.getView<TextView>(R.id.tv_department_right).let {
                    it.text = t.name
                    if (i == rightPos)
                        it.setTextColor(color(R.color.member_color_text_select))
                    else
                        it.setTextColor(color(R.color.member_color_text_normal))
                }
            }.itemClick { data, holder, index ->
                departmentLeftPos = pos
                departmentRightPos = index
                rightPos = index
                rv_department_rght.adapter!!.notifyDataSetChanged()
                val departmentName = data[index].name
                // "不限" (no limit) shows the parent's name instead
                tv_department.text = if ("不限" == departmentName) name else departmentName
                tv_department.setTextColor(color(R.color.member_color_text_select))
                hideList()
                // The department filter takes the child's id, whereas the location filter takes
                // its code.
                fdtSearchVM.department = data[index].id.toString()
                search()
            }
    }

    // Mirrors initDepartment for the location tree, with its own left index and right column.
    private fun initLocation() {
        // highlighted left item, kept apart from the applied filter position
        var leftPos = locationLeftPos
        rv_location_left.vertical().bindData(
            fdtSearchVM.locationTree.value!!,
            R.layout.item_department_left
        ) { holder: ViewHolder, t, i ->
            holder.getView<TextView>(R.id.tv_department_left).let {
                it.text = t.name
                if (i == leftPos) {
                    it.setTextColor(color(R.color.member_color_text_select))
                } else it.setTextColor(color(R.color.member_color_text_normal))
            }
        }.itemClick { list, holder, pos ->
            leftPos = pos
            rv_location_left.adapter!!.notifyDataSetChanged()
            initLocationChildren(
                pos,
                list[pos].name ?: "",
                list[pos].children ?: arrayListOf()
            )
        }
        if (!fdtSearchVM.locationTree.value.isNullOrEmpty())
            initLocationChildren(
                locationLeftPos,
                fdtSearchVM.locationTree.value!![locationLeftPos].name ?: "",
                fdtSearchVM.locationTree.value!![locationLeftPos].children ?: arrayListOf()
            )
    }

    // Mirrors initDepartmentChildren; the picked child's code becomes the location filter.
    fun initLocationChildren(pos: Int, name: String, list: List<AllListData>) {
        var rightPos = -1
        rv_location_rght.vertical()
            .bindData(list, R.layout.item_department_right) { holder, t, i ->
                holder.getView<TextView>(R.id.tv_department_right).let {
                    it.text = t.name
                    if (i == rightPos)
                        it.setTextColor(color(R.color.member_color_text_select))
                    else
                        it.setTextColor(color(R.color.member_color_text_normal))
                }
            }.itemClick { data, holder, index ->
                locationLeftPos = pos
                locationRightPos = index
                rightPos = index
                rv_location_rght.adapter!!.notifyDataSetChanged()
                val locationName = data[index].name
                // "不限" (no limit) shows the parent's name instead
                tv_location.text = if ("不限" == locationName) name else locationName
                tv_location.setTextColor(color(R.color.member_color_text_select))
                hideList()
                fdtSearchVM.location = data[index].code.toString()
                search()
            }
    }

    // Flat list of doctor titles from the config codes; a pick sets the title filter to its
    // code_value, which must be non-null, and searches.
    private fun initTitle(list: List<ConfigCodeList>) {
        rv_title.vertical().bindData(
            list, R.layout.item_department_right
        ) { holder, t, i ->
            holder.getView<TextView>(R.id.tv_department_right).let {
                it.text = t.code_label
                if (i == titlePos)
                    it.setTextColor(color(R.color.member_color_text_select))
                else
                    it.setTextColor(color(R.color.member_color_text_normal))
            }
        }.itemClick { list, holder, pos ->
            titlePos = pos
            rv_title.adapter!!.notifyDataSetChanged()
            tv_title.text = list[pos].code_label
            tv_title.setTextColor(color(R.color.member_color_text_select))
            hideList()
            fdtSearchVM.title = list[pos].code_value!!.toString()
            search()
        }
    }

    // Closes all three filter panels; header labels and filter values stay as they are.
    private fun hideList() {
        ll_department_list.gone()
        ll_location_list.gone()
        ll_title_list.gone()
    }

    // Moving focus to iv_search takes it from et_search, whose focus listener then hides view_et;
    // the soft input is closed using the field's window token.
    private fun hideKeyboard() {
        iv_search.setFocusable(true)
        iv_search.setFocusableInTouchMode(true)
        iv_search.requestFocus()
        hideList()
        view_et.gone()
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(et_search.windowToken, 0)
    }
}
