package com.garvefen.healthdoctor.vm

import com.garvefen.common.androidktx.okhttp.http
import com.garvefen.common.androidktx.okhttp.post
import com.garvefen.common.bean.Fdt
import com.garvefen.common.bean.HttpResult
import com.garvefen.common.bean.ListWrapper
import com.garvefen.common.vm.ListVM
import kotlinx.coroutines.launch
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers

class FdtListVM : ListVM<Fdt>() {
    var isService = false
    var doctor_id: Long = -1
    override fun load() {
        var url = ""
        // isService switches to the customer list endpoint.
        url = if (isService) {
            "cst/list"
        } else {
            "fdt/list"
        }
        viewModelScope.launch(Dispatchers.Default) {
            val result = http(url).params(
                "page" to page,
                "doctor_id" to doctor_id
            ).post<HttpResult<ListWrapper<Fdt>>>().await()?.data
            result?.run {
                val list = listData.value
                // Page 1 replaces the accumulated rows; later pages append to them.
                if (page == 1) list?.clear()
                if (!records.isNullOrEmpty()) {
                    list!!.addAll(result.records!!)
                    listData.postValueAndSuccess(list)
                } else listData.postEmpty()
                // page is compared to the total page count, so page 3 of 3 leaves hasMore false.
                hasMore = page < pages
            } ?: run {
                if (page > 1) page--
                listData.postError()
            }
        }
    }
}
