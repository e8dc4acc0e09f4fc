/*
 * Renders one classification scenario as Compose UI: a coloured category badge, optional
 * hypotheses and original-category panels, the matched rule with its source link, per-regime texts
 * and a collapsible decision-tree trace. ScenarioCard assembles these pieces from a single
 * ApiClient.Scenario. DecisionTree splits the path into runs of consecutive steps that share a
 * cadreId and hands each run to CadreBlock. CadreBlock either folds a wholly false cadre into one
 * ExpandableLine, or lays out a timeline in which runs of false steps are buffered and emitted
 * through flushBuf. Expanded state is held in rememberSaveable, keyed by the matched rule id or by
 * the line label, and RejectedCadresSection separately lists excluded cadres deduplicated across
 * scenarios.
 */
package fr.pelnerex.app

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp

@Composable
fun CategoryBadge(s: ApiClient.Scenario) {
    // Branch order decides the badge: nonClassee wins over any category, then an A–D category gets
    // its colour, then the legacy category, else grey. For example, category "B" with subCategory
    // "2" and preservesOriginalCategory gives an orange badge reading "B-2 (origine conservée)".
    val (bg, fg, label) = when {
        s.nonClassee -> Triple(Color(0xFF546E7A), Color.White, "Non classée")
        // The isNotBlank check runs before indexing [0], so an empty category cannot throw here.
        // Only the first character is tested, so "A1" and "Axyz" both count as category A.
        s.category.isNotBlank() && s.category[0] in "ABCD" -> {
            val (bg, fg) = when (s.category[0]) {
                'A' -> Color(0xFFC62828) to Color.White
                'B' -> Color(0xFFEF6C00) to Color(0xFF222222)
                'C' -> Color(0xFFFBC02D) to Color(0xFF222222)
                'D' -> Color(0xFF2E7D32) to Color.White
                else -> Color(0xFF546E7A) to Color.White
            }
            // A null subCategory adds no suffix, so "C" stays "C", while subCategory "1" gives
            // "C-1".
            val tail = s.subCategory?.let { "-$it" } ?: ""
            val rawLabel = s.category + tail
            val displayLabel = if (s.preservesOriginalCategory) {
                "$rawLabel (origine conservée)"
            } else {
                rawLabel
            }
            Triple(bg, fg, displayLabel)
        }
        // Ancienne catégorie affichée quand aucune catégorie actuelle n'est exploitable.
        s.legacyCategory != null -> {
            // Reached only when nonClassee is false and the current category does not start with
            // A–D.
            Triple(Color(0xFF6A1B9A), Color.White, "ex-${s.legacyCategory}")
        }
        else -> Triple(Color(0xFF546E7A), Color.White, s.category.ifBlank { "?" })
    }
    Surface(shape = RoundedCornerShape(20.dp), color = bg) {
        Text(label, modifier = Modifier.padding(horizontal = 14.dp, vertical = 6.dp),
            color = fg, fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleMedium)
    }
}

