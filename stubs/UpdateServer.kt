/*
 * Stand-in for the update server, for tests and the start command: GET /api/app/latest answers
 * the release of update.json (404 when there is none) with the size of the APK file it is given,
 * which it serves at the release's relative url.
 */
package com.bramerio.tvwatch.stubs

import com.sun.net.httpserver.HttpExchange
import java.io.File
import org.json.JSONObject

class UpdateServer(private val apk: File, data: JSONObject = data("update.json")) : StubServer() {
    /** The released version; null means no release. */
    @Volatile var version: String? = data.getString("version")
    private val notes = data.getString("notes")

    override fun handle(ex: HttpExchange) {
        val v = version ?: return ex.send(404, "")
        val file = "/download/tvwatch-$v.apk"
        when (ex.requestURI.path) {
            "/api/app/latest" -> ex.send(200, JSONObject().put("version", v).put("url", file)
                .put("notes", notes).put("size", apk.length()).toString())
            file -> ex.send(200, apk.readBytes(), "application/vnd.android.package-archive")
            else -> ex.send(404, "")
        }
    }
}
