/*
 * Fetches a paged, filtered list of users from "doctor/list/select", plus department and location
 * trees. load() posts the current page and filter fields, merges the returned records into the
 * inherited listData, and updates hasMore. The two tree methods each load a list into their own
 * StateLiveData, using an empty list when the response has no data.
 */
package com.garvefen.common.vm

import com.garvefen.common.androidktx.livedata.StateLiveData
import com.garvefen.common.androidktx.okhttp.get
import com.garvefen.common.androidktx.okhttp.http
import com.garvefen.common.androidktx.okhttp.post
import com.garvefen.common.bean.AllListData
import com.garvefen.common.bean.HttpResult
import com.garvefen.common.bean.ListWrapper
import com.garvefen.common.bean.User
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class FdtSearchVM : ListVM<User>() {
    /**
     * load() reads these filter fields when it builds its request, so set them before calling it.
     */
    var type: String = "1"
    var department: String = ""
    var location: String = ""
    var title: String = ""
    var search: String = ""
    var departmentTree: StateLiveData<ArrayList<AllListData>> = StateLiveData()
    var locationTree: StateLiveData<ArrayList<AllListData>> = StateLiveData()

    override fun load() {
        GlobalScope.launch {
            val wrapper = "doctor/list/select".http()
                    .params("page" to page, "type" to type,"department" to department,"location" to location,"title" to title,"search" to search)
                    .post<HttpResult<ListWrapper<User>>>()
                    .await()
            // A null response or null data skips this block and posts an error instead.
            wrapper?.data?.apply {
                val curValue = listData.value
                // On page 1 the earlier rows are cleared, so a new search replaces the list
                // instead of adding to it.
                if (page == 1) {
                    curValue?.clear()
                }
                // An empty page posts the empty state even when earlier pages already loaded rows.
                if(records.isNullOrEmpty()){
                    listData.postEmpty()
                }else{
                    curValue!!.addAll(this.records)
                    listData.postValueAndSuccess(curValue)
                }
                // hasMore stays true while page < pages, so with pages = 3, loading page 3
                // reports no more.
                hasMore = (page < this.pages)
            } ?: listData.postError()
        }
    }
    fun getDepartmentTree(){
        departmentTree.launchAndSmartPost{
            "department/tree".http()
                .get<HttpResult<ArrayList<AllListData>>>()
                .await()?.data
                ?: arrayListOf()
        }
    }
    fun getlocationTree(){
        locationTree.launchAndSmartPost{
            "location/tree".http()
                .get<HttpResult<ArrayList<AllListData>>>()
                .await()?.data
                ?: arrayListOf()
        }

    }
}
