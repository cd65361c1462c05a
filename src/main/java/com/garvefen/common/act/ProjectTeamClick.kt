/*
 * Click handler that opens ClassTeamActivity for the given ClassStudentsInfoActivity, passing a
 * fixed title and getTeamId(). The team id is read at click time, so earlier setTeamId calls are
 * reflected.
 */
package com.garvefen.common.act

import android.content.Intent
import android.view.View
import com.garvefen.common.androidktx.core.toBundle

class ProjectTeamClick(private val activity: ClassStudentsInfoActivity) :(View) -> Unit{

    override fun invoke(view: View) {
        val intent = Intent(activity, ClassTeamActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.putExtras(
            arrayOf(
                "title" to "项目团队",
                "teamId" to activity.getTeamId()
            ).toBundle()!!
        )
        activity.startActivity(intent)
    }
}
