/*
 * Opens the member list as a MemberListFragment inside the generic FragContainerActivity, passing
 * its title and class name as extras.
 */
package com.garvefen.healthdoctor.route

import android.content.Context
import android.content.Intent
import com.garvefen.common.base.FragContainerActivity
import com.garvefen.healthdoctor.taskBoard.fragment.MemberListFragment

object RouteUtil {

    /**
     * 选择事项关联的会员（需求方），选中的会员经"SyncTaskBindUserInfo"事件返回
     */
    fun matterRelateToUserAction(context: Context) {
        context.startActivity(
            Intent(context, FragContainerActivity::class.java)
                .putExtra("title", "会员列表")
                .putExtra("fragment", MemberListFragment::class.java.name)
        )
    }
}
