/*
 * Gson type token used to parse JSON into an ExtraInfo.
 */
package com.garvefen.common.vm

import com.google.gson.reflect.TypeToken
import com.garvefen.common.im.bean.ExtraInfo

class ChatVMUploadMsgToBeanToken1 : TypeToken<ExtraInfo>()
