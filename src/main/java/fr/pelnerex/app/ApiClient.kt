package fr.pelnerex.app

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import java.io.ByteArrayOutputStream
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.dnsoverhttps.DnsOverHttps
import org.json.JSONArray
import org.json.JSONObject

/**
 * Client HTTP du backend de classification (OkHttp + org.json). Les jetons de session sont lus et
 * écrits dans [tokens] ; une réponse 401 déclenche un rafraîchissement puis un nouvel essai, et
 * l'échec du rafraîchissement termine la session ([UnauthorizedException]).
 */
class ApiClient(private val tokens: TokenStore) {

    /** Session terminée (ou identifiants refusés) : le view model ramène l'écran de connexion. */
    class UnauthorizedException(message: String? = "Session expirée, reconnecte-toi.") : Exception(message)

    /**
     * Avec la propriété système `pelnerex.backend` (ex. `http://127.0.0.1:8089`), le schéma, l'hôte
     * et le port de chaque requête sont remplacés par les siens ; sans elle, les adresses écrites
     * dans le code sont utilisées.
     */
    private val backendOverride = Interceptor { chain ->
        val target = System.getProperty("pelnerex.backend")?.trim()?.toHttpUrlOrNull()
        val req = chain.request()
        chain.proceed(
            if (target == null) req
            else req.newBuilder()
                .url(req.url.newBuilder().scheme(target.scheme).host(target.host).port(target.port).build())
                .build()
        )
    }

    private val http: OkHttpClient = OkHttpClient.Builder().let { builder ->
        // DNS système d'abord, DNS-over-HTTPS en secours (ResilientDns).
        val doh = DnsOverHttps.Builder().client(builder.build()).url(DOH_URL.toHttpUrl()).build()
        builder.dns(ResilientDns(doh))
    }
        .addInterceptor(backendOverride)
        .connectTimeout(20, TimeUnit.SECONDS)
        // L'extraction IA d'une photo peut prendre jusqu'à deux minutes.
        .readTimeout(120, TimeUnit.SECONDS)
        .writeTimeout(60, TimeUnit.SECONDS)
        .build()

    // ─── Modèles ───────────────────────────────────────────────────────────────

    data class User(
        val email: String,
        val role: String,
        val mustChangePassword: Boolean,
        val capabilities: List<String>,
    )

    data class Freshness(val aJourAu: String?, val status: String)

    data class AppVersion(val versionCode: Long, val versionName: String, val apk: String)

    data class Variant(
        val armModelId: Int,
        val rgaId: String?,
        val calibre: String?,
        val canonMm: Int?,
        val capacite: Int?,
    )

    data class ArmGroup(
        val armModelId: Int,
        val canonicalName: String,
        val manufacturer: String?,
        val armType: String?,
        val score: Double,
        val variants: List<Variant>,
    )

    data class IdentifyFilters(
        val armType: String? = null,
        val modeRepetition: String? = null,
        val percussion: String? = null,
        val canonType: String? = null,
        val mecanisme: String? = null,
        val manufacturer: String? = null,
        val calibre: String? = null,
        val canonMmMin: Int? = null,
        val canonMmMax: Int? = null,
        val longueurTotaleMmMin: Int? = null,
        val longueurTotaleMmMax: Int? = null,
        val capaciteMin: Int? = null,
        val capaciteMax: Int? = null,
        val query: String? = null,
    )

    data class IdentifyResponse(val total: Int, val groups: List<ArmGroup>, val calibreResolvedTo: String?)

    data class PhotoCandidate(val name: String, val manufacturer: String?, val confidence: String, val searchQuery: String)

    /** Identification d'une arme par photo : candidats et requête catalogue proposée. */
    data class Identification(val searchQuery: String?, val candidates: List<PhotoCandidate>, val observations: List<String>)

    data class ArmDetail(
        val armModelId: Int,
        val canonicalName: String,
        val manufacturer: String?,
        val armType: String?,
        val mecanisme: String?,
        val modeRepetition: String?,
        val rgaCategory: String?,
        val description: String?,
        val imageUrl: String?,
        val variants: List<Variant>,
    )

    data class SourceRef(val title: String?, val identifier: String?, val url: String?, val excerpt: String?)

    data class Regime(val text: String, val sourceUrl: String?, val sourceTitle: String?)

    data class DecisionStep(val nodeId: String, val verdict: String, val ruleDescription: String?, val cadreId: String?)

    data class RejectedCadre(
        val cadreId: String,
        val description: String,
        val labelCategorie: String,
        val failingExclusions: List<String>,
        val sourceRef: String?,
        val pdfRef: String?,
    )

    data class Hypothesis(val criterion: String, val value: String)

    data class OriginalContext(val category: String, val date: String?, val reason: String?)

