package com.garvefen.healthdoctor.act

import com.garvefen.common.androidktx.core.load
import com.garvefen.common.androidktx.widget.SuperLayout
import com.garvefen.common.androidktx.widget.TitleBar
import com.garvefen.common.base.TitleBarActivity
import com.garvefen.common.vm.AppVm
import com.garvefen.healthdoctor.R
import kotlinx.android.synthetic.main.activity_profile.*

class ProfileActivity : TitleBarActivity() {
    override fun getBodyLayout() = R.layout.activity_profile

    override fun initView() {
        super.initView()
        titleBar().setup(title = "个人信息")
        AppVm.user.observe(this, {
            // Every row is refilled whenever the user changes. A null user gives empty text.
            slAvatar.rightImageView().load(it?.head_portrait,R.mipmap.ic_default_avatar,circle = true)
            slName.setup(rightText = it?.doctor_name.orEmpty())
            slBirth.setup(rightText = it?.getDisplayBirthday().orEmpty())
            slGender.setup(rightText = it?.getDisplayGender().orEmpty())
            slType.setup(rightText = it?.title.orEmpty())
            // A missing hospital shows "无" instead of an empty string.
            slHospital.setup(rightText = it?.hospital?.hospital_name ?: "无")
            slIntro.setup(rightText = it?.remarks.orEmpty())
            slSkill.setup(rightText = it?.skill.orEmpty())
        }, true)
    }

    override fun initData() {
    }
}
