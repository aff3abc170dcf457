// Stands in for the StackCount backend, the app's server (sign-in and sessions, detection,
// stored detections, licence, offline models, app updates, diagnostics), for tries and tests
// on this host. Own code, written from the client calls in
// src/main/java/com/zallavan/detect/data/api/** (paths, methods, JSON names, the Bearer
// header and the status codes the client branches on). It listens on loopback only.
//
// Its data are files in stubs/: data/users.txt (accounts: username, password, language),
// models/*.onnx (the stand-in offline models, see models/make_models.py), and
// data/release.properties with the stand-in release file it names. Sizes and SHA-256 of the
// served files are computed from the files at start. Everything else (sessions, detections,
// thresholds, feedback, imports, languages, diagnostics) is state kept in memory.
//
// Start it alone, from the project root (serves until stopped with Ctrl-C):
//     mvn -B test-compile exec:java -Dexec.mainClass=com.zallavan.stubs.StandInServerKt \
//         -Dexec.classpathScope=test -Dstandin.port=8080
// (the start runner AppStart.kt starts it in-process instead, on a free port).
package com.zallavan.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayInputStream
import java.io.File
import java.io.RandomAccessFile
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.util.Base64
import java.util.Properties
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicLong
import javax.imageio.ImageIO
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.floatOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

class StandInServer(private val stubsDir: File = File("stubs")) : AutoCloseable {

    private class Account(val username: String, val password: String, @Volatile var language: String)

    private class Detection(
        val id: String,
        val owner: String,
        val shape: String,
        val source: String,
        val client: String?,
        val createdAt: String,
        val imageWidth: Int,
        val imageHeight: Int,
        val boxes: JsonArray,
        val suggestedConf: Float,
        @Volatile var conf: Float,
        @Volatile var feedback: JsonObject? = null,
    )

    /** A file served by GET with Range, its size and SHA-256 taken at start. */
    private class Served(val file: File) {
        val size: Long = file.length()
        val sha256: String = MessageDigest.getInstance("SHA-256").let { digest ->
            file.inputStream().use { input ->
                val buffer = ByteArray(64 * 1024)
                while (true) {
                    val n = input.read(buffer)
                    if (n <= 0) break
                    digest.update(buffer, 0, n)
                }
            }
            digest.digest().joinToString("") { "%02x".format(it) }
        }
    }

    private class Release(val versionCode: Int, val versionName: String, val served: Served)

    /** A reply that ends the handling of a request early (bad input, no session, unknown id). */
    private class Refusal(val status: Int, val body: JsonObject) : Exception()

    private val json = Json { ignoreUnknownKeys = true }
    private val random = SecureRandom()
    private val accounts: Map<String, Account> = loadAccounts(File(stubsDir, "data/users.txt"))
    private val sessions = ConcurrentHashMap<String, String>() // token -> username
    private val detections = ConcurrentHashMap<String, Detection>()
    private val importsByRef = ConcurrentHashMap<String, String>() // "user\u0000client_ref" -> id
    private val detectionCounter = AtomicLong()
    private val models: Map<String, Served> = loadModels(File(stubsDir, "models"))
    private val release: Release = loadRelease(File(stubsDir, "data/release.properties"))

    /** Every diagnostic batch accepted, as received. */
    val diagnostics: MutableList<JsonObject> = CopyOnWriteArrayList()

    private var server: HttpServer? = null
    private var executor: ExecutorService? = null

    val port: Int get() = server?.address?.port ?: error("stand-in server not started")
    val url: String get() = "http://127.0.0.1:$port"

    /** Binds 127.0.0.1:[port] (0 = any free port) and starts serving. */
    fun start(port: Int = 0): StandInServer {
        val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        val pool = Executors.newFixedThreadPool(4) { r -> Thread(r, "stand-in-server").apply { isDaemon = true } }
        http.executor = pool
        http.createContext("/") { exchange -> handle(exchange) }
        http.start()
        server = http
        executor = pool
        return this
    }

    override fun close() {
        server?.stop(0)
        executor?.shutdownNow()
        server = null
    }

    // ---------------------------------------------------------------- routing

