/*
 * Singleton payment entry: initPayType chooses a PayMethod by type code and pay forwards data to
 * it, so pay does nothing until initPayType has set one.
 */
package com.garvefen.common.pay

import android.content.Context
import com.garvefen.common.bean.WxPayDataBean

class PayManager(var context: Context) {

    /**
    [initPayType]不同的支付方式注册不同的 [PayMethod] ，通过使用[pay]，发起相应的支付
    与[PayMethod] Interface 配合使用，目前仅有微信支付实现[WxPayImpl]
     */
    var payMethod: PayMethod? = null

    private object SingletonHolder {
        @Volatile
        private var instance: PayManager? = null

        fun getInstance(context: Context): PayManager {
            return instance ?: synchronized(this) {
                // Double-checked locking on the volatile field; only the application context is
                // kept, and the context passed on later calls is ignored.
                instance ?: PayManager(context.applicationContext).also { instance = it }
            }
        }
    }

    companion object {
        fun getInstance(context: Context): PayManager {
            return SingletonHolder.getInstance(context)
        }

        const val WX_PAY_TYPE = 1
        const val ALI_PAY_TYPE = 2
    }


    fun initPayType(type: Int): PayManager {
        // Only WX_PAY_TYPE is handled; any other code leaves payMethod as it is, and an existing
        // WxPayImpl is kept rather than rebuilt.
        if (type == PayManager.WX_PAY_TYPE) {
            if (payMethod is WxPayImpl) {
                return this
            }
            payMethod = WxPayImpl(context = context)
        }
        return this
    }

    /**
     * 支付接口
     * @param it 支付数据
     */
    fun pay(
        it: WxPayDataBean,
    ) {
        payMethod?.pay(it)
    }
}
