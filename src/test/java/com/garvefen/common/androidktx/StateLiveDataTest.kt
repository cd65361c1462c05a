/*
 * Checks how StateLiveData's state follows a launched job. run records every state the observer
 * sees, starting with the initial Idle, then joins the job and drains the main looper so posted
 * values arrive before the assertions. The second test drives postError and clearState by hand.
 */
package com.garvefen.common.androidktx

import android.app.Application
import android.os.Looper
import com.garvefen.common.androidktx.livedata.StateLiveData
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf

/**
 * launchAndSmartPost maps the block's result to a state, and errMsg carries a failure's message.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class StateLiveDataTest {

    private fun <T> run(block: suspend () -> T?): Pair<StateLiveData<T>, List<StateLiveData.State>> {
        val data = StateLiveData<T>()
        val seen = arrayListOf<StateLiveData.State>()
        // observeForever delivers the current Idle at once, which is why each expected list starts
        // with Idle.
        data.state.observeForever { seen.add(it) }
        val job = data.launchAndSmartPost { block() }
        runBlocking { job.join() }
        // State changes are posted to the main thread, and idling delivers them to the observer.
        shadowOf(Looper.getMainLooper()).idle()
        return data to seen
    }

    @Test
    fun resultDecidesTheState() {
        val (value, valueStates) = run { "ok" }
        assertEquals(listOf(StateLiveData.State.Idle, StateLiveData.State.Loading, StateLiveData.State.Success), valueStates)
        assertEquals("ok", value.value)

        val (empty, emptyStates) = run { arrayListOf<String>() }
        // An empty list is kept as the value but reported as Empty, not Success.
        assertEquals(StateLiveData.State.Empty, emptyStates.last())
        assertEquals(0, empty.value!!.size)

        val (none, noneStates) = run<String> { null }
        // A null result counts as Error and leaves the value null.
        assertEquals(StateLiveData.State.Error, noneStates.last())
        assertNull(none.value)

        val (_, thrownStates) = run<String> { throw IllegalStateException("parse") }
        // A thrown exception also ends in Error, and it does not escape from run.
        assertEquals(StateLiveData.State.Error, thrownStates.last())
    }

    @Test
    fun errorCarriesItsMessageAndClearStateGoesBackToIdle() {
        val data = StateLiveData<Any>()
        assertEquals(StateLiveData.State.Idle, data.state.value)

        data.errMsg = "验证码错误"
        data.postError()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(StateLiveData.State.Error, data.state.value)
        assertEquals("验证码错误", data.errMsg)

        data.clearState()
        // No idle is needed here, so clearState sets Idle synchronously.
        assertEquals(StateLiveData.State.Idle, data.state.value)
    }
}
