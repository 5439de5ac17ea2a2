/*
 * Attaches the bearer token only when the request's scheme, host and port all equal base. A 401
 * from that same origin is turned into UnauthorizedException after the response is closed, while
 * 401s from other hosts pass through untouched.
 */
package com.renralio.mob.data

import okhttp3.HttpUrl
import okhttp3.Interceptor
import okhttp3.Response

/**
 * OkHttp interceptor that injects `Authorization: Bearer <token>` on requests
 * to the configured [base] scheme+host+port, and maps a 401 from that host to
 * [UnauthorizedException].
 */
class AuthInterceptor(
    private val base: HttpUrl,
    private val token: String?,
) : Interceptor {
  override fun intercept(chain: Interceptor.Chain): Response {
    val req = chain.request()
    // The Bearer header must not follow a request to a foreign host: the
    // token is attached ONLY for the configured scheme+host+port; foreign
    // targets are fetched anonymously.
    val sameHost = req.url.scheme == base.scheme &&
        req.url.host == base.host &&
        req.url.port == base.port
    // A null token leaves even same-origin requests unchanged.
    val send = if (!sameHost || token == null) req
        else req.newBuilder().header("Authorization", "Bearer $token").build()
    val resp = chain.proceed(send)
    if (sameHost && resp.code == 401) {
      // Closed before throwing because no caller ever receives this response.
      resp.close()
      throw UnauthorizedException()
    }
    return resp
  }
}
