package com.bramerio.tvwatch

import android.content.Context
import android.content.SharedPreferences
import java.util.UUID
import kotlin.math.abs
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/** Persistent local data: playlists, favorites, history, playback positions, settings. */
class Store(private val context: Context) {
    /**
     * All state lives in one private preferences file; per-account values sit under keys with a
     * playlist id prefix (fav_, hist_, recent_, pos_, credits_), while "watched" is a single
     * shared string set whose entries begin with "<playlistId>:".
     */
    private val prefs = context.getSharedPreferences("tvwatch", Context.MODE_PRIVATE)

    // Notify [onChanged] whenever user data changes.
    private fun changed(playlistId: String?) {
        // Nothing is sent while importState has set the shared muted flag, so a bulk import raises
        // no callbacks; a null id, such as an unset lastPlaylistId, is also dropped here.
        if (muted || playlistId == null) return
        onChanged?.invoke(playlistId)
    }

    // Keys are "<playlistId>:<item>"; returns the playlist part.
    private fun playlistOf(key: String) = key.substringBefore(':')

    // ---- Playlists ----

    fun playlists(): List<Playlist> {
        // The whole list is stored as one JSON array string and reparsed on every call; a missing
        // key parses as "[]" and yields an empty list.
        val arr = JSONArray(prefs.getString("playlists", "[]"))
        return (0 until arr.length()).map {
            val o = arr.getJSONObject(it)
            // A blank stored code comes back as null, so accounts saved with a null code, which
            // savePlaylists writes as "", read back unchanged.
            Playlist(
                o.getString("id"), o.getString("name"), o.getString("url"),
                o.getString("username"), o.getString("password"),
                o.optString("code").takeIf { c -> c.isNotBlank() }
            )
        }
    }

    /** Add or update the account saved under [code]; an existing one is replaced in place
     *  rather than duplicated. */
    fun saveSynced(code: String, name: String, url: String, username: String, password: String): Playlist {
        // A synced account's id equals its code, so saving the same code again matches by id and
        // replaces that entry at its position; for example, [A, c] with saveSynced("c", ...)
        // becomes [A, new c] rather than three entries.
        val pl = Playlist(code, name, url, username, password, code)
        val all = playlists()
        savePlaylists(if (all.any { it.id == code }) all.map { if (it.id == code) pl else it }
                      else all + pl)
        return pl
    }

    /**
     * Returns null when no stored playlist has this id.
     */
    fun playlist(id: String) = playlists().find { it.id == id }

    fun addPlaylist(name: String, url: String, username: String, password: String): Playlist {
        // Accounts added here get a random UUID id and no code, so saveSynced never matches them.
        val p = Playlist(UUID.randomUUID().toString(), name, url, username, password)
        savePlaylists(playlists() + p)
        return p
    }

    fun deletePlaylist(id: String) {
        savePlaylists(playlists().filter { it.id != id })
        // The favorites, history, recent, position and credits keys of this account are all
        // removed through this one editor, together with the rewritten watched set.
        val edit = prefs.edit()
            .remove("fav_$id").remove("hist_$id").remove("recent_$id")
        // Clear the account's saved positions, credit-timing samples and watched flags.
        prefs.all.keys
            .filter { it.startsWith("pos_$id:") || it.startsWith("credits_$id:") }
            .forEach { edit.remove(it) }
        // Only watched entries that begin with this account's "<id>:" prefix are dropped; other
        // accounts keep theirs.
        val watched = prefs.getStringSet("watched", emptySet()).orEmpty()
            .filter { !it.startsWith("$id:") }.toSet()
        edit.putStringSet("watched", watched).apply()
        // The remembered account is cleared only when it is the one being deleted.
        if (lastPlaylistId == id) lastPlaylistId = null
        // The account's cached catalog directory is removed as well; this is the same directory
        // that migrate renames.
        Repo.cacheDir(context, id).deleteRecursively()
    }

