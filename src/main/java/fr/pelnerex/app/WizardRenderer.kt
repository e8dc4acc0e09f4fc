/*
 * Renders the schema-driven wizard form in Compose and turns the entered values into a profile map
 * plus separate hints. WizardForm walks the display sections and filters each field through
 * WizardVisibility. It sends each field to GenericField, to the canon slot or to the group slot,
 * and every edit is written into the shared SnapshotStateMap keyed by field id.
 * visibilityFromState derives its visibility flags from that same map, and buildProfile later
 * reads the map, the canon list and the visible field set to emit typed values. Checkboxes are
 * stored as "true" or an empty string, and multiselects as comma-joined option ids;
 * visibilityFromState and buildProfile both depend on these encodings.
 */
package fr.pelnerex.app

import android.widget.TextView
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.text.HtmlCompat

/**
 * Rendu du formulaire de l'assistant à partir du schéma : champs génériques
 * (texte, nombre, date, select, checkbox, multiselect) et widgets dédiés (canons, année).
 */

/** Champs de précision arme blanche, transmis en WizardHints et non dans le profil. */
private val WIZARD_HINT_FIELDS = setOf(
    "wizard_blanche_main", "wizard_couteau_lame", "wizard_tranchant", "wizard_pointes",
)

/** Types de widget jamais émis comme champ de profil générique. */
private val NON_PROFILE_WIDGETS = setOf("canon", "group", "dynamic", "internal")

/**
 * Picks the control from controlKind and writes every accepted edit through onChange. A
 * controlKind not matched below draws no control, but FieldHelp is still shown.
 */
@Composable
fun GenericField(
    fr: WizardSchema.FieldRender,
    value: String,
    onChange: (String) -> Unit,
    isError: Boolean = false,
) {
    // For "number", an edit is kept only if every character is a digit or '.', so a typed minus
    // sign or comma is dropped. Typing "1,5" leaves the previous value in place.
    when (fr.controlKind) {
        "number" -> OutlinedTextField(
            value = value,
            onValueChange = { v -> if (v.all { it.isDigit() || it == '.' }) onChange(v) },
            label = { Text(fr.label) },
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
            isError = isError,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
        )
        "select" -> DropdownEnumLabeled(fr.label, fr.options, value, onChange)
        "multiselect" -> MultiSelectField(fr, value, onChange)
        "checkbox" -> Row(
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier.padding(top = 4.dp),
        ) {
            // Unchecking stores an empty string rather than "false". Readers only compare the
            // value with "true", so both mean unchecked.
            Checkbox(checked = value == "true", onCheckedChange = { onChange(if (it) "true" else "") })
            Text(fr.label, style = MaterialTheme.typography.bodyMedium)
        }
        "date", "text" -> OutlinedTextField(
            value = value,
            onValueChange = onChange,
            label = { Text(fr.label) },
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
            placeholder = { fr.placeholder?.let { Text(it) } },
            isError = isError,
        )
    }
    // Help is keyed by the raw field id and appears after every control kind.
    FieldHelp(fr.id)
}

/**
 * Construit la visibilité du formulaire à partir de l'état saisi.
 */
fun visibilityFromState(
    state: Map<String, String?>,
    calibreLanceSelonCanon: Boolean,
    relevantFields: Set<String>?,
): WizardVisibility =
    WizardVisibility(
        kind = state["wizard_kind"] ?: "",
        usage = state["arm_category_functionnelle"] ?: "",
        modeRep = state["mode_repetition"] ?: "",
        alim = state["systeme_alimentation"] ?: "",
        // le sous-pick poing, s'il est renseigné, prime sur le sous-pick général
        armType = state["arm_type_subpick_poing"]?.takeIf { it.isNotBlank() }
            ?: state["arm_type_subpick"] ?: "",
        calibreLanceSelonCanon = calibreLanceSelonCanon,
        blancheMain = state["wizard_blanche_main"] ?: "",
        couteauLame = state["wizard_couteau_lame"] ?: "",
        chargeurMonte = state["chargeur_monte"] == "true",
        poigneeGarde = state["poignee_a_garde"] == "true",
        coteDentele = state["cote_dentele"] == "true",
        procedeSet = !state["procede_neutralisation"].isNullOrBlank(),
        coupeDidactique = state["coupe_didactique"] == "true",
        relevantFields = relevantFields,
    )

/**
 * The title always renders. The intro line is skipped only when it is null, so an empty intro
 * still adds bottom padding.
 */
@Composable
private fun SectionHeader(title: String, intro: String?) {
    Text(
        title,
        style = MaterialTheme.typography.titleSmall,
        color = Color(0xFF0D47A1),
        fontWeight = FontWeight.Bold,
        modifier = Modifier.padding(top = 12.dp),
    )
    if (intro != null) {
        Text(
            intro,
            style = MaterialTheme.typography.bodySmall,
            color = Color(0xFF6B7280),
            modifier = Modifier.padding(bottom = 4.dp),
        )
    }
}

