/*
 * Gson type token that carries the full generic type HttpResult<ArrayList<HomeImg>> for parsing
 * HomeImg list replies.
 */
package com.garvefen.common.vm

import com.google.gson.reflect.TypeToken
import com.garvefen.common.bean.HomeImg
import com.garvefen.common.bean.HttpResult
import java.util.ArrayList

class HomeImgResultType : TypeToken<HttpResult<ArrayList<HomeImg>>>()
