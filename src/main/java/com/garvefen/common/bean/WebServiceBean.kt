/*
 * Immutable pair of a commodity id and a commodity type, compared by value.
 */
package com.garvefen.common.bean

data class WebServiceBean(val commodityId:Int,val commodityType:Int)