/**
 * canonContent and groupContent are slots supplied by the caller. errorFields only switches the
 * error state of generic fields; the slots receive no error information from here.
 */
@Composable
fun WizardForm(
    state: SnapshotStateMap<String, String>,
    viz: WizardVisibility,
    errorFields: Set<String> = emptySet(),
    canonContent: @Composable () -> Unit = {},
    groupContent: @Composable () -> Unit = {},
) {
    // Fields are filtered per section before anything is drawn. A section whose fields are all
    // hidden gets no header.
    WizardSchema.displaySections().forEach { section ->
        val fields = section.fields.filter { viz.isVisible(it) }
        // Returning here moves on to the next section, not out of WizardForm.
        if (fields.isEmpty()) return@forEach
        SectionHeader(section.title, section.intro)
        // This flag is reset for each section. Several "canon" fields in one section draw
        // canonContent once, but canon fields in two sections draw it twice.
        var canonRendered = false
        fields.forEach { fid ->
            val fr = WizardSchema.fieldRender(fid) ?: return@forEach
            // Field ids with no schema entry are skipped. Widget kinds other than canon and group
            // render only when isGeneric is true, so any other non-generic kind draws nothing.
            when (fr.widgetKind) {
                "canon" -> if (!canonRendered) { canonRendered = true; canonContent() }
                "group" -> groupContent()
                else -> if (fr.isGeneric) {
                    // A field missing from the map is shown as an empty value.
                    GenericField(
                        fr = fr,
                        value = state[fid] ?: "",
                        onChange = { v ->
                            state[fid] = v
                            // choix manuel de la catégorie : marque la saisie utilisateur
                            // et réinitialise le marqueur de réglage automatique
                            if (fid == "arm_category_functionnelle") {
                                // A manual category choice sets this marker and clears the
                                // auto-set marker in the same state map.
                                state["_acf_user_toggled"] = "true"
                                state["_acf_auto_set"] = ""
                            }
                        },
                        isError = fid in errorFields,
                    )
                }
            }
        }
    }
}

/* ========== Groupe canon (calibre/percussion/type) — liaison WizardVisibility ========== */
@Composable
fun CanonGroupV2(
    canons: SnapshotStateList<CanonEntry>,
    viz: WizardVisibility,
    calibres: List<String>,
    errorFields: Set<String> = emptySet(),
    errorCanonIndices: Set<Int> = emptySet(),
) {
    // Each canon gets its own card. Edits replace canons[i] with a copy, and that replacement is
    // the change the SnapshotStateList observes.
    canons.forEachIndexed { i, c ->
        val canonErr = i in errorCanonIndices           // surligner les sous-champs du canon en erreur
        Card(
            colors = CardDefaults.cardColors(containerColor = Color(0xFFF7F7FA)),
            modifier = Modifier.fillMaxWidth().padding(vertical = 3.dp, horizontal = 0.dp),
        ) {
            Column(modifier = Modifier.padding(10.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        "Canon ${i + 1}",
                        style = MaterialTheme.typography.labelMedium,
                        fontWeight = FontWeight.SemiBold,
                        modifier = Modifier.weight(1f),
                    )
                    // The remove button appears only when more than one canon exists, so the list
                    // cannot be emptied from here.
                    if (canons.size > 1) TextButton(onClick = { canons.removeAt(i) }) { Text("Retirer") }
                }
                if (viz.showCanonCalibre) {
                    // Highlighting needs both the canon index and the sub-field id. For example,
                    // errorCanonIndices {1} with "canon_calibre" in errorFields marks only the
                    // second card's calibre.
                    AutocompleteField("Calibre", c.calibre, { canons[i] = c.copy(calibre = it) }, calibres, Modifier.fillMaxWidth(), isError = canonErr && "canon_calibre" in errorFields)
                    TutorialButton("canon_calibre")
                }
                // Each sub-field is drawn only when its viz flag is set. Hidden sub-fields keep
                // whatever value they already hold in the entry.
                if (viz.showCanonPercussion) DropdownEnum("Percussion", PERCUSSIONS, c.percussion, canonErr && "canon_percussion" in errorFields) { canons[i] = c.copy(percussion = it) }
                if (viz.showCanonType) DropdownEnum("Type de canon", CANON_TYPES, c.canonType, canonErr && "canon_canon_type" in errorFields) { canons[i] = c.copy(canonType = it) }
                if (viz.showCanonMm) {
                    NumberField("Longueur du canon (mm)", c.canonMm, { canons[i] = c.copy(canonMm = it) }, Modifier.fillMaxWidth(), isError = canonErr && "canon_canon_mm" in errorFields)
                    TutorialButton("canon_mm")
                }
            }
        }
    }
    // New canons start from a default CanonEntry and are appended at the end.
    TextButton(onClick = { canons.add(CanonEntry()) }) { Text("+ Ajouter un canon") }
}

