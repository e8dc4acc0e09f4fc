package fr.pelnerex.app

/**
 * Interprète du **schéma déclaratif du wizard déclarant**.
 *
 * L'app DÉCRIT l'écran depuis le schéma : sections, champs (libellé/aide/placeholder/options via le
 * champ miroir canonique `emits`), kinds, et VISIBILITÉ déclarative.
 *
 * Visibilité = évaluation du prédicat canonique sur un map de saisie aplati :
 * `all`/`any`/`not`, `const`, `field{in,not_in}`, `kind`, `usage`, `mode`, `usage_in`/`usage_not_in`,
 * `flag`(`_not`). Les listes nommées sont résolues depuis `defs`.
 */
object WizardSchema {

    /** Schéma du déclarant ; par défaut [WizardSchemaData.schema], remplaçable. */
    @Volatile
    var schema: Map<String, Any?> = WizardSchemaData.schema

    /**
     * Without `defs`, every named list resolves to empty: `in` gives false and `not_in` gives
     * true.
     */
    @Suppress("UNCHECKED_CAST")
    private fun defs(): Map<String, Any?> = (schema["defs"] as? Map<String, Any?>) ?: emptyMap()

    /** Résout une entrée `S` = nom de `defs` (String) ou liste inline (List). */
    @Suppress("UNCHECKED_CAST")
    private fun resolveList(v: Any?, defs: Map<String, Any?>): List<Any?> = when (v) {
        is String -> (defs[v] as? List<Any?>) ?: emptyList()
        is List<*> -> v as List<Any?>
        else -> emptyList()
    }

    /** Évalue un [pred]icat canonique sur le map de saisie aplati [inp]. `null` = always. */
    @Suppress("UNCHECKED_CAST")
    private fun eval(pred: Any?, inp: Map<String, Any?>, defs: Map<String, Any?>): Boolean {
        // A null, non-map or empty predicate means visible, so fields without `visible_when` are
        // always shown.
        if (pred == null) return true
        val p = pred as? Map<String, Any?> ?: return true
        if (p.isEmpty()) return true
        (p["all"] as List<Any?>?)?.let { return it.all { x -> eval(x, inp, defs) } }
        (p["any"] as List<Any?>?)?.let { return it.any { x -> eval(x, inp, defs) } }
        if ("not" in p) return !eval(p["not"], inp, defs)
        // Only a literal Boolean `true` counts; a string "true" or any other value gives false.
        if ("const" in p) return p["const"] == true
        if ("field" in p) {
            val field = p["field"] as String
            // A missing input compares as "", so an `in` list holding "" matches unanswered fields
            // and `not_in` with "" rejects them.
            val value = inp[field] ?: ""
            (p["in"])?.let { return resolveList(it, defs).contains(value) }
            (p["not_in"])?.let { return !resolveList(it, defs).contains(value) }
            // A `field` predicate with neither `in` nor `not_in` is always false.
            return false
        }
        (p["kind"] as List<Any?>?)?.let { return it.contains(inp["kind"] ?: "") }
        (p["usage"] as List<Any?>?)?.let { return it.contains(inp["usage"] ?: "") }
        (p["mode"] as List<Any?>?)?.let { return it.contains(inp["mode_repetition"] ?: "") }
        (p["usage_in"])?.let { return resolveList(it, defs).contains(inp["usage"] ?: "") }
        (p["usage_not_in"])?.let { return !resolveList(it, defs).contains(inp["usage"] ?: "") }
        (p["flag"] as String?)?.let { return inp[it] == true }
        (p["flag_not"] as String?)?.let { return inp[it] != true }
        // An unknown key throws, so a misspelt predicate makes the whole `fieldVisibility` or gate
        // call fail rather than hiding one field.
        throw IllegalArgumentException("prédicat de visibilité inconnu : $p")
    }

