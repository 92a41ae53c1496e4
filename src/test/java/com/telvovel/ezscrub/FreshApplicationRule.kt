package com.telvovel.ezscrub

import androidx.lifecycle.ViewModelProvider
import org.junit.rules.ExternalResource

/**
 * Robolectric makes a new Application for each test, but androidx keeps the first one in its
 * shared AndroidViewModelFactory; this drops it so each test's view model gets its own.
 */
class FreshApplicationRule : ExternalResource() {
    override fun before() {
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
    }
}
