package com.garvefen.healthdoctor.intention.bean

//封装成员和医生信息
data class SearchUserItemBean(
    var member: MultiQueryMemberBean.Record? = null,
    var doctor: MultiQueryDoctorBean.Record? = null
)
