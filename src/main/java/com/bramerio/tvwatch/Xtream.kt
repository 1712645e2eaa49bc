/*
 * Talks to a player_api.php server for one playlist, and every request blocks the calling thread.
 * login, seriesInfoJson and shortEpg read whole responses into memory through get. Category and
 * item lists go through download to a file, and the companion parsers later stream them back with
 * JsonReader. Every request passes through open, which sets the timeouts and User-Agent and
 * rejects non-2xx responses. Stream URLs are built directly from the normalized base URL and the
 * credentials.
 */
package com.bramerio.tvwatch

import android.util.JsonReader
import android.util.JsonToken
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * open sends this as the User-Agent header on every request.
 */
const val USER_AGENT = "Mozilla/5.0 (Linux; Android) TVWatch/1.0"

/** Xtream-codes API client: builds URLs and streams/parses huge JSON lists with low memory. */
class Xtream(val playlist: Playlist) {

    /**
     * The base always has a scheme and no query, fragment or trailing slash, so the paths appended
     * below start cleanly with "/".
     */
    private val base = normalizeUrl(playlist.url)
    private val user = playlist.username
    private val pass = playlist.password

    /**
     * All fields are display strings except expired.
     */
    data class Account(
        val status: String,
        val expires: String,
        val maxConnections: String,
        val expired: Boolean
    )

    /** Thrown by login() when the server rejects the credentials (auth != 1). */
    class AuthFailed(message: String) : Exception(message)

    /**
     * Calls the API with no action, which returns the account object. A missing user_info throws a
     * plain Exception, which is kept apart from AuthFailed so callers can tell bad credentials
     * from other failures.
     */
    fun login(): Account {
        val root = JSONObject(get(apiUrl()))
        // auth == 1 means the credentials were accepted.
        val info = root.optJSONObject("user_info") ?: throw Exception("Server did not return account info")
        if (info.optInt("auth", 0) != 1) throw AuthFailed("Wrong username or password")
        /**
         * exp_date is in epoch seconds, so it is multiplied by 1000. A missing, non-numeric or
         * zero value shows "Never" and never counts as expired by date.
         */
        val expTs = info.optString("exp_date").toLongOrNull()
        val expires = if (expTs == null || expTs == 0L) "Never"
        else java.text.SimpleDateFormat("MMM d, yyyy", Locale.US).format(java.util.Date(expTs * 1000))
        /**
         * expired is true when the status is anything other than "Active" (ignoring case, with a
         * missing status treated as Active), or when the expiry is positive and already past.
         */
        return Account(
            status = info.optString("status", "Active"),
            expires = expires,
            maxConnections = info.optString("max_connections", "-"),
            expired = !info.optString("status", "Active").equals("Active", ignoreCase = true) ||
                    (expTs != null && expTs > 0 && expTs * 1000 < System.currentTimeMillis())
        )
    }

    /**
     * Each content type maps to its category action. The response goes straight to a file so large
     * lists are never held in memory.
     */
    fun downloadCategories(type: ContentType, to: File) {
        val action = when (type) {
            ContentType.LIVE -> "get_live_categories"
            ContentType.MOVIES -> "get_vod_categories"
            ContentType.SERIES -> "get_series_categories"
        }
        download(apiUrl(action), to)
    }

    /**
     * Series use get_series instead of a streams action, and parseItems reads series-specific keys
     * to match.
     */
    fun downloadItems(type: ContentType, to: File) {
        val action = when (type) {
            ContentType.LIVE -> "get_live_streams"
            ContentType.MOVIES -> "get_vod_streams"
            ContentType.SERIES -> "get_series"
        }
        download(apiUrl(action), to)
    }

    /** Raw series detail JSON. */
    fun seriesInfoJson(seriesId: String): String =
        get(apiUrl("get_series_info") + "&series_id=$seriesId")

    /**
     * Kept separate from seriesInfoJson so raw text can be parsed again later through
     * parseSeriesInfo or parseStatic without another request.
     */
    fun seriesInfo(seriesId: String): SeriesInfo = parseSeriesInfo(seriesInfoJson(seriesId))

    fun parseSeriesInfo(raw: String): SeriesInfo {
        val root = JSONObject(raw)
        val seasons = mutableListOf<Season>()
        // This API returns episodes either as a JSON object keyed by season number or an array.
        when (val eps = root.opt("episodes")) {
            is JSONObject -> eps.keys().forEach { key ->
                seasons += Season(key, parseEpisodes(eps.getJSONArray(key)))
            }
            is JSONArray -> for (i in 0 until eps.length()) {
                // The array form has no keys, so index 0 becomes season "1".
                seasons += Season((i + 1).toString(), parseEpisodes(eps.getJSONArray(i)))
            }
        }
        val info = root.optJSONObject("info") ?: JSONObject()
        // backdrop_path may be an array, in which case the first entry is used, or a plain string.
        // A blank result falls back to info.cover.
        val backdrop = when (val b = info.opt("backdrop_path")) {
            is JSONArray -> b.optString(0)
            is String -> b
            else -> ""
        }
        // The year is the first four characters of releaseDate, or of release_date if that is
        // blank. A rating of "0" or a non-number becomes "". Seasons with no episodes are dropped,
        // numeric seasons sort ascending, and non-numeric ones sort last through Int.MAX_VALUE.
        return SeriesInfo(
            plot = info.optString("plot").trim(),
            genre = info.optString("genre").trim(),
            year = info.optString("releaseDate").ifBlank { info.optString("release_date") }.take(4),
            rating = info.optString("rating").takeIf { (it.toDoubleOrNull() ?: 0.0) > 0 } ?: "",
            backdrop = backdrop.ifBlank { info.optString("cover") },
            seasons = seasons.filter { it.episodes.isNotEmpty() }
                .sortedBy { it.number.toIntOrNull() ?: Int.MAX_VALUE }
        )
    }