    /**
     * Résout les alias de clés vers les clés lues par les prédicats (`kind`/`usage`/`mode_repetition`/`alim`) :
     * la saisie peut exposer `arm_category_functionnelle`, `mode` ou `systeme_alimentation`. Travaille
     * sur une copie du map de saisie ; une valeur déjà présente sous la clé canonique est conservée.
     */
    private fun normalizeInputs(inputs: Map<String, Any?>): Map<String, Any?> {
        val m = HashMap<String, Any?>(inputs)
        // The canonical keys always exist afterwards, as "" when absent, so predicates never see
        // null. Example: {mode: "semi"} gives mode_repetition = "semi".
        m["kind"] = inputs["kind"] ?: ""
        m["usage"] = inputs["usage"] ?: inputs["arm_category_functionnelle"] ?: ""
        // The canonical key wins unless its value is null, in which case the alias is used.
        m["mode_repetition"] = inputs["mode_repetition"] ?: inputs["mode"] ?: ""
        // Le schéma référence l'alimentation via `alim` : repli sur l'alias de saisie `systeme_alimentation`.
        m["alim"] = inputs["alim"] ?: inputs["systeme_alimentation"] ?: ""
        return m
    }

    /**
     * Map `id de champ → visible` de toutes les sections, évalué sur le map de saisie. Un champ
     * est visible ssi `section.visible_when` ∧ `field.visible_when`.
     */
    @Suppress("UNCHECKED_CAST")
    fun fieldVisibility(inputs: Map<String, Any?>): Map<String, Boolean> {
        val defs = defs()
        val i = normalizeInputs(inputs)
        // Insertion order follows the schema. A duplicate id overwrites the earlier value but
        // keeps its position.
        val out = LinkedHashMap<String, Boolean>()
        val sections = (schema["sections"] as? List<Any?>) ?: emptyList()
        for (s in sections) {
            val sec = s as? Map<String, Any?> ?: continue
            val secVis = eval(sec["visible_when"], i, defs)
            val fields = (sec["fields"] as? List<Any?>) ?: emptyList()
            for (f in fields) {
                val fld = f as? Map<String, Any?> ?: continue
                val id = fld["id"] as String
                // `&&` short-circuits, so a field predicate inside a hidden section is never
                // evaluated and cannot throw.
                out[id] = secVis && eval(fld["visible_when"], i, defs)
            }
        }
        return out
    }

    // ----- Axes de visibilité ---------------------------------------------

    /** Critère émis → axe de saisie correspondant, quand le contrôle ne déclare pas `emits.axis`. */
    private val CRIT_TO_AXIS: Map<String, String> = mapOf(
        "poignee_a_garde" to "poignee_garde",
        "systeme_alimentation" to "alim",
        "arm_category_functionnelle" to "usage",
        "procede_neutralisation" to "procede_set",
    )

    /** Axes pertinents (champ canonique) d'un prédicat, parcourus récursivement. */
    @Suppress("UNCHECKED_CAST")
    private fun collectAxes(pred: Any?, into: MutableSet<String>) {
        val p = pred as? Map<String, Any?> ?: return
        (p["field"] as? String)?.let { into.add(it) }
        (p["flag"] as? String)?.let { into.add(it) }
        (p["flag_not"] as? String)?.let { into.add(it) }
        // Les projections kind/usage/mode se rattachent à leur champ canonique.
        if ("kind" in p) into.add("kind")
        if ("usage" in p || "usage_in" in p || "usage_not_in" in p) into.add("usage")
        // `mode` is checked against `mode_repetition` in `eval`, so the dependency is recorded
        // under that key.
        if ("mode" in p) into.add("mode_repetition")
        (p["all"] as? List<Any?>)?.forEach { c -> collectAxes(c, into) }
        (p["any"] as? List<Any?>)?.forEach { c -> collectAxes(c, into) }
        if ("not" in p) collectAxes(p["not"], into)
    }

    /** Cache (axe → champs dont le `visible_when` en dépend), recalculé quand [schema] change
     * (comparaison d'identité). */
    @Volatile
    private var gatesCache: Pair<Map<String, Any?>, Map<String, Set<String>>>? = null

    @Suppress("UNCHECKED_CAST")
    private fun gates(): Map<String, Set<String>> {
        // The schema is read once so the cache key and the gates built from it refer to the same
        // map even if `schema` is replaced meanwhile.
        val current = schema
        // Identity comparison: replacing `schema` rebuilds the cache, but editing the same map in
        // place does not.
        gatesCache?.let { if (it.first === current) return it.second }
        val map = HashMap<String, MutableSet<String>>()
        val sections = (current["sections"] as? List<Any?>) ?: emptyList()
        for (s in sections) {
            val sec = s as? Map<String, Any?> ?: continue
            val fields = (sec["fields"] as? List<Any?>) ?: emptyList()
            for (f in fields) {
                val fld = f as? Map<String, Any?> ?: continue
                // Fields without a String id are skipped here, while `fieldVisibility` requires
                // one.
                val id = fld["id"] as? String ?: continue
                val axes = HashSet<String>()
                // Only the field's own `visible_when` is scanned; section predicates add no
                // dependencies.
                collectAxes(fld["visible_when"], axes)
                for (axis in axes) {
                    map.getOrPut(axis) { HashSet() }.add(id)
                }
            }
        }
        // The snapshot is immutable and shared between callers.
        val built = map.mapValues { it.value.toSet() }
        gatesCache = current to built
        return built
    }