@Composable
fun ScenarioCard(s: ApiClient.Scenario) {
    // Read once per composition so that every LinkText below opens URLs through the platform
    // handler.
    val uriHandler = LocalUriHandler.current
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            CategoryBadge(s)
            if (s.hypotheses.isNotEmpty()) {
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    color = MaterialTheme.colorScheme.tertiaryContainer
                        .copy(alpha = 0.4f),
                    tonalElevation = 0.dp
                ) { HypothesesContent(s) }
            }
            // Both the flag and a non-null context are required; OriginalContextContent also
            // returns early on a null context.
            if (s.preservesOriginalCategory && s.originalClassificationContext != null) {
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    color = MaterialTheme.colorScheme.secondaryContainer
                        .copy(alpha = 0.5f),
                    tonalElevation = 0.dp
                ) { OriginalContextContent(s) }
            }
            s.matchedRuleId?.let { Text("Règle : $it", style = MaterialTheme.typography.bodySmall) }
            s.matchedRuleDescription?.let { Text(it) }
            // Source de la règle retenue.
            s.matchedRuleSource?.let { src ->
                val label = src.title ?: src.identifier ?: "Texte en vigueur"
                // The label falls back from title to identifier to the fixed "Texte en vigueur"; a
                // null or blank url makes LinkText render plain text.
                LinkText(label, src.url, uriHandler::openUri)
                src.excerpt?.let { Text("« $it »", style = MaterialTheme.typography.bodySmall, fontWeight = FontWeight.Light) }
            }

            if (s.regimes.isNotEmpty()) {
                Spacer(Modifier.height(6.dp))
                Text("Régimes :", fontWeight = FontWeight.Bold)
                // Each entry destructures into the regime key k and its value r; labelRegime turns
                // known keys into French labels and passes others through.
                s.regimes.forEach { (k, r) ->
                    Column(modifier = Modifier.padding(start = 4.dp, top = 2.dp)) {
                        Text("• ${labelRegime(k)} : ${r.text}")
                        // The link appears only when sourceUrl is non-null, and its label falls
                        // back to "voir le texte"; detached puts it on an indented line under the
                        // regime text.
                        if (r.sourceUrl != null) {
                            LinkText(
                                label = r.sourceTitle ?: "voir le texte",
                                url = r.sourceUrl,
                                onOpenUrl = uriHandler::openUri,
                                detached = true,
                            )
                        }
                    }
                }
            }

            // Parcours de l'arbre de décision, sauf s'il a été court-circuité.
            if (s.classificationPath.isNotEmpty() && !s.nominalOverrideApplied) {
                // The tree needs a non-empty path and no override. The else branch shows the
                // override notice even when the path is empty; an empty path without override
                // shows neither.
                Spacer(Modifier.height(8.dp))
                DecisionTree(s)
            } else if (s.nominalOverrideApplied) {
                Spacer(Modifier.height(6.dp))
                Text(
                    "Parcours court-circuité par un override nominatif.",
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
    }
}

/**
 * Section des cadres potentiellement applicables mais non retenus,
 * regroupés sur l'ensemble des scénarios et dédoublonnés par cadre.
 * Rien n'est affiché s'il n'y en a aucun.
 */
@Composable
fun RejectedCadresSection(scenarios: List<ApiClient.Scenario>) {
    // distinctBy keeps the first occurrence of each cadreId in scenario order, so a cadre rejected
    // in several scenarios is listed once with its first scenario's exclusions.
    val all = scenarios.flatMap { it.rejectedCadres }.distinctBy { it.cadreId }
    // Returning early emits nothing, so no empty Column takes up space.
    if (all.isEmpty()) return
    Column(
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.Start
    ) {
        all.forEach { RejectedCadreCard(it) }
    }
}

