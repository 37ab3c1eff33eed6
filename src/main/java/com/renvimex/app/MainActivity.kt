/*
 * Hosts a web app bundled in the APK inside a WebView and gives its page a JavaScript bridge for
 * local files, HTTP, the clipboard, haptics and screen settings. onCreate locks the WebView to
 * https requests for /assets/web/ on the asset host, keeps navigation on index.html and loads it,
 * so anything else the page needs goes through AndroidBridge. Bridge methods run off the UI thread
 * and use runOnUiThread for window or activity work. The file methods share storagePath and
 * transferTarget, which confine paths to the roots from storageRoots, and they return JSON from
 * fileResult with an ok flag. Uploads are written in chunks into a temporary file, which
 * finishLocalFileTransfer then renames or deletes; keepScreenOn is shared by the bridge and the
 * focus callback that reapplies the system bars.
 */
package com.renvimex.app

import android.annotation.SuppressLint
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.SystemClock
import android.os.VibrationEffect
import android.os.Vibrator
import android.util.Base64
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.JavascriptInterface
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.webkit.WebViewAssetLoader
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.RandomAccessFile
import java.net.HttpURLConnection
import java.net.URL
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

class MainActivity : AppCompatActivity() {

    companion object {
        private const val ASSET_HOST = "appassets.androidplatform.net"
        private const val WEB_ROOT = "/assets/web/"
        /**
         * The only document the WebView may show; requests and navigation aimed at the bare
         * WEB_ROOT directory are also pointed here.
         */
        private const val START_URL =
            "https://$ASSET_HOST${WEB_ROOT}index.html"
        
        private const val MAX_FILE_CHUNK_BYTES = 64 * 1024
        /**
         * The Base64 length of one full chunk: 65,536 bytes make 21,846 groups of three when
         * rounded up, and four characters each gives 87,384.
         */
        private const val MAX_BASE64_CHUNK_CHARS = 87_384
        /**
         * Caps both the JSON request body and the response body in requestJson at 1 MiB.
         */
        private const val MAX_HTTP_BYTES = 1024 * 1024
        /**
         * Request code that onRequestPermissionsResult matches to recognise the answer to
         * requestStorageAccess.
         */
        private const val STORAGE_PERMISSION_REQUEST = 23
    }

    private var webView: WebView? = null
    /**
     * Written only by setKeepScreenOn on the UI thread and read by applySystemBars; true means the
     * screen stays on and the system bars are hidden.
     */
    private var keepScreenOn = false
    /**
     * True from requestPermissions until onRequestPermissionsResult, so repeated root listings
     * cannot stack a second permission dialog.
     */
    private var storagePermissionPending = false

    @SuppressLint("SetJavaScriptEnabled", "AddJavascriptInterface")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Serves bundled assets under /assets/ on ASSET_HOST, so START_URL resolves to
        // assets/web/index.html in the APK.
        val assetLoader = WebViewAssetLoader.Builder()
            .addPathHandler("/assets/", WebViewAssetLoader.AssetsPathHandler(this))
            .build()
        // Remote debugging of the page is turned on only in debug builds.
        WebView.setWebContentsDebuggingEnabled(BuildConfig.DEBUG)

        val wv = WebView(this)
        webView = wv
        setContentView(wv)

