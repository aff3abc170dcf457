// Checks the stand-in for the app's server (StandInServer.kt) over real HTTP on loopback,
// with the requests the app's data/api clients make. Plain JUnit, no Robolectric.
package com.zallavan.stubs

import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.security.MessageDigest
import javax.imageio.ImageIO
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.float
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test

class StandInServerTest {
    private val server = StandInServer(File("stubs")).start()
    private val http = HttpClient.newHttpClient()

    @After fun stop() = server.close()

    @Test fun sessionLanguageAndLicence() {
        assertEquals(401, post("/auth/login", """{"username":"demo","password":"wrong","issue_token":true}""").statusCode())
        val login = post("/auth/login", """{"username":"demo","password":"demo-pass","issue_token":true}""")
        assertEquals(200, login.statusCode())
        val body = obj(login)
        assertEquals(true, body["success"]!!.jsonPrimitive.content.toBoolean())
        assertEquals("en", body["user"]!!.jsonObject["language"]!!.jsonPrimitive.content)
        val token = body["token"]!!.jsonPrimitive.content

        assertEquals(401, get("/auth/me").statusCode())
        assertEquals(200, put("/auth/language", """{"language":"cs"}""", token).statusCode())
        assertEquals("cs", obj(get("/auth/me", token))["language"]!!.jsonPrimitive.content)
        assertEquals(403, post("/license/token", "", token).statusCode())
        assertEquals(200, post("/auth/logout", "", token).statusCode())
        assertEquals(401, get("/auth/me", token).statusCode())
    }

    @Test fun detectFindsTheDrawnObjectsAndKeepsTheRun() {
        val token = obj(post("/auth/login", """{"username":"anna","password":"anna-pass","issue_token":true}"""))["token"]!!.jsonPrimitive.content
        // Twelve dark discs (3 x 4) on a light background.
        val image = BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB)
        image.createGraphics().apply {
            color = Color(225, 225, 220); fillRect(0, 0, 640, 480)
            color = Color(40, 35, 30)
            for (row in 0 until 3) for (col in 0 until 4) fillOval(80 + col * 130, 70 + row * 130, 90, 90)
            dispose()
        }
        val jpeg = ByteArrayOutputStream().also { ImageIO.write(image, "jpg", it) }.toByteArray()
        val boundary = "stand-in-test"
        val form = multipart(boundary, listOf(Triple("image", "image/jpeg", jpeg), Triple("shape", null, "circle".toByteArray()), Triple("client", null, "android".toByteArray())))
        assertEquals(401, send("POST", "/detect", form, null, "multipart/form-data; boundary=$boundary").statusCode())
        val detect = send("POST", "/detect", form, token, "multipart/form-data; boundary=$boundary")
        assertEquals(200, detect.statusCode())
        val result = obj(detect)
        val boxes = result["boxes"]!!.jsonArray
        assertEquals(12, boxes.size)
        val first = boxes[0].jsonObject
        assertEquals("round", first["class"]!!.jsonPrimitive.content)
        // Top-left corner, normalised: the first disc starts at (80, 70) of 640 x 480.
        assertEquals(80f / 640, first["x"]!!.jsonPrimitive.float, 0.01f)
        assertEquals(70f / 480, first["y"]!!.jsonPrimitive.float, 0.01f)
        assertEquals(90f / 640, first["w"]!!.jsonPrimitive.float, 0.01f)
        assertTrue(first["conf"]!!.jsonPrimitive.float > 0.5f)
        val id = result["id"]!!.jsonPrimitive.content

        assertEquals(200, put("/detections/$id/conf", """{"conf":0.4}""", token).statusCode())
        assertEquals(200, put("/detections/$id/feedback", """{"rating":"up","comment":"ok"}""", token).statusCode())
        assertEquals(404, put("/detections/nope/feedback", """{"rating":"up"}""", token).statusCode())