    private fun parseEpisodes(arr: JSONArray): List<Episode> {
        val out = mutableListOf<Episode>()
        for (j in 0 until arr.length()) {
            arr.getJSONObject(j).let { ep ->
                val epInfo = ep.optJSONObject("info")
                // A missing or non-numeric episode_num falls back to the 1-based position. A
                // missing info object leaves image, duration and plot empty. The "00:" prefix is
                // removed, so "00:42:10" shows as "42:10".
                out += Episode(
                    id = ep.optString("id"),
                    title = cleanEpisodeTitle(ep.optString("title")),
                    number = ep.optString("episode_num").toIntOrNull() ?: (j + 1),
                    image = epInfo?.optString("movie_image") ?: "",
                    extension = ep.optString("container_extension", ""),
                    duration = (epInfo?.optString("duration") ?: "").removePrefix("00:"),
                    plot = (epInfo?.optString("plot") ?: "").trim()
                )
            }
        }
        // The sort is stable, so episodes with equal numbers keep their order from the response.
        return out.sortedBy { it.number }
    }

    /** Keeps the text after the first prefix match; without a match the title is only trimmed. */
    private fun cleanEpisodeTitle(raw: String): String {
        // The pattern allows an optional space, as in "S01E02" or "s1 e2". "Show - S01E02 - Pilot"
        // keeps " - Pilot", which trims to "Pilot".
        val match = Regex("S\\d+\\s?E\\d+", RegexOption.IGNORE_CASE).find(raw) ?: return raw.trim()
        return raw.substring(match.range.last + 1).trim(' ', '-', ':', '.')
    }

    /**
     * Entries are skipped when they are not objects, have no numeric start, have neither stop nor
     * end, or end at or before their start. Timestamps become milliseconds, and title and
     * description go through b64.
     */
    fun shortEpg(streamId: String, limit: Int = 16): List<Program> {
        val raw = JSONObject(get(apiUrl("get_short_epg") + "&stream_id=$streamId&limit=$limit"))
        val arr = raw.optJSONArray("epg_listings") ?: return emptyList()
        val programs = mutableListOf<Program>()
        for (i in 0 until arr.length()) {
            val p = arr.optJSONObject(i) ?: continue
            val start = p.optString("start_timestamp").toLongOrNull() ?: continue
            val stop = p.optString("stop_timestamp").toLongOrNull()
                ?: p.optString("end_timestamp").toLongOrNull() ?: continue
            if (stop <= start) continue
            programs += Program(b64(p.optString("title")), b64(p.optString("description")),
                                start * 1000, stop * 1000)
        }
        // Sort by start time and drop any programme that starts before the previous
        // kept one ends, so the guide never shows repeated or stacked entries.
        return programs.sortedBy { it.start }.fold(mutableListOf<Program>()) { acc, p ->
            if (acc.isEmpty() || p.start >= acc.last().end) acc += p
            // Example: 10:00–11:00 is kept, 10:30–11:30 is dropped, and 11:00–12:00 is kept
            // because a start equal to the previous end is allowed.
            acc
        }
    }

    /**
     * If decoding throws on invalid Base64, the original text is kept. The result is trimmed in
     * both cases.
     */
    private fun b64(s: String): String = runCatching {
        String(android.util.Base64.decode(s, android.util.Base64.DEFAULT))
    }.getOrDefault(s).trim()

    /** Stream URLs for live channels, movies and episodes. */
    fun liveUrl(item: Item) = "$base/live/$user/$pass/${item.id}"
    /**
     * liveUrl has no extension, and liveTsUrl adds ".ts". Movie and episode URLs end with the
     * container extension of the item or episode.
     */
    fun liveTsUrl(item: Item) = "$base/live/$user/$pass/${item.id}.ts"
    fun movieUrl(item: Item) = "$base/movie/$user/$pass/${item.id}.${item.extension.ifBlank { "" }}"
    fun episodeUrl(ep: Episode) = "$base/series/$user/$pass/${ep.id}.${ep.extension.ifBlank { "" }}"

    /**
     * Credentials are URL-encoded only here, in the query string. With no action, the server
     * returns account info for login.
     */
    private fun apiUrl(action: String? = null): String {
        val u = URLEncoder.encode(user, "UTF-8")
        val p = URLEncoder.encode(pass, "UTF-8")
        val a = if (action != null) "&action=$action" else ""
        return "$base/player_api.php?username=$u&password=$p$a"
    }