        wv.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
            mediaPlaybackRequiresUserGesture = false
            useWideViewPort = true
            loadWithOverviewMode = true
            setSupportZoom(false)
            builtInZoomControls = false
            displayZoomControls = false
            allowFileAccess = false
            allowContentAccess = false
            javaScriptCanOpenWindowsAutomatically = false
            setSupportMultipleWindows(false)
        }

        wv.webViewClient = object : WebViewClient() {
            override fun shouldInterceptRequest(
                view: WebView,
                request: WebResourceRequest
            ): WebResourceResponse? {
                // Any request that leaves the asset origin, such as a remote image or script, gets
                // an empty 403, so the page can reach the network only through requestJson.
                if (!isAssetUrl(request.url)) {
                    return blockedResponse(403, "Forbidden")
                }
                // A request for the bare /assets/web/ directory is served as index.html rather
                // than as the directory path.
                val assetUri = if (request.url.path == WEB_ROOT) {
                    Uri.parse(START_URL)
                } else {
                    request.url
                }
                // The asset loader returns null when no bundled asset matches, which becomes an
                // empty 404 instead of falling through to the network.
                return assetLoader.shouldInterceptRequest(assetUri)
                    ?: blockedResponse(404, "Not Found")
            }

            override fun shouldOverrideUrlLoading(
                view: WebView,
                request: WebResourceRequest
            ): Boolean = blockNavigation(view, request.url)

            // Older WebViews call this string overload, so it runs the same check as the
            // request-based one.
            @Deprecated("Required for older WebView implementations")
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean =
                blockNavigation(view, Uri.parse(url))
        }

        wv.webChromeClient = object : WebChromeClient() {
            override fun onPermissionRequest(request: PermissionRequest) {
                runOnUiThread {
                    // Every web permission request is denied.
                    request.deny()
                }
            }
        }

        // Exposes the bridge to the page as the global window.AndroidBridge.
        wv.addJavascriptInterface(AndroidBridge(), "AndroidBridge")
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // The page decides first: evaluateJavascript hands back the result as JSON, so a
                // handler returning false gives "false", and a missing handler makes the &&
                // expression undefined, which arrives as "null". Only those two close the
                // activity; true or any other value keeps it open.
                webView?.evaluateJavascript("window.__renvimexOnBackPressed && window.__renvimexOnBackPressed()") { result ->
                    if (!isFinishing && !isDestroyed && (result == "false" || result == "null")) finish()
                }
            }
        })

        wv.loadUrl(START_URL)
    }

    /**
     * Returning true cancels the load and false lets the WebView continue, so only index.html
     * itself can be navigated to.
     */
    private fun blockNavigation(view: WebView, uri: Uri): Boolean {
        if (!isAssetUrl(uri)) {
            // External URLs are opened only through the deliberate AndroidBridge.openExternalUrl.
            return true
        }
        if (uri.path == WEB_ROOT) {
            // Redirect a directory request to the single allowed document.
            view.loadUrl(START_URL)
            return true
        }

        // Allow only the one document; every other asset path is blocked from navigation.
        return uri.path != "${WEB_ROOT}index.html"
    }

    private fun isAssetUrl(uri: Uri): Boolean {
        val port = uri.port
        return uri.scheme == "https" &&
            uri.host == ASSET_HOST &&
            (port == -1 || port == 443) &&
            uri.userInfo == null &&
            uri.path?.startsWith(WEB_ROOT) == true
    }

    /**
     * An empty body carrying only a status and reason phrase, so blocked requests fail fast in the
     * page.
     */
    private fun blockedResponse(status: Int, reason: String): WebResourceResponse {
        return WebResourceResponse(
            "text/plain",
            "UTF-8",
            status,
            reason,
            emptyMap(),
            ByteArrayInputStream(ByteArray(0))
        )
    }

    // ─── Storage permission ────────────────────────────────────────────────────
    // Local file browsing and transfers go only through the narrow AndroidBridge methods below.

    private fun requestStorageAccess() {
        // Bridge calls arrive on a background thread; the pending flag and the permission request
        // are read and changed only on the UI thread.
        runOnUiThread {
            if (isFinishing || isDestroyed || storagePermissionPending) return@runOnUiThread
            val preferences = getPreferences(MODE_PRIVATE)
            // The asked flag is stored in this activity's private preferences, so the automatic
            // prompt survives restarts and appears at most once per install data.
            if (preferences.getBoolean("storagePermissionAsked", false)) return@runOnUiThread
            // Chooses the permission set by API level: media permissions on 33 and up, read plus
            // write on 29 and below, read alone on 30 to 32.
            val requested = when {
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU -> arrayOf(
                    "android.permission.READ_MEDIA_IMAGES",
                    "android.permission.READ_MEDIA_VIDEO",
                    "android.permission.READ_MEDIA_AUDIO",
                )
                Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q -> arrayOf(
                    "android.permission.READ_EXTERNAL_STORAGE",
                    "android.permission.WRITE_EXTERNAL_STORAGE",
                )
                else -> arrayOf("android.permission.READ_EXTERNAL_STORAGE")
            }
            val missing = requested.filter {
                checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED
            }.toTypedArray()
            // Ask at most once automatically so later denials do not cause a request loop.
            // The app-owned Downloads directory remains usable.
            preferences.edit().putBoolean("storagePermissionAsked", true).apply()
            // If every permission is already granted, the flag is still stored and no dialog is
            // shown.
            if (missing.isNotEmpty()) {
                storagePermissionPending = true
                requestPermissions(missing, STORAGE_PERMISSION_REQUEST)
            }
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == STORAGE_PERMISSION_REQUEST) {
            // Clears the guard and tells the page to relist, because grants change which roots and
            // folders are readable.
            storagePermissionPending = false
            if (webView != null && !isDestroyed) {
                webView?.evaluateJavascript(
                "window.dispatchEvent(new Event('renvimex-storage-changed'))",
                null,
            )
            }
        }
    }

    // ─── Local filesystem bridge ────────────────────────────────────────────────
    // Browsing outside the app's own directories depends on the shared storage access Android grants.

    private fun storageRoots(): List<File> {
        // When external storage is unavailable, the app falls back to internal storage, and the
        // Downloads root becomes a folder inside filesDir.
        val ownFiles = getExternalFilesDir(null) ?: filesDir
        val ownDownloads = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
            ?: File(filesDir, "Downloads")
        // Ensures the first root exists, so a listing always offers at least one writable place.
        ownDownloads.mkdirs()

        // The list order sets the order of the roots in listings; canonical forms make storagePath
        // compare resolved paths, roots that cannot be resolved are dropped, and distinctBy
        // removes roots that resolve to the same directory.
        return listOf(
            ownDownloads,
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
            Environment.getExternalStorageDirectory(),
            ownFiles,
        )
            .mapNotNull { runCatching { it.canonicalFile }.getOrNull() }
            .distinctBy { it.path }
    }

    private fun storagePath(path: String): File {
        // Rejects blank input, paths over 16,384 characters and embedded NUL before touching the
        // file system.
        if (path.isBlank() || path.length > 16_384 || path.contains('\u0000')) {
            throw IllegalArgumentException("Invalid storage path")
        }
        val candidate = File(path)
        require(candidate.isAbsolute) { "Storage path must be absolute" }
        // Canonical resolution removes .. and follows links before the root check, so
        // /root/Download/../../x is judged by where it really points.
        val canonical = candidate.canonicalFile
        // Appending the separator keeps sibling names from matching: with root /a/Download,
        // /a/Download/f passes but /a/Downloads2 fails.
        val allowedRoot = storageRoots().any { root ->
            canonical == root ||
                canonical.path.startsWith(root.path + File.separator)
        }
        if (!allowedRoot) throw IllegalArgumentException("Path is outside accessible storage")
        return canonical
    }

    private fun relativeTransferPath(value: String): String {
        // Backslashes become slashes, so an upload named a\b.txt becomes a/b.txt before
        // validation.
        val normalized = value.replace('\\', '/')
        require(
            normalized.isNotEmpty() &&
                normalized.length <= 16_384 &&
                !normalized.startsWith('/') &&
                normalized.none { it == ':' || it == '\u0000' }
        ) { "Invalid relative transfer path" }
        // Each segment must be non-empty, so a//b or a trailing slash fails; dot segments, names
        // ending in space or dot, and Windows-forbidden characters are rejected too.
        for (part in normalized.split('/')) {
            require(
                part.isNotEmpty() &&
                    part != "." &&
                    part != ".." &&
                    part.trimEnd(' ', '.') == part &&
                    part.none { it in "<>\"|?*" }
            ) { "Unsafe relative transfer path" }
            // Reject reserved Windows device names.
            val base = part.substringBefore('.').uppercase(Locale.ROOT)
            // The check uses the text before the first dot: con.txt gives CON and com1.log gives
            // COM1, both rejected, while COM0 and CONSOLE pass.
            require(
                base !in listOf("CON", "PRN", "AUX", "NUL") && !base.matches(Regex("(COM|LPT)[1-9]"))
            ) { "Reserved Windows file name" }
        }
        return normalized
    }

    private fun transferBase(destDir: String): File {
        // A blank destination means the app's own Downloads folder, which needs no storage
        // permission.
        val base = if (destDir.isBlank()) {
            getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
                ?: File(filesDir, "Downloads")
        } else {
            storagePath(destDir)
        }
        // A missing destination is created, including parents, before the walk in transferTarget.
        if (!base.isDirectory && !base.mkdirs()) {
            throw IllegalArgumentException("Cannot create destination directory")
        }
        // Running storagePath again canonicalizes the result and rechecks the default or created
        // folder against the roots.
        return storagePath(base.path)
    }

    /**
     * Walks the relative path one segment at a time from base, creating missing folders on the way
     * when createParents is true. Every segment must be a real directory except the last, whose
     * kind is set by isDir; with createParents false, missing segments are allowed but nothing is
     * created.
     */
    private fun transferTarget(base: File, relative: String, isDir: Boolean, createParents: Boolean = true): File {
        val safeRelative = relativeTransferPath(relative)
        val parts = safeRelative.split('/')
        var current = base
        parts.forEachIndexed { index, part ->
            current = File(current, part)
            // A link anywhere on the path is refused, whether it is seen directly or because the
            // canonical and absolute forms differ.
            val segmentLinked = Files.isSymbolicLink(current.toPath()) || current.canonicalFile != current.absoluteFile
            require(!segmentLinked) {
                "Transfer path contains a symbolic link"
            }
            val canonical = current.canonicalPath
            // The separator suffix keeps the result strictly inside base; base itself or a sibling
            // such as base2 fails.
            require(canonical.startsWith(base.canonicalPath + File.separator)) {
                "Path escaped destination"
            }
            val isLast = index == parts.lastIndex
            val shouldBeDirectory = if (isLast) isDir else true
            // An existing entry must already be of the expected kind; new folders are made one
            // level at a time, since earlier iterations created their parents.
            if (current.exists()) {
                require(if (shouldBeDirectory) current.isDirectory else current.isFile) {
                    "Invalid transfer target type"
                }
            } else if (shouldBeDirectory && createParents) {
                if (!current.mkdir()) throw IllegalArgumentException("Cannot create transfer directory")
            }
        }
        return current
    }

    /**
     * Every file bridge call returns a JSON string: the operation's object plus ok true, or ok
     * false with the exception message, such as the text of a failed require.
     */
    private fun fileResult(operation: () -> JSONObject): String = try {
        operation().put("ok", true).toString()
    } catch (e: Exception) {
        JSONObject().put("ok", false).put("error", e.message ?: e.javaClass.simpleName).toString()
    }

    /**
     * The name falls back to the path for a root like / whose name is empty; folders report size
     * 0, and modTime is in seconds.
     */
    private fun fileEntry(file: File): JSONObject {
        return JSONObject()
            .put("name", file.name.ifEmpty { file.path })
            .put("path", file.path)
            .put("isDir", file.isDirectory)
            .put("size", if (file.isDirectory) 0L else file.length())
            .put("modTime", file.lastModified() / 1000L)
    }

    // ─── JS ↔ Native bridge ────────────────────────────────────────────────────

    inner class AndroidBridge {

        @JavascriptInterface
        fun isAndroid(): Boolean = true

        @JavascriptInterface
        fun getAppVersion(): String = BuildConfig.VERSION_NAME

        @JavascriptInterface
        fun listLocalFiles(path: String): String = fileResult {
            if (path.isEmpty()) {
                // An empty path lists the roots and triggers the one-time permission prompt; roots
                // that cannot be listed yet are left out.
                requestStorageAccess()
                val roots = storageRoots().filter { root ->
                    runCatching { root.isDirectory && root.canRead() && root.listFiles() != null }
                        .getOrDefault(false)
                }
                JSONObject().put("path", "").put("parent", "").put("entries", JSONArray().also { arr ->
                    roots.forEach { arr.put(fileEntry(it)) }
                })
            } else {
                val directory = storagePath(path)
                require(directory.isDirectory && directory.canRead()) { "Directory is not readable; use app Downloads" }
                val listed = directory.listFiles()
                    ?: throw IllegalStateException("Storage access denied; use app Downloads")
                // The 5,000-entry cap bounds the JSON built for one listing.
                require(listed.size <= 5_000) { "Directory contains too many entries" }
                // Links and special files are hidden, folders come first, then names are sorted
                // case-insensitively.
                val entries = listed
                    .filter { !Files.isSymbolicLink(it.toPath()) && (it.isDirectory || it.isFile) }
                    .sortedWith(compareBy<File> { !it.isDirectory }.thenBy { it.name.lowercase() })
                // Parent is empty when it lies outside every root, for example above a root, which
                // lets the page go back to the root list.
                val parent = directory.parentFile?.let {
                    runCatching { storagePath(it.path).path }.getOrNull()
                }.orEmpty()
                JSONObject().put("path", directory.path).put("parent", parent).put("entries", JSONArray().also { arr ->
                    entries.forEach { arr.put(fileEntry(it)) }
                })
            }
        }

        @JavascriptInterface
        fun readLocalFileChunk(path: String, offset: Long, length: Int): String = fileResult {
            // A chunk is 1 to 65,536 bytes from a non-negative offset.
            require(offset >= 0 && length in 1..MAX_FILE_CHUNK_BYTES) { "Invalid chunk offset or length" }
            val file = storagePath(path)
            require(file.isFile && file.canRead()) { "File is not readable" }
            RandomAccessFile(file, "r").use { input ->
                val totalSize = input.length()
                require(offset <= totalSize) { "Offset exceeds file size" }
                input.seek(offset)
                // The last chunk is shortened: a 100,000-byte file read at 65,536 for 65,536 bytes
                // yields 34,464 bytes.
                val buffer = ByteArray(minOf(length.toLong(), totalSize - offset).toInt())
                input.readFully(buffer)
                JSONObject()
                    .put("dataBase64", Base64.encodeToString(buffer, Base64.NO_WRAP))
                    .put("eof", offset + buffer.size >= totalSize)
                    .put("totalSize", totalSize)
            }
        }

        @JavascriptInterface
        fun writeLocalFileChunk(
            destDir: String,
            relPath: String,
            offset: Long,
            dataBase64: String,
            isDir: Boolean,
        ): String = fileResult {
            // The encoded length is checked before decoding, so a single call cannot allocate more
            // than one chunk.
            require(offset >= 0 && dataBase64.length <= MAX_BASE64_CHUNK_CHARS) { "Invalid chunk offset or length" }
            val data = Base64.decode(dataBase64, Base64.DEFAULT)
            // Rejects a decoded chunk over 64 KiB and an offset whose end would overflow Long.
            require(data.size <= MAX_FILE_CHUNK_BYTES && offset <= Long.MAX_VALUE - data.size) { "Chunk exceeds limit" }
            // A directory entry is sent as one empty chunk at offset 0 and is only created, never
            // written.
            require(!isDir || (offset == 0L && data.isEmpty())) { "Directory cannot contain a data chunk" }
            val base = transferBase(destDir)
            val target = transferTarget(base, relPath, isDir)
            if (isDir) {
                // transferTarget has already created the directory.
            } else {
                RandomAccessFile(target, "rw").use { output ->
                    require(offset <= output.length()) { "Non-contiguous file chunk" }
                    // Offset 0 truncates, so restarting a transfer into an existing file does not
                    // keep stale trailing bytes.
                    if (offset == 0L) output.setLength(0L)
                    output.seek(offset)
                    output.write(data)
                }
            }
            JSONObject().put("savedPath", target.path)
        }

        @JavascriptInterface
        fun finishLocalFileTransfer(destDir: String, temporaryRelPath: String, relPath: String, commit: Boolean): String = fileResult {
            val base = transferBase(destDir)
            val temporary = transferTarget(base, temporaryRelPath, false, createParents = false)
            // Only names of the .renvimex-transfer-*.part form can be deleted or renamed by this
            // call.
            require(
                temporary.name.startsWith(".renvimex-transfer-") &&
                    temporary.name.endsWith(".part")
            ) { "Invalid temporary transfer file" }
            val savedPath = if (!commit) {
                // A temporary file that is already gone counts as discarded, and savedPath is left
                // empty.
                if (temporary.exists() && !temporary.delete()) {
                    throw IllegalArgumentException("Cannot remove temporary transfer file")
                }
                ""
            } else {
                val target = transferTarget(base, relPath, false)
                // The same parent keeps the rename inside one folder, so ATOMIC_MOVE does not have
                // to cross file systems.
                require(
                    temporary.parentFile == target.parentFile &&
                        temporary != target &&
                        temporary.isFile
                ) { "Invalid transfer commit path" }
                // Flushes the written data to storage before the rename makes it visible under its
                // final name.
                RandomAccessFile(temporary, "rw").use { it.fd.sync() }
                // REPLACE_EXISTING overwrites an earlier file at the target, and the atomic move
                // means readers see either the old or the complete new file.
                Files.move(
                    temporary.toPath(),
                    target.toPath(),
                    StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING,
                )
                target.path
            }
            JSONObject().put("savedPath", savedPath)
        }

        @JavascriptInterface
        fun openExternalUrl(url: String) {
            val uri = Uri.parse(url)
            if (uri.scheme !in setOf("http", "https") ||
                uri.host.isNullOrBlank() ||
                uri.userInfo != null) return
            runOnUiThread {
                // runCatching swallows a failure to start the activity, for example when no app
                // can handle the URL.
                if (!isFinishing && !isDestroyed) runCatching { startActivity(Intent(Intent.ACTION_VIEW, uri)) }
            }
        }

        @JavascriptInterface
        fun postJson(url: String, jsonBody: String): String {
            // An empty body or the "__GET__" marker selects GET.
            val method = if (jsonBody.isEmpty() || jsonBody == "__GET__") "GET" else "POST"
            return requestJson(url, method, jsonBody, "")
        }

        @JavascriptInterface
        fun requestJson(url: String, method: String, jsonBody: String, token: String): String {
            var connection: HttpURLConnection? = null
            var status = 0
            var responseBody = ""
            var error = ""
            try {
                val target = URL(url)
                require(target.protocol == "http" || target.protocol == "https") { "Only HTTP(S) is supported" }
                // The asset host is refused, so bridge traffic cannot be pointed at the app's own
                // virtual origin.
                require(target.userInfo == null && target.host.isNotBlank() && target.host != ASSET_HOST) { "Invalid server address" }
                require(method == "GET" || method == "POST") { "Only GET/POST is supported" }
                // The token goes into a header, so it is kept to one line and at most 8,192
                // characters.
                require(token.length <= 8_192 && token.none { it == '\r' || it == '\n' }) { "Invalid account token" }

                val body = if (method == "GET") null else jsonBody.toByteArray(Charsets.UTF_8)
                require(body == null || body.size <= MAX_HTTP_BYTES) { "Request is too large" }

                // A 12-second budget for the whole response read, on top of the 5-second connect
                // and read timeouts.
                val deadline = SystemClock.elapsedRealtime() + 12_000L
                connection = target.openConnection() as HttpURLConnection
                connection.connectTimeout = 5_000
                connection.readTimeout = 5_000
                // Redirects are not followed, so a 3xx answer comes back as an error like HTTP
                // 302.
                connection.instanceFollowRedirects = false
                connection.useCaches = false
                connection.requestMethod = method
                connection.setRequestProperty("Accept", "application/json")
                if (token.isNotEmpty()) connection.setRequestProperty("Authorization", "Bearer $token")
                body?.let {
                    connection.doOutput = true
                    connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    // A fixed length sends the body with a Content-Length header instead of
                    // chunked encoding.
                    connection.setFixedLengthStreamingMode(it.size)
                    connection.outputStream.use { stream -> stream.write(it) }
                }

                status = connection.responseCode
                // For 4xx and 5xx the error stream is read, so the page still gets the server's
                // JSON error body.
                val stream = if (status >= 400) connection.errorStream else connection.inputStream
                responseBody = stream?.use { input ->
                    val output = ByteArrayOutputStream()
                    val chunk = ByteArray(8_192)
                    while (true) {
                        val remaining = deadline - SystemClock.elapsedRealtime()
                        check(remaining >= 0) { "Request deadline exceeded" }
                        // Each read waits at most the time left, capped at 5,000 ms: 3,200 ms left
                        // gives 3,200 and 20 ms gives 20. The floor of 1 avoids 0, which
                        // HttpURLConnection treats as no timeout.
                        connection.readTimeout = remaining.coerceAtLeast(1L).toInt().coerceAtMost(5_000)
                        val read = input.read(chunk)
                        if (read == -1) break
                        // Exceeding 1 MiB aborts the read and becomes the error text.
                        require(output.size() + read <= MAX_HTTP_BYTES) { "Response is too large" }
                        output.write(chunk, 0, read)
                    }
                    output.toString(Charsets.UTF_8.name())
                }.orEmpty()
                // A non-2xx status keeps its body but sets error, so ok stays false.
                if (status !in 200..299) error = "HTTP $status"
            } catch (e: Exception) {
                error = e.message ?: e.javaClass.simpleName
            } finally {
                connection?.disconnect()
            }
            // Status stays 0 when no response was received, for example after an invalid URL or a
            // connect failure.
            return JSONObject()
                .put("ok", error.isEmpty() && status in 200..299)
                .put("status", status)
                .put("body", responseBody)
                .put("error", error)
                .toString()
        }

        @JavascriptInterface
        fun scanLanHosts(timeoutMs: Int): String {
            // Returns whatever LanDiscovery.scan produces for this activity and timeout.
            return LanDiscovery.scan(this@MainActivity, timeoutMs)
        }

        @JavascriptInterface
        fun copyClipboard(text: String) {
            val cm = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
            // The label renviMex travels with the clip; the text is passed through unchanged.
            cm.setPrimaryClip(ClipData.newPlainText("renviMex", text))
        }

        @JavascriptInterface
        fun readClipboard(): String {
            val cm = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
            val clip = cm.primaryClip ?: return ""
            return if (clip.itemCount > 0) {
                // Only the first clip item is read; coerceToText turns non-text items into text,
                // and empty or null results become "".
                clip.getItemAt(0).coerceToText(this@MainActivity)?.toString() ?: ""
            } else {
                ""
            }
        }

        @JavascriptInterface
        fun hapticFeedback(type: String) {
            // Unknown types return before the vibrator is looked up, so nothing happens.
            val ms = when (type) {
                "click"     -> 15L
                "longPress" -> 40L
                else        -> return
            }
            val vibrator = getSystemService(VIBRATOR_SERVICE) as? Vibrator
                ?: return
            if (vibrator.hasVibrator()) {
                vibrator.vibrate(
                    VibrationEffect.createOneShot(ms, VibrationEffect.DEFAULT_AMPLITUDE)
                )
            }
        }

        @JavascriptInterface
        fun toggleOrientation() {
            runOnUiThread {
                if (isFinishing || isDestroyed) return@runOnUiThread
                // Switches between sensor landscape and the default orientation, so calling it
                // twice restores the previous orientation.
                requestedOrientation = if (requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE)
                    ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
                else
                    ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            }
        }

        @JavascriptInterface
        fun setKeepScreenOn(on: Boolean) {
            runOnUiThread {
                if (isFinishing || isDestroyed) return@runOnUiThread
                keepScreenOn = on
                // Keeping the screen on also puts the window into full screen through
                // applySystemBars.
                if (on) window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                else window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                applySystemBars()
            }
        }
    }

    // ─── Lifecycle ─────────────────────────────────────────────────────────────

    private fun applySystemBars() {
        // Hides the system bars while keepScreenOn is set and shows them otherwise; a swipe shows
        // hidden bars briefly.
        val controller = WindowInsetsControllerCompat(window, window.decorView)
        controller.systemBarsBehavior =
            WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        if (keepScreenOn) {
            controller.hide(WindowInsetsCompat.Type.systemBars())
        } else {
            controller.show(WindowInsetsCompat.Type.systemBars())
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // System bars can reappear after focus changes; keep them hidden
        // only while keepScreenOn is enabled.
        if (hasFocus) applySystemBars()
    }

    override fun onResume() {
        super.onResume()
        webView?.onResume()
    }

    override fun onPause() {
        // The blur event is queued before the WebView is paused, so page handlers can react, for
        // example by pausing media or saving state.
        webView?.evaluateJavascript(
            "window.dispatchEvent(new Event('blur'))",
            null
        )
        webView?.onPause()
        super.onPause()
    }

    override fun onDestroy() {
        // The bridge is removed and the view detached before destroy, so nothing reaches a
        // destroyed WebView or a finished activity.
        webView?.apply {
            removeJavascriptInterface("AndroidBridge")
            stopLoading()
            (parent as? ViewGroup)?.removeView(this)
            destroy()
        }
        super.onDestroy()
    }
}
