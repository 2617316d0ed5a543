/*
 * Stand-in for the sign-in provider https://signin.example (Google and Microsoft sign-in), which
 * can't be had: its authorization URL approves at once and redirects to the app's callback link
 * with a one-time code and the request as state.
 */
package io.prilerex.stubs

import java.net.URLEncoder

object SignInProvider {
    fun handle(request: Request): Response {
        if (request.path != "/authorize") throw Failure(404, "Not found.")
        val id = request.query["request"].orEmpty()
        val code = ControlServer.approve(id) ?: throw Failure(410, "This sign-in request expired.")
        return Response(302, "text/plain", ByteArray(0),
            mapOf("Location" to "${ControlServer.RETURN_URI}?code=$code&state=${URLEncoder.encode(id, "UTF-8")}"))
    }
}