    /**
     * The 90 s read timeout leaves room for large list downloads. Reading responseCode sends the
     * request. A non-2xx code disconnects and throws with the code, and on success the caller must
     * disconnect (get and download do this in finally).
     */
    private fun open(url: String): HttpURLConnection {
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.connectTimeout = 15_000
        conn.readTimeout = 90_000
        conn.setRequestProperty("User-Agent", USER_AGENT)
        conn.instanceFollowRedirects = true
        val code = conn.responseCode
        if (code !in 200..299) {
            conn.disconnect()
            throw Exception("Server error ($code)")
        }
        return conn
    }

    /**
     * Reads the whole body into a String, so this is used only for single responses, not for the
     * bulk lists.
     */
    private fun get(url: String): String {
        val conn = open(url)
        try {
            return conn.inputStream.bufferedReader().use { it.readText() }
        } finally {
            conn.disconnect()
        }
    }

    private fun download(url: String, to: File) {
        val conn = open(url)
        val tmp = File(to.path + ".tmp")
        try {
            conn.inputStream.use { input -> tmp.outputStream().use { input.copyTo(it) } }
            if (!tmp.renameTo(to)) throw Exception("Could not save list")
        } finally {
            conn.disconnect()
            tmp.delete()
        }
    }

    /**
     * These functions need no instance. parseCategories and parseItems read the files written by
     * downloadCategories and downloadItems.
     */
    companion object {
        /** Parses series info JSON without real playlist credentials. */
        fun parseStatic(raw: String): SeriesInfo =
            Xtream(Playlist("", "", "http://x", "", "")).parseSeriesInfo(raw)

        fun normalizeUrl(raw: String): String {
            var u = raw.trim()
            if (!u.startsWith("http://") && !u.startsWith("https://")) u = "http://$u"
            u = u.substringBefore("#").substringBefore("/player_api.php").substringBefore("?")
            return u.trimEnd('/')
        }

        /**
         * Missing keys become empty strings, and names are trimmed.
         */
        fun parseCategories(file: File): List<Category> {
            val out = mutableListOf<Category>()
            readObjects(file) { o ->
                out.add(Category(o["category_id"].orEmpty(), o["category_name"].orEmpty().trim()))
            }
            return out
        }

        /**
         * Series read series_id, cover and last_modified, while other types read stream_id,
         * stream_icon and added. A missing or non-numeric added value becomes 0, and ratings
         * follow the same positive-number rule as parseSeriesInfo.
         */
        fun parseItems(type: ContentType, file: File): List<Item> {
            val out = mutableListOf<Item>()
            val isSeries = type == ContentType.SERIES
            readObjects(file) { o ->
                out.add(
                    Item(
                        id = o[if (isSeries) "series_id" else "stream_id"].orEmpty(),
                        name = o["name"].orEmpty().trim(),
                        image = o[if (isSeries) "cover" else "stream_icon"].orEmpty(),
                        categoryId = o["category_id"].orEmpty(),
                        type = type,
                        extension = o["container_extension"].orEmpty(),
                        added = o[if (isSeries) "last_modified" else "added"]?.toLongOrNull() ?: 0L,
                        rating = o["rating"].orEmpty().let {
                            if ((it.toDoubleOrNull() ?: 0.0) > 0) it else ""
                        },
                        epgId = o["epg_channel_id"].orEmpty()
                    )
                )
            }
            return out
        }

        /** Streams a top-level JSON array object-by-object; flat values only, kept as strings. */
        private fun readObjects(file: File, onObject: (Map<String, String>) -> Unit) {
            // Lenient parsing tolerates loosely formed JSON. A top-level value that is not an
            // array, such as an error object, yields no callbacks.
            JsonReader(file.reader().buffered(8192)).use { reader ->
                reader.isLenient = true
                if (reader.peek() != JsonToken.BEGIN_ARRAY) return
                reader.beginArray()
                while (reader.hasNext()) {
                    // Non-object array elements are skipped, so one bad entry does not stop the
                    // list.
                    if (reader.peek() != JsonToken.BEGIN_OBJECT) {
                        reader.skipValue()
                        continue
                    }
                    reader.beginObject()
                    val map = HashMap<String, String>()
                    while (reader.hasNext()) {
                        val name = reader.nextName()
                        // Numbers are kept as their text. Nulls, nested arrays and nested objects
                        // are skipped, so their keys are absent from the map and read as empty
                        // through orEmpty.
                        when (reader.peek()) {
                            JsonToken.STRING, JsonToken.NUMBER -> map[name] = reader.nextString()
                            JsonToken.BOOLEAN -> map[name] = reader.nextBoolean().toString()
                            else -> reader.skipValue()
                        }
                    }
                    reader.endObject()
                    // Each object gets a fresh map and is passed on in file order, before the next
                    // one is read.
                    onObject(map)
                }
                reader.endArray()
            }
        }
    }
}
