/*
 * Gson type token that captures ExtraInfo as a generic type.
 */
package com.garvefen.common.adapter

import com.google.gson.reflect.TypeToken
import com.garvefen.common.im.bean.ExtraInfo

class ExtraInfoTypeToken : TypeToken<ExtraInfo>()
