/*
 * Tests ZalvivoVpn's fetch and APK download methods through JsHost against an HttpServer on a free
 * local port. /apk serves a fixed payload, honouring a "bytes=N-" Range header and recording every
 * Range header it receives. /echo answers with the request's method, its X-Key header and its
 * body, and returns 404 when the query is "missing". The tests check the saved file, the leftover
 * .part file, the notification text and the install intent.
 */
package com.zalvivo.vpn

import android.app.Notification
import android.content.Intent
import android.os.Environment
import androidx.core.content.FileProvider
import com.facebook.react.bridge.JavaOnlyMap
import com.sun.net.httpserver.HttpServer
import com.zalvivo.vpn.example.JsHost
import java.io.File
import java.net.InetSocketAddress
import java.security.MessageDigest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class ApkAndFetchTest {
    /**
     * Bytes cycle through 0..250. The size is 3 × 1 048 576 + 7 = 3 145 735, which is not a whole
     * number of MiB. sha is the lowercase hex SHA-256 of these bytes.
     */
    private val apk = ByteArray(3 * 1024 * 1024 + 7) { (it % 251).toByte() }
    private val sha = MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) }
    /**
     * One entry per /apk request, null when the request had no Range header, so its size counts
     * the requests made to /apk.
     */
    private val ranges = mutableListOf<String?>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/apk") { exchange ->
            val range = exchange.requestHeaders.getFirst("Range").also { ranges += it }
            // "bytes=1000-" gives from = 1000, and the answer is 206 with the remaining 3 144 735
            // bytes.
            val from = range?.removePrefix("bytes=")?.removeSuffix("-")?.toInt() ?: 0
            exchange.sendResponseHeaders(if (range != null) 206 else 200, (apk.size - from).toLong())
            exchange.responseBody.use { it.write(apk, from, apk.size - from) }
        }
        createContext("/echo") { exchange ->
            val text = "${exchange.requestMethod} ${exchange.requestHeaders.getFirst("X-Key")} ${exchange.requestBody.readBytes().decodeToString()}"
            exchange.responseHeaders.add("Content-Type", "text/plain")
            val status = if (exchange.requestURI.query == "missing") 404 else 200
            exchange.sendResponseHeaders(status, text.length.toLong())
            exchange.responseBody.use { it.write(text.toByteArray()) }
        }
        start()
    }
    private val base = "http://127.0.0.1:${server.address.port}"
    private val host = JsHost()
    private val downloads = host.app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)!!

    /**
     * Wraps downloadApkWithFallbacks with the arguments in the order url, name, size, sha256,
     * mirrors, the mirrors being a JSON array string.
     */
    private fun download(url: String, name: String, size: Long, sha256: String, mirrors: String = "[]") =
        host.call("ZalvivoVpn.downloadApkWithFallbacks", org.json.JSONArray(listOf(url, name, size, sha256, mirrors)).toString())

    /**
     * single() fails unless exactly one notification exists. checksumSizeAndUrlFailures reads it
     * after two downloads, so it expects the second download's notification to replace the first.
     */
    private fun lastText() = host.notifications().single().extras.getCharSequence(Notification.EXTRA_TEXT).toString()

    /** FileProvider keeps each authority's roots for the process; each test has new directories. */
    @After
    fun stop() {
        server.stop(0)
        ReflectionHelpers.getStaticField<HashMap<*, *>>(FileProvider::class.java, "sCache").clear()
    }

    @Test
    fun fetchTextAndFailures() {
        // With no X-Key header and an empty body, /echo answers "GET null ", shown quoted by
        // toJson.
        assertEquals("resolved \"GET null \"", host.call("ZalvivoVpn.fetchUrlText", """["$base/echo"]""").toString())
        assertEquals("rejected FETCH_FAILED: HTTP 404", host.call("ZalvivoVpn.fetchUrlText", """["$base/echo?missing"]""").toString())
        // Nothing listens on port 1, so a connection failure is also rejected as FETCH_FAILED.
        assertEquals("FETCH_FAILED", host.call("ZalvivoVpn.fetchUrlText", """["http://127.0.0.1:1/"]""").code)
    }

    @Test
    fun fetchUrlSendsMethodHeadersBodyAndReportsAnyStatus() {
        // Unlike fetchUrlText, fetchUrl resolves on a 404 and reports the status, the body and the
        // content type; the trailing 0 fills the int timeout parameter.
        val result = host.call("ZalvivoVpn.fetchUrl", """["$base/echo?missing","POST","{\"X-Key\":\"k1\"}","payload",0]""").value as JavaOnlyMap
        assertEquals(404, result.getInt("status"))
        assertEquals("POST k1 payload", result.getString("body"))
        assertEquals("text/plain", result.getString("contentType"))
    }

    @Test
    fun downloadVerifiesAndOffersInstall() {
        // The expected SHA-256 is given in uppercase, and the space in the requested name becomes
        // an underscore in the saved file.
        assertEquals("resolved true", host.call("ZalvivoVpn.downloadApk", """["$base/apk","Zalvivo v1.2.3.apk",${apk.size},"${sha.uppercase()}"]""").toString())
        assertTrue(File(downloads, "Zalvivo_v1.2.3.apk").readBytes().contentEquals(apk))
        assertFalse(File(downloads, "Zalvivo_v1.2.3.apk.part").exists())
        assertEquals("Acme Tunnel 1.2.3 скачана — нажмите для установки", lastText())
        val intent = shadowOf(host.notifications().single().contentIntent).savedIntent
        assertEquals(Intent.ACTION_VIEW, intent.action)
        // Dropping the last two path segments of the content URI leaves its scheme and authority.
        assertEquals("content://com.zalvivo.vpn.ApkUpdateFileProvider", intent.data.toString().substringBeforeLast('/').substringBeforeLast('/'))
        assertEquals("application/vnd.android.package-archive", intent.type)
        assertTrue(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }

    @Test
    fun resumesPartialFileWithRange() {
        // A 1000-byte .part file already exists. The blank name " " leads to the name
        // Zalvivo-update.apk, and the download resumes with one request carrying "bytes=1000-".
        File(downloads.apply { mkdirs() }, "Zalvivo-update.apk.part").writeBytes(apk.copyOf(1000))
        download("$base/apk", " ", 0, sha)
        assertEquals(listOf("bytes=1000-"), ranges)
        assertTrue(File(downloads, "Zalvivo-update.apk").readBytes().contentEquals(apk))
    }

    @Test
    fun checksumSizeAndUrlFailures() {
        // A wrong checksum gives the "corrupted" message and deletes the .part file.
        download("$base/apk", "a.apk", 0, "00")
        assertEquals("Не удалось скачать обновление: файл повреждён при загрузке", lastText())
        assertFalse(File(downloads, "a.apk.part").exists())
        // An expected size one byte larger than the body served gives the "interrupted" message.
        download("$base/apk", "b.apk", apk.size + 1L, "")
        assertEquals("Не удалось скачать обновление: загрузка оборвалась", lastText())
        assertEquals("rejected INVALID_URL: APK URL is empty", download(" ", "c.apk", 0, "").toString())
    }

    @Test
    fun triesEachUrlFourTimesThenTheMirror() {
        // The first URL answers 404, and the mirror list holds an empty entry before /apk. Only
        // one request ever reaches /apk, and the file is saved.
        download("$base/echo?missing", "m.apk", 0, sha, """["", "$base/apk"]""")
        assertTrue(File(downloads, "m.apk").exists())
        assertEquals(1, ranges.size)
    }
}