    /** Définition du champ [id] dans `sections[].fields[]`, null si absent. */
    @Suppress("UNCHECKED_CAST")
    private fun fieldById(id: String): Map<String, Any?>? {
        val sections = (schema["sections"] as? List<Any?>) ?: emptyList()
        for (s in sections) {
            val sec = s as? Map<String, Any?> ?: continue
            for (f in (sec["fields"] as? List<Any?>) ?: emptyList()) {
                val fld = f as? Map<String, Any?> ?: continue
                // If ids are duplicated, the first field in schema order is returned.
                if (fld["id"] == id) return fld
            }
        }
        return null
    }

    /** Vrai ssi un contrôle de [fieldId] émet un axe dont dépend la visibilité d'au moins un champ
     * de [rel]. L'axe vient de `emits.axis`, sinon de `emits.criterion` (via [CRIT_TO_AXIS] ou tel quel). */
    fun gatesRelevantField(fieldId: String, rel: Set<String>): Boolean {
        val axisFields = gates()
        val controls = (fieldById(fieldId)?.get("widget") as? Map<String, Any?>)?.let {
            @Suppress("UNCHECKED_CAST") (it["controls"] as? List<Any?>)
        } ?: return false
        return controls.any { c ->
            val e = (c as? Map<String, Any?>)?.get("emits") as? Map<String, Any?> ?: return@any false
            // Precedence is `axis`, then the mapped criterion, then the raw criterion. Example:
            // criterion "systeme_alimentation" resolves to "alim".
            val axis = (e["axis"] as? String)
                ?: (e["criterion"] as? String)?.let { CRIT_TO_AXIS[it] }
                ?: (e["criterion"] as? String)
                ?: return@any false
            axisFields[axis]?.any { it in rel } == true
        }
    }

    /** Vrai ssi [fieldId] porte un projecteur VERS un axe de résolution (`emits.axis` ou
     * `emits.criterion`). */
    fun emitsCriterion(fieldId: String): Boolean {
        val controls = (fieldById(fieldId)?.get("widget") as? Map<String, Any?>)?.let {
            @Suppress("UNCHECKED_CAST") (it["controls"] as? List<Any?>)
        } ?: return false
        return controls.any { c ->
            val e = (c as? Map<String, Any?>)?.get("emits") as? Map<String, Any?> ?: return@any false
            // `canon` alone does not count here, unlike in `fieldRender`'s `emitsName`.
            e["axis"] != null || e["criterion"] != null
        }
    }

    /** Libellé du contrôle d'un critère brut : le label du widget qui l'émet (suffixe « (mm)/(J) »
     * retiré). Repli : la clé brute telle quelle. */
    @Suppress("UNCHECKED_CAST")
    fun criterionLabel(criterion: String): String {
        val sections = (schema["sections"] as? List<Any?>) ?: emptyList()
        for (s in sections) {
            val sec = s as? Map<String, Any?> ?: continue
            for (f in (sec["fields"] as? List<Any?>) ?: emptyList()) {
                val fld = f as? Map<String, Any?> ?: continue
                val widget = fld["widget"] as? Map<String, Any?> ?: continue
                for (ctrl in (widget["controls"] as? List<Any?>) ?: emptyList()) {
                    val c = ctrl as? Map<String, Any?> ?: continue
                    val emits = c["emits"] as? Map<String, Any?> ?: continue
                    // The first emitter in schema order wins. It matches on `criterion` or `axis`.
                    if (emits["criterion"] == criterion || emits["axis"] == criterion) {
                        // A widget without a label returns the raw key.
                        val raw = widget["label"] as? String ?: return criterion
                        // Example: "Calibre (mm)" becomes "Calibre".
                        return raw.removeSuffix(" (mm)").removeSuffix(" (J)")
                    }
                }
            }
        }
        return criterion
    }