    data class Scenario(
        val category: String,
        val subCategory: String?,
        val nonClassee: Boolean,
        val legacyCategory: String?,
        val preservesOriginalCategory: Boolean,
        val originalClassificationContext: OriginalContext?,
        val hypotheses: List<Hypothesis>,
        val matchedRuleId: String?,
        val matchedRuleDescription: String?,
        val matchedRuleSource: SourceRef?,
        val regimes: Map<String, Regime>,
        val classificationPath: List<DecisionStep>,
        val nominalOverrideApplied: Boolean,
        val rejectedCadres: List<RejectedCadre>,
    )

    data class ClassifyResult(
        val armModelId: Int?,
        val armModelName: String,
        val legalDate: String,
        val scenarios: List<Scenario>,
        val distinguishingCriteria: List<String>,
    )

    data class CalibreInfo(
        val percussion: String?,
        val isBlanc: Boolean,
        val acf: String?,
        val lanceSelonCanon: Boolean,
        val diametreMm: Double? = null,
        val isChasse: Boolean = false,
    )

    data class MatchedArm(val armModelId: Int, val canonicalName: String, val imageUrl: String?)

    data class NominativeOption(
        val kind: String,
        val category: String?,
        val subCategory: String?,
        val models: List<String>,
        val description: String,
        val matchedArms: List<MatchedArm>,
        val appliedCriteria: Map<String, Any>,
        val criteriaToVerify: List<String>,
    )

    data class MunitionHit(
        val munitionId: Int,
        val canonicalName: String,
        val score: Double,
        val percussion: String?,
        val diametreMm: Double?,
        val chasseGauge: String?,
        val projectileType: String?,
        val classement: String?,
    )

    data class MunitionImage(val id: Int, val url: String, val caption: String?)

    data class MunitionDetail(
        val munitionId: Int,
        val canonicalName: String,
        val aliases: List<String>,
        val classement: String?,
        val sourceLabel: String?,
        val technicalProfile: Map<String, Any?>,
        val images: List<MunitionImage>,
    )

    data class MunitionEvaluation(
        val category: String,
        val label: String,
        val ruleId: String?,
        val description: String,
        val hypotheses: List<Hypothesis>,
    )

    data class MunitionIdentifyFilters(
        val percussion: String? = null,
        val projectileType: String? = null,
        val chasseGauge: String? = null,
        val etuiType: String? = null,
        val diametreMmMin: Double? = null,
        val diametreMmMax: Double? = null,
        val longueurDouilleMmMin: Double? = null,
        val longueurDouilleMmMax: Double? = null,
        val energieJTypiqueMin: Int? = null,
        val energieJTypiqueMax: Int? = null,
        val query: String? = null,
    )

    data class MunitionIdentifyHit(
        val munitionId: Int,
        val canonicalName: String,
        val score: Int,
        val percussion: String?,
        val diametreMm: Double?,
        val longueurDouilleMm: Double?,
        val projectileType: String?,
        val chasseGauge: String?,
        val etuiType: String?,
        val energieJTypique: Int?,
        val classementCsi: String?,
    )

    data class MunitionIdentifyResponse(val total: Int, val results: List<MunitionIdentifyHit>)

    data class MunitionPhotoCandidate(val munitionId: Int, val canonicalName: String, val confidence: String)

    data class MunitionPhotoIdentif(val candidates: List<MunitionPhotoCandidate>, val observations: List<String>)

    /** Champs extraits d'une fiche de livre photographiée ; [fields] garde tous les champs reçus. */
    data class MunitionFicheExtraction(val isFiche: Boolean, val confidence: String, val fields: Map<String, Any?>) {
        val canonicalName: String? = fields["canonical_name"] as? String
        val diametreBalleMm: Double? = (fields["diametre_balle_mm"] as? Number)?.toDouble()
        val longueurDouilleMm: Double? = (fields["longueur_douille_mm"] as? Number)?.toDouble()
        val etuiType: String? = fields["etui_type"] as? String
        val percussion: String? = fields["percussion"] as? String
        val energieJTypique: Int? = (fields["energie_j_typique"] as? Number)?.toInt()
        val anneeCreation: Int? = (fields["annee_creation"] as? Number)?.toInt()
        @Suppress("UNCHECKED_CAST")
        val observations: List<String> = (fields["observations"] as? List<String>).orEmpty()
    }

    data class MunitionMatch(
        val munitionId: Int,
        val canonicalName: String,
        val aliases: List<String>,
        val matchedOn: String,
        val classementCsi: String?,
    )

    data class MunitionFicheExtractionResult(
        val extraction: MunitionFicheExtraction,
        val match: MunitionMatch?,
        val imageToken: String?,
    )

    data class MunitionMergeReport(
        val munitionId: Int,
        val applied: List<String>,
        val skippedConflict: List<String>,
        val skippedSame: List<String>,
    )

    data class FeedingResult(val category: String, val human: String, val notes: List<String>)

    data class FeedingScenario(val modeRepetition: String, val percussion: String, val result: FeedingResult)

    data class FeedingClassifyResponse(val capacityRequiredMissing: Boolean, val scenarios: List<FeedingScenario>)

    data class ManufranceHit(val pageNum: Int, val snippet: String, val gallicaUrl: String)

