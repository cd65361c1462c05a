/*
 * Captures HttpResult<ArrayList<Remind>> as a TypeToken so Gson keeps the generic element type.
 */
package com.garvefen.common.vm

import com.google.gson.reflect.TypeToken
import com.garvefen.common.bean.HttpResult
import com.garvefen.common.bean.Remind

private class AppVmGetRemindProjectDataType : TypeToken<HttpResult<ArrayList<Remind>>>()