        val payload = """{"client_ref":"r1","created_at":"1970-01-01T00:00:00Z","shape":"square","conf":0.3,"suggested_conf":0.25,""" +
            """"image_width":640,"image_height":480,"inference_ms":12.0,"accelerator":"CPU","model":"square.onnx",""" +
            """"boxes":[{"class":"square","conf":0.9,"x":0.1,"y":0.1,"w":0.2,"h":0.2}],"feedback":{"rating":"down"}}"""
        val importForm = multipart(boundary, listOf(Triple("image", "image/jpeg", jpeg), Triple("payload", null, payload.toByteArray())))
        val imported = send("POST", "/detections/import", importForm, token, "multipart/form-data; boundary=$boundary")
        assertEquals(200, imported.statusCode())
        val importedId = obj(imported)["id"]!!.jsonPrimitive.content
        assertEquals(importedId, obj(send("POST", "/detections/import", importForm, token, "multipart/form-data; boundary=$boundary"))["id"]!!.jsonPrimitive.content)
        assertEquals(200, put("/detections/$importedId/conf", """{"conf":0.5}""", token).statusCode())
    }

    @Test fun modelsAndReleaseAreServedWithRangeAndMatchingDigests() {
        val models = obj(get("/models/latest"))["models"]!!.jsonArray.map { it.jsonObject }
        assertEquals(setOf("circle", "square"), models.map { it["shape"]!!.jsonPrimitive.content }.toSet())
        for (model in models) {
            val shape = model["shape"]!!.jsonPrimitive.content
            val size = model["size"]!!.jsonPrimitive.long
            val whole = bytes("/models/download?shape=$shape", null)
            assertEquals(200, whole.statusCode())
            val tail = bytes("/models/download?shape=$shape", "bytes=100-")
            assertEquals(206, tail.statusCode())
            val joined = whole.body().copyOf(100) + tail.body()
            assertEquals(size, joined.size.toLong())
            assertEquals(model["sha256"]!!.jsonPrimitive.content, sha256(joined))
            assertEquals(416, bytes("/models/download?shape=$shape", "bytes=$size-").statusCode())
        }
        assertEquals(404, bytes("/models/download?shape=hexagon", null).statusCode())

        val release = obj(get("/app/latest"))
        assertTrue(release["version_code"]!!.jsonPrimitive.int > 17)
        val apk = bytes("/app/download", null).body()
        assertEquals(release["size"]!!.jsonPrimitive.long, apk.size.toLong())
        assertEquals(release["sha256"]!!.jsonPrimitive.content, sha256(apk))
    }

    @Test fun diagnosticsAreAccepted() {
        val batch = """{"device":"robolectric","android":"15","entries":[{"at":"2025-01-01T00:00:00Z","version_name":"1.0.0","version_code":17,"kind":"crash","summary":"boom"}]}"""
        assertEquals(200, post("/diagnostics", batch).statusCode())
        assertEquals(400, post("/diagnostics", """{"entries":[{"at":"x"}]}""").statusCode())
        assertEquals(1, server.diagnostics.size)
    }

    private fun obj(response: HttpResponse<ByteArray>): JsonObject = Json.parseToJsonElement(response.body().decodeToString()).jsonObject

    private fun get(path: String, token: String? = null) = send("GET", path, ByteArray(0), token, null)
    private fun post(path: String, json: String, token: String? = null) = send("POST", path, json.toByteArray(), token, "application/json")
    private fun put(path: String, json: String, token: String? = null) = send("PUT", path, json.toByteArray(), token, "application/json")

    private fun send(method: String, path: String, body: ByteArray, token: String?, type: String?): HttpResponse<ByteArray> {
        val request = HttpRequest.newBuilder(URI.create(server.url + path))
            .method(method, if (method == "GET") HttpRequest.BodyPublishers.noBody() else HttpRequest.BodyPublishers.ofByteArray(body))
        if (token != null) request.header("Authorization", "Bearer $token")
        if (type != null) request.header("Content-Type", type)
        return http.send(request.build(), HttpResponse.BodyHandlers.ofByteArray())
    }

    private fun bytes(path: String, range: String?): HttpResponse<ByteArray> {
        val request = HttpRequest.newBuilder(URI.create(server.url + path)).GET()
        if (range != null) request.header("Range", range)
        return http.send(request.build(), HttpResponse.BodyHandlers.ofByteArray())
    }

    /** A multipart/form-data body laid out like ktor's MultiPartFormDataContent. */
    private fun multipart(boundary: String, parts: List<Triple<String, String?, ByteArray>>): ByteArray {
        val out = ByteArrayOutputStream()
        for ((name, type, content) in parts) {
            out.write("--$boundary\r\n".toByteArray())
            if (type != null) {
                out.write("Content-Disposition: form-data; name=$name; filename=\"capture.jpg\"\r\nContent-Type: $type\r\n".toByteArray())
            } else {
                out.write("Content-Disposition: form-data; name=$name\r\n".toByteArray())
            }
            out.write("Content-Length: ${content.size}\r\n\r\n".toByteArray())
            out.write(content)
            out.write("\r\n".toByteArray())
        }
        out.write("--$boundary--\r\n".toByteArray())
        return out.toByteArray()
    }

    private fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
}
