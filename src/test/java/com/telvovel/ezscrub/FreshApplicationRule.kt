package com.telvovel.ezscrub

import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider
import org.junit.rules.ExternalResource

/**
 * Robolectric makes a new Application, with its own data folder, for each test, but androidx
 * keeps the first one in its shared AndroidViewModelFactory and FileProvider keeps the first
 * folders; this drops both so each test's app uses its own.
 */
class FreshApplicationRule : ExternalResource() {
    override fun before() {
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
    }
}
