/*
 * Checks that the application Robolectric creates from the manifest is an App and is the same
 * object that App.getAppInstance returns.
 */
package com.ixtebex.spanishforkid

import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppTest {
    @Test
    fun applicationFromManifestIsTheInstance() {
        val app = RuntimeEnvironment.getApplication()
        assertTrue(app is App)
        assertSame(app, App.getAppInstance())
    }
}
