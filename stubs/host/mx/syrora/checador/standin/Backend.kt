// Stand-in for checador's Supabase backend (PostgREST tables and RPCs, edge functions, storage, auth token refresh); a test/run stand-in only, never shipped.
package mx.syrora.checador.standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.io.OutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyFactory
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.time.*
import java.util.*
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.math.*
import kotlinx.serialization.json.*

/**
 * In-memory HTTP replacement for the Supabase project the app talks to, bound to 127.0.0.1 only.
 * Tables are loaded from the seed JSON (see stubs/backend-seed.json) and everything is computed
 * from them: tokens, device rows, consents, face templates, punches with folios, stored objects.
 *
 * Auth: every /rest, /functions, /auth and private /storage request needs `apikey: <anonKey>`.
 * `Authorization: Bearer <anonKey>` is accepted only by functions/v1/enroll_device (which also
 * accepts any token this server issued, expired or not); everything else needs a live access
 * token (401 JSON otherwise). The update manifest/apk and the public model file need no headers,
 * because the app fetches them with plain clients.
 *
 * Clock: [clockOverride] (if set) is "now" for the schedule-window verdict of rpc/punch_policy
 * and of punch_register, and for server_time / accepted_at. Token, activation-code and challenge
 * expiry always use the real clock. Example: `Backend.clockOverride =
 * ZonedDateTime.of(2030, 1, 7, 10, 0, 0, 0, ZoneId.of("America/Mexico_City"))` (a Monday 10:00)
 * makes Ana and Roberto "inside"; a Sunday makes them "unscheduled"; Monday 20:00 "outside".
 *
 * Punch outcome (punch_register): status "rejected" for a bad/missing device signature, a device
 * that is not approved for a device_biometric punch, or a face failure (not enrolled, unknown
 * challenge, liveness not passed, similarity below [faceThreshold]); otherwise "pending_review" if
 * any review note applies (review ring, imprecise GPS, offsite, no location, mock location, red
 * integrity, outside/unscheduled window when the policy enforces it, missing audit photo,
 * supervisor PIN), else "valid". Review notes are joined with "; " into review_reason.
 */
object Backend {
    private val lock = Any()
    private var server: HttpServer? = null
    private var executor: ExecutorService? = null
    private var seedFile = File("stubs/backend-seed.json")
    private var db: Db? = null
    private val random = SecureRandom()

    /** Port the running server listens on (127.0.0.1). */
    @Volatile var port: Int = 54321; private set
    /** Base URL of the running server, e.g. http://127.0.0.1:54321 */
    val baseUrl: String get() = "http://127.0.0.1:$port"

    /** Every request answers 503. */
    @Volatile var down = false
    /** Each answer is sent this much later (a slow network). */
    @Volatile var answerDelayMillis = 0L
    /** functions/v1/punch_register answers 503 (nothing stored). */
    @Volatile var refusePunches = false
    /** version_code of /updates/luft-version.json; 22 is the installed build (= no update). */
    @Volatile var updateVersionCode = 22
    /** Body of /updates/checador-<updateVersionCode>.apk; null -> 404. */
    @Volatile var updateApkBytes: ByteArray? = null
    /** Body served as /updates/luft-version.json in place of the manifest above; null -> the manifest. */
    @Volatile var updateManifestBody: String? = null
    /** Business "now" (schedule window, server_time); null = real clock. See class KDoc. */
    @Volatile var clockOverride: ZonedDateTime? = null
    /** Lifetime of issued access tokens (expires_in). Set low (e.g. 30) to make the app refresh. */
    @Volatile var accessTokenTtlSeconds = 3600L
    /** Minimum cosine similarity for a face match. */
    @Volatile var faceThreshold = 0.8
    /** `challenge` text returned by liveness_challenge (comma-separated action wire names). */
    @Volatile var livenessChallenge = "move_closer"

    const val MODEL_BYTES = 23_705_216L
    private const val BUCKET = "checadas-contexto"

    /** Anon key from the seed (readable before start). */
    val anonKey: String get() = synchronized(lock) { db?.anonKey ?: Db(seedFile).anonKey }

    /**
     * Starts the server (port 0 = any free port; see [port]). A second call while running does nothing.
     * A call after [stop] starts afresh with the tables reloaded from [seed]; knobs are left as they are.
     */
    fun start(port: Int = 54321, seed: File = File("stubs/backend-seed.json")) = synchronized(lock) {
        if (server != null) return
        seedFile = seed
        db = Db(seed)
        val s = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        s.createContext("/") { handle(it) }
        executor = Executors.newFixedThreadPool(8).also { s.executor = it }
        s.start()
        this.port = s.address.port
        server = s
    }

    /** Stops listening; the tables stay readable through the accessors until the next start/reset. */
    fun stop() = synchronized(lock) {
        server?.stop(0); server = null
        executor?.shutdownNow(); executor = null
    }