    /** Aide par champ (`widget.help`) — null si absente ou vide. */
    fun helpFor(fieldId: String): String? =
        ((fieldById(fieldId)?.get("widget") as? Map<String, Any?>)?.get("help") as? String)
            ?.takeIf { it.isNotBlank() }

    /** Tutoriel par champ (`widget.tutorial`, optionnel) : titre + corps. null = pas de tutoriel. */
    data class Tutorial(val title: String, val body: String)

    /**
     * Returns null when the field, widget, tutorial or title is missing.
     */
    @Suppress("UNCHECKED_CAST")
    fun tutorialFor(fieldId: String): Tutorial? {
        val tut = ((fieldById(fieldId)?.get("widget") as? Map<String, Any?>)?.get("tutorial")
            as? Map<String, Any?>) ?: return null
        /**
         * A missing or blank title means there is no tutorial. A missing body becomes "".
         */
        val title = tut["title"] as? String ?: return null
        if (title.isBlank()) return null
        return Tutorial(title = title, body = tut["body"] as? String ?: "")
    }

    /**
     * Rendu déclaratif d'un champ — kind du widget, kind du premier contrôle, libellé, aide,
     * placeholder et liste d'options (value→label), lus DIRECTEMENT dans le schéma. `emitsName`
     * = le nom que le contrôle émet (`criterion`, sinon `axis`, sinon `canon`).
     */
    data class FieldRender(
        val id: String,
        val widgetKind: String,
        val controlKind: String,
        val label: String,
        val help: String?,
        val placeholder: String?,
        val options: List<Pair<String, String>>,
        val emitsName: String?,
    ) {
        /** Vrai ssi le kind du widget fait partie des rendus génériques [GENERIC_WIDGETS]. */
        val isGeneric: Boolean get() = widgetKind in GENERIC_WIDGETS

        companion object {
            val GENERIC_WIDGETS = setOf("select", "number", "date", "text", "checkbox", "multiselect")
        }
    }

    /** Construit le [FieldRender] de [fieldId] depuis `sections[].fields[].{id,widget.kind,widget.controls[0]}`. */
    @Suppress("UNCHECKED_CAST")
    fun fieldRender(fieldId: String): FieldRender? {
        val field = fieldById(fieldId) ?: return null
        val widget = field["widget"] as? Map<String, Any?> ?: return null
        val wKind = widget["kind"] as? String ?: return null
        // Only the first control is read. Options, placeholder and emitted name all come from it.
        val ctrl0 = (widget["controls"] as? List<Any?>)?.firstOrNull() as? Map<String, Any?>
        // Le kind du premier contrôle prime ; repli sur le kind du widget.
        val controlKind = (ctrl0?.get("kind") as? String) ?: wKind
        val options = (ctrl0?.get("options") as? List<Any?>)?.mapNotNull { o ->
            val m = o as? Map<String, Any?> ?: return@mapNotNull null
            (m["value"] as? String ?: "") to ((m["label"] as? String) ?: (m["value"] as? String) ?: "")
        } ?: emptyList()
        val emits = ctrl0?.get("emits") as? Map<String, Any?>
        // The first non-null of criterion, axis and canon is taken before the String check, so a
        // non-String `criterion` yields null rather than falling back to `axis`.
        val emitsName = (emits?.get("criterion") ?: emits?.get("axis") ?: emits?.get("canon")) as? String
        return FieldRender(
            id = fieldId,
            widgetKind = wKind,
            controlKind = controlKind,
            label = (widget["label"] as? String) ?: (ctrl0?.get("label") as? String) ?: fieldId,
            help = (widget["help"] as? String)?.takeIf { it.isNotBlank() },
            placeholder = ctrl0?.get("placeholder") as? String,
            options = options,
            emitsName = emitsName,
        )
    }

    /**
     * Mapping `nom émis → id de champ du schéma`, DÉRIVÉ des sections d'affichage. En cas d'émetteurs
     * multiples, le premier dans l'ordre d'affichage est gardé, sauf si un champ suivant porte
     * exactement l'id du nom émis.
     */
    fun criterionToFieldId(): Map<String, String> {
        val out = LinkedHashMap<String, String>()
        for (s in displaySections()) {
            for (fid in s.fields) {
                // Display ids absent from `sections` or lacking a widget kind are skipped.
                val r = fieldRender(fid) ?: continue
                val name = r.emitsName ?: continue
                // An existing mapping is replaced only by a field whose id equals the name.
                // Example: "a" and then "calibre" both emit "calibre", and the result is calibre →
                // "calibre".
                if (out.containsKey(name) && fid != name) continue
                out[name] = fid
            }
        }
        return out
    }

