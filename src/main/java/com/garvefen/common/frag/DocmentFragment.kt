/*
 * Shows key and value rows of health document data for one customer in a lazily loaded pager page.
 * initView reads customerId and is_service and wraps the list in a state layout that starts in the
 * loading state. initData creates the view model, observes the row list and requests the data with
 * the same arguments the retry action uses.
 */
package com.garvefen.common.frag

import android.graphics.Color
import android.widget.TextView

import androidx.lifecycle.Observer

import com.blankj.utilcode.util.AdaptScreenUtils
import com.lxj.statelayout.StateLayout
import com.garvefen.common.R
import com.garvefen.common.androidktx.base.PagerLazyFragment
import com.garvefen.common.androidktx.core.*
import com.garvefen.common.vm.AppVm
import com.garvefen.common.vm.HealthVM
import kotlinx.android.synthetic.main.fragment_docment.*

class DocmentFragment : PagerLazyFragment() {

    override fun getLayoutId(): Int = R.layout.fragment_docment
    lateinit var stateLayout: StateLayout
    // Stays empty when the argument is absent, and is passed to getHealthData as is.
    var customerId = ""
    var isService = false

    lateinit var docVM: HealthVM

    override fun initView() {
        customerId = arguments?.getString("customerId") ?: ""
        isService = arguments?.getBoolean("is_service", false) ?: false
        stateLayout = StateLayout(context!!).config(retryAction = {
            docVM.getHealthData(isService, customerId)
        }).wrap(rvDoc).showLoading()
    }

    override fun initData() {
        // The retry action built in initView reads docVM, so it depends on this assignment.
        docVM = getVM(HealthVM::class.java)
        docVM.getDocItemsData().observeWithStateLayout(this, stateLayout, Observer {
            stateLayout.showContent()
            // Doctors get a transparent list background and the adapter_docment_ii row layout.
            // Other users keep the default background and get adapter_docment. Both use the same
            // dark half-point divider.
            if (AppVm.isDoctor()) {
                rvDoc.setBackgroundColor(0)
                rvDoc.vertical()
                    .divider(Color.parseColor("#4B4E56"), AdaptScreenUtils.pt2Px(0.5f))
                    .bindData(it, R.layout.adapter_docment_ii) { holder, t, _ ->
                        holder.getView<TextView>(R.id.key).text = t.key
                        holder.getView<TextView>(R.id.value).text = t.value
                    }
            } else {
                rvDoc.vertical().divider(Color.parseColor("#4B4E56"), AdaptScreenUtils.pt2Px(0.5f)).bindData(it, R.layout.adapter_docment) { holder, t, _ ->
                    holder.getView<TextView>(R.id.key).text = t.key
                    holder.getView<TextView>(R.id.value).text = t.value
                }
            }
        })

        docVM.getHealthData(isService, customerId)
    }
}
