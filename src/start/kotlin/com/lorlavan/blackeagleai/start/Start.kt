// The start: runs the app under Robolectric with the stand-ins of stubs/ up on loopback (README's
// start command). It must run in its own JVM started with -Djdk.net.hosts.file and
// -Djavax.net.ssl.trustStore (the files this main writes before anything resolves a name or opens
// TLS), so that Serper's and Notion's real URLs reach the HTTPS stand-ins on 127.0.0.1:443.
package com.lorlavan.blackeagleai.start

import com.lorlavan.blackeagleai.stubs.AndroidKeyStoreStub
import com.lorlavan.blackeagleai.stubs.DeviceServerStub
import com.lorlavan.blackeagleai.stubs.HostDispatcher
import com.lorlavan.blackeagleai.stubs.LlmStub
import com.lorlavan.blackeagleai.stubs.NotionStub
import com.lorlavan.blackeagleai.stubs.SerperStub
import com.lorlavan.blackeagleai.stubs.StubServer
import com.lorlavan.blackeagleai.stubs.StubTls
import com.lorlavan.blackeagleai.stubs.projectFile
import com.lorlavan.blackeagleai.stubs.str
import com.lorlavan.blackeagleai.stubs.stubJson
import java.io.File
import kotlin.system.exitProcess
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.junit.runner.JUnitCore

fun main() {
    val hostsFile = System.getProperty("jdk.net.hosts.file")
    val trustStore = System.getProperty("javax.net.ssl.trustStore")
    if (hostsFile == null || trustStore == null) {
        System.err.println("Start it with the README's start command: it passes -Djdk.net.hosts.file and -Djavax.net.ssl.trustStore.")
        exitProcess(2)
    }
    File(hostsFile).apply { parentFile?.mkdirs() }
        .writeText("127.0.0.1 localhost\n" + StubTls.hosts.joinToString("") { "127.0.0.1 $it\n" })
    StubTls.writeTrustStore(File(trustStore), "changeit")

    // the device server's address is the one the app reads from its assets
    val config = stubJson.parseToJsonElement(projectFile("src/main/assets/server-config.json").readText()).jsonObject
    val deviceUrl = (config["envs"] as JsonObject).str(config.str("defaultEnv").orEmpty())!!.toHttpUrl()

    val llm = LlmStub()
    val device = DeviceServerStub()
    val serper = SerperStub()
    val notion = NotionStub()
    val servers = listOf(
        StubServer(device, deviceUrl.port),
        StubServer(llm),
        StubServer(HostDispatcher(mapOf("google.serper.dev" to serper, "api.notion.com" to notion)), 443, StubTls.certificate),
    )
    println("Stand-ins up: device server ${servers[0].baseUrl}, LLM ${servers[1].baseUrl}, " +
        "Serper and Notion on ${servers[2].baseUrl} as ${StubTls.hosts.joinToString()}")
    // what the session (in Robolectric's sandbox, another class loader) needs to know
    System.setProperty("start.llm.url", servers[1].baseUrl)
    System.setProperty("start.llm.key", llm.apiKey)
    System.setProperty("start.serper.key", serper.apiKey)
    System.setProperty("start.notion.token", notion.token)

    AndroidKeyStoreStub.install()
    val result = JUnitCore.runClasses(StartSession::class.java)
    result.failures.forEach { System.err.println(it.trace) }

    println("\n== What reached the stand-ins ==")
    println("LLM: ${llm.chatRequests.size} chat requests, ${llm.files.size} uploaded files " +
        llm.files.map { "${it.key}=${it.value.first}" })
    llm.chatRequests.forEach { body ->
        val last = (body["messages"] as JsonArray).last().jsonObject
        println("  ${body.str("model")} stream=${body.str("stream") ?: "false"} tools=${(body["tools"] as? JsonArray)?.size ?: 0} " +
            "last=${last.str("role")}: ${(last.str("content") ?: last["content"].toString()).replace("\n", " ").take(90)}")
    }
    println("Serper: ${serper.searches.map { it.str("q") + " (num " + it.str("num") + ")" }}")
    println("Notion: " + notion.pages.joinToString { p -> "\"${p.title}\" (${p.paragraphs.size} paragraphs)" })
    println("Device server: devices " + device.devices.values.joinToString { "${it.id} ${it.type} \"${it.name}\" heartbeats=${it.heartbeats}" })
    println("  client reports: " + device.reports.map { "${it.str("event")} from ${it.str("deviceId")}" })
    device.tasks.values.sortedBy { it.id }.forEach { t ->
        println("  ${t.id} ${t.from} -> ${t.to}: ${t.status}, ${t.events.size} events, summary: ${t.result.str("summary")?.replace("\n", " ")?.take(100)}")
    }
    servers.forEach { it.close() }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}
