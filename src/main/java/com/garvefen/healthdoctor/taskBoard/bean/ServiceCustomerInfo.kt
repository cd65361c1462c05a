package com.garvefen.healthdoctor.taskBoard.bean

/**
 * Every field is nullable and defaulted, so it builds with no arguments.
 */
data class ServiceCustomerInfo(
    var contactsPhoneNumber:String?="",//联系人电话	客户联系人电话
    var customerName:String?="",//客户名称	客户名称
    var gender:Int?=null,//性别；0男;1女	int
    var locationId:Int?=null,//	int	设备用户地址位置ID
    var locationName:String?="",//设备用户所在地点	设备用户地址
    var telNumber:String?="",//	string	根账号的联系方式，包括国家代码
    var headPortrait:String?="",
)
