package com.bramerio.tvwatch

import android.app.Activity
import android.app.Dialog
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.Settings
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.FileProvider
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * In-app update checker. Fetches the latest release from the server and,
 * if it is newer than the installed version, shows a small modal with the
 * version + notes, an "Update now" button, a progress bar, and "Later".
 *
 * The manifest fetch is silent on any error.
 */
object Updater {

    /** Release info returned by the server's `/api/app/latest` endpoint. */
    data class Release(
        val version: String,
        val url: String,         // full or server-relative URL of the APK
        val notes: String,       // release notes, plain text
        val size: Long,          // bytes, 0 if unknown
    )

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private var dialog: Dialog? = null
    /** The version the user chose "Later" on. offer() won't re-prompt for
     *  it unless forced. */
    private var dismissed: String? = null
    // True from the moment the user taps Update now until the download
    // settles.
    private var downloading = false

    val isShowing: Boolean get() = dialog?.isShowing == true

    /**
     * Parse the version manifest JSON. Null if the version is missing or
     * blank.
     */
    fun parse(json: JSONObject?): Release? {
        val v = json?.optString("version")?.ifBlank { null } ?: return null
        return Release(
            version = v,
            url     = json.optString("url"),
            notes   = json.optString("notes"),
            size    = json.optLong("size"),
        )
    }

    /**
     * Installed app version from PackageManager. Never throws; falls back
     * to "0".
     */
    fun installedVersion(activity: Activity): String = runCatching {
        activity.packageManager.getPackageInfo(activity.packageName, 0).versionName
    }.getOrNull() ?: "0"

    /** Is `candidate` a newer semver than `current`? Tolerant of missing
     *  components ("1.2" vs "1.2.0" are equal). */
    fun isNewer(candidate: String, current: String): Boolean {
        val a = candidate.split('.').map { it.toIntOrNull() ?: 0 }
        val b = current.split('.').map { it.toIntOrNull() ?: 0 }
        val n = maxOf(a.size, b.size)
        for (i in 0 until n) {
            val x = a.getOrElse(i) { 0 }
            val y = b.getOrElse(i) { 0 }
            if (x != y) return x > y
        }
        return false
    }

    /** Clear the "Later" mark, unless a download is running. */
    fun resetLater() {
        if (!downloading) dismissed = null
    }

