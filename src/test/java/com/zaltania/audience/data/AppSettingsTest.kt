package com.zaltania.audience.data

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppSettingsTest {
    @Test
    fun `stored values out of range are clamped on load`() {
        val context = RuntimeEnvironment.getApplication()
        AppSettings("x".repeat(100), 45, 500, 0, 90f, 1f).save(context)
        assertEquals(AppSettings("x".repeat(80), 0, 90, 1, 60f, 5f), AppSettings.load(context))
    }
}
