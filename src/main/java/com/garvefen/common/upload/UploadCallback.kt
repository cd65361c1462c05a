/*
 * Declares the listener that receives upload progress and final results.
 */
package com.garvefen.common.upload

import com.garvefen.common.bean.Material

interface UploadCallback{
    fun uploadFinish(isSuccess:Boolean, material:Material?)

    fun uploadProcess(percent:Float)
}
