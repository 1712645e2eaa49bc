/*
 * Stand-in for a provider's Xtream-style panel, for tests and the start command: player_api.php
 * (account, categories, streams, series info, short EPG) and the /live/, /movie/ and /series/
 * stream paths, all computed from panel.json and the request. Programme start times in the data
 * are minutes from the current half-hour; streams are silent µ-law WAV files of mediaSeconds.
 */
package com.bramerio.tvwatch.stubs

import com.sun.net.httpserver.HttpExchange
import java.io.ByteArrayOutputStream
import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject

/**
 * Answers player_api.php and the /live/, /movie/ and /series/ stream paths from the JSON data it
 * is given, checking the username and password against its accounts on every request, and
 * computing expiry, added dates and programme times from the clock at each call. Every stream path
 * that names an existing item returns the same WAV bytes, whatever the item. A real panel serves
 * each channel's or title's own media instead. Icons, covers and episode images are always empty
 * strings here.
 */
class PanelServer(private val data: JSONObject = data("panel.json")) : StubServer() {

    private val now get() = System.currentTimeMillis() / 1000

    override fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path
        if (path.endsWith("/player_api.php")) return api(ex, ex.query())
        // /{live|movie|series}/{user}/{pass}/{id}[.ext]
        val parts = path.trim('/').split('/')
        val section = mapOf("live" to "live", "movie" to "movies", "series" to "series")[parts.getOrNull(0)]
        if (section == null || parts.size != 4 || account(parts[1], parts[2]) == null) return ex.send(404, "")
        val id = parts[3].substringBefore('.')
        val item = (if (section == "series") episodes() else items(section)).firstOrNull { it.getString("id") == id }
        // A tsOnly channel answers only at its .ts path.
        if (item == null || item.optBoolean("tsOnly") && '.' !in parts[3]) return ex.send(404, "")
        ex.send(200, wav(data.getInt("mediaSeconds")), "audio/wav")
    }

    private fun api(ex: HttpExchange, q: Map<String, String>) {
        val acct = account(q["username"].orEmpty(), q["password"].orEmpty())
        val action = q["action"]
        if (acct == null) {
            return if (action == null) ex.send(200, JSONObject().put("user_info", JSONObject().put("auth", 0)).toString())
            else ex.send(401, "")
        }
        val body: Any = when (action) {
            null -> {
                val exp = now + acct.getInt("expiresInDays") * 86_400L
                JSONObject().put("user_info", JSONObject().put("auth", 1)
                    .put("username", acct.getString("username"))
                    .put("status", if (exp > now) "Active" else "Expired")
                    .put("exp_date", exp.toString())
                    .put("max_connections", acct.getInt("maxConnections").toString()))
            }
            "get_live_categories" -> categories("live")
            "get_vod_categories" -> categories("movies")
            "get_series_categories" -> categories("series")
            "get_live_streams" -> JSONArray(items("live").map {
                JSONObject().put("stream_id", it.getString("id").toInt()).put("name", it.getString("name"))
                    .put("stream_icon", "").put("epg_channel_id", it.getString("epg"))
                    .put("added", added(it)).put("category_id", it.getString("category"))
            })
            "get_vod_streams" -> JSONArray(items("movies").map {
                JSONObject().put("stream_id", it.getString("id").toInt()).put("name", it.getString("name"))
                    .put("stream_icon", "").put("rating", it.getString("rating")).put("added", added(it))
                    .put("category_id", it.getString("category")).put("container_extension", it.getString("extension"))
            })
            "get_series" -> JSONArray(items("series").map {
                JSONObject().put("series_id", it.getString("id").toInt()).put("name", it.getString("name"))
                    .put("cover", "").put("rating", it.getString("rating")).put("last_modified", added(it))
                    .put("category_id", it.getString("category"))
            })
            "get_series_info" -> seriesInfo(q["series_id"].orEmpty())
            "get_short_epg" -> shortEpg(q["stream_id"].orEmpty(), q["limit"]?.toIntOrNull() ?: 4)
            else -> JSONArray()
        }
        ex.send(200, body.toString())
    }

    private fun account(user: String, pass: String): JSONObject? = objects(data.getJSONArray("accounts"))
        .firstOrNull { it.getString("username") == user && it.getString("password") == pass }

    private fun objects(arr: JSONArray) = (0 until arr.length()).map { arr.getJSONObject(it) }

    private fun items(section: String) = objects(data.getJSONObject(section).getJSONArray("items"))

    private fun categories(section: String) = JSONArray(objects(data.getJSONObject(section).getJSONArray("categories")).map {
        JSONObject().put("category_id", it.getString("id")).put("category_name", it.getString("name")).put("parent_id", 0)
    })

    private fun added(item: JSONObject) = (now - item.getInt("addedDaysAgo") * 86_400L).toString()

    private fun seasons(series: JSONObject): List<Pair<String, List<JSONObject>>> = series.getJSONObject("seasons").let { s ->
        s.keys().asSequence().map { it to objects(s.getJSONArray(it)) }.toList()
    }

    private fun episodes() = items("series").flatMap { seasons(it).flatMap { (_, eps) -> eps } }

    private fun seriesInfo(id: String): JSONObject {
        val series = items("series").firstOrNull { it.getString("id") == id }
            ?: return JSONObject().put("info", JSONArray()).put("episodes", JSONArray())
        val episodes = JSONObject()
        for ((season, eps) in seasons(series)) episodes.put(season, JSONArray(eps.mapIndexed { i, ep ->
            val minutes = ep.getInt("minutes")
            JSONObject().put("id", ep.getString("id")).put("episode_num", i + 1).put("season", season.toInt())
                .put("title", "${series.getString("name")} - S${season.padStart(2, '0')}E${(i + 1).toString().padStart(2, '0')} - ${ep.getString("title")}")
                .put("container_extension", "mp4")
                .put("info", JSONObject().put("duration", "00:%02d:00".format(minutes)).put("plot", "").put("movie_image", ""))
        }))
        return JSONObject().put("episodes", episodes).put("info", JSONObject()
            .put("name", series.getString("name")).put("plot", series.optString("plot")).put("genre", series.optString("genre"))
            .put("releaseDate", series.optString("year")).put("rating", series.getString("rating"))
            .put("cover", "").put("backdrop_path", JSONArray()))
    }

    /** The channel's programmes that have not ended yet, soonest first, at most [limit]. */
    private fun shortEpg(streamId: String, limit: Int): JSONObject {
        val epg = items("live").firstOrNull { it.getString("id") == streamId }?.getString("epg").orEmpty()
        val halfHour = now / 1800 * 1800
        val b64 = { s: String -> Base64.getEncoder().encodeToString(s.toByteArray()) }
        val listings = objects(data.getJSONObject("guide").optJSONArray(epg) ?: JSONArray())
            .map { p -> Triple(p, halfHour + p.getInt("start") * 60L, halfHour + (p.getInt("start") + p.getInt("minutes")) * 60L) }
            .filter { (_, _, stop) -> stop > now }
            .sortedBy { it.second }
            .take(limit)
            .map { (p, start, stop) ->
                JSONObject().put("epg_id", epg).put("title", b64(p.getString("title")))
                    .put("description", b64(p.getString("description")))
                    .put("start_timestamp", start.toString()).put("stop_timestamp", stop.toString())
            }
        return JSONObject().put("epg_listings", JSONArray(listings))
    }

    /** A silent 8 kHz mono µ-law WAV file of [seconds]. */
    private fun wav(seconds: Int): ByteArray {
        val samples = 8000 * seconds
        val out = ByteArrayOutputStream()
        fun int(v: Int, n: Int) = repeat(n) { out.write(v ushr (8 * it) and 0xFF) }
        out.write("RIFF".toByteArray()); int(36 + samples, 4); out.write("WAVEfmt ".toByteArray())
        int(16, 4); int(7, 2); int(1, 2); int(8000, 4); int(8000, 4); int(1, 2); int(8, 2)
        out.write("data".toByteArray()); int(samples, 4)
        out.write(ByteArray(samples) { 0xFF.toByte() })
        return out.toByteArray()
    }
}