    data class TicketSummary(
        val id: Int,
        val title: String,
        val status: String,
        val authorEmail: String,
        val armName: String?,
        val createdAt: String,
        val messageCount: Int,
    )

    data class TicketAttachment(val id: Int, val filename: String, val contentType: String)

    data class TicketMessage(
        val id: Int,
        val authorEmail: String,
        val body: String,
        val createdAt: String,
        val attachments: List<TicketAttachment>,
    )

    data class TicketDetail(
        val id: Int,
        val title: String,
        val status: String,
        val authorEmail: String,
        val createdAt: String,
        val context: Map<String, Any?>,
        val messages: List<TicketMessage>,
    )

    data class RgaDivergenceBucket(val rgaCat: String, val moteurCat: String, val count: Int)

    data class RgaDivergentArm(
        val armId: Int,
        val canonicalName: String,
        val manufacturer: String?,
        val rgaCat: String,
        val moteurCats: List<String>,
        val matchedRuleIds: List<String>,
    )

    data class RgaDivergenceBucketDetails(
        val rgaCat: String,
        val moteurCat: String,
        val total: Int,
        val page: Int,
        val totalPages: Int,
        val arms: List<RgaDivergentArm>,
    )

    data class CoherenceCheck(val checkId: String, val label: String, val severity: String, val count: Int)

    data class CoherenceFinding(
        val armId: Int,
        val armCanonicalName: String,
        val armManufacturer: String?,
        val checkId: String,
        val checkLabel: String,
        val severity: String,
        val message: String,
        val suggestion: String,
        val ruleIdHint: String?,
    )

    data class HuonConflict(
        val munitionId: Int,
        val canonicalName: String,
        val field: String,
        val catalogueValue: String,
        val huonValue: String,
    )

    data class LivreAuditEntry(
        val munitionId: Int,
        val canonicalName: String,
        val munitionSource: String?,
        val bookFields: List<String>,
        val imageUrls: List<String>,
        val suspicious: Boolean,
        val suspiciousReason: String?,
    )

    data class DoctrinePassage(val title: String, val excerpt: String, val sourceUrl: String?)

    // ─── Transport ─────────────────────────────────────────────────────────────

    private val refreshLock = Any()

    private fun withToken(request: Request): Request {
        val token = tokens.accessToken ?: return request
        return request.newBuilder().header("Authorization", "Bearer $token").build()
    }

    /**
     * Envoie [request] avec le jeton d'accès. Sur 401, rafraîchit une fois les jetons puis
     * renvoie la requête ; si le rafraîchissement est refusé, la session se termine.
     */
    suspend fun authedCall(request: Request): Response = withContext(Dispatchers.IO) {
        val sent = tokens.accessToken
        val first = http.newCall(withToken(request)).execute()
        if (first.code != 401) return@withContext first
        first.close()
        // One refresh at a time: a request sent with a token that another one has since refreshed
        // retries with the new token (the backend takes each refresh token once).
        if (!synchronized(refreshLock) { tokens.accessToken != sent || refreshTokens() }) {
            tokens.clear()
            throw UnauthorizedException()
        }
        val second = http.newCall(withToken(request)).execute()
        if (second.code == 401) {
            second.close()
            tokens.clear()
            throw UnauthorizedException()
        }
        second
    }

    private fun refreshTokens(): Boolean {
        val refresh = tokens.refreshToken ?: return false
        val req = Request.Builder().url("$BASE/auth/refresh")
            .post(JSONObject().put("refresh_token", refresh).toString().toRequestBody(JSON_TYPE)).build()
        return http.newCall(req).execute().use { r ->
            if (!r.isSuccessful) return@use false
            val j = JSONObject(r.body?.string().orEmpty())
            tokens.accessToken = j.getString("access_token")
            tokens.refreshToken = j.optString("refresh_token", refresh)
            true
        }
    }

    /** Corps texte d'une réponse ; une erreur HTTP devient une exception portant le message du serveur. */
    private fun Response.text(): String {
        val t = body?.string().orEmpty()
        if (!isSuccessful) {
            val detail = runCatching { JSONObject(t).optString("detail") }.getOrNull()
            throw RuntimeException(detail?.takeIf { it.isNotBlank() } ?: "HTTP $code : ${t.take(300)}")
        }
        return t
    }

    private suspend fun call(request: Request): String =
        withContext(Dispatchers.IO) { authedCall(request).use { it.text() } }

    private suspend fun getJson(path: String): JSONObject =
        JSONObject(call(Request.Builder().url(BASE + path).get().build()))

    private suspend fun postJson(path: String, body: JSONObject): JSONObject =
        JSONObject(call(Request.Builder().url(BASE + path).post(body.toString().toRequestBody(JSON_TYPE)).build()))

    private suspend fun postPhoto(path: String, context: Context, uri: Uri): JSONObject {
        val bytes = withContext(Dispatchers.IO) { compressForUpload(context, uri) }
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("image", "photo.jpg", bytes.toRequestBody("image/jpeg".toMediaType()))
            .build()
        return JSONObject(call(Request.Builder().url(BASE + path).post(body).build()))
    }

