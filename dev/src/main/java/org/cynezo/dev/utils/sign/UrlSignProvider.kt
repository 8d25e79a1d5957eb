package org.cynezo.dev.utils.sign

import kotlinx.serialization.json.Json
import org.cynezo.dev.common.AppInfo
import org.slf4j.LoggerFactory
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse

/**
 * Asks the sign server at url for the app info and for the signature of each packet sent to the
 * service.
 */
class UrlSignProvider(private val url: String) {
    private val logger = LoggerFactory.getLogger(UrlSignProvider::class.java)
    private val client = HttpClient.newHttpClient()

    /**
     * Null when the sign server can't be asked.
     */
    fun getAppInfo(): AppInfo? = try {
        Json.decodeFromString(AppInfo.serializer(), request(HttpRequest.newBuilder(URI("$url/appinfo")).build()))
    } catch (e: Exception) {
        logger.warn("app info from {} failed: {}", url, e.toString())
        null
    }

    fun sign(cmd: String, seq: Int, body: String): String =
        request(HttpRequest.newBuilder(URI(url)).POST(HttpRequest.BodyPublishers.ofString("$cmd\n$seq\n$body")).build())

    private fun request(request: HttpRequest): String {
        val response = client.send(request, HttpResponse.BodyHandlers.ofString())
        check(response.statusCode() == 200) { "sign server answered ${response.statusCode()}" }
        return response.body()
    }
}