    private fun savePlaylists(list: List<Playlist>) {
        val arr = JSONArray()
        list.forEach {
            arr.put(JSONObject()
                .put("id", it.id).put("name", it.name).put("url", it.url)
                .put("username", it.username).put("password", it.password)
                .put("code", it.code ?: ""))
        }
        // Every save rewrites the full array, so callers pass the complete new list, never a
        // delta.
        prefs.edit().putString("playlists", arr.toString()).apply()
    }

    // ---- Favorites ----

    fun favorites(playlistId: String): Set<String> =
        prefs.getStringSet("fav_$playlistId", emptySet()).orEmpty().toSet()

    /** @return true if now a favorite, false if removed */
    fun toggleFavorite(playlistId: String, item: Item): Boolean {
        // favorites() already returns a copy, so a fresh set is edited and written back rather
        // than the instance held by the preferences.
        val set = favorites(playlistId).toMutableSet()
        // add returns false when the key was already present, and that result decides between
        // adding and removing.
        val added = set.add(item.favKey)
        if (!added) set.remove(item.favKey)
        prefs.edit().putStringSet("fav_$playlistId", set).apply()
        changed(playlistId)
        return added
    }

    /**
     * Assigning null goes through putString with a null value, which removes the key.
     */
    var lastPlaylistId: String?
        get() = prefs.getString("last_playlist", null)
        set(v) = prefs.edit().putString("last_playlist", v).apply()

    // Subtitles: toggle + language persist across launches; off by default.
    var subtitlesOn: Boolean
        get() = prefs.getBoolean("subs_on", false)
        set(v) { prefs.edit().putBoolean("subs_on", v).apply(); changed(lastPlaylistId) }
    /**
     * Settings are global, so their setters notify the last used account; nothing fires when none
     * is remembered.
     */
    var subtitleLanguage: String?
        get() = prefs.getString("subs_lang", null)
        set(v) { prefs.edit().putString("subs_lang", v).apply(); changed(lastPlaylistId) }
    // Preferred audio track language (short code, e.g. "en", "es"). Default English.
    var audioLanguage: String
        get() = prefs.getString("audio_lang", null) ?: "en"
        set(v) { prefs.edit().putString("audio_lang", v).apply(); changed(lastPlaylistId) }

    // ---- Playback positions / watched ----

    /** 0f..1f from the saved position; 1f once the item is marked watched. */
    fun progress(key: String): Float {
        // The watched flag is checked first because markWatched deletes the saved position; for
        // example, 30000 of 120000 ms gives 0.25, and an unknown duration of 0 gives 0f.
        if (isWatched(key)) return 1f
        val (pos, dur) = position(key) ?: return 0f
        return if (dur > 0) pos.toFloat() / dur else 0f
    }

    /** Saved resume point for an episode, a (position, duration) pair. */
    fun position(key: String): Pair<Long, Long>? {
        // Stored as "position|duration"; a part that is missing or does not parse reads as 0, so
        // "45000" alone gives (45000, 0).
        val parts = (prefs.getString("pos_$key", null) ?: return null).split("|")
        return (parts[0].toLongOrNull() ?: 0L) to (parts.getOrNull(1)?.toLongOrNull() ?: 0L)
    }

    /** Returns true if the episode is now considered finished. */
    fun savePosition(key: String, positionMs: Long, durationMs: Long): Boolean {
        // An item counts as finished past 95% of a known duration: with 2,400,000 ms the limit is
        // 2,280,000, so 2,300,000 marks it watched, and a duration of 0 never finishes.
        val finished = durationMs > 0 && positionMs > durationMs * 0.95
        when {
            finished -> markWatched(key)
            // Under 10 seconds the position is dropped instead of stored, so an item that was
            // barely started shows no progress.
            positionMs < 10_000 -> prefs.edit().remove("pos_$key").apply()
            else -> prefs.edit().putString("pos_$key", "$positionMs|$durationMs").apply()
        }
        // The account is taken from the key's text before the first ':'; the finished path also
        // notifies inside markWatched.
        changed(playlistOf(key))
        return finished
    }

