package com.garvefen.common.pay

import com.garvefen.common.bean.WxPayDataBean

/**
 * An implementation sends one payment request built from WxPayDataBean fields.
 */
interface PayMethod {


    /**
     * 支付接口
     * @param it 支付数据
     */
    fun pay(
        it: WxPayDataBean
    )
}
