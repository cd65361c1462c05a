/*
 * Shows a customer's health record as a vertical list of key/value rows. initView reads the
 * customer id and service flag from the fragment arguments and wraps the list in a state layout
 * that starts in the loading state. initData gets the view model, observes its record items and
 * binds them to rows, then asks for the data. That order matters: stateLayout must be set before
 * initData observes with it, and docVM must be set before the retry callback can run.
 */
package com.garvefen.common.im.fragment

import android.graphics.Color
import android.widget.TextView
import com.blankj.utilcode.util.AdaptScreenUtils
import com.lxj.statelayout.StateLayout
import com.garvefen.common.R
import com.garvefen.common.androidktx.core.bindData
import com.garvefen.common.androidktx.core.divider
import com.garvefen.common.androidktx.core.getVM
import com.garvefen.common.androidktx.core.vertical
import com.garvefen.common.base.PagerLazyFragment
import com.garvefen.common.vm.AppVm
import com.garvefen.common.vm.HealthVM
import kotlinx.android.synthetic.main.fragment_docment.*

class DocmentFragment : PagerLazyFragment() {
    override fun getLayoutId(): Int {
        return R.layout.fragment_docment
    }

    lateinit var stateLayout: StateLayout


    override fun initView() {
        // If the argument is missing, the request is sent with an empty id rather than null.
        customerId = arguments?.getString("customerId").orEmpty()
        isService = arguments?.getBoolean("is_service",false)?:false
        // The retry callback reads docVM when it runs, so it depends on initData having already
        // assigned it.
        stateLayout = StateLayout(context!!)
            .config {
                docVM.getHealthData(isService,customerId)
            }
            .wrap(rvDoc)
            .showLoading()
    }

    lateinit var docVM: HealthVM


    var customerId = ""

    var isService:Boolean = false

    override fun initData() {
        docVM = getVM(HealthVM::class.java)
        docVM.docItemsData.observeWithStateLayout(this, stateLayout) {
            // Each time a list arrives, the loading view is swapped for the content before the
            // rows are rebound.
            stateLayout.showContent()
            // Both branches draw the same 0.5pt divider (converted to pixels). Doctors get a
            // transparent background and the adapter_docment_ii row layout; everyone else gets
            // adapter_docment.
            if (AppVm.isDoctor){
                rvDoc.setBackgroundColor(Color.TRANSPARENT)
                rvDoc.vertical().divider(
                    Color.parseColor("#4B4E56"),
                    AdaptScreenUtils.pt2Px(0.5f)
                )
                    .bindData(it, R.layout.adapter_docment_ii) { h, t, p ->
                        h.getView<TextView>(R.id.key).text = t.key
                        h.getView<TextView>(R.id.value).text = t.value
                    }
            }else{
                rvDoc.vertical().divider(
                    Color.parseColor("#4B4E56"),
                    AdaptScreenUtils.pt2Px(0.5f)
                )
                    .bindData(it, R.layout.adapter_docment) { h, t, p ->
                        h.getView<TextView>(R.id.key).text = t.key
                        h.getView<TextView>(R.id.value).text = t.value
                    }
            }

        }
     // The first fetch runs after the observer is registered, so its result reaches the binding
     // above.
     docVM.getHealthData(isService,customerId)
    }

    override fun addChildeView() {

    }
}
