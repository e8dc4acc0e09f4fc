// Stand-in for the app's backend (not the real service): a small HTTP server on 127.0.0.1 that does
// the real work on its own small data set (stubs/data). Started in-process by the tests and the
// app's start, or on its own with main() below. This file: server, routing, sign-in, meta,
// doctrine, Manufrance, tickets.
package fr.pelnerex.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import fr.pelnerex.app.ApiClient
import java.io.Closeable
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URI
import java.net.URLDecoder
import java.text.Normalizer
import java.time.LocalDateTime
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONException
import org.json.JSONObject
import org.json.JSONTokener

internal typealias J = Map<String, Any?>

@Suppress("UNCHECKED_CAST")
internal fun Any?.asMap(): J = this as? Map<String, Any?> ?: emptyMap()
internal fun Any?.asList(): List<Any?> = this as? List<Any?> ?: emptyList()
internal fun Any?.maps(): List<J> = asList().map { it.asMap() }
internal fun Any?.strings(): List<String> = asList().filterIsInstance<String>()
internal fun J.s(k: String): String? = (this[k] as? String)?.takeIf { it.isNotBlank() }
internal fun J.num(k: String): Double? = (this[k] as? Number)?.toDouble() ?: (this[k] as? String)?.toDoubleOrNull()

/** Minuscules sans accents. */
internal fun fold(s: String): String = Normalizer.normalize(s, Normalizer.Form.NFD).replace(Regex("\\p{M}"), "").lowercase()
/** Comme [fold], caractère par caractère : même longueur que [s] (positions conservées). */
internal fun foldKeepLength(s: String): String =
    s.map { Normalizer.normalize(it.toString(), Normalizer.Form.NFD).first().lowercaseChar() }.joinToString("")
internal fun words(s: String): List<String> = fold(s).split(Regex("[^a-z0-9]+")).filter { it.isNotEmpty() }
/** Every word of [q] starts a word of [hay]. */
internal fun matchesWords(hay: List<String>, q: String): Boolean = words(q).all { w -> hay.any { it.startsWith(w) } }
/** [v] within the optional query bounds [min]..[max]. */
internal fun inRange(v: Double?, min: String?, max: String?) =
    (min == null || (v != null && v >= min.toDouble())) && (max == null || (v != null && v <= max.toDouble()))
internal fun now(): String = LocalDateTime.now().withNano(0).toString()
internal fun readJson(dir: File, name: String): J = ApiClient.fromJson(JSONTokener(File(dir, name).readText()).nextValue()).asMap()

/** Réponse d'erreur : `{"detail": …}` avec ce code HTTP. */
internal class HttpError(val code: Int, val detail: String) : Exception(detail)
internal class Raw(val bytes: ByteArray, val type: String)
internal class Part(val name: String, val filename: String?, val type: String?, val bytes: ByteArray)

internal class StubUser(val email: String, var password: String, val role: String, val capabilities: List<String>, var mustChange: Boolean) {
    val isAdmin get() = role == "admin"
    val managesTickets get() = isAdmin || "manage_tickets" in capabilities
    val raisesTickets get() = isAdmin || role == "expert" || "raise_tickets" in capabilities
    fun json() = mapOf("email" to email, "role" to role, "must_change_password" to mustChange, "capabilities" to capabilities)
}

internal class Call(val groups: List<String>, val query: Map<String, String>, val body: ByteArray, val contentType: String?, val user: StubUser?) {
    fun q(k: String) = query[k]?.takeIf { it.isNotBlank() }
    fun json(): J = if (body.isEmpty()) emptyMap() else ApiClient.fromJson(JSONObject(String(body, Charsets.UTF_8))).asMap()
    val parts: List<Part> by lazy { multipart(contentType, body) }
    val me: StubUser get() = user ?: throw HttpError(401, "Session expirée")
    fun admin(): StubUser = me.also { if (!it.isAdmin) throw HttpError(403, "Réservé aux administrateurs") }
    /** Photo envoyée (partie « image ») ; un envoi vide est refusé. */
    fun image(): ByteArray = parts.firstOrNull { it.name == "image" }?.bytes?.takeIf { it.isNotEmpty() }
        ?: throw HttpError(400, "Image vide")
}

