/*
 * Tests the error helpers: AuthInterceptor running against two MockWebServers, orThrow on failed
 * Retrofit responses, and the readable, isUnauthorized and isUnreachable mappings from exceptions
 * to user text. failed wraps a body in a JSON-typed Response.error, so each helper sees the kind
 * of error body mobd sends.
 */
package com.renralio.mob.data

import java.io.IOException
import java.net.ConnectException
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.ResponseBody.Companion.toResponseBody
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import retrofit2.HttpException
import retrofit2.Response

class ErrorsTest {
    private fun failed(code: Int, body: String): Response<Unit> =
        Response.error(code, body.toResponseBody("application/json".toMediaType()))

    @Test fun authInterceptorSendsTokenOnlyToItsOriginAndTurns401IntoUnauthorized() {
        MockWebServer().use { own ->
            MockWebServer().use { other ->
                val client = OkHttpClient.Builder().addInterceptor(AuthInterceptor(own.url("/"), "t0k")).build()
                // Each server hands out its queued replies in order: own answers the first call
                // with "ok" and the third with 401.
                own.enqueue(MockResponse().setBody("ok"))
                other.enqueue(MockResponse().setResponseCode(401))
                own.enqueue(MockResponse().setResponseCode(401))

                // This request is to own's origin, so the interceptor adds the bearer header.
                client.newCall(Request.Builder().url(own.url("/health")).build()).execute().close()
                assertEquals("Bearer t0k", own.takeRequest().getHeader("Authorization"))
                // A foreign 401 passes through untouched, and gets no token.
                assertEquals(401, client.newCall(Request.Builder().url(other.url("/x")).build()).execute().use { it.code })
                // other listens on a different port and is therefore a different origin, so the
                // token is withheld.
                assertNull(other.takeRequest().getHeader("Authorization"))

                // A 401 from the token's own origin surfaces as an UnauthorizedException thrown
                // from execute, not as a returned response.
                val e = assertThrows(UnauthorizedException::class.java) {
                    client.newCall(Request.Builder().url(own.url("/x")).build()).execute()
                }
                assertTrue(e.isUnauthorized())
                assertFalse(e.isUnreachable())
                // NEEDS_PAIRING is the text readable gives for an unauthorized failure.
                assertEquals(NEEDS_PAIRING, e.readable())
            }
        }
    }

    @Test fun orThrowUsesMobdsErrorText() {
        // The body's JSON error field becomes the message; a body without one falls back to "HTTP"
        // plus the status code.
        assertEquals("no such session", assertThrows(IOException::class.java) { failed(404, """{"error":"no such session"}""").orThrow() }.message)
        assertEquals("HTTP 500", assertThrows(IOException::class.java) { failed(500, "oops").orThrow() }.message)
    }

    @Test fun readableOrder() {
        // A 401 maps to NEEDS_PAIRING even when its body has error text, so the status is checked
        // before the body.
        assertEquals(NEEDS_PAIRING, HttpException(failed(401, """{"error":"x"}""")).readable())
        assertEquals("busy", HttpException(failed(409, """{"error":"busy"}""")).readable())
        // With an empty body, the status code supplies the text.
        assertEquals("HTTP 501", HttpException(failed(501, "")).readable())
        assertEquals("Cannot reach mobd", ConnectException("refused").readable())
        assertEquals("mobd did not answer in time", java.net.SocketTimeoutException().readable())
        // An exception with no mapping and no message is shown by its simple class name.
        assertEquals("IllegalStateException", IllegalStateException().readable())
        assertTrue(HttpException(failed(401, "")).isUnauthorized())
        assertTrue(ConnectException().isUnreachable())
        // An HTTP status error counts as reachable, because the server did answer.
        assertFalse(HttpStatusException(500, "HTTP 500").isUnreachable())
    }
}