    private fun enc(v: String): String = URLEncoder.encode(v, "UTF-8")

    /** Photo relue depuis [uri], réduite (côté long ≤ 1600 px) et recompressée en JPEG pour l'envoi. */
    fun compressForUpload(context: Context, uri: Uri): ByteArray {
        val raw = context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
            ?: throw IllegalArgumentException("Photo illisible : $uri")
        // Decoded already reduced (power of two), so a large photo never fills memory at full size.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(raw, 0, raw.size, bounds)
        var sample = 1
        while (maxOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= 1600) sample *= 2
        val bitmap = BitmapFactory.decodeByteArray(raw, 0, raw.size, BitmapFactory.Options().apply { inSampleSize = sample })
            ?: throw IllegalArgumentException("Format d'image non reconnu")
        val scale = 1600f / maxOf(bitmap.width, bitmap.height)
        val sized = if (scale < 1f) {
            Bitmap.createScaledBitmap(bitmap, (bitmap.width * scale).toInt(), (bitmap.height * scale).toInt(), true)
        } else bitmap
        return ByteArrayOutputStream().also { sized.compress(Bitmap.CompressFormat.JPEG, 85, it) }.toByteArray()
    }

    // ─── Aides JSON ────────────────────────────────────────────────────────────

    fun optStringOrNull(o: JSONObject, key: String): String? =
        if (o.isNull(key)) null else o.optString(key).takeIf { it.isNotEmpty() }

    @JvmName("optStringOrNullOf")
    fun JSONObject.optStringOrNull(key: String): String? = optStringOrNull(this, key)

    fun JSONObject.optIntOrNull(key: String): Int? = if (isNull(key)) null else optInt(key)

    fun optStringList(o: JSONObject, key: String): List<String> {
        val arr = o.optJSONArray(key) ?: return emptyList()
        return (0 until arr.length()).map { arr.getString(it) }
    }

    private fun <T> JSONObject.list(key: String, parse: (JSONObject) -> T): List<T> {
        val arr = optJSONArray(key) ?: return emptyList()
        return (0 until arr.length()).map { parse(arr.getJSONObject(it)) }
    }

    @Suppress("UNCHECKED_CAST")
    private fun JSONObject.map(key: String): Map<String, Any?> =
        optJSONObject(key)?.let { fromJson(it) as Map<String, Any?> } ?: emptyMap()

    fun parseTicketSummary(o: JSONObject) = TicketSummary(
        id = o.getInt("id"),
        title = o.optString("title"),
        status = o.optString("status"),
        authorEmail = o.optString("author_email"),
        armName = optStringOrNull(o, "arm_name"),
        createdAt = o.optString("created_at"),
        messageCount = o.optInt("message_count"),
    )

    fun parseTicketDetail(o: JSONObject) = TicketDetail(
        id = o.getInt("id"),
        title = o.optString("title"),
        status = o.optString("status"),
        authorEmail = o.optString("author_email"),
        createdAt = o.optString("created_at"),
        context = o.map("context"),
        messages = o.list("messages") { m ->
            TicketMessage(
                id = m.getInt("id"),
                authorEmail = m.optString("author_email"),
                body = m.optString("body"),
                createdAt = m.optString("created_at"),
                attachments = m.list("attachments") { a ->
                    TicketAttachment(a.getInt("id"), a.optString("filename"), a.optString("content_type"))
                },
            )
        },
    )

    private fun parseUser(o: JSONObject) = User(
        email = o.optString("email"),
        role = o.optString("role"),
        mustChangePassword = o.optBoolean("must_change_password"),
        capabilities = optStringList(o, "capabilities"),
    )

    private fun parseVariant(o: JSONObject) = Variant(
        armModelId = o.getInt("arm_model_id"),
        rgaId = o.optStringOrNull("rga_id"),
        calibre = o.optStringOrNull("calibre"),
        canonMm = o.optIntOrNull("canon_mm"),
        capacite = o.optIntOrNull("capacite"),
    )

    private fun parseArmGroup(o: JSONObject) = ArmGroup(
        armModelId = o.getInt("arm_model_id"),
        canonicalName = o.getString("canonical_name"),
        manufacturer = o.optStringOrNull("manufacturer"),
        armType = o.optStringOrNull("arm_type"),
        score = o.optDouble("score", 0.0),
        variants = o.list("variants", ::parseVariant),
    )

    private fun parseHypothesis(o: JSONObject) = Hypothesis(o.optString("criterion"), o.optString("value"))

