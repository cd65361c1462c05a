/*
 * Subclassing `TypeToken` keeps `ExtraInfo` available as Gson's target type at runtime.
 */
package com.garvefen.common.vm

import com.google.gson.reflect.TypeToken
import com.garvefen.common.bean.ExtraInfo

class ChatVMInitChatData7ExtraInfoToken : TypeToken<ExtraInfo>()
