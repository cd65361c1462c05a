/*
 * Holds one set of configuration values: agreement and protocol text, an optional nested Config,
 * TabBar entries and two lists of reason strings; every property defaults to empty or null, so a
 * no-argument instance is valid.
 */
package com.garvefen.common.bean

/**
 * Because the lists are mutable, copy() shares them with the original, so changing a list on a
 * copy also changes it on the source.
 */
data class ConfigInfo(
    var cancellationAgreement: String = "",
    var config: Config? = null,
    var material_upload_protocol: String = "",
    var material_upload_protocol_customer_my: String = "",
    var material_upload_protocol_customer_order: String = "",
    var privacyAgreement: String = "",
    var protocol_privacy_policy: String = "",
    var protocol_privacy_policy_customer: String = "",
    var protocol_privacy_policy_doctor: String = "",
    var protocol_user_agreement: String = "",
    var refuses_reason: MutableList<String> = mutableListOf(),
    var tabBarList: MutableList<TabBar> = mutableListOf(),
    var un_finish_reason: MutableList<String> = mutableListOf(),
    var uploadAgreement: String = "",
    var useAgreement: String = "",
    var findH5: String = "",
    var applyCardInfo: String = ""

)