    private fun parseScenario(o: JSONObject) = Scenario(
        category = o.optString("category"),
        subCategory = o.optStringOrNull("sub_category"),
        nonClassee = o.optBoolean("non_classee"),
        legacyCategory = o.optStringOrNull("legacy_category"),
        preservesOriginalCategory = o.optBoolean("preserves_original_category"),
        originalClassificationContext = o.optJSONObject("original_classification_context")?.let {
            OriginalContext(it.optString("category"), it.optStringOrNull("date"), it.optStringOrNull("reason"))
        },
        hypotheses = o.list("hypotheses", ::parseHypothesis),
        matchedRuleId = o.optStringOrNull("matched_rule_id"),
        matchedRuleDescription = o.optStringOrNull("matched_rule_description"),
        matchedRuleSource = o.optJSONObject("matched_rule_source")?.let {
            SourceRef(it.optStringOrNull("title"), it.optStringOrNull("identifier"), it.optStringOrNull("url"), it.optStringOrNull("excerpt"))
        },
        regimes = o.optJSONObject("regimes")?.let { r ->
            r.keys().asSequence().associateWith { k ->
                val x = r.getJSONObject(k)
                Regime(x.optString("text"), x.optStringOrNull("source_url"), x.optStringOrNull("source_title"))
            }
        }.orEmpty(),
        classificationPath = o.list("classification_path") {
            DecisionStep(it.optString("node_id"), it.optString("verdict"), it.optStringOrNull("rule_description"), it.optStringOrNull("cadre_id"))
        },
        nominalOverrideApplied = o.optBoolean("nominal_override_applied"),
        rejectedCadres = o.list("rejected_cadres") {
            RejectedCadre(
                cadreId = it.optString("cadre_id"),
                description = it.optString("description"),
                labelCategorie = it.optString("label_categorie"),
                failingExclusions = optStringList(it, "failing_exclusions"),
                sourceRef = it.optStringOrNull("source_ref"),
                pdfRef = it.optStringOrNull("pdf_ref"),
            )
        },
    )

    private fun parseClassify(o: JSONObject) = ClassifyResult(
        armModelId = o.optIntOrNull("arm_model_id"),
        armModelName = o.optString("arm_model_name"),
        legalDate = o.optString("legal_date"),
        scenarios = o.list("scenarios", ::parseScenario),
        distinguishingCriteria = optStringList(o, "distinguishing_criteria"),
    )

    private fun parseMunitionDetail(o: JSONObject) = MunitionDetail(
        munitionId = o.getInt("munition_id"),
        canonicalName = o.optString("canonical_name"),
        aliases = optStringList(o, "aliases"),
        classement = o.optStringOrNull("classement"),
        sourceLabel = o.optStringOrNull("source_label"),
        technicalProfile = o.map("technical_profile"),
        images = o.list("images") { MunitionImage(it.getInt("id"), it.getString("url"), it.optStringOrNull("caption")) },
    )

    private fun parseEvaluations(o: JSONObject) = o.list("evaluations") {
        MunitionEvaluation(
            category = it.optString("category"),
            label = it.optString("label"),
            ruleId = it.optStringOrNull("rule_id"),
            description = it.optString("description"),
            hypotheses = it.list("hypotheses", ::parseHypothesis),
        )
    }

    // ─── Session ───────────────────────────────────────────────────────────────

    /** Connexion : enregistre les jetons ; des identifiants refusés lèvent [UnauthorizedException]. */
    suspend fun login(email: String, password: String): User = withContext(Dispatchers.IO) {
        val req = Request.Builder().url("$BASE/auth/login")
            .post(JSONObject().put("email", email).put("password", password).toString().toRequestBody(JSON_TYPE))
            .build()
        http.newCall(req).execute().use { r ->
            if (r.code == 401) {
                val detail = runCatching { JSONObject(r.body?.string().orEmpty()).optString("detail") }.getOrNull()
                throw UnauthorizedException(detail?.takeIf { it.isNotBlank() })
            }
            val j = JSONObject(r.text())
            tokens.accessToken = j.getString("access_token")
            tokens.refreshToken = j.getString("refresh_token")
            parseUser(j.getJSONObject("user")).also { tokens.userEmail = it.email }
        }
    }

    /** Déconnexion locale : les jetons sont oubliés. */
    fun logout() = tokens.clear()

    suspend fun me(): User = parseUser(getJson("/auth/me"))

    suspend fun changePassword(oldPassword: String?, newPassword: String): User =
        parseUser(postJson("/auth/change-password", JSONObject().put("old_password", oldPassword ?: JSONObject.NULL).put("new_password", newPassword)))

    suspend fun freshness(): Freshness = getJson("/meta/freshness").let {
        Freshness(it.optStringOrNull("a_jour_au"), it.optString("status"))
    }

    /** Dernière version publiée de l'app ; null si le serveur n'en annonce aucune. */
    suspend fun appVersion(): AppVersion? = getJson("/app/version").let {
        if (!it.has("version_code")) null
        else AppVersion(it.getLong("version_code"), it.optString("version_name"), it.optString("apk_url"))
    }

    // ─── Schéma et référentiels de l'assistant ────────────────────────────────

    /** Schéma JSON brut → map ; null s'il ne se lit pas. */
    @Suppress("UNCHECKED_CAST")
    fun parseSchema(raw: String): Map<String, Any?>? =
        runCatching { fromJson(JSONObject(raw)) as Map<String, Any?> }.getOrNull()?.takeIf { it["sections"] != null }

