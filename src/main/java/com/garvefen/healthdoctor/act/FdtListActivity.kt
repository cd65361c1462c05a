/*
 * Shows a pull-to-refresh, pageable list of teams: service teams when the "is_service" intent
 * extra is true, otherwise the user's own teams. initView sets the title, passes the mode and the
 * current doctor_id to FdtListVM, connects refresh and load-more gestures to the view model, and
 * binds the list to a vertical RecyclerView. initData then watches the list's request state to
 * close the refresh animations and switch between the empty view and the content. It also watches
 * the list itself to refresh the adapter, then starts the first load. initView has to run before
 * initData, because fdtListVM is only assigned there.
 */
package com.garvefen.healthdoctor.act

import android.os.Bundle
import com.scwang.smartrefresh.layout.api.RefreshLayout
import com.scwang.smartrefresh.layout.listener.OnRefreshLoadMoreListener
import com.garvefen.common.androidktx.core.bindData
import com.garvefen.common.androidktx.core.getVM
import com.garvefen.common.androidktx.core.itemClick
import com.garvefen.common.androidktx.core.load
import com.garvefen.common.androidktx.core.updateData
import com.garvefen.common.androidktx.core.vertical
import com.garvefen.common.androidktx.livedata.StateLiveData
import com.garvefen.common.base.FragContainerActivity
import com.garvefen.common.base.TitleBarActivity
import com.garvefen.common.im.fragment.FdtFragment
import com.garvefen.common.vm.AppVm
import com.garvefen.healthdoctor.R
import com.garvefen.healthdoctor.vm.FdtListVM
import kotlinx.android.synthetic.main.layout_refresh.*
import android.widget.ImageView
import android.widget.TextView

class FdtListActivity : TitleBarActivity() {

    lateinit var fdtListVM: FdtListVM

    var isService: Boolean = false
    override fun getBodyLayout() = R.layout.layout_refresh

    override fun initView() {
        super.initView()
        isService = intent.getBooleanExtra("is_service", false)
        if (isService) {
            titleBar().setup(title = "客服团队")
        } else {
            titleBar().setup(title = "我的团队")
        }
        loading.showContent()
        fdtListVM = getVM(FdtListVM::class.java)
        fdtListVM.isService = isService
        // Falls back to 0 when no user is loaded, so the view model always gets a numeric
        // doctor_id.
        fdtListVM.doctor_id = AppVm.user.value?.doctor_id ?: 0
        smartRefresh.setOnRefreshLoadMoreListener(object : OnRefreshLoadMoreListener{
            override fun onRefresh(refreshLayout: RefreshLayout) {
                fdtListVM.refresh()
            }

            override fun onLoadMore(refreshLayout: RefreshLayout) {
                fdtListVM.loadMore()
            }
        })
        // Binds the view model's current list, which must already be non-null or the assertion
        // throws; later contents arrive through updateData in initData.
        recyclerView.vertical().bindData(
                fdtListVM.listData.value!!,
                R.layout.adapter_fdt_list
        ) { helper, item, position ->
            helper.getView<ImageView>(R.id.iv_img).load(item.head_portrait, default = R.mipmap.ic_default_avatar, isCircle = true)
            helper.getView<TextView>(R.id.tv_title).text = item.team_name
        }.itemClick { list, helper, position ->
            if (isService) {
                val bundle = Bundle()
                // Service teams pass cst_id under the "fdt_id" key. Own teams pass fdt_id.
                bundle.putString("fdt_id", list[position].cst_id.toString())
                bundle.putBoolean("is_service", true)
                FragContainerActivity.start("客服团队", FdtFragment::class.java.name, bundle)
            } else {
                val bundle = Bundle()
                bundle.putString("fdt_id", list[position].fdt_id.toString())
                bundle.putBoolean("is_service", false)
                FragContainerActivity.start("健康顾问团队", FdtFragment::class.java.name, bundle)
            }
        }

    }

    override fun initData() {
        fdtListVM.listData.state.observe(this) {
            // Loading states are ignored, so the footer and empty view change only after a request
            // ends.
            if (it != StateLiveData.State.Loading) {
                // With hasMore false, both refresh and load-more finish in no-more-data mode, so
                // further load-more is not offered.
                if (fdtListVM.hasMore) {
                    smartRefresh.finishRefresh()
                    smartRefresh.finishLoadMore()
                } else {
                    smartRefresh.finishRefreshWithNoMoreData()
                    smartRefresh.finishLoadMoreWithNoMoreData()
                }
                // A null or empty list shows the empty view instead of the RecyclerView.
                if (fdtListVM.listData.value.isNullOrEmpty()) {
                    loading.showEmpty()
                } else {
                    loading.showContent()
                }
            }
        }

        fdtListVM.listData.observe(this) {
            recyclerView.updateData(it)
        }
        // Posted to the view's queue so the automatic refresh starts after this setup returns; it
        // fires onRefresh, which calls fdtListVM.refresh().
        smartRefresh.post {
            smartRefresh.autoRefresh()
        }
    }
}