    private fun handle(ex: HttpExchange) {
        val method = ex.requestMethod.uppercase()
        val path = ex.requestURI.path.trimEnd('/').ifEmpty { "/" }
        val segments = path.split('/').filter { it.isNotEmpty() }
        var status = 500
        try {
            status = when {
                path == "/auth/login" -> only(method, "POST") { login(ex) }
                path == "/auth/me" -> only(method, "GET") { me(ex) }
                path == "/auth/logout" -> only(method, "POST") { logout(ex) }
                path == "/auth/language" -> only(method, "PUT") { language(ex) }
                path == "/detect" -> only(method, "POST") { detect(ex) }
                path == "/detections/import" -> only(method, "POST") { importRun(ex) }
                segments.size == 3 && segments[0] == "detections" && segments[2] == "conf" ->
                    only(method, "PUT") { putConf(ex, segments[1]) }
                segments.size == 3 && segments[0] == "detections" && segments[2] == "feedback" ->
                    only(method, "PUT") { putFeedback(ex, segments[1]) }
                path == "/license/token" -> only(method, "POST") { licenseToken(ex) }
                path == "/models/latest" -> only(method, "GET") { modelsLatest(ex) }
                path == "/models/download" -> only(method, "GET") { modelDownload(ex) }
                path == "/app/latest" -> only(method, "GET") { appLatest(ex) }
                path == "/app/download" -> only(method, "GET") { serveFile(ex, release.served) }
                path == "/diagnostics" -> only(method, "POST") { diagnosticsBatch(ex) }
                else -> refuse(404, "no such endpoint: $method $path")
            }
        } catch (r: Refusal) {
            status = r.status
            reply(ex, r.status, r.body)
        } catch (e: Exception) {
            status = 500
            runCatching { reply(ex, 500, failure("${e::class.simpleName}: ${e.message}")) }
        } finally {
            ex.close()
            println("[stand-in server] $method ${ex.requestURI} -> $status")
        }
    }

    private inline fun only(method: String, allowed: String, handler: () -> Int): Int {
        if (method != allowed) throw Refusal(405, failure("use $allowed"))
        return handler()
    }

    // ---------------------------------------------------------------- /auth

    private fun login(ex: HttpExchange): Int {
        val body = jsonBody(ex)
        val username = body.string("username")
        val password = body.string("password")
        if (username.isNullOrEmpty() || password.isNullOrEmpty()) {
            throw Refusal(400, failure("username and password are required", code = "missing_credentials"))
        }
        val account = accounts[username]
        if (account == null || account.password != password) {
            throw Refusal(401, failure("invalid username or password", code = "invalid_credentials"))
        }
        // A token is issued only when asked for ("issue_token"; absent counts as asked).
        val token = if (body.boolean("issue_token") != false) newToken().also { sessions[it] = username } else null
        return reply(ex, 200, buildJsonObject {
            put("success", true)
            put("user", userJson(account))
            if (token != null) put("token", token)
        })
    }

    private fun me(ex: HttpExchange): Int = reply(ex, 200, userJson(session(ex)))

    private fun logout(ex: HttpExchange): Int {
        val token = bearer(ex)
        val username = token?.let { sessions.remove(it) } ?: throw Refusal(401, failure("not signed in"))
        return reply(ex, 200, buildJsonObject { put("success", true); put("username", username) })
    }

    private fun language(ex: HttpExchange): Int {
        val account = session(ex)
        val language = jsonBody(ex).string("language")
        if (language !in LANGUAGES) throw Refusal(400, failure("language must be one of ${LANGUAGES.joinToString()}"))
        account.language = language!!
        return reply(ex, 200, userJson(account))
    }

    private fun userJson(account: Account) = buildJsonObject {
        put("username", account.username)
        put("language", account.language)
    }

    // ---------------------------------------------------------------- /detect, /detections

    private fun detect(ex: HttpExchange): Int {
        val account = session(ex)
        val parts = formParts(ex)
        val imagePart = parts["image"] ?: throw Refusal(400, failure("the image part is missing"))
        val shape = parts["shape"]?.text()?.trim() ?: throw Refusal(400, failure("the shape part is missing"))
        val cls = CLASS_OF_SHAPE[shape] ?: throw Refusal(400, failure("unknown shape \"$shape\""))
        val image = ImageIO.read(ByteArrayInputStream(imagePart.bytes))
            ?: throw Refusal(400, failure("the image is not a readable JPEG"))
        val blobs = BlobDetector.detect(image, shape)
        val suggested = BlobDetector.suggestedConf(blobs.map { it.conf })
        val boxes = buildJsonArray {
            for (b in blobs) add(buildJsonObject {
                put("class", cls); put("conf", b.conf); put("x", b.x); put("y", b.y); put("w", b.w); put("h", b.h)
            })
        }
        val detection = Detection(
            id = newDetectionId(),
            owner = account.username,
            shape = shape,
            source = "detect",
            client = parts["client"]?.text(),
            createdAt = Instant.now().toString(),
            imageWidth = image.width,
            imageHeight = image.height,
            boxes = boxes,
            suggestedConf = suggested,
            conf = suggested,
        )
        detections[detection.id] = detection
        val counted = blobs.count { it.conf >= suggested }
        return reply(ex, 200, buildJsonObject {
            put("success", true)
            put("id", detection.id)
            put("shape", shape)
            put("count", counted)
            put("objects", buildJsonArray { if (counted > 0) add(buildJsonObject { put("class", cls); put("count", counted) }) })
            put("boxes", boxes)
            put("suggested_conf", suggested)
            put("image_url", JsonNull)
        })
    }

