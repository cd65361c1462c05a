/*
 * Sends a HomeService.getBanners call, made through HttpClientManager.instance, to the server set
 * up by serve(). It checks the RequestResult that LiveData delivers and the form the server
 * recorded.
 */
package com.garvefen.common.network

import android.os.Looper
import com.garvefen.common.network.model.RequestResult
import com.garvefen.healthdoctor.home.bean.Banner
import com.garvefen.healthdoctor.home.service.HomeService
import com.garvefen.standin.StandInTest
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * With healthapp.server set, a service of HttpClientManager on CxHealthkUrl.DOMAIN reaches the backend stand-in, and
 * the app's converter and LiveData adapter hand on the envelope it answers.
 */
@RunWith(RobolectricTestRunner::class)
class ServerSettingTest : StandInTest() {
    @Test
    fun retrofitServiceReachesTheStandInAndParsesItsAnswer() {
        // serve maps a "METHOD path" key to the data answered there, here one banner.
        serve(mapOf("POST /api/banner/list_v1_4" to listOf(mapOf("id" to 3, "bannerTitle" to "Welcome"))))
        var result: RequestResult<List<Banner>>? = null
        HttpClientManager.instance.createService(HomeService::class.java).getBanners(2).observeForever { result = it }
        // The answer reaches the observer through the paused main looper, so each round idles the
        // looper and sleeps 20 ms, up to 250 rounds, until result is set.
        repeat(250) {
            if (result == null) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(20)
            }
        }
        assertEquals(0, result!!.code)
        assertEquals("Welcome", result!!.data[0].bannerTitle)
        assertEquals(3, result!!.data[0].id)
        // The argument 2 is sent as a form field, so the server records it as the string "2".
        assertEquals(listOf("2"), standIn.requests.single { it.path == "/api/banner/list_v1_4" }.form["displayPosition"])
    }
}
