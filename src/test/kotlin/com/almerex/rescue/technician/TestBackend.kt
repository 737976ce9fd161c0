package com.almerex.rescue.technician

import com.almerex.rescue.stub.StubBackend
import com.almerex.rescue.technician.core.ServiceLocator
import java.net.URI
import kotlinx.coroutines.runBlocking

/**
 * The backend stand-in that every test talks to, started once on the port that the surefire
 * settings point `almerex.api.base` at, and the session steps that tests begin with.
 */
object TestBackend {
    val port: Int = URI(System.getProperty("almerex.api.base")).port

    val stub: StubBackend by lazy { StubBackend().start(port) }

    /**
     * Puts the stand-in back to its seed, then logs the account in through the app's repository
     * (the app's own session store).
     */
    fun signIn(username: String = "tech01", password: String = "123456") {
        stub.reset()
        runBlocking { ServiceLocator.repository.login(username, password).getOrThrow() }
    }

    /** Clears the app's session, as a logout does on the device. */
    fun signOut() {
        runBlocking { ServiceLocator.session.clear() }
    }
}
