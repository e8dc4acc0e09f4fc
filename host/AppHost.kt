// The host's part (not app code): what the device gives the app before it starts. Used by the start
// (AppStart) and by the tests.
package fr.pelnerex.host

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import fr.pelnerex.app.ApiClient
import fr.pelnerex.app.TokenStore
import fr.pelnerex.stub.FakeAndroidKeyStoreProvider
import fr.pelnerex.stub.StubBackend
import kotlinx.coroutines.runBlocking

object AppHost {
    /**
     * Installs the keystore stand-in, starts the stub backend on 127.0.0.1 ([port] 0: any free port)
     * and points the app at it through the `pelnerex.backend` property.
     */
    fun start(port: Int = 0): StubBackend {
        FakeAndroidKeyStoreProvider.install()
        val stub = StubBackend(port).start()
        System.setProperty("pelnerex.backend", stub.url)
        return stub
    }

    /** A session stored on the device, as a previous sign-in through the app leaves it. */
    fun storeSession(email: String, password: String) {
        val app = ApplicationProvider.getApplicationContext<Application>()
        runBlocking { ApiClient(TokenStore(app)).login(email, password) }
    }
}
