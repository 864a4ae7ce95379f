package com.zalvivo.vpn

import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * Plain HTTP over HttpURLConnection for the module's fetches and the APK downloader.
 */
object HttpFetcher {

    class Response(val status: Int, val body: String, val contentType: String?)

    fun openConnection(url: String): HttpURLConnection =
        URL(url).openConnection() as HttpURLConnection

    /**
     * Returns the body text; a non-2xx answer throws with its status.
     */
    fun get(url: String): String {
        val response = request(url, "GET", "", "", 15_000)
        check(response.status in 200..299) { "HTTP ${response.status}" }
        return response.body
    }

    /**
     * Any status is reported with its body, the error body for 4xx and 5xx. headersJson is a JSON
     * object of header names to values; a blank one means no headers.
     */
    fun request(url: String, method: String, headersJson: String, body: String, timeoutMs: Int): Response {
        val connection = openConnection(url)
        try {
            connection.connectTimeout = timeoutMs
            connection.readTimeout = timeoutMs
            connection.requestMethod = method.trim().uppercase()
            if (headersJson.isNotBlank()) {
                val headers = JSONObject(headersJson)
                headers.keys().forEach { name -> connection.setRequestProperty(name, headers.getString(name)) }
            }
            if (body.isNotEmpty()) {
                connection.doOutput = true
                connection.outputStream.use { it.write(body.toByteArray()) }
            }
            val status = connection.responseCode
            val stream = if (status >= 400) connection.errorStream else connection.inputStream
            val text = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
            return Response(status, text, connection.contentType)
        } finally {
            connection.disconnect()
        }
    }
}