    /** Schéma du wizard (lu, brut) ; null si la réponse ne se lit pas. */
    suspend fun wizardSchema(): Pair<Map<String, Any?>, String>? {
        val raw = call(Request.Builder().url("$BASE/wizard/schema").get().build())
        return parseSchema(raw)?.let { it to raw }
    }

    suspend fun coherenceRules(): List<Coherence.CoherenceRule> = Coherence.parseRules(getJson("/wizard/coherence-rules"))

    suspend fun munitionsIndex(): Map<String, CalibreInfo> = getJson("/munitions/index").let { j ->
        j.list("calibres") { it }.associate {
            it.getString("calibre") to CalibreInfo(
                percussion = it.optStringOrNull("percussion"),
                isBlanc = it.optBoolean("is_blanc"),
                acf = it.optStringOrNull("arm_category_functionnelle"),
                lanceSelonCanon = it.optBoolean("lance_selon_canon"),
                diametreMm = if (it.isNull("diametre_mm")) null else it.optDouble("diametre_mm"),
                isChasse = it.optBoolean("is_chasse"),
            )
        }
    }

    /** Calibres de chasse (jauges) tenus par le serveur. */
    suspend fun deriveRules(): Set<String> = optStringList(getJson("/wizard/derive-rules"), "chasse_gauges").toSet()

    /** Champs pertinents pour ces réponses ; null (= tous) si le serveur ne répond pas. */
    suspend fun relevantFields(inputs: Map<String, Any?>, legalDate: String?): Set<String>? = try {
        val body = toJson(inputs) as JSONObject
        legalDate?.let { body.put("legal_date", it) }
        optStringList(postJson("/wizard/relevant-fields", body), "fields").toSet()
    } catch (e: Exception) {
        // A session end or a cancelled request (the answers changed meanwhile) is not "all fields".
        if (e is UnauthorizedException || e is CancellationException) throw e
        null
    }

    @Suppress("UNCHECKED_CAST")
    suspend fun nominativeOptions(
        sousType: String?,
        kind: String,
        mode: String?,
        mecanisme: String?,
        categorie: String?,
        blancheMain: String?,
        legalDate: String?,
    ): List<NominativeOption> {
        val qs = listOf(
            "kind" to kind, "sous_type" to sousType, "mode_repetition" to mode, "mecanisme" to mecanisme,
            "categorie" to categorie, "blanche_main" to blancheMain, "legal_date" to legalDate,
        ).filter { it.second != null }.joinToString("&") { "${it.first}=${enc(it.second!!)}" }
        return getJson("/wizard/nominative-options?$qs").list("options") { o ->
            NominativeOption(
                kind = o.optString("kind"),
                category = o.optStringOrNull("category"),
                subCategory = o.optStringOrNull("sub_category"),
                models = optStringList(o, "models"),
                description = o.optString("description"),
                matchedArms = o.list("matched_arms") {
                    MatchedArm(it.getInt("arm_model_id"), it.optString("canonical_name"), it.optStringOrNull("image_url"))
                },
                appliedCriteria = (o.map("applied_criteria").filterValues { it != null } as Map<String, Any>),
                criteriaToVerify = optStringList(o, "criteria_to_verify"),
            )
        }
    }

    suspend fun calibres(): List<String> = optStringList(getJson("/arms/calibres"), "calibres")

    suspend fun manufacturers(): List<String> = optStringList(getJson("/arms/manufacturers"), "manufacturers")

    // ─── Armes ─────────────────────────────────────────────────────────────────

    suspend fun searchArms(query: String): List<ArmGroup> =
        getJson("/arms/search?q=${enc(query)}&limit=50").list("results", ::parseArmGroup)

    suspend fun identifyPhoto(context: Context, photoUri: Uri): Identification =
        postPhoto("/arms/identify-photo", context, photoUri).let { j ->
            Identification(
                searchQuery = j.optStringOrNull("search_query"),
                candidates = j.list("candidates") {
                    PhotoCandidate(it.optString("name"), it.optStringOrNull("manufacturer"), it.optString("confidence"), it.optString("search_query"))
                },
                observations = optStringList(j, "observations"),
            )
        }

    suspend fun armDetail(armId: Int): ArmDetail = getJson("/arms/$armId").let { o ->
        ArmDetail(
            armModelId = o.getInt("arm_model_id"),
            canonicalName = o.optString("canonical_name"),
            manufacturer = o.optStringOrNull("manufacturer"),
            armType = o.optStringOrNull("arm_type"),
            mecanisme = o.optStringOrNull("mecanisme"),
            modeRepetition = o.optStringOrNull("mode_repetition"),
            rgaCategory = o.optStringOrNull("rga_category"),
            description = o.optStringOrNull("description"),
            imageUrl = o.optStringOrNull("image_url"),
            variants = o.list("variants", ::parseVariant),
        )
    }