    /** Reloads every table from the seed, forgets tokens, and puts every knob back to its default. */
    fun reset() = synchronized(lock) {
        db = Db(seedFile)
        down = false; answerDelayMillis = 0L; refusePunches = false
        updateVersionCode = 22; updateApkBytes = null; updateManifestBody = null
        clockOverride = null; accessTokenTtlSeconds = 3600L; faceThreshold = 0.8; livenessChallenge = "move_closer"
    }

    // ---- read accessors for tests (snapshots) ----
    fun punches(): List<JsonObject> = synchronized(lock) { tables().punches.toList() }
    /** Object bytes by path inside the bucket ("emp/yyyy/mm/op.jpg"), with or without "checadas-contexto/". */
    fun storedObject(path: String): ByteArray? = synchronized(lock) { tables().objects[path.removePrefix("$BUCKET/")]?.copyOf() }
    fun acceptances(): List<JsonObject> = synchronized(lock) { tables().acceptances.toList() }
    fun consents(): List<JsonObject> = synchronized(lock) { tables().consents.toList() }
    fun faceTemplates(employeeId: String): List<List<Float>> = synchronized(lock) { tables().templates[employeeId]?.toList() ?: emptyList() }
    fun devices(): List<JsonObject> = synchronized(lock) { tables().devices.toList() }

    private fun tables(): Db = db ?: Db(seedFile).also { db = it }

    // ---- tables ----
    private class Session(val employeeId: String, val deviceId: String, val expiresAtMs: Long)
    private class Code(val employeeId: String, val expiresAt: Instant, var used: Boolean)
    private class Challenge(val employeeId: String, val expiresAt: Instant)

    private class Db(file: File) {
        val seed = Json.parseToJsonElement(file.readText()).jsonObject
        val anonKey = seed.s("anon_key") ?: error("seed without anon_key")
        val zone: ZoneId = ZoneId.of(seed.s("time_zone") ?: "America/Mexico_City")
        val employees = seed.list("employees")
        val worksites = seed.list("worksites")
        val agreements = seed["agreements"] as? JsonObject ?: JsonObject(emptyMap())
        val codes = seed.list("activation_codes").associate {
            it.s("code")!! to Code(it.s("employee_id")!!, Instant.parse(it.s("expires_at")!!), it.b("used") ?: false)
        }
        val acceptances = seed.list("acceptances").toMutableList()
        val devices = mutableListOf<JsonObject>()
        val consents = mutableListOf<JsonObject>()
        val templates = mutableMapOf<String, List<List<Float>>>()
        val templateVersion = mutableMapOf<String, String>()
        val punches = mutableListOf<JsonObject>()
        val responses = mutableMapOf<String, Pair<String, JsonObject>>() // op id -> (employee, response)
        val objects = mutableMapOf<String, ByteArray>()
        val access = mutableMapOf<String, Session>()
        val refresh = mutableMapOf<String, Session>()
        val challenges = mutableMapOf<String, Challenge>()
        var folio = 1000L

        fun employee(id: String) = employees.first { it.s("id") == id }
        fun policy(id: String) = employee(id)["policy"] as? JsonObject ?: JsonObject(emptyMap())
        fun sitesOf(id: String): List<JsonObject> {
            val ids = (employee(id)["worksite_ids"] as? JsonArray)?.map { (it as JsonPrimitive).content }
            return if (ids == null) worksites else worksites.filter { it.s("id") in ids }
        }
    }

    // ---- HTTP plumbing ----
    private class Http(val status: Int, message: String) : Exception(message)

    private class Reply(val status: Int, val type: String, val length: Long, val write: (OutputStream) -> Unit) {
        companion object {
            fun bytes(status: Int, type: String, b: ByteArray) = Reply(status, type, b.size.toLong()) { it.write(b) }
            fun json(status: Int, e: JsonElement) = bytes(status, "application/json", e.toString().toByteArray())
        }
    }

    private class Call(val ex: HttpExchange) {
        val method: String = ex.requestMethod.uppercase()
        val path: String = ex.requestURI.rawPath
        val query: Map<String, String> = (ex.requestURI.rawQuery ?: "").split("&").filter { it.isNotEmpty() }.associate {
            val k = it.substringBefore("="); val v = it.substringAfter("=", "")
            URLDecoder.decode(k, Charsets.UTF_8) to URLDecoder.decode(v, Charsets.UTF_8)
        }
        val body: ByteArray = ex.requestBody.readBytes()
        fun header(name: String): String? = ex.requestHeaders.getFirst(name)
        fun json(): JsonObject = runCatching { Json.parseToJsonElement(body.decodeToString().ifBlank { "{}" }) as JsonObject }
            .getOrElse { throw Http(400, "cuerpo JSON invalido") }
    }

    private fun handle(ex: HttpExchange) {
        val reply = try {
            val call = Call(ex)
            if (down) err(503, "servicio no disponible (stand-in down)") else synchronized(lock) { route(call) }
        } catch (e: Http) {
            err(e.status, e.message ?: "error")
        } catch (e: Exception) {
            err(500, "error interno: ${e.javaClass.simpleName}: ${e.message}")
        }
        Thread.sleep(answerDelayMillis)
        try {
            ex.responseHeaders.add("Content-Type", reply.type)
            ex.sendResponseHeaders(reply.status, if (reply.length == 0L) -1 else reply.length)
            ex.responseBody.use { reply.write(it) }
        } catch (_: Exception) { // client went away
        } finally { ex.close() }
    }