    fun isWatched(key: String) =
        prefs.getStringSet("watched", emptySet()).orEmpty().contains(key)

    /**
     * The key joins the watched set and its resume position is removed in one write.
     */
    fun markWatched(key: String) {
        val set = prefs.getStringSet("watched", emptySet()).orEmpty().toMutableSet()
        set.add(key)
        prefs.edit().putStringSet("watched", set).remove("pos_$key").apply()
        changed(playlistOf(key))
    }

    /** Clears saved positions and watched flags for the given keys. */
    fun resetProgress(keys: Collection<String>) {
        // Keys are removed from the watched set and their pos_ entries in one editor; only the
        // first key's account is notified, and an empty collection notifies nothing.
        val set = prefs.getStringSet("watched", emptySet()).orEmpty().toMutableSet()
        set.removeAll(keys.toSet())
        val edit = prefs.edit().putStringSet("watched", set)
        keys.forEach { edit.remove("pos_$it") }
        edit.apply()
        keys.firstOrNull()?.let { changed(playlistOf(it)) }
    }

    // ---- Learned credits timing ----

    /** Record a credits sample: how many ms remained when the credits started. */
    fun addCreditsSample(playlistId: String, seriesId: String, remainingMs: Long) {
        // Samples are stored as comma-separated milliseconds per account and series, and the list
        // is cut back to the last six on each add.
        val key = "credits_$playlistId:$seriesId"
        val samples = creditsSamples(key) + remainingMs
        // Keep the six most recent samples.
        prefs.edit().putString(key, samples.takeLast(6).joinToString(",")).apply()
        changed(playlistId)
    }

    /** Typical remaining-ms-at-credits for this series, or null while unknown. */
    fun learnedCredits(playlistId: String, seriesId: String): Long? {
        // With fewer than two samples there is no estimate yet.
        val s = creditsSamples("credits_$playlistId:$seriesId")
        if (s.size < 2) return null
        // For an even count this takes the upper middle value.
        val median = s.sorted()[s.size / 2]
        // Samples more than 45 s from the median are ignored: for 60000, 62000 and 180000 the
        // median is 62000, the first two are kept, and their average, 61000, is returned.
        val tight = s.filter { abs(it - median) <= 45_000 }
        return if (tight.size >= 2) tight.average().toLong() else null
    }

    /**
     * A missing key reads as "", which splits into one blank part that toLongOrNull drops, giving
     * an empty list.
     */
    private fun creditsSamples(key: String) = prefs.getString(key, "")
        .orEmpty().split(",").mapNotNull { it.toLongOrNull() }

    // ---- Recently watched ----

    fun recentlyWatched(playlistId: String): List<String> {
        // On first use the list is seeded from history entries as "TYPE:id", newest first, and
        // saved, which also notifies.
        if (!prefs.contains("recent_$playlistId")) {
            saveRecent(playlistId, history(playlistId).map { "${it.type.name}:${it.id}" })
        }
        val arr = JSONArray(prefs.getString("recent_$playlistId", "[]"))
        return (0 until arr.length()).map { arr.getString(it) }
    }

    fun addRecentlyWatched(playlistId: String, type: ContentType, id: String) {
        val key = "${type.name}:$id"
        // Moves the key to the front and removes its earlier copy, so every entry appears at most
        // once.
        saveRecent(playlistId, listOf(key) + recentlyWatched(playlistId).filterNot { it == key })
    }

    /**
     * Entries are matched by exact string against the stored "TYPE:id" values.
     */
    fun removeRecentlyWatched(playlistId: String, favKey: String) =
        saveRecent(playlistId, recentlyWatched(playlistId).filterNot { it == favKey })

    private fun saveRecent(playlistId: String, keys: List<String>) {
        val arr = JSONArray()
        // Only the first 200 entries, the most recent, are kept.
        keys.take(200).forEach { arr.put(it) }
        prefs.edit().putString("recent_$playlistId", arr.toString()).apply()
        changed(playlistId)
    }

    // ---- Watch history ----