@Composable
fun RejectedCadreCard(rc: ApiClient.RejectedCadre) {
    // Fixed colours that do not follow the Material colour scheme, unlike the rest of the file.
    val barStripe      = Color(0xFFD27D00)
    val background     = Color(0xFFFFF7E6)
    val frame          = Color(0xFFF0C98E)
    val categoryBadge  = Color(0xFFE8F0FF)
    Surface(
        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
        shape = MaterialTheme.shapes.small,
        color = background,
        border = BorderStroke(1.dp, frame)
    ) {
        // IntrinsicSize.Min gives the row a definite height, so the stripe's fillMaxHeight
        // stretches to exactly the text column's height.
        Row(modifier = Modifier.height(IntrinsicSize.Min)) {
            Box(
                modifier = Modifier
                    .width(3.dp)
                    .fillMaxHeight()
                    .background(barStripe)
            )
            Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.Top) {
                // En-tête : description du cadre + badge catégorie.
                val annotated = buildAnnotatedString {
                    withStyle(SpanStyle(fontWeight = FontWeight.Bold)) {
                        append("Cadre potentiellement applicable :")
                    }
                    // The description and its leading space are added only when non-blank, so the
                    // header never ends in a stray space.
                    if (rc.description.isNotBlank()) {
                        append(" ")
                        append(rc.description)
                    }
                }
                Row(verticalAlignment = Alignment.Top) {
                    // weight(1f) lets the text take the remaining width and wrap, leaving the
                    // category badge its natural size at the right.
                    Text(
                        annotated,
                        modifier = Modifier.weight(1f),
                        style = MaterialTheme.typography.bodyMedium
                    )
                    // The badge and its spacer are omitted when labelCategorie is blank.
                    if (rc.labelCategorie.isNotBlank()) {
                        Spacer(Modifier.width(8.dp))
                        Surface(
                            shape = MaterialTheme.shapes.extraSmall,
                            color = categoryBadge
                        ) {
                            CategoryLabel(rc)
                        }
                    }
                }
                Spacer(Modifier.height(8.dp))
                Text(
                    buildAnnotatedString {
                        append("L'arme n'est ")
                        withStyle(SpanStyle(fontWeight = FontWeight.Bold)) { append("pas") }
                        append(" classée ici car ")
                        // More than one exclusion selects the plural sentence; zero or one selects
                        // the singular one.
                        append(if (rc.failingExclusions.size > 1) "plusieurs exclusions du cadre s'appliquent :" else "une exclusion du cadre s'applique :")
                    },
                    style = MaterialTheme.typography.bodyMedium
                )
                rc.failingExclusions.forEach { label ->
                    Text(
                        "• $label",
                        modifier = Modifier.padding(start = 12.dp, top = 4.dp),
                        style = MaterialTheme.typography.bodyMedium
                    )
                }
                // Référence du cadre juridique, à défaut celle du PDF.
                val ref = rc.sourceRef ?: rc.pdfRef
                // Only a null sourceRef falls back to pdfRef; a blank one leads to the reference
                // line being hidden.
                if (!ref.isNullOrBlank()) {
                    Text(
                        "Référence cadre : $ref",
                        modifier = Modifier.padding(top = 8.dp),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
            }
        }
    }
}

/**
 * Shows a clickable header with the step count, and below it, when expanded, the path grouped by
 * cadre.
 */
@Composable
fun DecisionTree(s: ApiClient.Scenario) {
    // Arbre replié par défaut ; l'état repart replié quand la règle retenue change.
    var topExpanded by rememberSaveable(s.matchedRuleId) { mutableStateOf(false) }
    Surface(
        modifier = Modifier.fillMaxWidth().clickable { topExpanded = !topExpanded },
        tonalElevation = 1.dp
    ) {
        Row(modifier = Modifier.padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(if (topExpanded) "▾ " else "▸ ",
                style = MaterialTheme.typography.bodyMedium)
            // The count drives the plural, e.g. 1 gives "1 étape parcourue" and 3 gives "3 étapes
            // parcourues".
            Text(
                "Arbre de décision — ${s.classificationPath.size} étape${if (s.classificationPath.size > 1) "s parcourues" else " parcourue"}",
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.bodyMedium
            )
        }
    }
    if (topExpanded) Column(modifier = Modifier.padding(start = 4.dp, top = 4.dp)) {
        // Regroupe les steps consécutifs ayant le même cadre_id.
        val groups = mutableListOf<Pair<String?, MutableList<ApiClient.DecisionStep>>>()
        // Only adjacent steps merge: cadreIds [X, X, null, X] give groups (X, 2 steps), (null, 1),
        // (X, 1). Adjacent null ids merge too, since null == null.
        s.classificationPath.forEach { step ->
            val last = groups.lastOrNull()
            if (last != null && last.first == step.cadreId) {
                last.second.add(step)
            } else {
                groups.add(step.cadreId to mutableListOf(step))
            }
        }
        groups.forEach { (cadreId, steps) ->
            CadreBlock(cadreId, steps)
            Spacer(Modifier.height(2.dp))
        }
    }
}

/**
 * Bloc d'un cadre dans l'arbre de décision.
 *
 * Deux cas :
 *  - **Cadre non applicable** (cadreId connu et tous les steps à `false`) :
 *    compressé en une ligne développable.
 *  - **Sinon** : en-tête (si cadreId connu) puis timeline des steps ; les
 *    steps `false` consécutifs sont regroupés en lignes repliables.
 */
@Composable
fun CadreBlock(cadreId: String?, steps: List<ApiClient.DecisionStep>) {
    // Each group holds at least one step, so all() is never checked on an empty list here.
    val isAllFalse = steps.all { it.verdict == "false" }
    // A null cadreId never takes this compact form even when every step is false; it goes through
    // the timeline, where flushBuf folds the steps.
    if (cadreId != null && isAllFalse) {
        // Cadre non applicable : une seule ligne développable.
        val label = "$cadreId — non applicable (${steps.size} règle${if (steps.size > 1) "s" else ""} rejetée${if (steps.size > 1) "s" else ""})"
        ExpandableLine(label = label, muted = true) {
            Column(
                modifier = Modifier.padding(start = 16.dp, top = 4.dp, bottom = 4.dp),
                verticalArrangement = Arrangement.Top
            ) {
                steps.forEach { step ->
                    Text(
                        "• #${step.nodeId} — ${step.ruleDescription ?: "(sans description)"}",
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
        }
        // Returning here skips the header and timeline, so the cadre occupies a single line.
        return
    }
    // Les steps false consécutifs sont accumulés dans buf, puis repliés en
    // une ligne dès qu'un autre step reprend la timeline.
    val buf = mutableListOf<ApiClient.DecisionStep>()
    if (cadreId != null) {
        Text(
            cadreId,
            modifier = Modifier.padding(top = 4.dp),
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.bodyMedium
        )
    }
    Column(modifier = Modifier.padding(start = 8.dp), verticalArrangement = Arrangement.Top) {
        // Verdicts [false, false, true, false] give a "2 exceptions" line, a StepLine for the true
        // step, then a "1 exception" line from the final flush. Any verdict other than "false",
        // including "assumed_false", goes to the timeline.
        steps.forEach { step ->
            if (step.verdict == "false") {
                buf += step
            } else {
                flushBuf(buf)
                StepLine(step)   // tout verdict autre que false → timeline
            }
        }
        // Without this final call, false steps at the end of the cadre would never be shown.
        flushBuf(buf)  // résidu éventuel en fin de cadre
    }
}

/** Ligne repliable regroupant les exceptions rejetées consécutives, puis vide le buffer. */
@Composable
private fun flushBuf(buf: MutableList<ApiClient.DecisionStep>) {
    // An empty buffer emits nothing, so back-to-back non-false steps produce no empty lines.
    if (buf.isEmpty()) return
    // The content lambda may run in a later recomposition when the line is expanded, after buf has
    // been cleared or refilled. Copying the list first keeps the steps captured now.
    val snapshot = buf.toList()
    ExpandableLine(
        label = "${snapshot.size} exception${if (snapshot.size > 1) "s rejetées dans ce cadre" else " rejetée dans ce cadre"}",
        muted = true
    ) {
        Column(
            modifier = Modifier.padding(start = 16.dp, top = 4.dp, bottom = 4.dp),
            verticalArrangement = Arrangement.Top
        ) {
            snapshot.forEach { step ->
                Text(
                    "• #${step.nodeId} — ${step.ruleDescription ?: "(sans description)"}",
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
    }
    // Clearing lets CadreBlock reuse the same buffer for the next run of false steps.
    buf.clear()
}

/** Ligne cliquable développable/repliable (triangle ▸/▾ + libellé). */
@Composable
fun ExpandableLine(label: String, muted: Boolean = false, content: @Composable () -> Unit) {
    // Keying by label resets the state to collapsed whenever the text changes, e.g. "2 exceptions
    // rejetées…" becoming "3 exceptions rejetées…". Lines with identical labels still keep
    // separate state, since each call site saves its own value.
    var expanded by rememberSaveable(label) { mutableStateOf(false) }
    Row(
        modifier = Modifier.fillMaxWidth().clickable { expanded = !expanded }.padding(vertical = 2.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        val prefix = if (expanded) "▾ " else "▸ "
        // muted uses onSurfaceVariant, the same tone StepLine gives to false verdicts.
        val color  = if (muted) MaterialTheme.colorScheme.onSurfaceVariant
                    else MaterialTheme.colorScheme.onSurface
        Text(prefix, color = color, style = MaterialTheme.typography.bodySmall)
        Text(label, color = color, style = MaterialTheme.typography.bodySmall)
    }
    // Content is composed only while expanded, so collapsed lines add nothing below the row.
    if (expanded) content()
}

/**
 * Colours and weights one step from its verdict string, then shows the node id, a verdict badge
 * and an optional description.
 */
@Composable
fun StepLine(step: ApiClient.DecisionStep) {
    // Le gras signale les steps porteurs de la conclusion (true, assumed_true, leaf).
    val isHit = step.verdict == "true" || step.verdict == "assumed_true" || step.verdict == "leaf"
    // "assumed_false" shares the muted colour of "false" but stays on the timeline, because
    // CadreBlock buffers only "false". Unknown verdicts use onSurface.
    val color = when (step.verdict) {
        "true" -> MaterialTheme.colorScheme.primary
        "assumed_true" -> MaterialTheme.colorScheme.tertiary
        "leaf" -> MaterialTheme.colorScheme.primary
        "false", "assumed_false" -> MaterialTheme.colorScheme.onSurfaceVariant
        else -> MaterialTheme.colorScheme.onSurface
    }
    Column(modifier = Modifier.padding(vertical = 2.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("#${step.nodeId}", color = color,
                fontWeight = if (isHit) FontWeight.Bold else FontWeight.Normal,
                style = MaterialTheme.typography.bodySmall)
            Spacer(Modifier.width(6.dp))
            // Badge verdict sur un fond de la même couleur à 15 % d'opacité.
            Surface(color = color.copy(alpha = 0.15f)) {
                // The verdict is displayed as its raw string, not translated.
                Text(step.verdict, modifier = Modifier.padding(horizontal = 6.dp, vertical = 1.dp),
                    color = color,
                    style = MaterialTheme.typography.labelSmall)
            }
        }
        // Description affichée seulement si elle est présente.
        step.ruleDescription?.let { desc ->
            Text(desc, style = MaterialTheme.typography.bodySmall)
        }
    }
}

/**
 * Keys other than the three known regimes are shown unchanged.
 */
fun labelRegime(k: String) = when (k) {
    "detention" -> "Détention"; "transport" -> "Transport"; "acquisition" -> "Acquisition"; else -> k
}

/** Badge de catégorie d'un cadre non retenu. */
@Composable
fun CategoryLabel(rc: ApiClient.RejectedCadre) {
    // Dark blue text sits on the light blue Surface supplied by RejectedCadreCard.
    Text(rc.labelCategorie, modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp),
        color = Color(0xFF0D47A1), fontWeight = FontWeight.SemiBold,
        style = MaterialTheme.typography.labelSmall)
}

/** Hypothèses sous lesquelles le scénario vaut. */
@Composable
fun HypothesesContent(s: ApiClient.Scenario) {
    Column(modifier = Modifier.padding(8.dp)) {
        Text("Hypothèses :", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodySmall)
        // Each criterion key goes through WizardSchema.criterionLabel, while the value is printed
        // as given.
        s.hypotheses.forEach { h ->
            Text("• ${WizardSchema.criterionLabel(h.criterion)} : ${h.value}", style = MaterialTheme.typography.bodySmall)
        }
    }
}

/** Catégorie d'origine conservée : catégorie, date et motif. */
@Composable
fun OriginalContextContent(s: ApiClient.Scenario) {
    // Returns without output if the context is null.
    val ctx = s.originalClassificationContext ?: return
    Column(modifier = Modifier.padding(8.dp)) {
        // The date suffix is added only when a date is present.
        Text("Catégorie d'origine conservée : ${ctx.category}" + (ctx.date?.let { " (classement du $it)" } ?: ""),
            fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodySmall)
        ctx.reason?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
    }
}

/** Lien cliquable vers [url] ; sans adresse, simple texte. [detached] : lien sur sa propre ligne, décalé. */
@Composable
fun LinkText(label: String, url: String?, onOpenUrl: (String) -> Unit, detached: Boolean = false) {
    // The 12 dp indent applies to both the plain and the linked forms.
    val mod = if (detached) Modifier.padding(start = 12.dp) else Modifier
    // A null or blank url gives plain, non-clickable text; in the other branch the null check lets
    // url be used as a non-null String.
    if (url.isNullOrBlank()) {
        Text(label, modifier = mod, style = MaterialTheme.typography.bodySmall)
    } else {
        Text(
            (if (detached) "↗ " else "") + label,
            modifier = mod.clickable { onOpenUrl(url) },
            color = MaterialTheme.colorScheme.primary,
            textDecoration = TextDecoration.Underline,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}
