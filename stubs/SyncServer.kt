/*
 * Stand-in for the sync server, for tests and the start command: GET /api/profile/{ID} answers
 * a profile of sync.json with the panel's address, its saved state and the provider's contact
 * (404 for an unknown ID, 403 for a turned-off one); PUT /api/profile/{ID}/state keeps the state
 * in memory under a new timestamp.
 */
package com.bramerio.tvwatch.stubs

import com.sun.net.httpserver.HttpExchange
import org.json.JSONObject

class SyncServer(private val panelUrl: String, data: JSONObject = data("sync.json")) : StubServer() {
    private val contact = data.getJSONObject("contact")
    /** Profiles by ID; tests remove and change them as the provider would. */
    val profiles: MutableMap<String, JSONObject> = data.getJSONArray("profiles").let { arr ->
        (0 until arr.length()).map { arr.getJSONObject(it) }.associateBy { it.getString("id") }.toMutableMap()
    }
    private var lastStamp = 0L

    override fun handle(ex: HttpExchange) {
        val match = Regex("/api/profile/([^/]+)(/state)?").matchEntire(ex.requestURI.path) ?: return ex.send(404, "")
        val id = match.groupValues[1]
        val profile = synchronized(this) { profiles[id] }
        when {
            profile == null -> ex.send(404, JSONObject().put("error", "No playlist has the ID $id").put("contact", contact).toString())
            !profile.getBoolean("enabled") -> ex.send(403, JSONObject()
                .put("error", "Playlist ID $id has been turned off by your provider").put("contact", contact).toString())
            match.groupValues[2].isEmpty() && ex.requestMethod == "GET" -> ex.send(200, synchronized(this) {
                JSONObject().put("id", id).put("name", profile.getString("name")).put("server", panelUrl)
                    .put("username", profile.getString("username")).put("password", profile.getString("password"))
                    .put("state", profile.optJSONObject("state")).put("stateUpdatedAt", profile.optLong("stateUpdatedAt"))
                    .put("contact", contact)
            }.toString())
            match.groupValues[2].isNotEmpty() && ex.requestMethod == "PUT" -> {
                val state = JSONObject(ex.requestBody.bufferedReader().readText()).getJSONObject("state")
                ex.send(200, JSONObject().put("stateUpdatedAt", putState(id, state)).toString())
            }
            else -> ex.send(405, "")
        }
    }

    /** Stores [state] for [id] under a timestamp newer than any before it, and returns that. */
    @Synchronized
    fun putState(id: String, state: JSONObject): Long {
        lastStamp = maxOf(System.currentTimeMillis(), lastStamp + 1)
        profiles.getValue(id).put("state", state).put("stateUpdatedAt", lastStamp)
        return lastStamp
    }
}