internal class Routes {
    class Route(val method: String, val path: Regex, val public: Boolean, val handler: (Call) -> Any)
    val list = mutableListOf<Route>()
    fun get(path: String, public: Boolean = false, h: (Call) -> Any) { list += Route("GET", Regex(path), public, h) }
    fun post(path: String, public: Boolean = false, h: (Call) -> Any) { list += Route("POST", Regex(path), public, h) }
}

/** multipart/form-data → parties (nom, nom de fichier, type, octets). */
internal fun multipart(contentType: String?, body: ByteArray): List<Part> {
    val boundary = contentType?.substringAfter("boundary=", "")?.substringBefore(';')?.trim('"', ' ')
        ?.takeIf { it.isNotEmpty() } ?: return emptyList()
    val text = String(body, Charsets.ISO_8859_1) // 1 octet = 1 caractère
    return text.split("--$boundary").drop(1).filter { !it.startsWith("--") }.mapNotNull { chunk ->
        val end = chunk.indexOf("\r\n\r\n").takeIf { it >= 0 } ?: return@mapNotNull null
        val headers = chunk.substring(0, end)
        fun header(re: String) = Regex(re, RegexOption.IGNORE_CASE).find(headers)?.groupValues?.get(1)
        val name = header("(?<![a-z])name=\"([^\"]*)\"") ?: return@mapNotNull null
        Part(name, header("filename=\"([^\"]*)\""), header("content-type:\\s*([^\\r\\n;]+)")?.trim(),
            chunk.substring(end + 4).removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1))
    }
}

class StubBackend(private val port: Int = 0) : Closeable {
    private var server: HttpServer? = null
    private var pool: ExecutorService? = null
    private val lock = Any()
    private val routes = Routes()
    private val ttlMs = (System.getProperty("pelnerex.stub.tokenTtlSeconds")?.toLongOrNull() ?: 900L) * 1000
    private val access = ConcurrentHashMap<String, Pair<String, Long>>() // jeton d'accès → (e-mail, expiration)
    private val refresh = ConcurrentHashMap<String, String>() // jeton de rafraîchissement → e-mail
    private lateinit var users: Map<String, StubUser>
    private lateinit var meta: J
    private lateinit var doctrine: List<J>
    private lateinit var manufrance: J
    private val tickets = mutableListOf<Ticket>()
    private val attachments = mutableMapOf<Int, Attachment>()
    private var nextMessageId = 1

    val url: String get() = "http://127.0.0.1:${server!!.address.port}"
    val dataDir = File(System.getProperty("pelnerex.stub.data", "stubs/data"))

