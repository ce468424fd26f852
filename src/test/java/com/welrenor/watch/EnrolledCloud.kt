package com.welrenor.watch

import com.welrenor.stubs.AndroidKeyStoreStandIn
import com.welrenor.stubs.CloudStandIn

/** A watch enrolled on the cloud stand-in as AccountActivity leaves it; [stop] undoes it for the next test. */
object EnrolledCloud {
    fun start(app: WatchApp): CloudStandIn {
        AndroidKeyStoreStandIn.install()
        val cloud = CloudStandIn().start()
        // The new account gets its own outbox, as after a binding.
        app.configStore.enroll(cloud.bind(), consent = true)
        app.resetAccount()
        return cloud
    }

    fun stop(app: WatchApp, cloud: CloudStandIn) {
        cloud.stop()
        // Status is process-wide and Robolectric keeps the process between tests.
        app.configStore.clearAccount()
        app.resetAccount()
    }
}
