/*
 * Holds one person's profile, either a patient customer or a doctor, as a serializable data class
 * with mutable fields. The same class also carries contact-list, team and membership-card data.
 * Display helpers pick which name, id, gender, age, birthday or card text to show from these
 * fields. Several helpers read a Date field to decide whether a value exists, then read a separate
 * millisecond field for the actual value, so both must be filled together.
 */
package com.garvefen.common.bean

import android.text.TextUtils
import com.blankj.utilcode.util.TimeUtils
import com.garvefen.common.vm.AppVm
import java.io.Serializable
import java.util.Date
import kotlin.math.absoluteValue

/**
 * Defaults set both customer_id and doctor_id to 0 rather than null, so a default instance counts
 * as neither a doctor nor a customer under isDoctor and isCustomer.
 */
data class User(
    var showService: Boolean = false,

    /**
     * 查看全院排班
     */
    var showAllDepart: Boolean = false,

    /**
     * 查看专长
     */
    var showSpecial: Boolean = false,

    /**
     * 查看专栏
     */
    var showHealth: Boolean = false,

    /**
     * 是否显示随访
     */
    var showProject: Boolean = false,

    var isChecked: Boolean = false,
    /* 常驻地址 */
    var address_permanent: String = "",
    /* 邮箱 */
    var customer_mail: String = "",

    /*生日*/
    var birthday: Date? = null,

    /*生日*/
    var birthday_mills: Long? = null,

    /*紧急联系人姓名*/
    var contacts_name: String = "",

    /*紧急联系人电话*/
    var contacts_phone_number: String = "",

    /*  注册用户id*/
    var customer_id: Long? = 0L,

    /*  fdt id*/
    var fdtId: String? = "",

    /*  性别 1 男 2 女*/
    var gender: Int? = 0,

    /* 姓名*/
    var customer_name: String? = "",

    /* 患者码*/
    var customer_code: String? = "",

    /* 用户头像*/
    var head_portrait: String? = "",

    /* 证件号码*/
    var id_number: String? = "",

    /* 手机号*/
    var tel_number: String? = "",

    /* 会员证类型*/
    var card_name: String? = "",

    /*会员证照片"*/
    var card_img: String? = "",

    /*会员证生效时间"*/
    var card_start: Date? = null,

    /*会员证过期时间"*/
    var card_end: Date? = null,

    /*会员证过期时间 毫秒"*/
    var card_end_mills: Long? = null,

    /*会员证生效时间 毫秒"*/
    var card_start_mills: Long? = null,

    /* 用户积分*/
    var total_score: Long? = null,

    /* 专家app用户id*/
    var cst_id: Long? = 0,

    /*  IM群组id*/
    var cstIMGroupId: String? = "",

    /* 專家id*/
    var id: Long? = 0L,

    /* 專家id*/
    var friend_id: Long? = 0L,

    /* 是否置頂*/
    var on_top: Long? = 0L,

    /*  显示类型*/
    var show_type: Long = 0,

    /*  备注*/
    var remarks: String? = "",

    /*  屏蔽信息*/
    var block_msg: String? = "",

    /*  显示发送*/
    var show_send: Boolean = false,

    /*  申请原因*/
    var addReason: String? = "",

    /*  专家id*/
    var termId: Long = 0,

    /*  订单id*/
    var orderId: Long = 0,

    /*  组id*/
    var teamId: Long = 0,

    /*  组名*/
    var teamName: String? = "",

    /*  用户id*/
    var customerId: Long = 0,

    /*  显示类型*/
    var showType: Long = 0,

    /*  IM 组id*/
    var groupImId: String? = "",

    var adviser_type_id: String? = "",

    var is_customer_service_doctor: String? = "",

    var department: String? = "",

    var doctor_id: Long? = 0,

    var doctor_name: String? = "",

    var doctor_type: String? = "",

    var email: String? = "",

    var hospital_id: Long? = null,

    var hospital: Hospital? = null,

    var phone_number: String? = "",

    var skill: String? = "",

    var team_role: String? = "",

    var team_leader_flg: Int? = null,

    var title: String? = "",

    var doctor_order: Int? = 0,

    /*   标签*/
    var tags: ArrayList<String>? = null,

    /*  服务时限*/
    var serviceTime: String = "",

    /* 首字母支持*/
    var index_letter: String? = null,

    /* 联系人状态 1 好友 */
    var contractStatus: Int? = null,
) : Serializable {
    // Returns customer_name unless it is null or empty, in which case it returns doctor_name,
    // which may itself be null.
    fun getDisplayName(): String? {
        return if (customer_name.isNullOrEmpty()) doctor_name else customer_name
    }

    // When show_type is 1, a non-empty remarks value wins; otherwise the result is customer_name,
    // or doctor_name when the customer name is null or empty. For example, with show_type 0, an
    // empty customer_name and doctor_name "Li", the result is "Li". Calling toString on a null
    // doctor_name gives the text "null".
    fun getFriendDisplayName(): String {
        return when {
            show_type == 1L -> {
                when {
                    !TextUtils.isEmpty(remarks) -> {
                        remarks.toString()
                    }
                    customer_name.isNullOrEmpty() -> {
                        doctor_name.toString()
                    }
                    else -> {
                        customer_name.toString()
                    }
                }
            }
            customer_name.isNullOrEmpty() -> {
                doctor_name.toString()
            }
            else -> {
                customer_name.toString()
            }
        }
    }

    // Chooses the id by the app-wide role reported by AppVm.isDoctor(), not by this object's
    // fields; getRealId below decides from the fields instead.
    val nowId: Long? get() {
        return if (AppVm.isDoctor()) doctor_id else customer_id
    }

    // Returns doctor_id only when isDoctor() holds; in every other case, including the default
    // both-zero state, it returns customer_id.
    fun getRealId(): Long? {
        return if (isDoctor()) doctor_id else customer_id
    }

    // Maps gender code 1 and 2 to the two labels; 0, null or any other code gives the third label.
    fun getDisplayGender(): String {
        return when (gender) {
            1 -> "男"
            2 -> "女"
            else -> "无"
        }
    }

    // True only when doctor_id is set and customer_id is null; isCustomer is the mirror rule, and
    // both are false when both ids are set or both are null.
    fun isDoctor(): Boolean {
        return doctor_id != null && customer_id == null
    }

    fun isCustomer(): Boolean {
        return doctor_id == null && customer_id != null
    }

    // Returns an empty string when birthday is null; otherwise birthday_mills must be non-null, or
    // the !! throws.
    fun getDisplayAge(): String {
        if (birthday == null) {
            return ""
        }
        // The span with precision 1 is expected as a whole day count ending in 天; after stripping
        // that suffix it is parsed and divided by 365, so 9000天 gives 24. absoluteValue makes the
        // shown age non-negative.
        val dateSpan = TimeUtils.getFitTimeSpan(System.currentTimeMillis(), birthday_mills!!, 1)
        return (dateSpan.replace("天", "").toInt() / 365).absoluteValue.toString()
    }

    fun getDisplayBirthday(): String {
        if (birthday == null) {
            return ""
        }
        // Formats the birthday milliseconds as year-month-day, again gated on birthday rather than
        // on birthday_mills.
        return TimeUtils.millis2String(birthday_mills!!, "yyyy-MM-dd")
    }

    // Only card_end decides whether text is produced, but the date shown comes from
    // card_end_mills, which must then be non-null.
    fun getCardDuration(): String {
        return if (card_end == null) {
            ""
        } else "会员服务有效期至 ${TimeUtils.millis2String(card_end_mills!!, "yyyy.MM.dd")}"
    }

    // Lists every constructor property except contractStatus.
    override fun toString(): String {
        return "User(showService=$showService, showAllDepart=$showAllDepart, showSpecial=$showSpecial, showHealth=$showHealth, showProject=$showProject, isChecked=$isChecked, address_permanent=$address_permanent, customer_mail=$customer_mail, birthday=$birthday, birthday_mills=$birthday_mills, contacts_name=$contacts_name, contacts_phone_number=$contacts_phone_number, customer_id=$customer_id, fdtId=$fdtId, gender=$gender, customer_name=$customer_name, customer_code=$customer_code, head_portrait=$head_portrait, id_number=$id_number, tel_number=$tel_number, card_name=$card_name, card_img=$card_img, card_start=$card_start, card_end=$card_end, card_end_mills=$card_end_mills, card_start_mills=$card_start_mills, total_score=$total_score, cst_id=$cst_id, cstIMGroupId=$cstIMGroupId, id=$id, friend_id=$friend_id, on_top=$on_top, show_type=$show_type, remarks=$remarks, block_msg=$block_msg, show_send=$show_send, addReason=$addReason, termId=$termId, orderId=$orderId, teamId=$teamId, teamName=$teamName, customerId=$customerId, showType=$showType, groupImId=$groupImId, adviser_type_id=$adviser_type_id, is_customer_service_doctor=$is_customer_service_doctor, department=$department, doctor_id=$doctor_id, doctor_name=$doctor_name, doctor_type=$doctor_type, email=$email, hospital_id=$hospital_id, hospital=$hospital, phone_number=$phone_number, skill=$skill, team_role=$team_role, team_leader_flg=$team_leader_flg, title=$title, doctor_order=$doctor_order, tags=$tags, serviceTime=$serviceTime, index_letter=$index_letter)"
    }
}
