/*
 * Captures the ConfigCode type as a Gson TypeToken for JSON parsing.
 */
package com.garvefen.common.vm

import com.google.gson.reflect.TypeToken
import com.garvefen.common.bean.ConfigCode

class ConfigCodeTypeToken: TypeToken<ConfigCode>()
