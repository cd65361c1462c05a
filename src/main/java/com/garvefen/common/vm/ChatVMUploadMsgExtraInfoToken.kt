/*
 * An anonymous-free `TypeToken` subclass that gives Gson `ExtraInfo` as its target type.
 */
package com.garvefen.common.vm

import com.google.gson.reflect.TypeToken
import com.garvefen.common.bean.ExtraInfo

class ChatVMUploadMsgExtraInfoToken : TypeToken<ExtraInfo>()