    // Every error on every route gets this one body, with code set to the HTTP status as text.
    // Real PostgREST errors instead carry a PostgreSQL or PGRST code together with details and
    // hint fields.
    private fun err(status: Int, msg: String) = Reply.json(status, obj("error" to msg, "message" to msg, "code" to status.toString()))
    private fun ok(e: Any?) = Reply.json(200, j(e))

    private fun route(c: Call): Reply {
        val d = tables()
        val p = c.path
        return when {
            p == "/updates/luft-version.json" && c.method == "GET" -> updateManifestBody?.let {
                Reply.bytes(200, "application/json", it.toByteArray())
            } ?: ok(obj(
                "version_code" to updateVersionCode, "version_name" to "1.$updateVersionCode",
                "apk_url" to "http://${c.header("Host") ?: "127.0.0.1:$port"}/updates/checador-$updateVersionCode.apk",
                "notes" to "Version $updateVersionCode del checador (stand-in)",
            ))
            p.startsWith("/updates/checador-") && p.endsWith(".apk") && c.method == "GET" -> {
                val bytes = updateApkBytes
                if (bytes == null || p != "/updates/checador-$updateVersionCode.apk") throw Http(404, "apk no encontrado")
                Reply.bytes(200, "application/vnd.android.package-archive", bytes.copyOf())
            }
            p == "/storage/v1/object/public/app/facenet.tflite" && c.method == "GET" -> modelFile()
            p == "/auth/v1/token" && c.method == "POST" -> { apikey(c, d); refreshToken(c, d) }
            p == "/functions/v1/enroll_device" && c.method == "POST" -> enrollDevice(c, d)
            p.startsWith("/functions/v1/") && c.method == "POST" -> {
                val s = session(c, d)
                when (p.removePrefix("/functions/v1/")) {
                    "liveness_challenge" -> livenessChallenge(s, d)
                    "enroll_face" -> enrollFace(s, d, c.json())
                    "face_verify" -> faceVerify(s, d, c.json())
                    "punch_register" -> punchRegister(s, d, c.json())
                    else -> throw Http(404, "funcion desconocida")
                }
            }
            p.startsWith("/rest/v1/rpc/") && c.method == "POST" -> {
                val s = session(c, d)
                when (p.removePrefix("/rest/v1/rpc/")) {
                    "face_enrolled" -> ok(!d.templates[s.employeeId].isNullOrEmpty())
                    "agreements_status" -> ok(agreementsStatus(s, d))
                    "accept_agreement" -> acceptAgreement(s, d, c.json())
                    "punch_policy" -> ok(punchPolicy(s.employeeId, d))
                    "register_device_key" -> registerDeviceKey(s, d, c.json())
                    else -> throw Http(404, "funcion rpc desconocida")
                }
            }
            p == "/rest/v1/biometric_consents" && c.method == "POST" -> insertConsent(session(c, d), d, c)
            p.startsWith("/rest/v1/") && c.method == "GET" -> {
                val s = session(c, d)
                val rows = when (p.removePrefix("/rest/v1/")) {
                    "employees" -> d.employees.filter { it.s("id") == s.employeeId }.map { it.without("policy", "worksite_ids") }
                    "employee_devices" -> d.devices.filter { it.s("employee_id") == s.employeeId }
                    "biometric_consents" -> d.consents.filter { it.s("employee_id") == s.employeeId }
                    else -> throw Http(404, "tabla desconocida")
                }
                ok(select(rows, c.query))
            }
            p.startsWith("/storage/v1/object/") && (c.method == "POST" || c.method == "PUT") -> upload(session(c, d), d, c)
            else -> throw Http(404, "ruta desconocida: ${c.method} $p")
        }
    }

    // ---- auth ----
    private fun apikey(c: Call, d: Db) {
        if (c.header("apikey") != d.anonKey) throw Http(401, "apikey ausente o invalida")
    }

    private fun bearer(c: Call): String =
        c.header("Authorization")?.trim()?.takeIf { it.startsWith("Bearer ", ignoreCase = true) }?.substring(7)?.trim()
            ?: throw Http(401, "falta Authorization Bearer")

    private fun session(c: Call, d: Db): Session {
        apikey(c, d)
        val token = bearer(c)
        // The anon key as bearer is refused here with 401. Real PostgREST would accept it as a
        // valid JWT and run the request under the anon role, leaving row-level security to decide
        // what it sees.
        if (token == d.anonKey) throw Http(401, "se requiere una sesion de empleado")
        val s = d.access[token] ?: throw Http(401, "token desconocido")
        if (s.expiresAtMs <= System.currentTimeMillis()) throw Http(401, "JWT expired")
        return s
    }