    /** Classement d'une arme du catalogue à [legalDate], avec d'éventuelles hypothèses. */
    suspend fun classify(armId: Int, legalDate: String, overrides: Map<String, Any?>): ClassifyResult =
        parseClassify(postJson("/arms/$armId/classify", JSONObject().put("legal_date", legalDate).put("overrides", toJson(overrides))))

    /** Classement d'une arme hors catalogue décrite par son profil. */
    suspend fun evaluateArmVirtual(
        armModelName: String,
        overrides: Map<String, Any?>,
        legalDate: String,
        wizardKind: String?,
        blancheMain: String?,
        couteauLame: String?,
        tranchant: String?,
        pointes: String?,
        coupPoingMixte: Boolean?,
    ): ClassifyResult {
        val hints = JSONObject().put("blanche_main", blancheMain).put("couteau_lame", couteauLame)
            .put("tranchant", tranchant).put("pointes", pointes).put("coup_poing_mixte", coupPoingMixte)
        return parseClassify(
            postJson(
                "/arms/evaluate-virtual",
                JSONObject().put("arm_model_name", armModelName).put("profile", toJson(overrides))
                    .put("legal_date", legalDate).put("wizard_kind", wizardKind).put("hints", hints),
            )
        )
    }

    // ─── Munitions ─────────────────────────────────────────────────────────────

    suspend fun searchMunitions(query: String): List<MunitionHit> =
        withContext(Dispatchers.IO) { searchMunitionHits(this@ApiClient, query, 50) }

    suspend fun munitionDetail(munitionId: Int): MunitionDetail = parseMunitionDetail(getJson("/munitions/$munitionId"))

    suspend fun evaluateMunition(munitionId: Int, overrides: Map<String, Any?> = emptyMap()): List<MunitionEvaluation> =
        parseEvaluations(postJson("/munitions/$munitionId/evaluate", JSONObject().put("overrides", toJson(overrides))))

    suspend fun evaluateMunitionVirtual(name: String, profile: Map<String, Any>): List<MunitionEvaluation> =
        parseEvaluations(postJson("/munitions/evaluate-virtual", JSONObject().put("name", name).put("profile", toJson(profile))))

    suspend fun identifyMunitionPhoto(context: Context, photoUri: Uri): MunitionPhotoIdentif =
        postPhoto("/munitions/identify-photo", context, photoUri).let { j ->
            MunitionPhotoIdentif(
                candidates = j.list("candidates") {
                    MunitionPhotoCandidate(it.getInt("munition_id"), it.optString("canonical_name"), it.optString("confidence"))
                },
                observations = optStringList(j, "observations"),
            )
        }

    suspend fun extractMunitionFicheFromPhoto(context: Context, photoUri: Uri): MunitionFicheExtractionResult =
        postPhoto("/munitions/extract-fiche", context, photoUri).let { j ->
            val e = j.getJSONObject("extraction")
            MunitionFicheExtractionResult(
                extraction = MunitionFicheExtraction(e.optBoolean("is_fiche"), e.optString("confidence", "low"), e.map("fields")),
                match = j.optJSONObject("match")?.let {
                    MunitionMatch(
                        munitionId = it.getInt("munition_id"),
                        canonicalName = it.optString("canonical_name"),
                        aliases = optStringList(it, "aliases"),
                        matchedOn = it.optString("matched_on"),
                        classementCsi = it.optStringOrNull("classement_csi"),
                    )
                },
                imageToken = j.optStringOrNull("image_token"),
            )
        }

    private fun extractionJson(e: MunitionFicheExtraction) =
        JSONObject().put("is_fiche", e.isFiche).put("confidence", e.confidence).put("fields", toJson(e.fields))

    /** Complète la munition [munitionId] avec les [fields] extraits ; les conflits ne sont écrasés qu'avec [overwrite]. */
    suspend fun mergeMunitionFiche(
        munitionId: Int,
        extraction: MunitionFicheExtraction,
        fields: List<String>,
        sourceLabel: String?,
        overwrite: Boolean,
        imageToken: String?,
    ): MunitionMergeReport = postJson(
        "/munitions/$munitionId/merge-fiche",
        JSONObject().put("extraction", extractionJson(extraction)).put("fields", JSONArray(fields))
            .put("source_label", sourceLabel).put("overwrite", overwrite).put("image_token", imageToken),
    ).let {
        MunitionMergeReport(
            munitionId = it.optInt("munition_id", munitionId),
            applied = optStringList(it, "applied"),
            skippedConflict = optStringList(it, "skipped_conflict"),
            skippedSame = optStringList(it, "skipped_same"),
        )
    }

    suspend fun createMunitionFromFiche(extraction: MunitionFicheExtraction, imageToken: String?, sourceLabel: String?): MunitionDetail =
        parseMunitionDetail(
            postJson(
                "/munitions/from-fiche",
                JSONObject().put("extraction", extractionJson(extraction)).put("image_token", imageToken).put("source_label", sourceLabel),
            )
        )

    // ─── Alimentation, Manufrance, doctrine ───────────────────────────────────

