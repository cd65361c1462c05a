/*
 * Binds one User to a team list row. It loads the avatar with 8pt rounded corners, fills the name,
 * the title with the department, the hospital and the skill, and shows up to two tags. As a
 * function object it can be passed wherever a (ViewHolder, User, Int) -> Unit binder is expected.
 */
package com.garvefen.common.act

import android.text.TextUtils
import android.widget.ImageView
import android.widget.TextView
import com.blankj.utilcode.util.AdaptScreenUtils
import com.lxj.easyadapter.ViewHolder
import com.garvefen.common.R
import com.garvefen.common.androidktx.core.invisible
import com.garvefen.common.androidktx.core.load
import com.garvefen.common.androidktx.core.visible
import com.garvefen.common.bean.User

object ClassTeamItemBinder : (ViewHolder, User, Int) -> Unit {
    override fun invoke(holder: ViewHolder, item: User, position: Int) {
        holder.getView<ImageView>(R.id.ivAvatar).load(item.head_portrait, 0, 0, false, false, AdaptScreenUtils.pt2Px(8.0f), true)
        var part = item.title ?: ""
        val skill = item.skill ?: ""

        val tvNameStr = holder.getView<TextView>(R.id.tvName)
        tvNameStr.setText(item.doctor_name.toString())
        // Department and hospital get two trailing spaces only when present, so a missing value
        // leaves no extra gap. For example, title A with department B gives "  A  B  ".
        var tvPartStr:String = ""
        if (!item.department.isNullOrEmpty()){
            tvPartStr = item.department + "  "
        }
        var hosptianName = ""
        if (!TextUtils.isEmpty(item.hospital?.hospital_name)){
            hosptianName = "${item.hospital?.hospital_name}  "
        }
        val tvPart = holder.getView<TextView>(R.id.tvPart)
        tvPart.setText("  $part  $tvPartStr")
        val tvHospitalStr = holder.getView<TextView>(R.id.tvHospital)
        tvHospitalStr.setText("$hosptianName")
        val tvSkillStr = holder.getView<TextView>(R.id.tvSkill)
        tvSkillStr.text = "$skill"
        // Both tag views are hidden first because rows are reused; otherwise a row with fewer tags
        // would keep the previous item's tags. invisible keeps their space in the layout.
        holder.getView<TextView>(R.id.tv_area_tag_1).invisible()
        holder.getView<TextView>(R.id.tv_area_tag_2).invisible()
        // tags must be non-null here. Only the first two entries are shown: with three tags,
        // indices 0 and 1 appear; with one tag, only the first; an empty list leaves both hidden.
        if (item.tags!!.size > 0) {
            holder.setText(R.id.tv_area_tag_1, item.tags!![0])
            holder.getView<TextView>(R.id.tv_area_tag_1).visible()
        }
        if (item.tags!!.size > 1) {
            holder.setText(R.id.tv_area_tag_2, item.tags!![1])
            holder.getView<TextView>(R.id.tv_area_tag_2).visible()
        }
    }
}