    private fun issue(d: Db, employeeId: String, deviceId: String): JsonObject {
        // Tokens are random hex strings with a prefix, known only through the maps in Db. Real
        // Supabase Auth issues access tokens as signed JWTs that a client can decode.
        val access = "sat_" + hex(24); val refresh = "srt_" + hex(24)
        val s = Session(employeeId, deviceId, System.currentTimeMillis() + accessTokenTtlSeconds * 1000)
        d.access[access] = s; d.refresh[refresh] = s
        // This body has employee_id and lacks the user object that a real Supabase Auth token
        // response carries.
        return obj("access_token" to access, "token_type" to "bearer", "expires_in" to accessTokenTtlSeconds,
            "refresh_token" to refresh, "employee_id" to employeeId)
    }

    private fun refreshToken(c: Call, d: Db): Reply {
        if (c.query["grant_type"] != "refresh_token") throw Http(400, "grant_type no soportado")
        val old = c.json().s("refresh_token") ?: throw Http(400, "falta refresh_token")
        val s = d.refresh.remove(old) ?: throw Http(401, "refresh token invalido o ya usado")
        return ok(issue(d, s.employeeId, s.deviceId))
    }

    private fun enrollDevice(c: Call, d: Db): Reply {
        apikey(c, d)
        val token = bearer(c)
        if (token != d.anonKey && token !in d.access) throw Http(401, "token desconocido")
        val b = c.json()
        val code = d.codes[b.s("code")?.trim() ?: ""]
        if (code == null || code.used || !code.expiresAt.isAfter(Instant.now())) throw Http(400, "Codigo invalido o vencido")
        val deviceId = b.s("device_id")?.takeIf { it.isNotBlank() } ?: throw Http(400, "falta device_id")
        val key = b.s("public_key") ?: throw Http(400, "falta public_key")
        publicKey(key) ?: throw Http(400, "llave publica invalida (se espera Base64 SPKI EC)")
        code.used = true
        upsertDevice(d, code.employeeId, deviceId, "public_key" to key, "algorithm" to "EC_P256", "model" to b.s("model"),
            "os_version" to b.s("os_version"), "app_version" to b.s("app_version"))
        return ok(issue(d, code.employeeId, deviceId))
    }

    private fun upsertDevice(d: Db, employeeId: String, deviceId: String, vararg fields: Pair<String, Any?>): JsonObject {
        val i = d.devices.indexOfFirst { it.s("employee_id") == employeeId && it.s("device_id") == deviceId }
        val now = Instant.now().toString()
        val row = if (i < 0) obj("id" to UUID.randomUUID().toString(), "employee_id" to employeeId, "device_id" to deviceId,
            "status" to "approved", "created_at" to now, *fields, "updated_at" to now)
        else d.devices[i].with(*fields, "updated_at" to now)
        if (i < 0) d.devices += row else d.devices[i] = row
        return row
    }

    // ---- PostgREST-ish reads ----
    private fun select(rows: List<JsonObject>, q: Map<String, String>): JsonArray {
        var r = rows
        // The order parameter is skipped here and never applied, so rows come back in table order.
        // Real PostgREST sorts by it.
        for ((k, v) in q) if (k !in setOf("select", "limit", "offset", "order")) r = r.filter { matches(it[k], v) }
        r = r.drop(q["offset"]?.toIntOrNull() ?: 0)
        q["limit"]?.let { l -> r = r.take(l.toIntOrNull() ?: throw Http(400, "limit invalido")) }
        val cols = q["select"]?.split(",")?.map { it.trim() }?.filter { it.isNotEmpty() }
        // A selected column that a row lacks comes back as null. Real PostgREST answers 400 for a
        // column that does not exist.
        return JsonArray(r.map { row -> if (cols == null || "*" in cols) row else JsonObject(cols.associateWith { row[it] ?: JsonNull }) })
    }

    private fun matches(value: JsonElement?, spec: String): Boolean {
        if (spec.startsWith("not.")) return !matches(value, spec.removePrefix("not."))
        val op = spec.substringBefore("."); val arg = spec.substringAfter(".", "")
        val text = (value as? JsonPrimitive)?.contentOrNull
        // Only eq, neq, is and in are known, and any other operator answers 400. Real PostgREST
        // also has operators such as gt, lt, like and ilike.
        return when (op) {
            "eq" -> text == arg
            "neq" -> text != null && text != arg
            "is" -> when (arg) { "null" -> text == null; "true" -> text == "true"; "false" -> text == "false"; else -> throw Http(400, "is.$arg") }
            "in" -> text != null && text in arg.removeSurrounding("(", ")").split(",").map { it.trim().removeSurrounding("\"") }
            else -> throw Http(400, "operador no soportado: $op")
        }
    }

    // ---- agreements ----
    private fun agreementsStatus(s: Session, d: Db): JsonObject {
        val labor = d.agreements["labor"] as? JsonObject
        val privacy = d.agreements["privacy"] as? JsonObject
        val accepted = d.acceptances.any {
            it.s("employee_id") == s.employeeId && it.s("labor_agreement_id") == labor?.s("id") && it.s("privacy_agreement_id") == privacy?.s("id")
        }
        return obj("labor" to labor, "privacy" to privacy, "needs_acceptance" to !accepted)
    }