    /**
     * Prompt the user if [release] is newer than the installed version.
     * [force] re-shows a release the user chose "Later" on.
     */
    fun offer(activity: Activity, release: Release, force: Boolean = false) {
        // Never stack dialogs, and never on a finishing activity.
        if (isShowing || activity.isFinishing) return
        val installed = installedVersion(activity)
        if (!isNewer(release.version, installed)) return
        if (release.version == dismissed && !force) return

        val view = LayoutInflater.from(activity).inflate(R.layout.dialog_update, null)
        view.findViewById<TextView>(R.id.updVersion).text =
            "Version ${release.version}  ·  you have ${installedVersion(activity)}" +
                if (release.size > 0) "  ·  %.1f MB".format(release.size / (1024f * 1024f)) else ""
        view.findViewById<TextView>(R.id.updNotes).text =
            release.notes.ifBlank { "A new version of the app is ready." }

        val later     = view.findViewById<TextView>(R.id.updLater)
        val update    = view.findViewById<TextView>(R.id.updNow)
        val progress  = view.findViewById<ProgressBar>(R.id.updProgress)
        val status    = view.findViewById<TextView>(R.id.updStatus)

        val dlg = Dialog(activity, R.style.Popup).apply {
            setContentView(view)
            window?.setLayout(activity.dp(480), ViewGroup.LayoutParams.WRAP_CONTENT)
            setCancelable(false)
            // BACK is consumed; its key-up counts as "Later" unless a
            // download is running.
            setOnKeyListener { _, code, event ->
                if (code == KeyEvent.KEYCODE_BACK) {
                    if (event.action == KeyEvent.ACTION_UP && !downloading) {
                        dismissed = release.version
                        dismiss()
                    }
                    true
                } else false
            }
        }

        later.setOnClickListener {
            dismissed = release.version
            dlg.dismiss()
        }
        update.setOnClickListener {
            if (downloading) return@setOnClickListener  // debounce
            // Android 8+ blocks installing from unknown sources unless the
            // user explicitly grants it. If not granted, send them to the
            // grant screen and ask them to press Update again.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && !activity.packageManager.canRequestPackageInstalls()) {
                status.visibility = View.VISIBLE
                status.text = "Allow this app to install updates, then press " +
                    "Update now again."
                activity.startActivity(Intent(
                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:${activity.packageName}"),
                ))
                return@setOnClickListener
            }
            downloading = true
            update.isEnabled = false
            update.alpha = .5f
            later.isEnabled = false
            later.alpha = .5f
            progress.visibility = View.VISIBLE
            status.visibility = View.VISIBLE
            status.text = "Downloading…"
            scope.launch {
                val outcome = runCatching {
                    download(activity, release) { pct ->
                        progress.progress = pct
                        status.text = "Downloading… $pct%"
                    }
                }
                // Settled either way.
                downloading = false
                outcome.onSuccess { apk ->
                    val mb = apk.length() / (1024f * 1024f)
                    status.text = "Downloaded ${"%.1f".format(mb)} MB · opening installer…"
                    // Let the user re-open the installer by hand.
                    update.text = "Install"
                    update.isEnabled = true
                    update.alpha = 1f
                    later.isEnabled = true
                    later.alpha = 1f
                    update.setOnClickListener {
                        openInstaller(activity, apk, status, update)
                    }
                    openInstaller(activity, apk, status, update)
                }.onFailure { err ->
                    status.text = "Download failed: ${err.message ?: "check your connection"}"
                    // Re-enable so the user can try again.
                    update.text = "Try again"
                    update.isEnabled = true
                    update.alpha = 1f
                    later.isEnabled = true
                    later.alpha = 1f
                }
            }
        }

