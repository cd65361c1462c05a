package com.garvefen.common.bean

/**
 * 健康档案中的一条用药信息（HealthDoc.drug_use；界面不显示其内容）
 */
class DrugUserInfo
