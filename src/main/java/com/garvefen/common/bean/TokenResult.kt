/*
 * Holds four mutable strings, each empty by default, as a Serializable value.
 */
package com.garvefen.common.bean

import java.io.Serializable

data class TokenResult(var token: String = "", var imToken: String = "", var servicePackageId: String = "", var openId: String = "") : Serializable