    private fun putConf(ex: HttpExchange, id: String): Int {
        val detection = ownDetection(ex, id)
        val conf = jsonBody(ex)["conf"]?.jsonPrimitive?.floatOrNull
        if (conf == null || conf !in 0f..1f) throw Refusal(400, failure("conf must be a number in 0..1"))
        detection.conf = conf
        return reply(ex, 200, buildJsonObject { put("id", id); put("conf", conf) })
    }

    private fun putFeedback(ex: HttpExchange, id: String): Int {
        val detection = ownDetection(ex, id)
        val feedback = feedbackJson(jsonBody(ex))
        detection.feedback = feedback
        return reply(ex, 200, buildJsonObject { put("id", id); put("feedback", feedback) })
    }

    private fun importRun(ex: HttpExchange): Int {
        val account = session(ex)
        val parts = formParts(ex)
        val imagePart = parts["image"] ?: throw Refusal(400, failure("the image part is missing"))
        val payload = parts["payload"]?.let { parseObject(it.text()) } ?: throw Refusal(400, failure("the payload part is missing"))
        val image = ImageIO.read(ByteArrayInputStream(imagePart.bytes)) ?: throw Refusal(400, failure("the image is not a readable JPEG"))
        val clientRef = payload.string("client_ref")?.takeIf { it.isNotEmpty() } ?: throw Refusal(400, failure("client_ref is required"))
        val shape = payload.string("shape")
        if (shape !in CLASS_OF_SHAPE) throw Refusal(400, failure("unknown shape \"$shape\""))
        val boxes = (payload["boxes"] as? JsonArray) ?: throw Refusal(400, failure("boxes must be an array"))
        for (box in boxes) {
            val o = box as? JsonObject ?: throw Refusal(400, failure("a box must be an object"))
            if (listOf("conf", "x", "y", "w", "h").any { o[it]?.jsonPrimitive?.floatOrNull == null } || o.string("class") == null) {
                throw Refusal(400, failure("a box needs class, conf, x, y, w, h"))
            }
        }
        val feedback = (payload["feedback"] as? JsonObject)?.let(::feedbackJson)
        // The same run sent again (a retry after a lost reply) keeps its first id.
        val refKey = "${account.username}\u0000$clientRef"
        importsByRef[refKey]?.let { return reply(ex, 200, buildJsonObject { put("id", it) }) }
        val suggested = payload["suggested_conf"]?.jsonPrimitive?.floatOrNull ?: 0.25f
        val detection = Detection(
            id = newDetectionId(),
            owner = account.username,
            shape = shape!!,
            source = "import:${payload.string("model") ?: "unknown model"}",
            client = payload.string("accelerator"),
            createdAt = payload.string("created_at") ?: Instant.now().toString(),
            imageWidth = image.width,
            imageHeight = image.height,
            boxes = boxes,
            suggestedConf = suggested,
            conf = payload["conf"]?.jsonPrimitive?.floatOrNull ?: suggested,
            feedback = feedback,
        )
        detections[detection.id] = detection
        importsByRef[refKey] = detection.id
        return reply(ex, 200, buildJsonObject { put("id", detection.id) })
    }

    private fun feedbackJson(body: JsonObject): JsonObject {
        val rating = body.string("rating")
        if (rating != "up" && rating != "down") throw Refusal(400, failure("rating must be \"up\" or \"down\""))
        val comment = body.string("comment")
        if (comment != null && comment.length > 1000) throw Refusal(400, failure("comment is longer than 1000 characters"))
        return buildJsonObject {
            put("rating", rating)
            put("comment", comment?.let(::JsonPrimitive) ?: JsonNull)
        }
    }

