/*
 * STAND-IN SERVER: a stand-in for the product's servers, for running and testing the app on this
 * machine. It is not the product's server and holds none of its data. It serves HTTPS at
 * https://localhost:8443/ (the addresses of config/ac_env.json, config/cf_env.json and the
 * symptom-checker base_url of cc/locales_shipped.json) from its own data folder, stubs/server-data/:
 *   auth/  POST authenticate/client, POST authorize (also under api/ and cf/): issues tokens
 *   api/   GET ccapi/app/{app_id}, GET ccapi/zip/{new}/{curr}: the app definition, content zips
 *   sc/    GET datarepo/2.0/...: symptom-checker content zip, after checking the HMAC-SHA256 token
 *   cf/    GET contacts, contact/{id}, facilities, facility/{id}, facility/city-list,
 *          contact/specialty-list, contact/insurance-list; img/{name} (no token)
 * Its key pair is target/stand-in-server.p12, made by the build (pom.xml, phase initialize).
 * Start: mvn -B -o compile exec:java -Dexec.mainClass=server.StandInServer
 */
package server

import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.security.MessageDigest
import java.util.Base64
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

class StandInServer(
    private val dataDir: File = File("stubs/server-data"),
    private val port: Int = 8443,
    private val keyStore: File = File("target/stand-in-server.p12"),
    private val password: String = "changeit"
) {
    private class Token(val client: JsonObject, val expiresAt: Long)
    private class Reply(val code: Int, val body: ByteArray, val type: String = "application/json")

    private val gson = GsonBuilder().setPrettyPrinting().create()
    private val authentications = ConcurrentHashMap<String, Token>()
    private val authorizations = ConcurrentHashMap<String, Token>()
    /** One line a request answered: status, method and path (no query), oldest first. */
    val requests: MutableList<String> = java.util.concurrent.CopyOnWriteArrayList()
    var printRequests = false
    private var server: HttpsServer? = null
    private var executor: ExecutorService? = null

    fun start(): StandInServer {
        val ks = KeyStore.getInstance("PKCS12")
        keyStore.inputStream().use { ks.load(it, password.toCharArray()) }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        kmf.init(ks, password.toCharArray())
        val ssl = SSLContext.getInstance("TLS")
        ssl.init(kmf.keyManagers, null, null)
        // Another build's tests on this machine may hold the port for a while: wait for it.
        val deadline = System.currentTimeMillis() + 120_000
        var bound: HttpsServer? = null
        while (bound == null) {
            try {
                bound = HttpsServer.create(InetSocketAddress("localhost", port), 0)
            } catch (e: java.net.BindException) {
                if (System.currentTimeMillis() > deadline) throw e
                Thread.sleep(200)
            }
        }
        val s = bound
        s.httpsConfigurator = HttpsConfigurator(ssl)
        s.createContext("/") { ex -> handle(ex) }
        executor = Executors.newCachedThreadPool().also { s.executor = it }
        s.start()
        server = s
        return this
    }

    fun stop() {
        server?.stop(0)
        executor?.shutdownNow()
        server = null
    }

    private fun handle(ex: HttpExchange) {
        val reply = try {
            route(ex)
        } catch (e: Exception) {
            error(500, e.toString())
        }
        val line = "${reply.code} ${ex.requestMethod} ${ex.requestURI.rawPath}"
        requests.add(line)
        if (printRequests) println(line)
        ex.responseHeaders.add("Content-Type", reply.type)
        ex.sendResponseHeaders(reply.code, if (reply.body.isEmpty()) -1 else reply.body.size.toLong())
        ex.responseBody.use { it.write(reply.body) }
    }

    private fun route(ex: HttpExchange): Reply {
        val path = ex.requestURI.rawPath.trimStart('/')
        val query = parseQuery(ex.requestURI.rawQuery)
        val parts = path.split('/')
        val post = ex.requestMethod == "POST"
        return when {
            post && path == "auth/authenticate/client" -> authenticate(readJson(ex))
            post && parts.size == 2 && parts[1] == "authorize" && parts[0] in listOf("auth", "api", "cf") -> authorize(readJson(ex))
            ex.requestMethod != "GET" -> error(405, "method not allowed")
            parts[0] == "sc" -> symptomChecker(path.removePrefix("sc/"), query)
            parts[0] == "cf" && parts.getOrNull(1) == "img" -> image(parts.drop(2).joinToString("/"))
            bearer(ex) == null -> error(401, "a valid bearer token is required")
            parts[0] == "api" && parts.getOrNull(1) == "ccapi" -> contentApi(parts.drop(2))
            parts[0] == "cf" -> providerApi(parts.drop(1), query)
            else -> error(404, "no such path: /$path")
        }
    }

    // ---- auth ----

    private fun authenticate(body: JsonObject): Reply {
        if (body.str("grant_type") != "client") return error(400, "grant_type must be client")
        if (body.str("source_identifier").isNullOrBlank()) return error(400, "source_identifier is missing")
        val client = readJson("auth/clients.json").asJsonArray.map { it.asJsonObject }.firstOrNull {
            it.str("client_id") == body.str("client_id") && it.getAsJsonArray("app_key_hashes").any { h -> h.asString == body.str("app_key_hash") }
        } ?: return error(401, "unknown client_id or app_key_hash")
        val token = newToken(authentications, client)
        val auth = JsonObject()
        auth.addProperty("access_token", token)
        auth.addProperty("expires_in", TOKEN_SECONDS)
        auth.add("orgs", client.get("orgs"))
        return json(JsonObject().apply { add("authentication", auth) })
    }

    private fun authorize(body: JsonObject): Reply {
        if (body.str("grant_type") != "authorization_code") return error(400, "grant_type must be authorization_code")
        val authn = valid(authentications, body.str("authentication_token")) ?: return error(401, "invalid authentication_token")
        val org = authn.client.getAsJsonArray("orgs").map { it.asJsonObject }.firstOrNull { it.str("org_code") == body.str("org_code") }
            ?: return error(403, "org_code is not one of the client's orgs")
        val token = newToken(authorizations, authn.client)
        val atz = JsonObject()
        atz.addProperty("access_token", token)
        atz.addProperty("expires_in", TOKEN_SECONDS)
        atz.addProperty("org_code", org.str("org_code"))
        atz.addProperty("user_id", "client-" + authn.client.str("client_id"))
        atz.addProperty("username", org.str("org_name"))
        atz.add("role_list", JsonArray().apply { add("client") })
        atz.add("org_privileges", JsonArray().apply { add("content.read"); add("directory.read") })
        return json(JsonObject().apply { add("authorization", atz) })
    }

    private fun newToken(store: MutableMap<String, Token>, client: JsonObject): String {
        val token = UUID.randomUUID().toString()
        store[token] = Token(client, System.currentTimeMillis() / 1000 + TOKEN_SECONDS)
        return token
    }

    private fun valid(store: Map<String, Token>, token: String?): Token? =
        store[token ?: ""]?.takeIf { it.expiresAt > System.currentTimeMillis() / 1000 }

    private fun bearer(ex: HttpExchange): Token? {
        val header = ex.requestHeaders.getFirst("Authorization") ?: return null
        if (!header.startsWith("Bearer ")) return null
        return valid(authorizations, header.removePrefix("Bearer ").trim())
    }

    // ---- content API (CCAPIClient) ----

    private fun contentApi(parts: List<String>): Reply = when {
        parts.size == 2 && parts[0] == "app" -> app(parts[1])
        parts.size == 3 && parts[0] == "zip" -> partialZip(parts[1], parts[2])
        else -> error(404, "no such content API call")
    }

    /** The app definition with each language's version ids expanded into their version definitions. */
    private fun app(appId: String): Reply {
        val file = File(dataDir, "ccapi/apps/${safe(appId)}.json")
        if (!file.isFile) return error(404, "no app $appId")
        val app = readJson(file).asJsonObject
        for (lang in app.getAsJsonArray("languages").map { it.asJsonObject }) {
            for (key in listOf("pub_ver", "prev_ver", "qa_ver", "edit_ver")) {
                val id = lang.get(key)?.asInt ?: 0
                if (id != 0) lang.add(key + "_def", versionDef(id))
            }
        }
        return json(JsonObject().apply { add("data", app) })
    }

    private fun versionDef(id: Int): JsonObject {
        val def = readJson("ccapi/versions/$id/version.json").asJsonObject
        def.remove("base")
        def.addProperty("id", id)
        return def
    }

    /**
     * The files that changed from version curr to version new: each version folder holds the
     * files that changed since its base version, so the zip is the union along the chain from new
     * back to curr, newer files winning. Entry names are relative to cc/<locale>/.
     */
    private fun partialZip(newId: String, currId: String): Reply {
        val files = sortedMapOf<String, File>()
        var id = newId.toIntOrNull() ?: return error(400, "bad version id")
        val target = currId.toIntOrNull() ?: return error(400, "bad version id")
        while (id != target) {
            val dir = File(dataDir, "ccapi/versions/$id")
            if (!dir.isDirectory) return error(404, "no partial content from version $currId to $newId")
            val root = File(dir, "files")
            root.walk().filter { it.isFile }.forEach { files.putIfAbsent(it.relativeTo(root).invariantSeparatorsPath, it) }
            id = readJson(File(dir, "version.json")).asJsonObject.get("base")?.asInt ?: 0
            if (id == 0 && target != 0) return error(404, "no partial content from version $currId to $newId")
        }
        return Reply(200, zip(files), "application/zip")
    }

    private fun zip(files: Map<String, File>): ByteArray {
        val out = ByteArrayOutputStream()
        ZipOutputStream(out).use { zos ->
            for ((name, file) in files) {
                zos.putNextEntry(ZipEntry(name))
                zos.write(file.readBytes())
                zos.closeEntry()
            }
        }
        return out.toByteArray()
    }

    // ---- symptom-checker content repository (SCContentProvider, SCIndexAsyncTask) ----

    /**
     * path: datarepo/2.0/<scapi_locale>/android/<app_code>/<scapi_ver>/<timestamp>. The token must
     * be Base64(HMAC-SHA256(mac_key, key + "|" + path + "|" + timestamp query value)) for a known key,
     * made within the last 10 minutes. Answers a zip of the release's files when the release is newer
     * than the path's timestamp, else an empty zip.
     */
    private fun symptomChecker(path: String, query: Map<String, String>): Reply {
        val p = path.split('/')
        if (p.size != 7 || p[0] != "datarepo" || p[1] != "2.0" || p[3] != "android") return error(404, "no such content path")
        val key = query["key"] ?: return error(403, "key is missing")
        val secs = query["timestamp"]?.toLongOrNull() ?: return error(403, "timestamp is missing")
        if (Math.abs(System.currentTimeMillis() / 1000 - secs) > 600) return error(403, "timestamp is too old")
        val macKey = readJson("sc/keys.json").asJsonArray.map { it.asJsonObject }
            .firstOrNull { it.str("pub_key") == key }?.str("mac_key") ?: return error(403, "unknown key")
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(macKey.toByteArray(Charsets.UTF_8), "HmacSHA256"))
        val expected = Base64.getEncoder().encodeToString(mac.doFinal("$key|$path|$secs".toByteArray(Charsets.UTF_8)))
        if (!MessageDigest.isEqual(expected.toByteArray(), (query["token"] ?: "").toByteArray())) return error(403, "bad signature")
        val have = p[6].toLongOrNull() ?: return error(404, "bad content timestamp")
        val release = File(dataDir, "sc/${safe(p[2])}/${safe(p[4])}/${safe(p[5])}")
        if (!release.isDirectory) return error(404, "no content for ${p[2]} ${p[4]} ${p[5]}")
        val stamp = readJson(File(release, "release.json")).asJsonObject.get("timestamp").asLong
        val root = File(release, "files")
        val files = if (stamp <= have) emptyMap() else root.walk().filter { it.isFile }.associateBy { it.relativeTo(root).invariantSeparatorsPath }
        return Reply(200, zip(files.toSortedMap()), "application/zip")
    }

    // ---- provider and facility API (cfframework view models) ----

    private fun providerApi(parts: List<String>, q: Map<String, String>): Reply {
        val id = parts.getOrNull(1)?.toLongOrNull()
        if (parts.size == 2 && id != null) {
            val all = when (parts[0]) {
                "contact" -> groups().flatMap { contacts(it) }
                "facility" -> groups().flatMap { facilities(it) }
                else -> return error(404, "no such provider API call")
            }
            return single(all.firstOrNull { it.get("id").asLong == id })
        }
        val group = q["ac_group"]?.let { File(dataDir, "cf/" + safe(it)) }?.takeIf { it.isDirectory }
            ?: return error(404, "unknown ac_group ${q["ac_group"]}")
        return when (parts.joinToString("/")) {
            "contacts" -> page(contacts(group).filter { c ->
                val offices = c.getAsJsonArray("office_defs").map { it.asJsonObject }
                (q["search"]?.let { s -> c.str("title")?.contains(s, true) == true } ?: true) &&
                    (q["allSpecialty"]?.let { s -> c.getAsJsonArray("specialties")?.any { it.asString.equals(s, true) } == true } ?: true) &&
                    (q["insurance"]?.let { i -> c.getAsJsonArray("insurances")?.any { it.asString == i } == true } ?: true) &&
                    (q["city"]?.let { s -> offices.any { it.str("city").equals(s, true) } } ?: true) &&
                    (q["zip"]?.let { z -> offices.any { it.str("zip") == z } } ?: true)
            }.onEach { c -> near(q, c.getAsJsonArray("office_defs").map { it.asJsonObject })?.let { c.addProperty("distance", it) } }, q)
            "facilities" -> page(facilities(group).filter { f ->
                (q["city"]?.let { f.str("city").equals(it, true) } ?: true) &&
                    (q["zip"]?.let { f.str("zip") == it } ?: true) &&
                    (q["type"]?.let { f.str("type").equals(it, true) } ?: true)
            }.onEach { f -> near(q, listOf(f))?.let { f.addProperty("distance", it) } }, q)
            "facility/city-list" -> list(JsonArray().apply { facilities(group).mapNotNull { it.str("city") }.distinct().sorted().forEach { add(it) } })
            "contact/specialty-list" -> list(groupFile(group, "specialties.json"))
            "contact/insurance-list" -> list(groupFile(group, "insurances.json"))
            else -> error(404, "no such provider API call")
        }
    }

    private fun groups(): List<File> = File(dataDir, "cf").listFiles { f -> f.isDirectory && f.name != "img" }?.toList() ?: emptyList()
    private fun groupFile(group: File, name: String): JsonArray = readJson(File(group, name)).asJsonArray

    private fun facilities(group: File): List<JsonObject> = groupFile(group, "facilities.json").map { withImage(it.asJsonObject) }

    private fun contacts(group: File): List<JsonObject> {
        val offices = facilities(group).associateBy { it.get("id").asLong }
        return groupFile(group, "providers.json").map { e ->
            val c = withImage(e.asJsonObject)
            c.add("office_defs", JsonArray().apply { c.getAsJsonArray("offices")?.forEach { id -> offices[id.asLong]?.let { add(it) } } })
            c
        }
    }

    private fun withImage(o: JsonObject): JsonObject {
        val c = o.deepCopy()
        c.remove("image")?.let { c.addProperty("image_url", "https://localhost:$port/cf/img/" + it.asString) }
        return c
    }

    /** Miles from the query's lat/lon to the nearest of the places, or null without a location. */
    private fun near(q: Map<String, String>, places: List<JsonObject>): String? {
        val lat = q["lat"]?.toDoubleOrNull() ?: return null
        val lon = q["lon"]?.toDoubleOrNull() ?: return null
        return places.mapNotNull { p ->
            val plat = p.str("latitude")?.toDoubleOrNull() ?: return@mapNotNull null
            val plon = p.str("longitude")?.toDoubleOrNull() ?: return@mapNotNull null
            miles(lat, lon, plat, plon)
        }.minOrNull()?.let { String.format(Locale.US, "%.2f", it) }
    }

    /** One page (1-based, "page" missing = 1) of the items, nearest first when distances are known. */
    private fun page(items: List<JsonObject>, q: Map<String, String>): Reply {
        val sorted = items.sortedWith(compareBy<JsonObject> { it.str("distance")?.toDouble() ?: 0.0 }.thenBy { it.str("title") })
        val limit = (q["limit"]?.toIntOrNull() ?: 25).coerceIn(1, 100)
        val page = (q["page"]?.toIntOrNull() ?: 1).coerceAtLeast(1)
        val out = JsonObject()
        out.add("data", JsonArray().apply { sorted.drop((page - 1) * limit).take(limit).forEach { add(it) } })
        out.addProperty("count", sorted.size)
        out.addProperty("page", page)
        out.addProperty("limit", limit)
        return json(out)
    }

    private fun list(items: JsonArray) = json(JsonObject().apply { add("data", items) })
    private fun single(item: JsonObject?) = if (item == null) error(404, "not found") else json(JsonObject().apply { add("data", item) })

    private fun image(name: String): Reply {
        val file = File(dataDir, "cf/img/" + safe(name))
        return if (file.isFile) Reply(200, file.readBytes(), "image/png") else error(404, "no image $name")
    }

    // ---- helpers ----

    private fun readJson(name: String): JsonElement = readJson(File(dataDir, name))
    private fun readJson(file: File): JsonElement = JsonParser.parseString(file.readText())
    private fun readJson(ex: HttpExchange): JsonObject =
        runCatching { JsonParser.parseString(ex.requestBody.readBytes().toString(Charsets.UTF_8)).asJsonObject }.getOrElse { JsonObject() }

    private fun json(o: JsonElement) = Reply(200, gson.toJson(o).toByteArray(Charsets.UTF_8))
    private fun error(code: Int, msg: String) = Reply(code, gson.toJson(JsonObject().apply { addProperty("error", msg) }).toByteArray())
    private fun JsonObject.str(key: String): String? = get(key)?.takeIf { !it.isJsonNull }?.asString

    /** A file name from a request, kept inside its folder. */
    private fun safe(name: String): String = name.replace("..", "").trimStart('/')

    private fun parseQuery(raw: String?): Map<String, String> = raw?.split('&')?.filter { it.contains('=') }?.associate {
        val (k, v) = it.split('=', limit = 2)
        URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
    } ?: emptyMap()

    companion object {
        const val TOKEN_SECONDS = 3600

        fun miles(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
            val r = 3958.8
            val dLat = Math.toRadians(lat2 - lat1)
            val dLon = Math.toRadians(lon2 - lon1)
            val a = sin(dLat / 2).pow(2) + cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(dLon / 2).pow(2)
            return 2 * r * asin(sqrt(a))
        }

        /** Starts the stand-in server: args are the data folder and the key store (both optional). */
        @JvmStatic
        fun main(args: Array<String>) {
            val server = StandInServer(File(args.getOrElse(0) { "stubs/server-data" }), 8443,
                File(args.getOrElse(1) { "target/stand-in-server.p12" })).apply { printRequests = true }.start()
            println("Stand-in server on https://localhost:8443/ (auth/, api/, cf/, sc/); Ctrl-C stops it")
            Runtime.getRuntime().addShutdownHook(Thread { server.stop() })
            Thread.currentThread().join()
        }
    }
}
