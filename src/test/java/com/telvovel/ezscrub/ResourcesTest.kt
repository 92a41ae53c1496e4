package com.telvovel.ezscrub

import androidx.test.core.app.ApplicationProvider
import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ResourcesTest {

    /** Every id the committed R names resolves to that resource in the built apk. */
    @Test
    fun committedIdsNameTheirResources() {
        val res = ApplicationProvider.getApplicationContext<Context>().resources
        var count = 0
        for (type in R::class.java.declaredClasses) for (f in type.declaredFields) {
            // Style names turn their dots into underscores in R.
            val name = if (type.simpleName == "style") f.name.replace('_', '.') else f.name
            assertEquals("com.telvovel.ezscrub:${type.simpleName}/$name", res.getResourceName(f.getInt(null)))
            count++
        }
        assertEquals(13, count)
    }
}
