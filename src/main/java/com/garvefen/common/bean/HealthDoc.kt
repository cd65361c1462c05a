/*
 * Holds one person's health profile as nullable fields grouped into basic facts, allergies,
 * exposure and medical histories, illness records, hereditary diseases and hobbies, and formats
 * those lists as display text. Each display helper returns an empty string for a null or empty
 * list, and otherwise joins one name per item with "、".
 */
package com.garvefen.common.bean

/**
 * Every parameter is a var defaulting to null, so an instance can be built empty and filled in
 * field by field.
 */
data class HealthDoc(
    /**
     * 基本信息开始
     */
    var name: String? = null,
    var birthday: String? = null,
    var gender: String? = null,
    var category: List<String>? = null,
    var weight: String? = null,
    var bmi: String? = null,
    var height: Float? = null,
    var waistline: Float? = null,
    var yundong_pinlv: String? = null,
    var yundong_shichang: Int? = null,
    var ri_xinyan_liang: Int? = null,
    var ri_yinjiu_liang: Int? = null,
    var salt_uptake: String? = null,
    var daily_staple_food: Int? = null,
    var birth_state: String? = null,
    var marriage_state: String? = null,
    var yangxing_tezheng: String? = null,
    var age: Long? = null,
    var drug_use: List<DrugUserInfo>? = null,
    var tags: ArrayList<String>? = null,
    /**
     * 基本信息结束
     */

    /**
     * 过敏史开始
     */
    var drugAllergy: List<Allergy>? = null,
    var foodAllergy: List<Allergy>? = null,
    var envAllergy: List<Allergy>? = null,
    var mixAllergy: List<Allergy>? = null,
    var otherAllergy: List<Allergy>? = null,
    /**
     * 过敏史结束
     */

    /**
     * 流行病开始
     */
    //暴露史
    var exposeHistory: List<HealthHistory>? = null,

    //既往病史
    var diseaseHistory: List<HealthHistory>? = null,

    //手术外伤史 手术、外伤
    var operationHistory: List<HealthHistory>? = null,

    //手术外伤史 手术、外伤
    var woundHistory: List<HealthHistory>? = null,

    //血液制品
    var bloodHistory: List<HealthHistory>? = null,
    /**
     * 流行病结束
     */

    /**
     * 患病记录开始
     */
    var healthRecords: List<HealthRecord>? = null,
    /**
     * 患病记录结束
     */

    /**
     * 遗传病开始
     */
    var hereditaryDiseases: List<HereditaryDisease>? = null,

    /**
     * 个人爱好开始
     */
    var hobbies: List<Hobby>? = null,

    ) {
    /**
     * Each item must have a non-null anaphylaxis, because the !! throws NullPointerException
     * otherwise; items named "A" and "B" give "A、B".
     */
    fun getDisplayAllergy(allergys: List<Allergy>?): String {
        return if (allergys.isNullOrEmpty()) "" else allergys.joinToString("、") {
            it.anaphylaxis!!
        }
    }

    /**
     * The caller chooses which HealthHistory list to pass, such as diseaseHistory or bloodHistory,
     * and each item needs a non-null disease_name.
     */
    fun getDisplayHistory(historys: List<HealthHistory>?): String {
        return if (historys.isNullOrEmpty()) "" else historys.joinToString("、") {
            it.disease_name!!
        }
    }

    /**
     * Each record needs a non-null record_name.
     */
    fun getDisplayRecord(records: List<HealthRecord>?): String {
        return if (records.isNullOrEmpty()) "" else records.joinToString("、") {
            it.record_name!!
        }
    }

    fun getDisplayHereditaryDisease(hereditaryDiseases: List<HereditaryDisease>?): String {
        return if (hereditaryDiseases.isNullOrEmpty()) "" else hereditaryDiseases.joinToString("、") {
            it.disease_name!!
        }
    }

    /**
     * Reads the hobbies field itself rather than taking an argument; the copy to a mutable list
     * leaves the joined text unchanged.
     */
    fun getDisplayHobby(): String {
        return if (hobbies.isNullOrEmpty()) "" else hobbies?.toMutableList()!!.joinToString("、") {
            it.habits_desc!!
        }
    }

    /**
     * Category strings are joined unchanged, so ["x", "y"] becomes "x、y".
     */
    fun getDisplayCategories(): String {
        return if (category.isNullOrEmpty()) "" else category!!.joinToString("、")
    }
}
