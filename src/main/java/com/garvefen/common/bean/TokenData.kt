/*
 * Wraps a single replaceable TokenResult under the property data.
 */
package com.garvefen.common.bean

data class TokenData(var data: TokenResult)
