/*
 * Captures the User type as a Gson TypeToken for JSON parsing.
 */
package com.garvefen.common.vm

import com.google.gson.reflect.TypeToken
import com.garvefen.common.bean.User

class UserTypeToken: TypeToken<User>()