    fun history(playlistId: String): List<Watch> {
        // valueOf throws on a type name that is not an existing ContentType constant; missing text
        // fields read as "" and a missing time reads as 0.
        val arr = JSONArray(prefs.getString("hist_$playlistId", "[]"))
        return (0 until arr.length()).map {
            val o = arr.getJSONObject(it)
            Watch(
                playlistId, ContentType.valueOf(o.getString("type")),
                o.getString("id"), o.optString("name"), o.optString("image"),
                o.optString("ext"), o.optString("epId"), o.optString("epLabel"),
                o.optString("key"), o.optLong("at")
            )
        }.sortedByDescending { it.updatedAt }
    }

    fun historyFor(playlistId: String, type: ContentType, id: String): Watch? =
        history(playlistId).find { it.type == type && it.id == id }

    fun updateHistory(w: Watch) {
        // The entry is stamped with the current time and placed first, replacing any earlier entry
        // with the same type and id.
        val newList = listOf(w.copy(updatedAt = System.currentTimeMillis())) +
                history(w.playlistId).filterNot { it.type == w.type && it.id == w.id }
        saveHistory(w.playlistId, newList)
    }

    fun removeHistory(playlistId: String, type: ContentType, id: String) =
        saveHistory(playlistId, history(playlistId).filterNot { it.type == type && it.id == id })

    private fun saveHistory(playlistId: String, list: List<Watch>) {
        val arr = JSONArray()
        // History is capped at the 50 entries that come first in the list.
        list.take(50).forEach { w ->
            arr.put(JSONObject()
                .put("type", w.type.name).put("id", w.id).put("name", w.name)
                .put("image", w.image).put("ext", w.extension).put("epId", w.episodeId)
                .put("epLabel", w.episodeLabel).put("key", w.progressKey)
                .put("at", w.updatedAt))
        }
        prefs.edit().putString("hist_$playlistId", arr.toString()).apply()
        changed(playlistId)
    }

    // ---- Backup / restore ----

    /** Snapshot of one account's user data. */
    @Throws(JSONException::class)
    fun exportState(playlistId: String): JSONObject {
        // Positions and credits are exported as raw strings keyed by what follows "<id>:", and
        // watched entries lose that prefix, so importState can add any account's prefix back.
        val prefix = "$playlistId:"
        val posPrefix = "pos_$prefix"
        val pos = JSONObject()
        val credits = JSONObject()
        val creditsPrefix = "credits_$prefix"
        prefs.all.forEach { (k, v) ->
            if (k.startsWith(posPrefix)) pos.put(k.removePrefix(posPrefix), "$v")
            if (k.startsWith(creditsPrefix)) credits.put(k.removePrefix(creditsPrefix), "$v")
        }
        val watched = JSONArray()
        prefs.getStringSet("watched", emptySet()).orEmpty()
            .filter { it.startsWith(prefix) }
            .forEach { watched.put(it.removePrefix(prefix)) }
        // History and recent are copied as stored; recent is exported as "[]" when it was never
        // created. The subtitle and audio values are global settings, not per account.
        return JSONObject().put("v", 1)
            .put("favorites", JSONArray(favorites(playlistId).toList()))
            .put("history", JSONArray(prefs.getString("hist_$playlistId", "[]")))
            .put("recent", JSONArray(prefs.getString("recent_$playlistId", "[]")))
            .put("positions", pos).put("watched", watched).put("credits", credits)
            .put("prefs", JSONObject()
                .put("subsOn", subtitlesOn)
                .put("subsLang", subtitleLanguage ?: "")
                .put("audioLang", audioLanguage))
    }

