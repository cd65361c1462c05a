/*
 * Shows a bottom sheet listing a customer's services and sends each tap to a screen. onCreate
 * fills rvProfits from serviceItem. customerId and groupId are passed along with every tap.
 */
package com.garvefen.common.widget

import android.content.Context
import android.widget.TextView
import com.lxj.xpopup.core.BottomPopupView
import com.garvefen.common.R
import com.garvefen.common.act.WebActivity
import com.garvefen.common.androidktx.core.bindData
import com.garvefen.common.androidktx.core.itemClick
import com.garvefen.common.androidktx.core.startActivity
import com.garvefen.common.androidktx.core.vertical
import com.garvefen.common.bean.ServiceItem
import com.garvefen.common.report.act.ReportActivity
import kotlinx.android.synthetic.main.popup_member_profit.view.*

class MemberProfitPop(context: Context,
                      var serviceItem: ArrayList<ServiceItem>,
                      var customerId: String,
                      var groupId: String) : BottomPopupView(context){
    override fun getImplLayoutId(): Int {
        return R.layout.popup_member_profit
    }

    override fun onCreate() {
        super.onCreate()

        // Each row shows only serviceName. The click handler reads the tapped item back by
        // position from the same bound list.
        rvProfits.vertical(3)
            .bindData<ServiceItem>(serviceItem, R.layout.adapter_member_item) { holder, t, i ->
                holder.getView<TextView>(R.id.tvItem).text = t.serviceName
            }.itemClick<ServiceItem> { data, holder, i ->
                if (data[i].serviceName == "体检报告") {
                     // An exact match on the fixed report name opens ReportActivity, with both ids
                     // passed as extras.
                     context?.startActivity<ReportActivity>("customer_id" to customerId, "group_id" to groupId)
                } else {
                    // Any other name opens a web page titled with the service name. Its query
                    // carries customerId and the item's serviceId.
                    WebActivity.start(data[i].serviceName, "https://www.health-portal.example/customer-service/?customer_id=$customerId&service_id=${data[i].serviceId}", context = context)
                }
            }
    }
}
