/*
 * Stand-in for the website https://service.example: only its /activate page, where a phone user who
 * is signed in as ?email= enters a TV's code (?code=) to approve it.
 */
package io.prilerex.stubs

object Website {
    fun handle(request: Request): Response {
        if (request.path != "/activate") throw Failure(404, "Not found.")
        val approved = ControlServer.activate(request.query["code"].orEmpty(), request.query["email"].orEmpty())
        return if (approved) Response.text("Device approved.") else Response.text("That code is not valid or has expired.", 404)
    }
}
