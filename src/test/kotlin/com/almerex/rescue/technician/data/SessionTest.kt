/*
 * Checks token refresh against the test backend. One test expires access tokens and expects a
 * profile call to refresh and succeed, then reads the saved tokens back through a new TokenStore.
 * The other test makes every new token expire at once and expects the retry's 401 to reach the
 * caller.
 */
package com.almerex.rescue.technician.data

import com.almerex.rescue.technician.TestBackend
import com.almerex.rescue.technician.core.ServiceLocator
import com.almerex.rescue.technician.data.local.TokenStore
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import retrofit2.HttpException

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h800dp-xhdpi")
class SessionTest {
    private val stub = TestBackend.stub
    /**
     * These are getters, so each use reads the current instance from ServiceLocator instead of one
     * captured when the test object was built.
     */
    private val session get() = ServiceLocator.session
    private val repo get() = ServiceLocator.repository

    @Test
    fun expiredTokenIsRefreshedAndTheCallRetriedAndTokensSurviveARestart() {
        TestBackend.signIn()
        val old = session.token
        stub.expireAccessTokens()
        assertEquals("tech01", runBlocking { repo.refreshProfile() }.getOrThrow().username)
        // A changed token shows the call went through the refresh path rather than reusing the old
        // token.
        assertNotEquals(old, session.token)

        // A restart: a new store reads the saved tokens back.
        val restarted = TokenStore(RuntimeEnvironment.getApplication())
        // hydrate loads the persisted tokens into the fresh store; matching the live session shows
        // the refreshed pair was written out.
        runBlocking { restarted.hydrate() }
        assertEquals(session.token, restarted.token)
        assertEquals(session.refreshToken, restarted.refreshToken)
    }

    @Test
    fun aRetryThatGets401AgainEndsThereWithoutAnotherRefresh() {
        TestBackend.signIn()
        // Tokens issued now are born expired, so the refreshed token's retry gets 401 as well.
        stub.accessTokenTtlMs = 0
        try {
            stub.expireAccessTokens()
            // The failure is taken from the Result instead of thrown, so its type and code can be
            // checked.
            val error = runBlocking { repo.myStats() }.exceptionOrNull()
            // A refresh loop would end in OkHttp's "too many follow-up requests" instead.
            assertEquals(401, (error as HttpException).code())
        } finally {
            // Runs in finally so later tests get the normal TTL and a valid session even when the
            // assertion fails.
            stub.accessTokenTtlMs = 5 * 60_000L
            TestBackend.signIn()
        }
    }
}
