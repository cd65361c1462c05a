/*
 * Supplies the doctor app's AppProxy hooks. enterLogin opens LoginActivity from the application
 * context and then finishes every other activity. getMemberList returns a copy of the member list
 * cached in DoctorVM, choosing the service list or the regular list. enterMain and
 * showNeedRenewDialog have empty bodies.
 */
package com.garvefen.healthdoctor

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper

import com.blankj.utilcode.util.ActivityUtils
import com.garvefen.common.App
import com.garvefen.common.AppProxy
import com.garvefen.common.androidktx.core.toBundle
import com.garvefen.common.im.bean.ImMemberInfo
import com.garvefen.healthdoctor.act.LoginActivity
import com.garvefen.healthdoctor.vm.DoctorVM

class DoctorAppProxy:AppProxy {
    val mHandler= Handler(Looper.getMainLooper())
    override fun enterLogin(is_show_logout: Int) {
        val context = App.context
        val intent = Intent(context, LoginActivity::class.java)
        // The start comes from the application context, not an activity, so Android requires a new
        // task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // Passes is_show_logout to LoginActivity as a bundle extra of the same name.
        intent.putExtras(arrayOf<Pair<String, Any?>>("is_show_logout" to is_show_logout).toBundle()!!)
        context.startActivity(intent)
        ActivityUtils.finishOtherActivities(LoginActivity::class.java, true)


    }

    override fun enterMain(context: Context, bundle: Array<Pair<String, Any>>?) {

    }
    /*获取所有成员*/
    override fun getMemberList(isService: Boolean): ArrayList<ImMemberInfo> {
        val list= arrayListOf<ImMemberInfo>()
        run {
            // isService true reads memberServiceSimpleList, false reads memberSimpleList.
            if(isService){
               if(DoctorVM.memberServiceSimpleList.value?.data != null){
                   list.addAll(DoctorVM.memberServiceSimpleList.value?.data as ArrayList<ImMemberInfo>)
               }
            }else{
                if(DoctorVM.memberSimpleList.value?.data != null){
                    list.addAll(DoctorVM.memberSimpleList.value?.data as ArrayList<ImMemberInfo>)
                }
            }

        }
        return list
    }

    override fun showNeedRenewDialog() {
    }

}