/** Rendu HTML du corps d'un didacticiel dans le popup d'aide. */
@Composable
private fun HtmlBody(html: String) {
    // The theme colour is read during composition because the TextView update block cannot read
    // Compose theme values.
    val onSurface = MaterialTheme.colorScheme.onSurface.toArgb()      // couleur du thème
    // The factory builds the TextView once. update reapplies the colour and re-parses the HTML
    // each time it runs, and the 420dp cap with verticalScroll makes long bodies scroll.
    AndroidView(
        factory = { ctx -> TextView(ctx).apply { textSize = 14f } },
        update = { tv ->
            tv.setTextColor(onSurface)
            tv.text = HtmlCompat.fromHtml(html, HtmlCompat.FROM_HTML_MODE_COMPACT)
        },
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(max = 420.dp)
            .verticalScroll(rememberScrollState()),
    )
}

/**
 * Bouton « ? » pédagogique de champ : dialog avec le didacticiel.
 * No-op silencieux si le champ n'a pas de didacticiel.
 */
@Composable
fun TutorialButton(fieldId: String) {
    // Returns before drawing anything, so fields without a tutorial show no button.
    val tuto = WizardSchema.tutorialFor(fieldId) ?: return
    // The open flag is remembered per call site, so each button controls only its own dialog.
    var open by remember { mutableStateOf(false) }
    Surface(
        modifier = Modifier.clickable { open = true },
        shape = CircleShape,
        border = BorderStroke(1.dp, Color(0xFF0D47A1)),
        color = Color(0xFFE8F0FE),
    ) {
        Text("?", modifier = Modifier.padding(horizontal = 9.dp, vertical = 2.dp), fontWeight = FontWeight.Bold, color = Color(0xFF1A3557))
    }
    // The dialog closes either on dismiss or through the Fermer button, and both set the flag to
    // false.
    if (open) {
        AlertDialog(
            onDismissRequest = { open = false },
            confirmButton = { TextButton(onClick = { open = false }) { Text("Fermer") } },
            title = { Text(tuto.title) },
            text = { HtmlBody(tuto.body) },
        )
    }
}

/**
 * Writes the year and the pre-1900 flag straight into the map, using the same "true"/empty
 * checkbox convention that buildProfile reads.
 */
@Composable
fun AnneeGroupV2(state: SnapshotStateMap<String, String>) {
    val annee = state["annee_modele"].orEmpty()
    NumberField("Année du modèle", annee, { state["annee_modele"] = it }, Modifier.fillMaxWidth())
    Row(verticalAlignment = Alignment.CenterVertically) {
        Checkbox(checked = state["anterieur_1900"] == "true", onCheckedChange = { state["anterieur_1900"] = if (it) "true" else "" })
        Text("Modèle antérieur à 1900 (année exacte inconnue)", style = MaterialTheme.typography.bodyMedium)
    }
    FieldHelp("annee_modele")
}

/**
 * The returned profile holds only values that were filled in and successfully converted. Precision
 * answers for bladed weapons go into the hints, not the profile.
 */