    suspend fun feedingClassify(
        armeContexte: String,
        kind: String,
        capacity: Int?,
        modeRepetition: String?,
        percussion: String?,
        calibreMaudit: Boolean,
    ): FeedingClassifyResponse = postJson(
        "/feeding/classify",
        JSONObject().put("arme_contexte", armeContexte).put("kind", kind).put("capacity", capacity)
            .put("mode_repetition", modeRepetition).put("percussion", percussion).put("calibre_maudit", calibreMaudit),
    ).let { j ->
        FeedingClassifyResponse(
            capacityRequiredMissing = j.optBoolean("capacity_required_missing"),
            scenarios = j.list("scenarios") { s ->
                val r = s.getJSONObject("result")
                FeedingScenario(
                    s.optString("mode_repetition"), s.optString("percussion"),
                    FeedingResult(r.optString("category"), r.optString("human"), optStringList(r, "notes")),
                )
            },
        )
    }

    suspend fun searchManufrance(query: String): List<ManufranceHit> =
        withContext(Dispatchers.IO) { searchManufranceHits(this@ApiClient, query, 30) }

    suspend fun askDoctrine(question: String): List<DoctrinePassage> =
        postJson("/doctrine/ask", JSONObject().put("question", question)).list("passages") {
            DoctrinePassage(it.optString("title"), it.optString("excerpt"), it.optStringOrNull("source_url"))
        }

    // ─── Tickets ───────────────────────────────────────────────────────────────

    suspend fun createTicket(title: String, body: String, context: Map<String, Any?>): TicketDetail =
        parseTicketDetail(postJson("/tickets", JSONObject().put("title", title).put("body", body).put("context", toJson(context))))

    suspend fun ticketDetail(id: Int): TicketDetail = parseTicketDetail(getJson("/tickets/$id"))

    suspend fun addTicketMessage(id: Int, body: String, context: Context?, imageUri: Uri?): TicketDetail =
        withContext(Dispatchers.IO) { addTicketMessageBody(body, context, imageUri, id) }

    suspend fun setTicketStatus(id: Int, status: String): TicketDetail =
        parseTicketDetail(postJson("/tickets/$id/status", JSONObject().put("status", status)))

    suspend fun attachmentBytes(id: Int): ByteArray = withContext(Dispatchers.IO) {
        authedCall(Request.Builder().url("$BASE/attachments/$id").get().build()).use { r ->
            if (!r.isSuccessful) throw RuntimeException("HTTP ${r.code}")
            r.body?.bytes() ?: ByteArray(0)
        }
    }

    // ─── Administration ────────────────────────────────────────────────────────

    suspend fun adminRgaDivergence(): List<RgaDivergenceBucket> = getJson("/admin/rga-divergence").list("buckets") {
        RgaDivergenceBucket(it.optString("rga"), it.optString("moteur"), it.optInt("count"))
    }

    suspend fun adminRgaDivergenceBucket(rga: String, moteur: String, page: Int, pageSize: Int = 20) =
        withContext(Dispatchers.IO) { adminRgaDivergenceBucketBody(rga, moteur, page, pageSize) }

    suspend fun adminCoherenceAudit(): List<CoherenceCheck> = getJson("/admin/coherence-audit").list("checks") {
        CoherenceCheck(it.optString("check_id"), it.optString("label"), it.optString("severity"), it.optInt("count"))
    }

    suspend fun adminCoherenceFindings(checkId: String, limit: Int = 200) =
        withContext(Dispatchers.IO) { adminCoherenceAuditFindingsBody(checkId, limit) }

    suspend fun adminHuonConflicts(): List<HuonConflict> = getJson("/admin/huon-conflicts").list("conflicts") {
        HuonConflict(it.getInt("munition_id"), it.optString("canonical_name"), it.optString("field"), it.optString("catalogue_value"), it.optString("huon_value"))
    }

    suspend fun adminLivreAudit(onlySuspicious: Boolean) = withContext(Dispatchers.IO) { adminLivreAuditBody(onlySuspicious) }

    companion object {
        private const val BASE = "https://api.service.example/api/v1"
        private const val DOH_URL = "https://dns.google/dns-query"
        private val JSON_TYPE = "application/json; charset=utf-8".toMediaType()

        /** Valeur Kotlin (Map, List, scalaires) → JSON. */
        fun toJson(v: Any?): Any = when (v) {
            null -> JSONObject.NULL
            is Map<*, *> -> JSONObject().also { o -> v.forEach { (k, x) -> o.put(k.toString(), toJson(x)) } }
            is Iterable<*> -> JSONArray().also { a -> v.forEach { a.put(toJson(it)) } }
            else -> v
        }

        /** JSON → valeur Kotlin : objets en Map (ordre conservé), tableaux en List, `null` JSON en null. */
        fun fromJson(v: Any?): Any? = when (v) {
            null, JSONObject.NULL -> null
            is JSONObject -> LinkedHashMap<String, Any?>().also { m -> v.keys().forEach { m[it] = fromJson(v.get(it)) } }
            is JSONArray -> (0 until v.length()).map { fromJson(v.get(it)) }
            else -> v
        }
    }
}
