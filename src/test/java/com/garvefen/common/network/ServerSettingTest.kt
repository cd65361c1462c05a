package com.garvefen.common.network

import android.os.Looper
import com.garvefen.common.network.model.RequestResult
import com.garvefen.healthdoctor.home.bean.Banner
import com.garvefen.healthdoctor.home.service.HomeService
import com.garvefen.standin.BackendStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.net.ServerSocket

/**
 * With healthapp.server set, a service of HttpClientManager on CxHealthkUrl.DOMAIN reaches the backend stand-in, and
 * the app's converter and LiveData adapter hand on the envelope it answers.
 */
@RunWith(RobolectricTestRunner::class)
class ServerSettingTest {
    private val standIn = BackendStandIn()

    companion object {
        private var port = 0

        @BeforeClass
        @JvmStatic
        fun pointAppAtStandIn() {
            port = ServerSocket(0).use { it.localPort }
            System.setProperty("healthapp.server", "http://127.0.0.1:$port")
        }
    }

    @After
    fun tearDown() {
        standIn.stop()
    }

    @Test
    fun retrofitServiceReachesTheStandInAndParsesItsAnswer() {
        standIn.start(mapOf("POST /api/banner/list_v1_4" to listOf(mapOf("id" to 3, "bannerTitle" to "Welcome"))), port)
        var result: RequestResult<List<Banner>>? = null
        HttpClientManager.instance.createService(HomeService::class.java).getBanners(2).observeForever { result = it }
        repeat(250) {
            if (result == null) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(20)
            }
        }
        assertEquals(0, result!!.code)
        assertEquals("Welcome", result!!.data[0].bannerTitle)
        assertEquals(3, result!!.data[0].id)
        assertEquals(listOf("2"), standIn.requests.single { it.path == "/api/banner/list_v1_4" }.form["displayPosition"])
    }
}
