/*
 * A Gson TypeToken subclass that preserves the HttpResult<List<Subject>> generic type for parsing.
 */
package com.garvefen.common.vm

import com.google.gson.reflect.TypeToken
import com.garvefen.common.bean.HttpResult
import com.garvefen.common.bean.Subject

class SubSubjectResultType : TypeToken<HttpResult<List<Subject>>>()
