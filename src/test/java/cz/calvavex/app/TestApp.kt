package cz.calvavex.app

import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper

/**
 * The app as the tests start it: App with WorkManager's test driver, so the work App queues runs only when a test
 * drives it and never writes into a later test's data from a background thread.
 */
class TestApp : App() {
    override fun onCreate() {
        // This runs before super.onCreate(), so anything App queues there already uses the
        // synchronous test executor.
        WorkManagerTestInitHelper.initializeTestWorkManager(this, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        super.onCreate()
    }
}
