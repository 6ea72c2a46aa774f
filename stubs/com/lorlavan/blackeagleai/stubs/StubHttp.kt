// Shared plumbing of the stand-ins (not a stand-in itself): a MockWebServer around a Dispatcher,
// JSON request/response helpers, and the TLS certificate + loopback client for the HTTPS stand-ins.
package com.lorlavan.blackeagleai.stubs

import java.io.File
import java.net.InetAddress
import java.security.KeyStore
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import okhttp3.Dns
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate

val stubJson = Json { ignoreUnknownKeys = true }

/** Runs [dispatcher] on a MockWebServer bound to 127.0.0.1 ([port] 0 = any free port). */
class StubServer(dispatcher: Dispatcher, port: Int = 0, tls: HeldCertificate? = null) : AutoCloseable {
    val server = MockWebServer().apply {
        this.dispatcher = dispatcher
        tls?.let {
            useHttps(HandshakeCertificates.Builder().heldCertificate(it).build().sslSocketFactory(), false)
            protocols = listOf(Protocol.HTTP_1_1) // keeps the Host header, which HostDispatcher routes by
        }
        start(InetAddress.getByName("127.0.0.1"), port)
    }

    /** Base URL without a trailing slash, e.g. http://127.0.0.1:18480 */
    val baseUrl: String = "${if (tls != null) "https" else "http"}://127.0.0.1:${server.port}"

    override fun close() = server.shutdown()
}

/** Sends each request to the dispatcher of its Host header (several HTTPS stand-ins on one port). */
class HostDispatcher(private val byHost: Map<String, Dispatcher>) : Dispatcher() {
    override fun dispatch(request: RecordedRequest): MockResponse {
        val host = request.getHeader("Host").orEmpty().substringBefore(':')
        return byHost[host]?.dispatch(request) ?: jsonResponse(404, errorBody("unknown host $host"))
    }
}

fun jsonResponse(code: Int, body: JsonElement): MockResponse =
    MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(body.toString())

fun errorBody(message: String): JsonObject = buildJsonObject { put("error", buildJsonObject { put("message", message) }) }

/** The request body as a JSON object, or null when it is not one. */
fun RecordedRequest.jsonBody(): JsonObject? =
    runCatching { stubJson.parseToJsonElement(body.clone().readUtf8()).jsonObject }.getOrNull()

fun JsonObject?.str(key: String): String? = (this?.get(key) as? JsonPrimitive)?.contentOrNull

fun JsonObject?.obj(key: String): JsonObject? = this?.get(key) as? JsonObject

/** A file of the project (the working directory of Maven and of the start is the project directory). */
fun projectFile(path: String): File = File(System.getProperty("user.dir"), path)

/**
 * The certificate the HTTPS stand-ins (Serper, Notion) present, valid for their real host names,
 * and an OkHttpClient that trusts it and resolves those names to loopback (for tests, which cannot
 * use the start's hosts file).
 */
object StubTls {
    val hosts = listOf("google.serper.dev", "api.notion.com")

    val certificate: HeldCertificate by lazy {
        HeldCertificate.Builder().commonName(hosts.first()).apply { hosts.forEach { addSubjectAlternativeName(it) } }.build()
    }

    fun client(): OkHttpClient {
        val trust = HandshakeCertificates.Builder().addTrustedCertificate(certificate.certificate).build()
        return OkHttpClient.Builder()
            .sslSocketFactory(trust.sslSocketFactory(), trust.trustManager)
            .dns(object : Dns {
                override fun lookup(hostname: String) =
                    if (hostname in hosts) listOf(InetAddress.getByName("127.0.0.1")) else Dns.SYSTEM.lookup(hostname)
            })
            .build()
    }

    /** Writes a JKS trust store holding the certificate (for -Djavax.net.ssl.trustStore; read with no password). */
    fun writeTrustStore(file: File, password: String) {
        val store = KeyStore.getInstance("JKS").apply { load(null, null) }
        store.setCertificateEntry("stubs", certificate.certificate)
        file.parentFile?.mkdirs()
        file.outputStream().use { store.store(it, password.toCharArray()) }
    }
}
