/*
 * The Application that Robolectric starts for the tests and the start (robolectric.properties):
 * it installs the stand-ins for the device's keystore and media framework before MainActivity runs.
 * The app itself declares no Application class.
 */
package com.elvidor.studio.stubs

import android.app.Application

class DeviceStubsApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        StubKeyStore.install()
        StubMedia.install()
    }
}