    /** Replace one account's user data with a snapshot. */
    fun importState(playlistId: String, state: JSONObject) {
        val prefix = "$playlistId:"
        val posPrefix = "pos_$prefix"
        // muted lives in the companion, so it silences notifications from every Store instance
        // until the finally block, and the import itself sends none afterwards.
        muted = true
        try {
            // This account's positions and credits are removed first, so the snapshot replaces
            // them instead of merging; missing favorites, history or recent arrays clear those
            // values.
            val edit = prefs.edit()
            prefs.all.keys
                .filter { it.startsWith(posPrefix) || it.startsWith("credits_$prefix") }
                .forEach { edit.remove(it) }
            val favs = state.optJSONArray("favorites") ?: JSONArray()
            edit.putStringSet("fav_$playlistId",
                (0 until favs.length()).map { favs.getString(it) }.toSet())
            edit.putString("hist_$playlistId", (state.optJSONArray("history") ?: JSONArray()).toString())
            edit.putString("recent_$playlistId", (state.optJSONArray("recent") ?: JSONArray()).toString())
            state.optJSONObject("positions")?.let { pos ->
                pos.keys().forEach { k -> edit.putString(posPrefix + k, pos.getString(k)) }
            }
            state.optJSONObject("credits")?.let { c ->
                val creditsPrefix = "credits_$prefix"
                c.keys().forEach { k -> edit.putString(creditsPrefix + k, c.getString(k)) }
            }
            // Other accounts' watched entries are kept, and this account's are replaced by the
            // snapshot's, with the prefix added back.
            val watched = prefs.getStringSet("watched", emptySet()).orEmpty()
                .filterNot { it.startsWith(prefix) }.toMutableSet()
            state.optJSONArray("watched")?.let { arr ->
                for (i in 0 until arr.length()) watched.add(prefix + arr.getString(i))
            }
            edit.putStringSet("watched", watched)
            // subsOn defaults to false when a prefs object is present, while blank languages leave
            // the current settings untouched.
            state.optJSONObject("prefs")?.let { p ->
                edit.putBoolean("subs_on", p.optBoolean("subsOn", false))
                p.optString("subsLang").takeIf { it.isNotBlank() }?.let { edit.putString("subs_lang", it) }
                p.optString("audioLang").takeIf { it.isNotBlank() }?.let { edit.putString("audio_lang", it) }
            }
            // commit writes synchronously, so once this returns the data is stored for migrate's
            // next step.
            edit.commit()
        } finally {
            muted = false
        }
    }

    /** True if the account has any saved user data. */
    fun hasData(playlistId: String): Boolean {
        // Positions and the four arrays count toward the result; credits samples and settings do
        // not.
        val s = exportState(playlistId)
        return listOf("favorites", "history", "recent", "watched").any { s.getJSONArray(it).length() > 0 }
            || s.getJSONObject("positions").length() > 0
    }

    /** Move all user data + cached catalogs from [oldId] to [newId], then delete the old record. */
    @Throws(JSONException::class)
    fun migrate(oldId: String, newId: String) {
        // Export strips the old prefix from positions, watched and credits, and import adds the
        // new one, so only the progress keys inside history need rewriting here.
        val state = exportState(oldId)
        // History entries carry progress keys prefixed with "${oldId}:" — rewrite them.
        val hist = state.getJSONArray("history")
        for (i in 0 until hist.length()) {
            val o = hist.getJSONObject(i)
            // replaceFirst with a String argument is a literal match; "old:123" becomes "new:123",
            // and other keys stay unchanged.
            o.put("key", o.optString("key").replaceFirst("$oldId:", "$newId:"))
        }
        importState(newId, state)
        val from = Repo.cacheDir(context, oldId)
        val to = Repo.cacheDir(context, newId)
        // The cached catalog moves only when the new directory does not exist yet, so an existing
        // cache for the new id is kept.
        if (from.exists() && !to.exists()) from.renameTo(to)
        // Deletion runs after the import and removes only keys with the old prefix; it also clears
        // the remembered account if it was the old id.
        deletePlaylist(oldId)
    }

    /**
     * The callback and the mute flag are shared by every Store instance.
     */
    companion object {
        /** Fires on data changes unless muted. */
        var onChanged: ((String) -> Unit)? = null
        /**
         * Volatile makes a change to the flag visible to other threads that notify.
         */
        @Volatile private var muted = false
    }
}
