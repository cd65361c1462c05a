/*
 * Shows the members of one project team, whose id and screen title arrive as intent extras.
 * Pull-to-refresh and the first automatic refresh ask ProjectVM for the team: doctors use one
 * request and everyone else another, chosen by AppVm.isDoctor(). initData observes the matching
 * pair of live data, so the state stream ends the refresh and toggles the empty view, while the
 * list stream binds the rows. Tapping a row opens DoctorDetailActivity for that member.
 */
package com.garvefen.common.course.act

import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.blankj.utilcode.util.SizeUtils
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.garvefen.common.App
import com.garvefen.common.R
import com.garvefen.common.act.DoctorDetailActivity
import com.garvefen.common.androidktx.core.bindData
import com.garvefen.common.androidktx.core.getVM
import com.garvefen.common.androidktx.core.gone
import com.garvefen.common.androidktx.core.invisible
import com.garvefen.common.androidktx.core.itemClick
import com.garvefen.common.androidktx.core.load
import com.garvefen.common.androidktx.core.toBundle
import com.garvefen.common.androidktx.core.vertical
import com.garvefen.common.androidktx.core.visible
import com.garvefen.common.androidktx.livedata.StateLiveData
import com.garvefen.common.base.TitleBarActivity
import com.garvefen.common.bean.User
import com.garvefen.common.vm.AppVm
import com.garvefen.common.vm.ProjectVM
import kotlinx.android.synthetic.main.layout_common_refresh_list.*

/**
 * 项目组人员
 */
class ClassTeamActivity : TitleBarActivity() {
    override fun getBodyLayout(): Int = R.layout.layout_common_refresh_list
    lateinit var projectVM: ProjectVM
    var teamId = 0L
    override fun initView() {
        super.initView()
        val title = intent.getStringExtra("title") ?: ""
        // A missing extra leaves teamId at 0, and 0 is then sent with every request.
        teamId = intent.getLongExtra("teamId", 0)
        titleBar().setup(title = title)
        // Load-more is switched off, so the list only reloads through pull-to-refresh.
        srl_refresh.setEnableAutoLoadMore(false)
        srl_refresh.setEnableLoadMore(false)
        srl_refresh.setOnRefreshListener {
            // This branch must match the one in initData, or results would land in live data that
            // nothing observes. The listener reads projectVM only when it fires, so the field only
            // has to be set before the first refresh.
            if (AppVm.isDoctor()) {
                projectVM.getProjectDoctorTeamDoctor(teamId)
            } else
                projectVM.getProjectTeamList(teamId)
        }

    }

    override fun initData() {
        projectVM = getVM(ProjectVM::class.java)
        if (AppVm.isDoctor()) {
            projectVM.projectDoctorTeamDoctorData.state.observe(this@ClassTeamActivity) { setState(it) }
            projectVM.projectDoctorTeamDoctorData.observe(this@ClassTeamActivity) { setListData(it) }
        } else {
            projectVM.projectTeamListData.state.observe(this@ClassTeamActivity) { setState(it) }
            projectVM.projectTeamListData.observe(this@ClassTeamActivity) { setListData(it) }
        }
        // The automatic refresh is posted after the observers are attached, so the first result
        // reaches setState and setListData.
        srl_refresh.post { srl_refresh.autoRefresh() }
    }

    fun setState(state: StateLiveData.State) {
        // The spinner stops on every state. States other than Success and Empty leave the empty
        // view as it was.
        srl_refresh.finishRefresh()
        when (state) {
            StateLiveData.State.Success -> {
                rl_no_data.gone()
            }
            StateLiveData.State.Empty -> {
                rl_no_data.visible()
            }
            else -> {}
        }
    }

    fun setListData(userList: List<User>) {
        // This runs on every emission of the list and binds the whole new list to rv_list.
        rv_list.vertical()
            .bindData(userList, R.layout.adapter_fdt3) { holder, t, position ->
                val failDrawable = if (t.gender != null) {
                    if (t.gender == 2) {
                        R.mipmap.icon_new_wm
                    } else {
                        R.mipmap.icon_new_man
                    }
                } else {
                    R.mipmap.icon_new_man
                }
                // Each bind stores a fresh token on the avatar. If the holder is rebound to
                // another user before Glide answers, the tags differ and the late result is
                // ignored.
                val bindToken = Any()
                holder.getView<ImageView>(R.id.ivAvatar).setTag(R.id.ivAvatar, bindToken)
                // This first load only reports success or failure. On success the same URL is
                // loaded again into the avatar with 12dp rounded corners.
                Glide.with(App.context).load(t.head_portrait).into(object : SimpleTarget<Drawable?>() {
                    override fun onResourceReady(
                        resource: Drawable, transition: Transition<in Drawable?>?
                    ) {
                        if (holder.getView<ImageView>(R.id.ivAvatar).getTag(R.id.ivAvatar) !== bindToken) return
                        holder.getView<ImageView>(R.id.ivAvatar).load(
                            t.head_portrait,
                            radius = SizeUtils.dp2px(12f)
                        )
                    }

                    // On failure the avatar shows the gender placeholder with the same 12dp
                    // corners.
                    override fun onLoadFailed(errorDrawable: Drawable?) {
                        super.onLoadFailed(errorDrawable)
                        if (holder.getView<ImageView>(R.id.ivAvatar).getTag(R.id.ivAvatar) !== bindToken) return
                        holder.getView<ImageView>(R.id.ivAvatar).load(
                            failDrawable,
                            radius = SizeUtils.dp2px(12f)
                        )
                    }
                })
                holder.getView<TextView>(R.id.tvName).text = t.doctor_name
                val title = t.title ?: ""
                // With title "Chief" and department "Cardiology" the row reads "  Chief
                // Cardiology". A missing part leaves only its spaces.
                val depart =
                    if (t.department.isNullOrEmpty()) "" else t.department
                holder.getView<View>(R.id.tvPart).visible()
                holder.getView<TextView>(R.id.tvPart).text = "  $title  $depart"
                var hospitalName = ""
                // A null hospital or an empty name leaves the hospital line blank.
                if (!TextUtils.isEmpty(t.hospital?.hospital_name)) {
                    hospitalName = t.hospital?.hospital_name + ""
                }
                holder.getView<TextView>(R.id.tvHospital).text = hospitalName
                // Both tags start invisible so a recycled row never keeps another user's tags.
                // Invisible keeps their space. Only the first two tags are shown, and a null tag
                // list counts as no tags.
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
            }.itemClick { data, _, position ->
                val context: Context = this@ClassTeamActivity
                // The tapped row's doctor_id is passed under the key "doctorId".
                val intent = Intent(context, DoctorDetailActivity::class.java)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                intent.putExtras(arrayOf("doctorId" to data[position].doctor_id).toBundle()!!)
                context.startActivity(intent)
            }
    }

}