    /** The signed-in user's detection [id]; another user's detection is as unknown as a missing one. */
    private fun ownDetection(ex: HttpExchange, id: String): Detection {
        val account = session(ex)
        val detection = detections[id]
        if (detection == null || detection.owner != account.username) throw Refusal(404, failure("no detection $id"))
        return detection
    }

    private fun newDetectionId(): String =
        "det-${detectionCounter.incrementAndGet()}-${newToken().take(8)}"

    // ---------------------------------------------------------------- /license

    /** The licence server stand-in: it issues no licence to anyone, so every answer is a refusal. */
    private fun licenseToken(ex: HttpExchange): Int {
        val account = session(ex)
        throw Refusal(403, failure("no licence is issued to \"${account.username}\" by this stand-in server", code = "licence_refused"))
    }

    // ---------------------------------------------------------------- /models, /app

    private fun modelsLatest(ex: HttpExchange): Int = reply(ex, 200, buildJsonObject {
        put("models", buildJsonArray {
            for ((shape, served) in models) add(buildJsonObject {
                put("shape", shape)
                put("name", served.file.name)
                put("size", served.size)
                put("sha256", served.sha256)
            })
        })
    })

    private fun modelDownload(ex: HttpExchange): Int {
        val shape = query(ex)["shape"] ?: throw Refusal(400, failure("the shape parameter is missing"))
        val served = models[shape] ?: throw Refusal(404, failure("no model for shape \"$shape\""))
        return serveFile(ex, served)
    }

    // AppRelease in data/api: version_code, version_name, size, sha256.
    private fun appLatest(ex: HttpExchange): Int = reply(ex, 200, buildJsonObject {
        put("version_code", release.versionCode)
        put("version_name", release.versionName)
        put("size", release.served.size)
        put("sha256", release.served.sha256)
    })

    /** Sends [served] whole (200) or, for `Range: bytes=a-[b]`, the asked part (206); 416 past the end. */
    private fun serveFile(ex: HttpExchange, served: Served): Int {
        val size = served.size
        val range = ex.requestHeaders.getFirst("Range")
        var start = 0L
        var end = size - 1
        var status = 200
        if (range != null) {
            // Only the first-last and first- forms of one byte range are read. A suffix range such
            // as bytes=-500, or a list of several ranges, fails this match and is answered 416.
            // HTTP allows both of those forms, and a server may also ignore a Range it does not
            // take and send the whole file with 200.
            val m = Regex("""bytes=(\d+)-(\d*)""").matchEntire(range.trim())
            if (m == null || m.groupValues[1].toLong() >= size) {
                ex.responseHeaders.add("Content-Range", "bytes */$size")
                throw Refusal(416, failure("range $range is not satisfiable for $size bytes"))
            }
            start = m.groupValues[1].toLong()
            if (m.groupValues[2].isNotEmpty()) end = minOf(end, m.groupValues[2].toLong())
            if (end < start) throw Refusal(416, failure("range $range is empty"))
            status = 206
            ex.responseHeaders.add("Content-Range", "bytes $start-$end/$size")
        }
        ex.responseHeaders.add("Accept-Ranges", "bytes")
        ex.responseHeaders.add("Content-Type", "application/octet-stream")
        val length = end - start + 1
        ex.sendResponseHeaders(status, if (length == 0L) -1 else length)
        RandomAccessFile(served.file, "r").use { file ->
            file.seek(start)
            val buffer = ByteArray(64 * 1024)
            var left = length
            while (left > 0) {
                val n = file.read(buffer, 0, minOf(buffer.size.toLong(), left).toInt())
                if (n <= 0) break
                ex.responseBody.write(buffer, 0, n)
                left -= n
            }
        }
        return status
    }

    // ---------------------------------------------------------------- /diagnostics

    private fun diagnosticsBatch(ex: HttpExchange): Int {
        val batch = jsonBody(ex)
        val entries = batch["entries"] as? JsonArray ?: throw Refusal(400, failure("entries must be an array"))
        for (entry in entries) {
            val o = entry as? JsonObject ?: throw Refusal(400, failure("an entry must be an object"))
            val missing = listOf("at", "version_name", "kind", "summary").filter { o.string(it) == null } +
                listOfNotNull("version_code".takeIf { o["version_code"]?.jsonPrimitive?.intOrNull == null })
            if (missing.isNotEmpty()) throw Refusal(400, failure("an entry lacks ${missing.joinToString()}"))
        }
        diagnostics += batch
        return reply(ex, 200, buildJsonObject { put("accepted", entries.size) })
    }

