/*
 * Subclassing TypeToken captures ExtraInfo as a runtime type that Gson can read.
 */
package com.garvefen.common.im.adapter

import com.google.gson.reflect.TypeToken
import com.garvefen.common.im.bean.ExtraInfo

class ExtraInfoTypeToken : TypeToken<ExtraInfo>()