    /** Kinds (value→label) depuis le schéma. */
    @Suppress("UNCHECKED_CAST")
    fun kinds(): List<Pair<String, String>> =
        ((schema["kinds"] as? List<Any?>) ?: emptyList()).mapNotNull { o ->
            val m = o as? Map<String, Any?> ?: return@mapNotNull null
            (m["value"] as? String ?: "") to (m["label"] as? String ?: "")
        }

    /** Kinds groupés par clé `group` optionnelle, ordre conservé. */
    @Suppress("UNCHECKED_CAST")
    fun kindsGrouped(): List<Pair<String?, List<Pair<String, String>>>> {
        val buckets = LinkedHashMap<String?, MutableList<Pair<String, String>>>()
        val kindsArr = (schema["kinds"] as? List<Any?>) ?: emptyList()
        for (o in kindsArr) {
            val m = o as? Map<String, Any?> ?: continue
            val item = (m["value"] as? String ?: "") to (m["label"] as? String ?: "")
            // Kinds without a `group` share the null bucket. Each bucket stays where its first
            // member appeared, so scattered members of a group are gathered there.
            buckets.getOrPut(m["group"] as? String) { mutableListOf() }.add(item)
        }
        return buckets.map { it.key to it.value.toList() }
    }

    /** Description d'un kind — null si aucune. */
    @Suppress("UNCHECKED_CAST")
    fun kindDescription(value: String): String? {
        // A blank value returns null without a lookup. Otherwise the first entry with that value
        // is used.
        if (value.isBlank()) return null
        val kindsArr = (schema["kinds"] as? List<Any?>) ?: emptyList()
        val entry = kindsArr.firstNotNullOfOrNull { o ->
            val m = o as? Map<String, Any?> ?: return@firstNotNullOfOrNull null
            m.takeIf { it["value"] == value }
        } ?: return null
        return (entry["description"] as? String)?.takeIf { it.isNotBlank() }
    }

    /** Section d'affichage DÉCLARÉE par le schéma : ids/titres/intros/fields viennent du schéma. */
    data class DisplaySection(
        val id: String,
        val title: String,
        val intro: String?,
        val fields: List<String>,
    )

    /** Sections d'affichage, ordre du schéma. Repli [] si le schéma n'en déclare pas. */
    @Suppress("UNCHECKED_CAST")
    fun displaySections(): List<DisplaySection> =
        ((schema["display"] as? List<Any?>) ?: emptyList()).mapNotNull { o ->
            val m = o as? Map<String, Any?> ?: return@mapNotNull null
            DisplaySection(
                id = m["id"] as? String ?: "",
                title = m["title"] as? String ?: "",
                intro = (m["intro"] as? String)?.takeIf { it.isNotBlank() },
                fields = (m["fields"] as? List<Any?>)?.mapNotNull { it as? String } ?: emptyList(),
            )
        }

    /** Vrai ssi la gate déclarative [gateId] est active. */
    @Suppress("UNCHECKED_CAST")
    fun gateActive(inputs: Map<String, Any?>, gateId: String): Boolean {
        val defs = defs()
        val i = normalizeInputs(inputs)
        val gates = (schema["gates"] as? List<Any?>) ?: emptyList()
        for (g in gates) {
            val gate = g as? Map<String, Any?> ?: continue
            if (gate["id"] != gateId) continue
            // The first gate with this id decides. A gate without `when` is always active, and an
            // unknown id gives false.
            return eval(gate["when"], i, defs)
        }
        return false
    }

    /**
     * Vrai ssi une gate déclarée `blocks_submit` est active : piloté par la donnée (`blocks_submit` +
     * `when` de la gate), sans liste d'ids codée ici.
     */
    @Suppress("UNCHECKED_CAST")
    fun blockingGateActive(inputs: Map<String, Any?>): Boolean {
        val defs = defs()
        val i = normalizeInputs(inputs)
        val gates = (schema["gates"] as? List<Any?>) ?: emptyList()
        for (g in gates) {
            val gate = g as? Map<String, Any?> ?: continue
            // Only a literal `true` marks a gate as blocking. A blocking gate without `when`
            // always blocks.
            if (gate["blocks_submit"] != true) continue
            if (eval(gate["when"], i, defs)) return true
        }
        return false
    }
}
