/*
 * Gson TypeToken subclass that keeps the HttpResult<List<Subject>> generics available for
 * deserialization.
 */
package com.garvefen.common.vm

import com.google.gson.reflect.TypeToken
import com.garvefen.common.bean.HttpResult
import com.garvefen.common.bean.Subject

class SubSubjectToken : TypeToken<HttpResult<List<Subject>>>()