    // ---------------------------------------------------------------- helpers

    /** The account of the request's `Authorization: Bearer <token>`; 401 without a live session. */
    private fun session(ex: HttpExchange): Account {
        val username = bearer(ex)?.let { sessions[it] } ?: throw Refusal(401, failure("not signed in", code = "unauthorized"))
        return accounts.getValue(username)
    }

    private fun bearer(ex: HttpExchange): String? =
        ex.requestHeaders.getFirst("Authorization")?.trim()
            ?.takeIf { it.startsWith("Bearer ", ignoreCase = true) }
            ?.substring(7)?.trim()?.takeIf { it.isNotEmpty() }

    private fun jsonBody(ex: HttpExchange): JsonObject = parseObject(ex.requestBody.readBytes().decodeToString())

    private fun parseObject(text: String): JsonObject =
        runCatching { json.parseToJsonElement(text).jsonObject }.getOrNull()
            ?: throw Refusal(400, failure("the body is not a JSON object"))

    private fun formParts(ex: HttpExchange): Map<String, FormPart> {
        val boundary = Multipart.boundary(ex.requestHeaders.getFirst("Content-Type"))
            ?: throw Refusal(400, failure("the body must be multipart/form-data"))
        return Multipart.parse(ex.requestBody.readBytes(), boundary).associateBy { it.name }
    }

    private fun query(ex: HttpExchange): Map<String, String> =
        ex.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
            URLDecoder.decode(it.substringBefore('='), Charsets.UTF_8) to URLDecoder.decode(it.substringAfter('=', ""), Charsets.UTF_8)
        }

    private fun reply(ex: HttpExchange, status: Int, body: JsonElement): Int {
        val bytes = body.toString().toByteArray()
        ex.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        ex.responseBody.write(bytes)
        return status
    }

    private fun refuse(status: Int, message: String): Nothing = throw Refusal(status, failure(message))

    /** An error body: "success" false (as LoginResponseDto and DetectResponseDto read it), "error", "code". */
    private fun failure(message: String, code: String? = null) = buildJsonObject {
        put("success", false)
        put("error", message)
        if (code != null) put("code", code)
    }

    private fun newToken(): String =
        ByteArray(24).also(random::nextBytes).let { Base64.getUrlEncoder().withoutPadding().encodeToString(it) }

    private fun JsonObject.string(key: String): String? =
        (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.content

    private fun JsonObject.boolean(key: String): Boolean? = (this[key] as? JsonPrimitive)?.booleanOrNull

    /** Accounts from [file]: "username password language" a line; # starts a comment line. */
    private fun loadAccounts(file: File): Map<String, Account> =
        file.readLines().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }.associate { line ->
            val fields = line.split(Regex("\\s+"))
            require(fields.size == 3 && fields[2] in LANGUAGES) { "$file: bad account line \"$line\"" }
            fields[0] to Account(fields[0], fields[1], fields[2])
        }

    /** Every `<shape>.onnx` in [dir]: the file name is what models/ModelStore calls it on the device. */
    private fun loadModels(dir: File): Map<String, Served> =
        (dir.listFiles { f -> f.isFile && f.name.endsWith(".onnx") } ?: emptyArray())
            .sortedBy { it.name }
            .associate { it.name.removeSuffix(".onnx") to Served(it) }

    private fun loadRelease(file: File): Release {
        val props = Properties().apply { file.inputStream().use(::load) }
        return Release(
            versionCode = props.getProperty("versionCode").trim().toInt(),
            versionName = props.getProperty("versionName").trim(),
            served = Served(File(file.parentFile, props.getProperty("file").trim())),
        )
    }

    private companion object {
        val LANGUAGES = listOf("en", "ru", "pl", "cs")

        /** The class name per shape, as the app's own local engine names it (detection/LocalModel.kt). */
        val CLASS_OF_SHAPE = mapOf("circle" to "round", "square" to "square")
    }
}

/**
 * Serves until the process is stopped: `[port] [stubs dir, default stubs]`; without a port
 * argument the system property standin.port, else 8080.
 */
fun main(args: Array<String>) {
    val port = (args.getOrNull(0) ?: System.getProperty("standin.port"))?.toInt() ?: 8080
    val dir = File(args.getOrNull(1) ?: "stubs")
    val server = StandInServer(dir).start(port)
    println("stand-in server listening on ${server.url} (data from ${dir.absolutePath})")
    Thread.currentThread().join()
}