    private fun acceptAgreement(s: Session, d: Db, b: JsonObject): Reply {
        val labor = d.agreements["labor"] as? JsonObject
        val privacy = d.agreements["privacy"] as? JsonObject
        if (b.s("p_labor_agreement_id") != labor?.s("id") || b.s("p_privacy_agreement_id") != privacy?.s("id"))
            throw Http(400, "acuerdo no vigente")
        val row = obj("id" to UUID.randomUUID().toString(), "employee_id" to s.employeeId,
            "labor_agreement_id" to labor?.s("id"), "labor_version" to labor?.i("version"),
            "privacy_agreement_id" to privacy?.s("id"), "privacy_version" to privacy?.i("version"),
            "device_id" to b.s("p_device_id"), "platform" to b.s("p_platform"), "app_version" to b.s("p_app_version"),
            "accepted_via" to b.s("p_accepted_via"), "health_data_flags" to (b["p_health_data_flags"] ?: JsonObject(emptyMap())),
            "accepted_at" to now().toString())
        d.acceptances += row
        return ok(obj("accepted" to true, "id" to row.s("id")))
    }

    // ---- policy & schedule ----
    private fun now(): Instant = clockOverride?.toInstant() ?: Instant.now()

    private fun window(employeeId: String, d: Db): JsonObject {
        val shift = d.policy(employeeId)["shift"] as? JsonObject
            ?: return obj("verdict" to "unscheduled", "start" to null, "end" to null, "shift" to null)
        val start = LocalTime.parse(shift.s("start")!!); val end = LocalTime.parse(shift.s("end")!!)
        val days = (shift["days"] as? JsonArray)?.mapNotNull { (it as JsonPrimitive).intOrNull }?.toSet() ?: (1..7).toSet()
        val grace = (shift.i("grace_minutes") ?: 0).toLong()
        val local = now().atZone(d.zone)
        val today = local.toLocalDate()
        // A shift belongs to the day it starts on; an end at or before the start runs past midnight.
        val inside = listOf(today, today.minusDays(1)).any { day ->
            day.dayOfWeek.value in days && run {
                val from = day.atTime(start).atZone(d.zone).minusMinutes(grace)
                val to = (if (end <= start) day.plusDays(1) else day).atTime(end).atZone(d.zone).plusMinutes(grace)
                !local.isBefore(from) && !local.isAfter(to)
            }
        }
        val verdict = when { inside -> "inside"; today.dayOfWeek.value in days -> "outside"; else -> "unscheduled" }
        return obj("verdict" to verdict, "start" to shift.s("start"), "end" to shift.s("end"), "shift" to shift.s("name"))
    }

    private fun punchPolicy(employeeId: String, d: Db): JsonObject {
        val p = d.policy(employeeId)
        return obj("employee_id" to employeeId,
            "offsite_allowed" to (p.b("offsite_allowed") ?: false),
            "company_allows_offsite" to (p.b("company_allows_offsite") ?: false),
            "offsite_requires_photo" to (p.b("offsite_requires_photo") ?: true),
            "enforce_schedule_window" to (p.b("enforce_schedule_window") ?: true),
            "window" to window(employeeId, d),
            "worksites" to d.sitesOf(employeeId).map { ws ->
                obj("id" to ws.s("id"), "name" to ws.s("name"), "latitude" to ws.n("latitude"), "longitude" to ws.n("longitude"),
                    "radius_meters" to ws.i("radius_meters"), "review_radius_meters" to ws.i("review_radius_meters"))
            })
    }

    // ---- devices ----
    private fun registerDeviceKey(s: Session, d: Db, b: JsonObject): Reply {
        val deviceId = b.s("p_device_id")?.takeIf { it.isNotBlank() } ?: throw Http(400, "falta p_device_id")
        val key = b.s("p_public_key") ?: throw Http(400, "falta p_public_key")
        publicKey(key) ?: throw Http(400, "llave publica invalida")
        val row = upsertDevice(d, s.employeeId, deviceId, "public_key" to key, "algorithm" to (b.s("p_algorithm") ?: "EC_P256"))
        return ok(obj("device_id" to deviceId, "status" to row.s("status"), "message" to "llave registrada"))
    }

