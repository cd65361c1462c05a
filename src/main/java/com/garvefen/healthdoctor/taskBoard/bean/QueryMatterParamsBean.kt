package com.garvefen.healthdoctor.taskBoard.bean

/**
 * Defaults ask for page one of ten rows, queried by creator; each creation-time bound is held both
 * as text and as a Long.
 */
data class QueryMatterParamsBean(
    var createBy: Int?=null,//创建者id
    var createEndLongTime: Long? = null,
    var createEndTime:String?="",//创建时间结束时间
    var createStartLongTime: Long? = null,
    var createStartTime:String?="",//创建时间开始时间
    var demandCustomerPhone:String="",//需求客户电话
    var matterName:String="",//事件名称	string	查询事件名称
    var page:Int=1,
    var pageSize:Int=10,
    var queryType:Int=1,// 查询类型：1-创建人员，2-需求客户，3-服务客户	int
    var serviceCustomerPhone:String?="",//服务客户电话
    var state:Int?=null,//任务状态;0：待定义，1：待执行，2：服务中，3：已关闭，4：已办结	int	服务状态
    var createByName:String?=null//	string	创建者名称，创建人员查询条件必填
)
