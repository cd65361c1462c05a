/*
 * Gson type token that captures NewExtraInfo as a generic type.
 */
package com.garvefen.common.adapter

import com.google.gson.reflect.TypeToken
import com.garvefen.common.im.bean.NewExtraInfo

class NewExtraInfoTypeToken : TypeToken<NewExtraInfo>()