    private fun publicKey(b64: String): PublicKey? = runCatching {
        KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(b64.filterNot { it.isWhitespace() })))
    }.getOrNull()

    private fun verify(key: PublicKey, payload: String, sigB64: String): Boolean = runCatching {
        Signature.getInstance("SHA256withECDSA").run {
            initVerify(key); update(payload.toByteArray(Charsets.UTF_8))
            verify(Base64.getDecoder().decode(sigB64.filterNot { it.isWhitespace() }))
        }
    }.getOrDefault(false)

    // ---- biometrics ----
    private fun insertConsent(s: Session, d: Db, c: Call): Reply {
        val b = c.json()
        if (b.s("employee_id") != s.employeeId) throw Http(403, "new row violates row-level security policy for table \"biometric_consents\"")
        val version = b.s("consent_text_version") ?: throw Http(400, "falta consent_text_version")
        val row = obj("id" to UUID.randomUUID().toString(), "employee_id" to s.employeeId,
            "consent_text_version" to version, "granted_at" to now().toString())
        d.consents += row
        val representation = c.header("Prefer")?.contains("return=representation") == true
        return if (representation) Reply.json(201, select(listOf(row), c.query.filterKeys { it == "select" }))
        else Reply(201, "application/json", 0) {}
    }

    private fun floats(e: JsonElement?): List<Float>? = (e as? JsonArray)?.map {
        (it as? JsonPrimitive)?.doubleOrNull?.toFloat() ?: throw Http(400, "embedding con valores no numericos")
    }

    private fun enrollFace(s: Session, d: Db, b: JsonObject): Reply {
        val consent = b.s("consent_id")
        if (d.consents.none { it.s("id") == consent && it.s("employee_id") == s.employeeId }) throw Http(400, "consentimiento inexistente")
        val captures = (b["captures"] as? JsonArray)?.map { it as JsonObject } ?: throw Http(400, "faltan captures")
        if (captures.size !in 3..5) throw Http(400, "se requieren de 3 a 5 capturas")
        val embeddings = captures.map { floats(it["embedding"])?.takeIf { e -> e.size == 128 } ?: throw Http(400, "embedding de 128 valores requerido") }
        d.templates[s.employeeId] = embeddings
        d.templateVersion[s.employeeId] = b.s("embedding_version") ?: ""
        return ok(obj("status" to "enrolled", "templates" to embeddings.size, "embedding_version" to b.s("embedding_version")))
    }

    private fun cosine(a: List<Float>, b: List<Float>): Double {
        if (a.size != b.size || a.isEmpty()) return 0.0
        var dot = 0.0; var na = 0.0; var nb = 0.0
        for (i in a.indices) { dot += a[i] * b[i]; na += a[i] * a[i]; nb += b[i] * b[i] }
        return if (na == 0.0 || nb == 0.0) 0.0 else dot / (sqrt(na) * sqrt(nb))
    }

    /** (verdict, similarity, reason) for an embedding against the employee's templates. */
    private fun compareFace(employeeId: String, d: Db, embedding: List<Float>?, version: String?): Triple<String, Double, String?> {
        val templates = d.templates[employeeId]
        if (templates.isNullOrEmpty()) return Triple("not_enrolled", 0.0, "sin rostro enrolado")
        if (embedding == null) return Triple("reject", 0.0, "falta embedding")
        if (version != null && version != d.templateVersion[employeeId]) return Triple("reject", 0.0, "version de embedding distinta")
        val sim = templates.maxOf { cosine(it, embedding) }
        return if (sim >= faceThreshold) Triple("accept", sim, null)
        else Triple("reject", sim, "rostro no coincide (similitud ${"%.2f".format(Locale.US, sim)})")
    }

    private fun faceVerify(s: Session, d: Db, b: JsonObject): Reply {
        val (verdict, sim, reason) = compareFace(s.employeeId, d, floats(b["embedding"]), b.s("embedding_version"))
        return ok(obj("verdict" to verdict, "similarity" to sim, "reason" to reason))
    }

    private fun livenessChallenge(s: Session, d: Db): Reply {
        val id = UUID.randomUUID().toString()
        val expires = Instant.now().plusSeconds(60)
        d.challenges[id] = Challenge(s.employeeId, expires)
        return ok(obj("challenge_id" to id, "challenge" to livenessChallenge, "expires_at" to expires.toString()))
    }

    // ---- punches ----
    private fun haversine(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val dLat = Math.toRadians(lat2 - lat1); val dLon = Math.toRadians(lon2 - lon1)
        val a = sin(dLat / 2).pow(2) + cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(dLon / 2).pow(2)
        return 2 * 6_371_008.8 * asin(sqrt(a))
    }

    private fun fmt(pattern: String, v: Double?) = v?.let { String.format(Locale.US, pattern, it) } ?: ""

    /** Checks the device signature; returns a rejection reason or null when it is good. */
    private fun signatureProblem(b: JsonObject, device: JsonObject?, epochMs: Long): String? {
        val sig = b.s("signature") ?: return "falta la firma del dispositivo"
        val payload = b.s("signed_payload") ?: return "falta signed_payload"
        if (device == null) return "dispositivo no registrado para este empleado"
        if (device.s("status") != "approved") return "dispositivo no aprobado"
        val key = device.s("public_key")?.let { publicKey(it) } ?: return "el dispositivo no tiene llave publica"
        if (!verify(key, payload, sig)) return "firma invalida"
        // The accuracy travels as a JSON float; parse it as Float like the app did before formatting.
        val acc = (b["gps_accuracy_meters"] as? JsonPrimitive)?.contentOrNull?.toFloatOrNull()?.toDouble()
        val expected = listOf("version" to "checada.v2", "client_operation_id" to b.s("client_operation_id"),
            "device_id" to b.s("device_id"), "punch_type" to b.s("punch_type"), "device_time" to epochMs.toString(),
            "latitude" to fmt("%.6f", b.n("latitude")), "longitude" to fmt("%.6f", b.n("longitude")),
            "gps_accuracy_meters" to fmt("%.1f", acc), "mock_location" to if (b.b("mock_location") == true) "1" else "0")
        val parts = payload.split("|")
        if (parts.size != expected.size) return "signed_payload con formato desconocido"
        val bad = expected.indices.filter { parts[it] != expected[it].second }.map { expected[it].first }
        return if (bad.isEmpty()) null else "signed_payload no coincide con la checada: ${bad.joinToString(",")}"
    }

    private fun punchRegister(s: Session, d: Db, b: JsonObject): Reply {
        if (refusePunches) throw Http(503, "registro de checadas no disponible")
        val op = b.s("client_operation_id")?.takeIf { it.isNotBlank() } ?: throw Http(400, "falta client_operation_id")
        d.responses[op]?.let { (owner, first) ->
            if (owner != s.employeeId) throw Http(409, "client_operation_id usado por otro empleado")
            return ok(first.with("duplicate" to true))
        }
        val type = b.s("punch_type")
        if (type !in setOf("in", "out", "break_start", "break_end")) throw Http(400, "punch_type invalido")
        val deviceId = b.s("device_id")?.takeIf { it.isNotBlank() } ?: throw Http(400, "falta device_id")
        val deviceTime = b.s("device_time")?.let { t ->
            runCatching { Instant.parse(t) }.recoverCatching { OffsetDateTime.parse(t).toInstant() }.getOrNull()
        } ?: throw Http(400, "device_time invalido")
        val method = b.s("verification_method") ?: "face"
        val device = d.devices.find { it.s("employee_id") == s.employeeId && it.s("device_id") == deviceId }
        val review = mutableListOf<String>()
        var signatureReason: String? = null
        var faceReason: String? = null
        var similarity: Double? = null
        when (method) {
            "device_biometric" -> signatureReason = signatureProblem(b, device, deviceTime.toEpochMilli())
            "face" -> {
                val ch = d.challenges[b.s("challenge_id") ?: ""]
                val (verdict, sim, reason) = compareFace(s.employeeId, d, floats(b["embedding"]), b.s("embedding_version"))
                similarity = sim
                faceReason = when {
                    ch == null || ch.employeeId != s.employeeId -> "reto de vida desconocido"
                    b.b("liveness_passed") != true -> "prueba de vida no superada"
                    verdict != "accept" -> reason
                    else -> null
                }
                // An attached device signature is optional here, but when present it must verify.
                if (b.s("signature") != null) signatureReason = signatureProblem(b, device, deviceTime.toEpochMilli())
                if (device?.s("status") != "approved") review += "dispositivo no aprobado"
            }
            "pin_supervisor" -> review += "validada con PIN de supervisor ${b.s("supervisor_id") ?: throw Http(400, "falta supervisor_id")}"
            else -> throw Http(400, "verification_method desconocido: $method")
        }

        val employee = d.employee(s.employeeId)
        val policy = punchPolicy(s.employeeId, d)
        val lat = b.n("latitude"); val lon = b.n("longitude")
        val acc = b.n("gps_accuracy_meters") ?: 0.0
        var workMode: String? = null; var worksite: JsonObject? = null; var nearest: JsonObject? = null; var distance: Double? = null
        if (lat == null || lon == null) {
            review += "sin ubicacion"
        } else {
            val ranked = d.sitesOf(s.employeeId).map { it to haversine(lat, lon, it.n("latitude")!!, it.n("longitude")!!) }.sortedBy { it.second }
            val inside = ranked.firstOrNull { (ws, dist) -> dist <= ws.i("radius_meters")!! }
            val ring = ranked.firstOrNull { (ws, dist) -> ws.i("review_radius_meters")?.let { dist <= it } == true }
            nearest = ranked.firstOrNull()?.first; distance = ranked.firstOrNull()?.second
            when {
                inside != null -> {
                    workMode = "onsite"; worksite = inside.first; distance = inside.second
                    if (inside.second + acc > inside.first.i("radius_meters")!!) review += "GPS impreciso (±${acc.toInt()} m)"
                }
                ring != null -> {
                    workMode = "onsite"; worksite = ring.first; nearest = ring.first; distance = ring.second
                    review += "a ${ring.second.toInt()} m de ${ring.first.s("name")}, fuera del radio"
                }
                employee.b("geofence_exempt") == true -> workMode = "offsite"
                else -> {
                    workMode = "offsite"
                    review += if (policy.b("offsite_allowed") == true) "checada fuera de sede" else "checada fuera de sede no permitida"
                    if (policy.b("offsite_requires_photo") == true && b.s("audit_photo_path") == null) review += "fuera de sede sin foto"
                }
            }
        }
        b.s("audit_photo_path")?.let { if (it.removePrefix("$BUCKET/") !in d.objects) review += "foto de auditoria no encontrada" }
        if (b.b("mock_location") == true) review += "ubicacion simulada"
        if (b.s("integrity_level") == "red") review += "integridad del dispositivo: red"
        val window = policy["window"] as JsonObject
        if (policy.b("enforce_schedule_window") == true) when (window.s("verdict")) {
            "outside" -> review += "fuera del horario de ${window.s("shift")} (${window.s("start")}-${window.s("end")})"
            "unscheduled" -> review += "sin turno asignado hoy"
        }

        val rejected = signatureReason != null || faceReason != null
        val status = when { rejected -> "rejected"; review.isNotEmpty() -> "pending_review"; else -> "valid" }
        val folio = ++d.folio
        val punchId = UUID.randomUUID().toString()
        val serverTime = now().toString()
        val response = objNotNull("folio" to folio, "punch_id" to punchId, "server_time" to serverTime, "punch_type" to type,
            "status" to status, "worksite" to worksite?.s("name"), "nearest" to nearest?.s("name"), "work_mode" to workMode,
            "distance_m" to distance?.let { Math.round(it * 10) / 10.0 },
            "review_reason" to if (rejected || review.isEmpty()) null else review.joinToString("; "),
            "face_reason" to faceReason, "signature_reason" to signatureReason, "duplicate" to false)
        val row = JsonObject(b.filterKeys { it != "embedding" }).with("id" to punchId, "employee_id" to s.employeeId, "folio" to folio,
            "audit_photo_path" to b.s("audit_photo_path"),
            "verification_method" to method, "status" to status, "server_time" to serverTime, "work_mode" to workMode,
            "resolved_worksite_id" to worksite?.s("id"), "nearest_worksite_id" to nearest?.s("id"), "distance_m" to distance,
            "review_notes" to review, "face_similarity" to similarity, "face_reason" to faceReason, "signature_reason" to signatureReason,
            "schedule_verdict" to window.s("verdict"))
        d.punches += row
        d.responses[op] = s.employeeId to response
        return ok(response)
    }

    // ---- storage ----
    private fun upload(s: Session, d: Db, c: Call): Reply {
        val rest = c.path.removePrefix("/storage/v1/object/")
        val bucket = rest.substringBefore("/")
        val path = URLDecoder.decode(rest.substringAfter("/", ""), Charsets.UTF_8)
        if (bucket != BUCKET) throw Http(404, "Bucket not found")
        if (path.isBlank() || path.split("/").any { it.isEmpty() || it == ".." }) throw Http(400, "ruta invalida")
        if (path.substringBefore("/") != s.employeeId) throw Http(403, "new row violates row-level security policy")
        val upsert = c.header("x-upsert")?.equals("true", ignoreCase = true) == true
        if (path in d.objects && !upsert) throw Http(409, "The resource already exists")
        if (c.body.isEmpty()) throw Http(400, "cuerpo vacio")
        d.objects[path] = c.body.copyOf()
        // Id comes from nameUUIDFromBytes of the path, so uploading the same path again gives the
        // same Id. Supabase Storage gives each stored object a generated id instead.
        return ok(obj("Key" to "$BUCKET/$path", "Id" to UUID.nameUUIDFromBytes(path.toByteArray()).toString()))
    }

    /** Deterministic pseudo-model: byte i is a function of i only; streamed, never stored. */
    private fun modelFile() = Reply(200, "application/octet-stream", MODEL_BYTES) { out ->
        val buf = ByteArray(64 * 1024)
        var pos = 0L
        while (pos < MODEL_BYTES) {
            val n = minOf(buf.size.toLong(), MODEL_BYTES - pos).toInt()
            for (k in 0 until n) { val i = pos + k; buf[k] = ((i * 31) xor (i ushr 9) xor (i ushr 17)).toByte() }
            out.write(buf, 0, n); pos += n
        }
    }

    // ---- JSON helpers ----
    private fun hex(bytes: Int) = ByteArray(bytes).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }

    private fun j(v: Any?): JsonElement = when (v) {
        null -> JsonNull
        is JsonElement -> v
        is String -> JsonPrimitive(v)
        is Number -> JsonPrimitive(v)
        is Boolean -> JsonPrimitive(v)
        is Map<*, *> -> JsonObject(v.entries.associate { it.key.toString() to j(it.value) })
        is Iterable<*> -> JsonArray(v.map { j(it) })
        else -> JsonPrimitive(v.toString())
    }

    private fun obj(vararg p: Pair<String, Any?>) = JsonObject(p.associate { it.first to j(it.second) })
    private fun objNotNull(vararg p: Pair<String, Any?>) = JsonObject(p.filter { it.second != null }.associate { it.first to j(it.second) })
    private fun JsonObject.with(vararg p: Pair<String, Any?>) = JsonObject(this + p.associate { it.first to j(it.second) })
    private fun JsonObject.without(vararg keys: String) = JsonObject(filterKeys { it !in keys })
    private fun JsonObject.s(k: String) = (this[k] as? JsonPrimitive)?.contentOrNull
    private fun JsonObject.b(k: String) = (this[k] as? JsonPrimitive)?.booleanOrNull
    private fun JsonObject.n(k: String) = (this[k] as? JsonPrimitive)?.doubleOrNull
    private fun JsonObject.i(k: String) = (this[k] as? JsonPrimitive)?.doubleOrNull?.toInt()
    private fun JsonObject.list(k: String) = (this[k] as? JsonArray)?.map { it as JsonObject } ?: emptyList()
}
