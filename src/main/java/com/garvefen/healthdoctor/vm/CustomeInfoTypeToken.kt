/*
 * Gson type token for an HttpResult wrapping a list of User.
 */
package com.garvefen.healthdoctor.vm

import com.google.gson.reflect.TypeToken
import com.garvefen.common.bean.User

class CustomeInfoTypeToken :
    TypeToken<com.garvefen.common.bean.HttpResult<ArrayList<User>>>()
