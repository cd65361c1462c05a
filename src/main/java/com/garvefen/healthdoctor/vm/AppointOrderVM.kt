/*
 * Keeps the appointment order state for the doctor side. Each public method starts one request
 * with launchAndSmartPost on its own StateLiveData field. Screens get the result by observing that
 * field, since no method returns a value. The nested data classes are the shapes those fields
 * carry: MData and Msg split orders and counts into confirm, exec and finish groups, and Info is
 * one order with its Materials. The methods share no state beyond their own fields.
 */
package com.garvefen.healthdoctor.vm

import androidx.lifecycle.ViewModel
import com.garvefen.common.androidktx.livedata.StateLiveData
import com.garvefen.common.bean.User

class AppointOrderVM :ViewModel() {
    var appointOrderData = StateLiveData<MData>()
    private var appointOrderTypeData = StateLiveData<ArrayList<Info>>()
    var customeInfo = StateLiveData<ArrayList<User>>()
    var appointConfig = StateLiveData<AppointConfig>()
    var sendReasonState =StateLiveData<Any>()
    var orderMsgCnt =StateLiveData<Msg>()   // 需要处理的请求数
    private var canASK =StateLiveData<Any>() //是否可以咨询
    private var confirmAsk =StateLiveData<Any>() //确认咨询、取消咨询
    var summaryComplete =StateLiveData<Any>() //辨证完成
    var summaryData =StateLiveData<ArrayList<SummaryData>>() //辨证返回的数据

    /**
     * One call fills all three order groups at once as a single MData. getAppointOrderTypeData
     * instead fetches one status list into its own private field.
     */
    fun getAppointOrderData(doctorId: Long) {
        appointOrderData.launchAndSmartPost { fetchAppointOrderData(doctorId) }
    }
    fun getAppointOrderTypeData(doctorId: Long,status:String) {
        appointOrderTypeData.launchAndSmartPost { fetchAppointOrderTypeData(doctorId,status) }
    }
    /**
     * The map of string pairs is passed unchanged to fetchCustomeInfo, and the resulting User list
     * is posted to customeInfo.
     */
    fun getCustomeInfo(map: Map<String,String>) {
        customeInfo.launchAndSmartPost { fetchCustomeInfo(map) }
    }
    fun getAppointConfig_2() {
        appointConfig.launchAndSmartPost { fetchAppointConfig() }
    }
      fun sendReason(appoint_id: Long,doctor_id: Long,id:Long,summary_text:String) {
          // The map mixes Long and String values, so its type is Map<String, Any>. These keys are
          // the field names given to sendReasonRequest.
          val  map=mapOf("appoint_id" to appoint_id,"doctor_id" to doctor_id,"id" to id,"summary_text" to summary_text)
          sendReasonState.launchAndSmartPost { sendReasonRequest(map,this@AppointOrderVM) }
      }
     fun getOrderMsgCnt(doctor_id: Long) {
         orderMsgCnt.launchAndSmartPost { fetchOrderMsgCnt(doctor_id) }
     }
     fun sendCanAsk(appoint_id:Long,doctor_id:Long,id:Long) {
         canASK.launchAndSmartPost { sendCanAskRequest(appoint_id,doctor_id,id) }
     }
     /**
      * Sends p as one "key=value&key=value" string, in the map's iteration order. p must hold at
      * least one entry, because on an empty map the end index is -1 and substring throws. Null
      * values are written as the text "null", so {appoint_id=5, note=null} gives
      * "appoint_id=5&note=null".
      */
     fun sendConfirmAsk(p:Map<String,Any?>) {
         val result: StringBuilder = StringBuilder()
        // Each entry ends with "&", so {a=1, b=2} builds "a=1&b=2&" before the trim below.
        p.forEach {
            result.append(it.key)
                    .append("=")
                    .append(it.value)
                    .append("&")
        }
         // drop the trailing "&"
         val params = result.substring(0, result.length - 1)
         confirmAsk.launchAndSmartPost { sendConfirmAskRequest(params) }
     }
     /**
      * Unlike sendConfirmAsk, p is handed on as a map and is not turned into a query string.
      */
     fun sendSummaryComplete(p:Map<String,Any?>) {
         summaryComplete.launchAndSmartPost { sendSummaryCompleteRequest(p) }
     }

     fun getSummaryData(appoint_id:Long) {
         summaryData.launchAndSmartPost { fetchSummaryData(appoint_id) }
     }

    /**
     * Every field is nullable with a null default, so fields the response leaves out stay null.
     * canAskClicked is the only non-null field, and it starts as false.
     */
    data class Info(
        var address: String?=null,
        var appoint_id: Long?=null,
        var attention: String?=null,
        var create_time: String?=null,
        var customer_id: Long?=null,
        var customer_need: String?=null,
        var department: String?=null,
        var doctor_id: Long?=null,
        var doctor_infos: String?=null,
        var  doctor_title: String?=null,
        var file_urls: String?=null,
        var from_time: String?=null,
        var from_time_mills: Long?=null,
        var hospital_name: String?=null,
        var id: Long?=null,
        var is_remind: Int?=null,
        var service_status: Int?=null,
        var special_service_id: Int?=null,
        var status: Int?=null,
        var statusStr:String?=null,
        var summary: String?=null,
        var title: String?=null,
        var to_time: String?=null,
        var to_time_mills: Long?=null,
        var update_time: String?=null,
        var canAskClicked : Boolean =false,
        var fdt_id:Long?=null,
        var im_group_id: Long?=null,
        var materials: ArrayList<Materials>?=null
    )
    data class Materials(
        var account_id: Int?=null,
        var account_name: String?=null,
        var account_type: Int?=null,
        var appoint_id: Int?=null,
        var create_time: String?=null,
        var customer_code: String?=null,
        var file_name: String?=null,
        var file_source: Int?=null,
        var file_status: Int?=null,
        var file_url: String?=null,
        var id: Int?=null,
        var pub_time: Long?=null,
        var tags: String?=null,
        var update_time: String?=null,
        var upload_date: String?=null
    )
    /**
     * Both reason lists may be null, so read them with a null check.
     */
    data class AppointConfig(
            var refuses_reason: ArrayList<String>?=null,
            var un_finish_reason: ArrayList<String>?=null
    )

    /**
     * Counts start at 0 and use the same three group names as MData, one count per group.
     */
    data class Msg(
        var confirm:Int=0,
        var exec:Int=0,
        var finish:Int=0
    )

    /**
     * The text and audio parts are separate nullable fields, so an entry may hold either part,
     * both, or neither.
     */
    data class SummaryData(
        var doctor_id: Long?=null,
        var summary_text: String?=null,
        var summary_audio:String?=null,
        var summary_audio_duration: Int?=null
    )

    data class MData(
        var confirm:ArrayList<Info>?=null,
        var exec:ArrayList<Info>?=null,
        var finish:ArrayList<Info>?=null
    )

}
