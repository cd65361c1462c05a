/*
 * Centred popup that lists key/value rows for a service customer, a demand customer, or both.
 * dynamicAddView inflates each row from matter_user_item and appends it to dynamicBody in the
 * order it is called.
 */
package com.garvefen.healthdoctor.taskBoard.dialog

import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import com.lxj.xpopup.core.CenterPopupView
import com.garvefen.healthdoctor.R
import com.garvefen.healthdoctor.taskBoard.bean.DemandCustomer
import com.garvefen.healthdoctor.taskBoard.bean.ServiceCustomerInfo
import kotlinx.android.synthetic.main.dialog_matter_user.*

class MatterUserDetailDialog(
    mContext: Context,
    var serviceCustomerInfo: ServiceCustomerInfo? = null,
    var demandCustomer: DemandCustomer? = null
) : CenterPopupView(mContext) {

    override fun getImplLayoutId() = R.layout.dialog_matter_user

    override fun onCreate() {
        super.onCreate()

        if (serviceCustomerInfo != null) {

            tvTitle.text = "服务对象信息"
            // Name and phone are asserted with !!, so each must be non-null when the dialog is
            // created; the later fields are optional.
            dynamicAddView("称呼", serviceCustomerInfo!!.customerName!!)
            dynamicAddView("联系方式", serviceCustomerInfo!!.telNumber!!)
            if (serviceCustomerInfo!!.contactsPhoneNumber != null) {
                dynamicAddView("家属联系方式", serviceCustomerInfo!!.contactsPhoneNumber!!)
            }
            if (serviceCustomerInfo!!.gender != null) {
                // Gender 1 selects the first label, and any other non-null value, such as 0 or 2,
                // selects the second.
                dynamicAddView("性别", if (serviceCustomerInfo!!.gender == 1) "男" else "女")
            }
            if (serviceCustomerInfo!!.locationName != null && !TextUtils.isEmpty(serviceCustomerInfo!!.locationName)) {
                dynamicAddView("所在地", serviceCustomerInfo!!.locationName!!)
            }
        }

        if (demandCustomer != null) {

            // If both records are given, this title replaces the earlier one and the demand rows
            // follow the service rows.
            tvTitle.text = "需求方信息"
            dynamicAddView("需求方", demandCustomer!!.customerName!!)
            dynamicAddView("会员号", demandCustomer!!.customerCode!!)
            dynamicAddView("联系方式", demandCustomer!!.telNumber!!)
        }
    }

    private fun dynamicAddView(key: String, value: String) {

        val userItemView = LayoutInflater.from(context)
            .inflate(R.layout.matter_user_item, dynamicBody, false)
        userItemView.findViewById<TextView>(R.id.tvKey).text = key
        userItemView.findViewById<TextView>(R.id.tvVal).text = value
        dynamicBody.addView(
            userItemView,
            ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        )
    }
}