fun buildProfile(
    kind: String,
    state: Map<String, String?>,
    canons: List<CanonEntry>,
    visibleFields: Set<String>,
): ProfileAndHints {
    // Chaque champ visible du schéma est émis sous son nom de sortie.
    // Les champs de précision arme blanche (wizard_*) sont exclus ici : ils passent en WizardHints.
    val profile: MutableMap<String, Any> = LinkedHashMap()
    // LinkedHashMap keeps insertion order, so profile keys follow the iteration order of
    // visibleFields.
    visibleFields.forEach { fid ->
        if (fid in WIZARD_HINT_FIELDS) return@forEach
        val fr = WizardSchema.fieldRender(fid) ?: return@forEach
        if (fr.widgetKind in NON_PROFILE_WIDGETS) return@forEach
        // Fields without an output name are never emitted.
        val key = fr.emitsName ?: return@forEach
        val v = state[fid].orEmpty()
        // Numbers try Int first and then Float: "12" gives 12, "12.5" gives 12.5f, and "" or "abc"
        // is omitted. A checkbox is always emitted, as false when it is unchecked.
        when (fr.controlKind) {
            // entier sinon flottant ; ignoré si non numérique
            "number" -> (v.toIntOrNull() ?: v.toFloatOrNull())?.let { profile[key] = it }
            "text", "date", "multiselect" -> if (v.isNotBlank()) profile[key] = v
            "checkbox" -> profile[key] = (v == "true")
            "select" -> if (v.isNotBlank()) {
                // valeur convertie en entier seulement si toutes les options renseignées sont numériques
                val selKey = v.toIntOrNull()
                // Options with blank ids are ignored. With option ids "", "1" and "2", choosing
                // "2" emits Int 2; adding an option "auto" keeps "2" as a String.
                val hasTextOption = fr.options.any { it.first.isNotBlank() && it.first.toIntOrNull() == null }
                profile[key] = if (hasTextOption) v else (selKey ?: v)
            }
        }
    }

    // champs hors rendu générique : modèle, année, canons
    state["modele"]?.takeIf { it.isNotBlank() }?.let { profile["modele"] = it }
    // The year and the pre-1900 flag are emitted only when annee_modele is visible. A non-numeric
    // year is dropped, and the flag is emitted only as true.
    if ("annee_modele" in visibleFields) {
        state["annee_modele"]?.toIntOrNull()?.let { profile["annee_modele"] = it }
        if (state["anterieur_1900"] == "true") profile["anterieur_1900"] = true
    }
    // Canons are taken from the list whatever their visibility flags. Each canon map holds only
    // its filled sub-fields, and a non-integer length is dropped.
    val canonsOut = ArrayList<Map<String, Any>>()
    canons.forEach { c ->
        val cm: MutableMap<String, Any> = LinkedHashMap()
        c.calibre.takeIf { it.isNotBlank() }?.let { cm["calibre"] = it }
        c.percussion.takeIf { it.isNotBlank() }?.let { cm["percussion"] = it }
        c.canonType.takeIf { it.isNotBlank() }?.let { cm["canon_type"] = it }
        c.canonMm.toIntOrNull()?.let { cm["canon_mm"] = it }
        // A canon with every sub-field empty is left out entirely. "canons" is added only when at
        // least one canon remains.
        if (cm.isNotEmpty()) canonsOut.add(cm)
    }
    if (canonsOut.isNotEmpty()) profile["canons"] = canonsOut

    // Indices de précision arme blanche, transmis hors profil.
    val isBlanche = kind == "arme_blanche"
    // The hints form a chain. blancheMain needs kind "arme_blanche", couteauLame also needs
    // "couteau", and tranchant and pointes further need the raw lame value "fixe".
    val blancheMain = state["wizard_blanche_main"].orEmpty().takeIf { it.isNotBlank() && isBlanche }
    val blancheCouteauLame =
        state["wizard_couteau_lame"].orEmpty().takeIf { it.isNotBlank() && isBlanche && blancheMain == "couteau" }
    val blancheTranchant = state["wizard_tranchant"].orEmpty()
        .takeIf { it.isNotBlank() && isBlanche && blancheMain == "couteau" && state["wizard_couteau_lame"] == "fixe" }
    val blanchePointes = state["wizard_pointes"].orEmpty()
        .takeIf { it.isNotBlank() && isBlanche && blancheMain == "couteau" && state["wizard_couteau_lame"] == "fixe" }
    // null lorsque la question ne s'applique pas (autre qu'un coup-de-poing américain)
    val cdpMixteHint: Boolean? = if (isBlanche && blancheMain == "coup_poing_americain") {
        // Gives true or false only for "coup_poing_americain". Every other case yields null, so
        // the question is treated as not applicable.
        state["cdp_mixte"] == "true"
    } else null
    return ProfileAndHints(
        profile = profile,
        hints = WizardHints(
            blancheMain = blancheMain,
            couteauLame = blancheCouteauLame,
            tranchant = blancheTranchant,
            pointes = blanchePointes,
            coupPoingMixte = cdpMixteHint,
        ),
    )
}

/**
 * Holds the selection as comma-joined ids in a single string, so ids containing commas cannot be
 * represented.
 */
@Composable
private fun MultiSelectField(
    fr: WizardSchema.FieldRender,
    value: String,
    onChange: (String) -> Unit,
) {
    // Blank pieces are dropped, so an empty value means nothing is selected.
    val selected = value.split(",").filter { it.isNotBlank() }.toSet()
    Column {
        Text(fr.label, style = MaterialTheme.typography.bodyMedium)
        // Options with blank ids are not offered as checkboxes.
        fr.options.filter { it.first.isNotBlank() }.forEach { (id, lbl) ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                // On toggle, the current value is re-split, and the set keeps the existing order
                // while appending new ids. For example, "a,c" with b checked becomes "a,c,b".
                // Unchecking everything gives "", which buildProfile omits.
                Checkbox(
                    checked = id in selected,
                    onCheckedChange = { on ->
                        val s = value.split(",").filter { it.isNotBlank() }.toMutableSet()
                        if (on) s.add(id) else s.remove(id)
                        onChange(s.joinToString(","))
                    },
                )
                Text(lbl, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}