    fun start(): StubBackend {
        val arms = StubArms(dataDir) { url }
        val munitions = StubMunitions(dataDir, arms) { url }
        load()
        register()
        arms.register(routes)
        munitions.register(routes)
        StubAdmin(arms, munitions).register(routes)
        val s = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0)
        pool = Executors.newFixedThreadPool(4) { r -> Thread(r, "stub-backend").apply { isDaemon = true } }
        s.executor = pool
        s.createContext("/") { handle(it) }
        s.start()
        server = s
        return this
    }

    override fun close() {
        server?.stop(0)
        pool?.shutdownNow()
    }

    /** Test : tous les jetons d'accès émis deviennent invalides (le rafraîchissement marche encore). */
    fun expireAccessTokens() = access.clear()

    /** Test : les jetons de rafraîchissement sont refusés aussi. */
    fun revokeRefreshTokens() = refresh.clear()

    private fun load() {
        users = readJson(dataDir, "users.json")["users"].maps().associate {
            it.s("email")!! to StubUser(it.s("email")!!, it.s("password")!!, it.s("role")!!, it["capabilities"].strings(), it["must_change_password"] == true)
        }
        meta = readJson(dataDir, "meta.json")
        doctrine = readJson(dataDir, "doctrine.json")["passages"].maps()
        manufrance = readJson(dataDir, "manufrance.json")
        for (t in readJson(dataDir, "tickets.json")["tickets"].maps()) {
            val ticket = Ticket(tickets.size + 1, t.s("title")!!, t.s("status")!!, t.s("author_email")!!, t.s("created_at")!!, t["context"].asMap())
            t["messages"].maps().forEach { m -> ticket.messages += Message(nextMessageId++, m.s("author_email")!!, m.s("body")!!, m.s("created_at")!!, emptyList()) }
            tickets += ticket
        }
    }

    private fun handle(ex: HttpExchange) {
        val (code, out) = try {
            val path = ex.requestURI.path
            val matching = routes.list.filter { it.path.matches(path) }
            val route = matching.firstOrNull { it.method == ex.requestMethod }
                ?: throw if (matching.isEmpty()) HttpError(404, "Introuvable : $path") else HttpError(405, "Méthode non permise")
            val body = ex.requestBody.readBytes()
            val user = userFor(ex.requestHeaders.getFirst("Authorization"))
            if (!route.public && user == null) throw HttpError(401, "Session expirée")
            val call = Call(route.path.matchEntire(path)!!.groupValues.drop(1), query(ex.requestURI.rawQuery), body,
                ex.requestHeaders.getFirst("Content-Type"), user)
            200 to synchronized(lock) { route.handler(call) }
        } catch (e: HttpError) {
            e.code to mapOf("detail" to e.detail)
        } catch (e: JSONException) {
            400 to mapOf("detail" to "JSON invalide : ${e.message}")
        } catch (e: Exception) {
            500 to mapOf("detail" to "Erreur interne : $e")
        }
        val (bytes, type) = if (out is Raw) out.bytes to out.type
        else ApiClient.toJson(out).toString().toByteArray() to "application/json; charset=utf-8"
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun query(raw: String?): Map<String, String> = raw.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
        URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
    }

    // ─── Session ───────────────────────────────────────────────────────────────

    private fun issue(u: StubUser): J {
        val a = UUID.randomUUID().toString()
        val r = UUID.randomUUID().toString()
        access[a] = u.email to System.currentTimeMillis() + ttlMs
        refresh[r] = u.email
        return mapOf("access_token" to a, "refresh_token" to r, "token_type" to "bearer", "expires_in" to ttlMs / 1000)
    }

    private fun userFor(header: String?): StubUser? {
        val token = header?.removePrefix("Bearer")?.trim() ?: return null
        val (email, expires) = access[token] ?: return null
        if (System.currentTimeMillis() > expires) { access.remove(token); return null }
        return users[email]
    }

    private fun register() = with(routes) {
        post("/api/v1/auth/login", public = true) { c ->
            val b = c.json()
            val u = users[b.s("email")?.trim()?.lowercase()]
            if (u == null || u.password != b["password"]) throw HttpError(401, "Identifiants invalides")
            issue(u) + ("user" to u.json())
        }
        post("/api/v1/auth/refresh", public = true) { c ->
            // Rotation : l'ancien jeton de rafraîchissement ne sert qu'une fois.
            val email = c.json().s("refresh_token")?.let { refresh.remove(it) } ?: throw HttpError(401, "Session expirée")
            issue(users.getValue(email))
        }
        get("/api/v1/auth/me") { it.me.json() }
        post("/api/v1/auth/change-password") { c ->
            val b = c.json()
            val u = c.me
            val new = b["new_password"] as? String ?: ""
            if (!u.mustChange && b["old_password"] != u.password) throw HttpError(400, "Ancien mot de passe incorrect")
            if (new.length < 8) throw HttpError(400, "Le nouveau mot de passe doit contenir au moins 8 caractères")
            u.password = new
            u.mustChange = false
            u.json()
        }

        // ─── Méta ──────────────────────────────────────────────────────────────
        get("/api/v1/meta/freshness") { meta["freshness"].asMap() }
        // Consultée au démarrage de l'app, avant la connexion.
        get("/api/v1/app/version", public = true) {
            val v = meta["app_version"].asMap()
            mapOf("version_code" to v["version_code"], "version_name" to v["version_name"], "apk_url" to "$url/downloads/${v["apk_file"]}")
        }
        get("/downloads/([\\w.-]+)", public = true) { c ->
            if (c.groups[0] != meta["app_version"].asMap()["apk_file"]) throw HttpError(404, "Fichier inconnu")
            // The response body is a single line of text sent with the Android package content
            // type, not an actual APK. The app can download it as it would a real update, but
            // Android cannot install it.
            Raw("PelneRex ${c.groups[0]} : fichier de démonstration du backend de substitution\n".toByteArray(), "application/vnd.android.package-archive")
        }
        get("/images/([\\w.-]+\\.png)", public = true) { c ->
            val f = File(dataDir, "images/${c.groups[0]}")
            if (!f.isFile) throw HttpError(404, "Image inconnue")
            Raw(f.readBytes(), "image/png")
        }

        // ─── Doctrine : passages classés par mots communs avec la question ─────
        post("/api/v1/doctrine/ask") { c ->
            val question = c.json()["question"] as? String ?: ""
            if (question.isBlank()) throw HttpError(400, "Question vide")
            val asked = words(question).filter { (it.length >= 3 || it.all(Char::isDigit)) && it !in STOP_WORDS }.toSet()
            val ranked = doctrine.map { p ->
                p to words("${p["title"]} ${p["text"]} ${p["keywords"].strings().joinToString(" ")}").toSet().intersect(asked).size
            }.filter { it.second > 0 }.sortedByDescending { it.second }.take(5)
            mapOf("passages" to ranked.map { (p, score) ->
                mapOf("title" to p["title"], "excerpt" to p["text"], "source_url" to p["source_url"], "score" to score)
            })
        }

        post("/api/v1/feeding/classify") { c -> feedingClassify(c.json()) }

        // ─── Catalogue Manufrance 1900 : pages contenant la requête ────────────
        get("/api/v1/manufrance/search") { c ->
            val q = c.q("q")?.trim() ?: return@get mapOf("results" to emptyList<Any>(), "total" to 0)
            val needle = foldKeepLength(q)
            val hits = manufrance["pages"].maps().mapNotNull { p ->
                val text = p.s("text")!!
                val i = foldKeepLength(text).indexOf(needle)
                if (i < 0) null else {
                    val a = maxOf(0, i - 70)
                    val b = minOf(text.length, i + q.length + 70)
                    val snippet = (if (a > 0) "…" else "") + text.substring(a, i) + "<mark>" + text.substring(i, i + q.length) +
                        "</mark>" + text.substring(i + q.length, b) + (if (b < text.length) "…" else "")
                    mapOf("page_num" to p["page_num"], "snippet" to snippet,
                        "gallica_url" to manufrance.s("gallica_url")!!.replace("{page}", p["page_num"].toString()))
                }
            }
            mapOf("results" to hits.take(c.q("limit")?.toIntOrNull() ?: 30), "total" to hits.size)
        }

        // ─── Tickets ───────────────────────────────────────────────────────────
        post("/api/v1/tickets") { c ->
            val u = c.me
            if (!u.raisesTickets) throw HttpError(403, "Droit insuffisant pour ouvrir un ticket")
            val b = c.json()
            val title = b.s("title") ?: throw HttpError(400, "Titre manquant")
            val t = Ticket(tickets.size + 1, title, "ouvert", u.email, now(), b["context"].asMap())
            b.s("body")?.let { t.messages += Message(nextMessageId++, u.email, it, t.createdAt, emptyList()) }
            tickets += t
            t.detail()
        }
        get("/api/v1/tickets") { c -> tickets.filter { it.author == c.me.email }.reversed().map { it.summary() } }
        get("/api/v1/admin/tickets") { c ->
            if (!c.me.managesTickets) throw HttpError(403, "Réservé à la gestion des tickets")
            tickets.reversed().map { it.summary() }
        }
        get("/api/v1/tickets/(\\d+)") { c -> ticket(c).detail() }
        post("/api/v1/tickets/(\\d+)/messages") { c ->
            val t = ticket(c)
            val text = c.parts.firstOrNull { it.name == "body" }?.let { String(it.bytes, Charsets.UTF_8) }.orEmpty()
            val files = c.parts.filter { it.name == "files" && it.bytes.isNotEmpty() }
            if (text.isBlank() && files.isEmpty()) throw HttpError(400, "Message vide")
            val atts = files.map { f ->
                Attachment(attachments.size + 1, t.id, f.filename ?: "piece", f.type ?: "application/octet-stream", f.bytes).also { attachments[it.id] = it }
            }
            t.messages += Message(nextMessageId++, c.me.email, text, now(), atts)
            t.detail()
        }
        post("/api/v1/tickets/(\\d+)/status") { c ->
            val t = ticket(c)
            val status = c.json().s("status")
            if (status !in TICKET_STATUSES) throw HttpError(400, "Statut inconnu : $status")
            if (!c.me.managesTickets && status != "ferme") throw HttpError(403, "Seule la gestion des tickets change ce statut")
            t.status = status!!
            t.detail()
        }
        get("/api/v1/attachments/(\\d+)") { c ->
            val a = attachments[c.groups[0].toInt()] ?: throw HttpError(404, "Pièce jointe inconnue")
            ticket(a.ticketId, c.me)
            Raw(a.bytes, a.contentType)
        }
    }

    private fun ticket(c: Call) = ticket(c.groups[0].toInt(), c.me)

    private fun ticket(id: Int, u: StubUser): Ticket {
        val t = tickets.firstOrNull { it.id == id } ?: throw HttpError(404, "Ticket inconnu")
        if (t.author != u.email && !u.managesTickets) throw HttpError(403, "Ce ticket ne vous est pas accessible")
        return t
    }

    private class Attachment(val id: Int, val ticketId: Int, val filename: String, val contentType: String, val bytes: ByteArray)
    private class Message(val id: Int, val author: String, val body: String, val createdAt: String, val attachments: List<Attachment>)

    private class Ticket(val id: Int, val title: String, var status: String, val author: String, val createdAt: String, val context: J) {
        val messages = mutableListOf<Message>()
        fun summary() = mapOf("id" to id, "title" to title, "status" to status, "author_email" to author,
            "arm_name" to context["arm_model_name"], "created_at" to createdAt, "message_count" to messages.size)
        fun detail() = mapOf("id" to id, "title" to title, "status" to status, "author_email" to author, "created_at" to createdAt,
            "context" to context, "messages" to messages.map { m ->
                mapOf("id" to m.id, "author_email" to m.author, "body" to m.body, "created_at" to m.createdAt,
                    "attachments" to m.attachments.map { mapOf("id" to it.id, "filename" to it.filename, "content_type" to it.contentType) })
            })
    }

    private companion object {
        val TICKET_STATUSES = setOf("ouvert", "en_cours", "resolu", "ferme")
        val STOP_WORDS = setOf("les", "des", "une", "est", "pour", "que", "qui", "dans", "avec", "sur", "par", "pas", "sont",
            "aux", "ces", "son", "ses", "elle", "quel", "quelle", "quels", "comment", "faut", "peut", "doit", "ont", "mon", "quoi", "cette")
    }
}

/** Lancement seul : `pelnerex.backend` donne le port (8089 par défaut) ; tourne jusqu'à l'arrêt du processus. */
fun main(@Suppress("UNUSED_PARAMETER") args: Array<String>) {
    val port = System.getProperty("pelnerex.backend")?.let { runCatching { URI(it.trim()).port }.getOrNull() }?.takeIf { it > 0 } ?: 8089
    val stub = StubBackend(port).start()
    println("Backend de substitution PelneRex sur ${stub.url} (données : ${stub.dataDir.absolutePath})")
    Thread.currentThread().join()
}