        dialog = dlg
        dlg.show()
        update.requestFocus()
    }

    /** Hit the server's manifest endpoint. A 404 yields a "0" release,
     *  which is never newer; any failure yields null. */
    suspend fun fetchLatest(): Release? = withContext(Dispatchers.IO) {
        runCatching {
            val url = URL(UPDATE_URL.trimEnd('/') + "/api/app/latest")
            val c = url.openConnection() as HttpURLConnection
            c.connectTimeout = 10_000
            c.readTimeout = 15_000
            try {
                if (c.responseCode == HttpURLConnection.HTTP_NOT_FOUND) return@runCatching Release("0", "", "", 0L)
                val body = c.inputStream.bufferedReader().use { it.readText() }
                parse(JSONObject(body))
            } finally { c.disconnect() }
        }.getOrNull()
    }

    /**
     * Stream the APK to disk at a versioned filename, reporting percentage
     * progress. Everything already in the destination dir is cleared first;
     * the partial file is deleted on failure.
     */
    private suspend fun download(
        activity: Activity,
        release: Release,
        onProgress: (Int) -> Unit,
    ): File = withContext(Dispatchers.IO) {
        val dir = activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
            ?: File(activity.filesDir, "updates")
        dir.mkdirs()
        dir.listFiles()?.forEach { it.delete() }
        val out = File(dir, "${release.version}.apk")
        val tmp = File(dir, out.name + ".part")

        val urlStr = if (release.url.startsWith("http")) release.url
                     else UPDATE_URL.trimEnd('/') + release.url
        val conn = (URL(urlStr).openConnection() as HttpURLConnection).apply {
            connectTimeout = 15_000
            readTimeout = 60_000
        }
        try {
            if (conn.responseCode !in 200..299) throw Exception("server said ${conn.responseCode}")
            val total = conn.contentLength.toLong().takeIf { it > 0 } ?: release.size
            var read = 0L
            var lastPct = -1
            conn.inputStream.use { input ->
                tmp.outputStream().use { outs ->
                    val buf = ByteArray(64 * 1024)
                    while (true) {
                        val n = input.read(buf)
                        if (n < 0) break
                        outs.write(buf, 0, n)
                        read += n
                        val pct = if (total > 0) ((read * 100L) / total).toInt() else 0
                        if (pct != lastPct) {
                            lastPct = pct
                            withContext(Dispatchers.Main) { onProgress(pct) }
                        }
                    }
                    outs.flush()
                }
            }
            // Guard against truncated or empty responses.
            if (read < 1024 || total > 0 && read != total) throw Exception("incomplete download ($read of $total bytes)")
            if (out.exists()) out.delete()
            if (!tmp.renameTo(out)) throw Exception("couldn't save downloaded APK")
            // Reject anything that isn't an APK of this app.
            val parsed = activity.packageManager
                .getPackageArchiveInfo(out.absolutePath, 0)
            if (parsed?.packageName != activity.packageName) {
                out.delete()
                throw Exception("downloaded file is not a valid IPTV update")
            }
            out
        } finally {
            conn.disconnect()
            // Drop the half-written .part if the rename above didn't run.
            tmp.delete()
        }
    }

    /**
     * Launch the package installer for [apk] via a FileProvider URI,
     * trying ACTION_INSTALL_PACKAGE, then ACTION_VIEW, then (below
     * Android 7) a plain file:// VIEW for APKs under /storage/.
     *
     * Returns null on success, or a user-facing message.
     */
    private fun install(activity: Activity, apk: File): String? {
        if (!apk.exists() || apk.length() < 1024) return "The downloaded update is missing."
        val uri = runCatching {
            FileProvider.getUriForFile(activity, activity.packageName + ".files", apk)
        }.getOrElse {
            return "Couldn't share the update with the system installer: " + (it.message ?: "")
        }
        val modern = installIntent(uri, Intent.ACTION_INSTALL_PACKAGE)
        val viewMime = installIntent(uri, Intent.ACTION_VIEW)
        val intent = listOf(modern, viewMime)
            .firstOrNull { it.resolveActivity(activity.packageManager) != null }
        if (intent != null) {
            // Grant read access to every installer that can handle it.
            activity.packageManager
                .queryIntentActivities(intent, 0)
                .forEach {
                    activity.grantUriPermission(
                        it.activityInfo.packageName, uri,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }
            runCatching {
                activity.startActivity(intent)
            }.exceptionOrNull()?.let {
                return "Fire OS couldn't open Package Installer: " +
                    (it.message ?: "")
            }
            return null
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N &&
            apk.path.startsWith("/storage/")) {
            val legacy = Intent(Intent.ACTION_VIEW)
                .setDataAndType(
                    Uri.fromFile(apk),
                    "application/vnd.android.package-archive")
            if (legacy.resolveActivity(activity.packageManager) != null) {
                runCatching {
                    activity.startActivity(legacy)
                }.exceptionOrNull()?.let {
                    return "Fire OS couldn't open its legacy installer: " +
                        (it.message ?: "")
                }
                return null
            }
        }
        return "No APK installer is available."
    }

    private fun installIntent(uri: Uri, action: String): Intent {
        val intent = Intent(action)
        if (action == Intent.ACTION_VIEW) {
            // VIEW carries the APK MIME type; INSTALL_PACKAGE only the URI.
            intent.setDataAndType(uri, "application/vnd.android.package-archive")
        } else {
            intent.data = uri
        }
        // Raw URI clip plus a read grant for the receiving installer.
        intent.clipData = ClipData.newRawUri("IPTV update", uri)
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        return intent
    }

    private fun openInstaller(activity: Activity, apk: File,
                              status: TextView, update: TextView) {
        val failure = install(activity, apk) ?: return
        status.text = "$failure\n\n" +
            "The APK is saved on this TV. Enable Apps from Unknown " +
            "Sources for IPTV, then press Install again."
        update.requestFocus()
    }
}
