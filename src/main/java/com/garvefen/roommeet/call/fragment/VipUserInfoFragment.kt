/*
 * Shows the visiting member's basic profile as a list of key and value rows, built from an
 * OpenUserInfo passed in through the arguments. When the info is present, initData adds three rows
 * for name, gender and age, with a missing value shown as an empty string. Without the info the
 * list stays empty and the empty view is shown.
 */
package com.garvefen.roommeet.call.fragment

import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.TextView

import com.blankj.utilcode.util.AdaptScreenUtils
import com.garvefen.common.androidktx.core.bindData
import com.garvefen.common.androidktx.core.divider
import com.garvefen.common.androidktx.core.vertical
import com.garvefen.common.androidktx.core.gone
import com.garvefen.common.androidktx.core.visible
import com.garvefen.common.base.NewBaseFragment
import com.garvefen.common.bean.DocItem
import com.garvefen.roommeet.R
import com.garvefen.roommeet.call.bean.OpenUserInfo
import kotlinx.android.synthetic.main.fragment_vip_user.*

class VipUserInfoFragment : NewBaseFragment() {

    companion object {
        fun newInstance(openUserInfo: OpenUserInfo?): VipUserInfoFragment {
            val bundle = Bundle()
            val fragment  = VipUserInfoFragment()
            // With null info the key is left out, so initData reads null and adds no rows.
            if (openUserInfo != null)
                bundle.putParcelable("open_user",openUserInfo)
            fragment.arguments = bundle
            return fragment
        }
    }
    // Holds the rows that initData appends; the same list is bound to the RecyclerView.
    val list= mutableListOf<DocItem>()
    override fun getLayoutViewId(): Int {
        return R.layout.fragment_vip_user
    }

    override fun initData() {
        val openUserInfo: OpenUserInfo? = arguments?.getParcelable("open_user")
        openUserInfo?.apply {
            list.add(DocItem("会员称呼", userName ?: ""))
            list.add(DocItem("性别", sex ?: ""))
            // A null age becomes an empty string instead of the text "null".
            list.add(DocItem("年龄", age?.toString() ?: ""))

        }
        // Any non-null info gives three rows, so the empty view appears only when no info was
        // passed.
        if (list.size > 0) {
            empty_view.gone()
        } else {
            empty_view.visible()
        }
        rvDoc.vertical().divider(Color.parseColor("#EDEDED"), AdaptScreenUtils.pt2Px(0.5f))
            .bindData(list,R.layout.room_user_adapter_docment) {holder, docItem,position ->
            holder.getView<TextView>(R.id.key).text = docItem.key
            holder.getView<TextView>(R.id.value).text = docItem.value
        }
    }

    // Intentionally empty; all setup happens in initData.
    override fun initView(rootView: View) {

    }
}
