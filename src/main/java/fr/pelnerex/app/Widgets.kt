/*
 * Provides shared form widgets. The three dropdowns are built on DropdownBase: a read-only text
 * field with a clickable overlay that opens a menu. Each item is handed a close callback to shut
 * the menu after choosing. AutocompleteField filters suggestions as the user types. NumberField
 * accepts digits only. DateFieldFr lets the user type a French date while the caller keeps ISO
 * text, converting through frDateToIso and isoDateToFr. FieldHelp shows schema help, and BusyLabel
 * swaps a button's text for a spinner.
 */
package fr.pelnerex.app

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.PopupProperties
import java.time.LocalDate

// Widgets de formulaire partagés (assistant de classement, filtres, alimentation).

/** Percussions d'un canon (valeurs du schéma, "" = non renseignée). */
val PERCUSSIONS = listOf("", "centrale", "annulaire", "aucune")

/** Types de canon (valeurs du schéma, "" = non renseigné). */
val CANON_TYPES = listOf("", "raye", "lisse", "raye_dispersantes", "boyaude")

/** Liste déroulante en lecture seule : un champ affichant [display], un menu de [items]. */
@Composable
private fun DropdownBase(
    label: String,
    display: String,
    isError: Boolean = false,
    items: @Composable (close: () -> Unit) -> Unit,
) {
    // Each dropdown keeps its own open state; the caller never sees it.
    var expanded by remember { mutableStateOf(false) }
    Box(Modifier.fillMaxWidth()) {
        OutlinedTextField(
            value = display,
            onValueChange = {},
            readOnly = true,
            label = { Text(label) },
            trailingIcon = { Text(if (expanded) "▴" else "▾") },
            isError = isError,
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        // Couche cliquable au-dessus du champ : ouvre le menu.
        Box(Modifier.matchParentSize().clickable { expanded = true })
        // Tapping outside closes the menu. Items receive the same close action, so choosing an
        // item closes it after its callback runs.
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            items { expanded = false }
        }
    }
}

/** Choix parmi des valeurs brutes ; la valeur vide s'affiche « — ». */
@Composable
fun DropdownEnum(
    label: String,
    options: List<String>,
    value: String,
    isError: Boolean = false,
    onValueChange: (String) -> Unit,
) {
    // A blank value and a blank option both show as "—", so the leading "" in lists such as
    // PERCUSSIONS acts as a clear choice.
    DropdownBase(label, value.ifBlank { "—" }, isError) { close ->
        options.forEach { o ->
            DropdownMenuItem(text = { Text(o.ifBlank { "—" }) }, onClick = { onValueChange(o); close() })
        }
    }
}

/** Choix parmi des paires (valeur, libellé) ; affiche le libellé de [value]. */
@Composable
fun DropdownEnumLabeled(
    label: String,
    options: List<Pair<String, String>>,
    value: String,
    onChange: (String) -> Unit,
) {
    // A value missing from the options is shown raw. For example, "x" with options [("a","A")]
    // displays "x".
    val shown = options.firstOrNull { it.first == value }?.second ?: value
    DropdownBase(label, shown.ifBlank { "—" }) { close ->
        options.forEach { (v, l) ->
            DropdownMenuItem(text = { Text(l.ifBlank { "—" }) }, onClick = { onChange(v); close() })
        }
    }
}

/**
 * This is a plain alias with the same behaviour as DropdownEnumLabeled.
 */
@Composable
fun DropdownLabeled(
    label: String,
    options: List<Pair<String, String>>,
    value: String,
    onChange: (String) -> Unit,
) = DropdownEnumLabeled(label, options, value, onChange)

/** Type d'objet, choix groupés : un en-tête par groupe nommé. */
@Composable
fun DropdownKindGrouped(
    label: String,
    groups: List<Pair<String?, List<Pair<String, String>>>>,
    value: String,
    onChange: (String) -> Unit,
) {
    // The value is searched in every group. If it is not found the field shows "— choisir —", and
    // a group with a null name adds its items without a header.
    val shown = groups.flatMap { it.second }.firstOrNull { it.first == value }?.second ?: ""
    DropdownBase(label, shown.ifBlank { "— choisir —" }) { close ->
        groups.forEach { (group, kinds) ->
            if (group != null) {
                // The header is plain text, not a menu item, so it cannot be chosen.
                Text(group, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelMedium,
                    color = Color(0xFF0D47A1), modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp))
            }
            kinds.forEach { (v, l) ->
                DropdownMenuItem(text = { Text(l) }, onClick = { onChange(v); close() })
            }
        }
    }
}

/** Champ texte avec suggestions (filtrées sur la saisie, au plus 8). */
@Composable
fun AutocompleteField(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    suggestions: List<String>,
    modifier: Modifier = Modifier,
    isError: Boolean = false,
) {
    // dismissed keeps the menu shut after the user closes it or picks a suggestion, until the next
    // keystroke.
    var focused by remember { mutableStateOf(false) }
    var dismissed by remember { mutableStateOf(false) }
    // The filter trims the value for contains but compares the untrimmed value for equality. It
    // keeps at most 8 matches. For example, "ra" against ["Raye", "lisse", "RA"] keeps only
    // "Raye", because "RA" equals the input.
    val matches = remember(value, suggestions) {
        if (value.isBlank()) emptyList()
        else suggestions.filter { it.contains(value.trim(), ignoreCase = true) && !it.equals(value, ignoreCase = true) }.take(8)
    }
    Box(modifier) {
        // Any edit resets dismissed, so suggestions reappear after the user has closed them.
        OutlinedTextField(
            value = value,
            onValueChange = { dismissed = false; onValueChange(it) },
            label = { Text(label) },
            singleLine = true,
            isError = isError,
            modifier = Modifier.fillMaxWidth().onFocusChanged { focused = it.isFocused },
        )
        // A non-focusable popup leaves focus in the text field, so typing goes on while the menu
        // is open.
        DropdownMenu(
            expanded = focused && !dismissed && matches.isNotEmpty(),
            onDismissRequest = { dismissed = true },
            properties = PopupProperties(focusable = false),
        ) {
            // A chosen suggestion becomes the value and then equals itself, so it drops out of the
            // matches too.
            matches.forEach { s ->
                DropdownMenuItem(text = { Text(s) }, onClick = { onValueChange(s); dismissed = true })
            }
        }
    }
}

/** Champ numérique entier (chiffres seuls). */
@Composable
fun NumberField(
    label: String,
    value: String,
    onChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    isError: Boolean = false,
) {
    // An edit is dropped whole unless every character is a digit. The empty string passes, so the
    // field can be cleared, while "12a", a sign or a decimal separator are rejected.
    OutlinedTextField(
        value = value,
        onValueChange = { v -> if (v.all { it.isDigit() }) onChange(v) },
        label = { Text(label) },
        singleLine = true,
        isError = isError,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
        modifier = modifier,
    )
}

/** Aide du schéma pour [fieldId], si elle existe. */
@Composable
fun FieldHelp(fieldId: String) {
    // Nothing is drawn when the schema has no help for this field.
    val help = WizardSchema.helpFor(fieldId) ?: return
    Text(help, style = MaterialTheme.typography.bodySmall, color = Color(0xFF6B7280),
        modifier = Modifier.padding(start = 2.dp, top = 2.dp, bottom = 4.dp))
}

/** « jj/mm/aaaa » (ou « aaaa-mm-jj ») → date ISO ; null si la saisie n'est pas une date. */
internal fun frDateToIso(text: String): String? {
    // An ISO date is tried first; the return inside runCatching leaves the function with it, for
    // example "2024-03-05".
    val t = text.trim()
    runCatching { return LocalDate.parse(t).toString() }
    // The French form allows one- or two-digit day and month, for example "5/3/2024" gives d=5,
    // mo=3, y=2024, which becomes "2024-03-05".
    val m = Regex("""^(\d{1,2})/(\d{1,2})/(\d{4})$""").find(t) ?: return null
    val (d, mo, y) = m.destructured
    // LocalDate.of throws for an impossible date such as 31/02/2024, which becomes null.
    return runCatching { LocalDate.of(y.toInt(), mo.toInt(), d.toInt()).toString() }.getOrNull()
}

/** Date ISO → « jj/mm/aaaa » ; une valeur illisible est rendue telle quelle. */
internal fun isoDateToFr(iso: String): String =
    runCatching { LocalDate.parse(iso.trim()).let { "%02d/%02d/%04d".format(it.dayOfMonth, it.monthValue, it.year) } }
        .getOrDefault(iso)

/**
 * Date saisie au format français (jj/mm/aaaa) ; [value] et [onChange] sont en ISO (aaaa-mm-jj).
 * Une saisie vide rend "" ; une saisie incomplète n'est pas transmise.
 */
@Composable
fun DateFieldFr(value: String, onChange: (String) -> Unit, label: String) {
    // text is what the user sees, and emitted is the last ISO value sent or received. Both are
    // read from value only once.
    var text by remember { mutableStateOf(isoDateToFr(value)) }
    var emitted by remember { mutableStateOf(value) }
    // Valeur changée de l'extérieur (restauration, réinitialisation) : le texte la suit.
    LaunchedEffect(value) {
        // The text is only rewritten when value differs from what was last emitted. The parent
        // echoing back the field's own value therefore never overwrites the user's typing.
        if (value != emitted) { text = isoDateToFr(value); emitted = value }
    }
    // The date is parsed again on each recomposition to set the error flag below.
    val parsed = frDateToIso(text)
    // A blank entry sends "". A partial entry such as "05/03/20" parses to null and is not sent. A
    // date equal to the last emitted one is not sent again.
    OutlinedTextField(
        value = text,
        onValueChange = { t ->
            text = t
            val iso = if (t.isBlank()) "" else frDateToIso(t)
            if (iso != null && iso != emitted) { emitted = iso; onChange(iso) }
        },
        label = { Text(label) },
        placeholder = { Text("jj/mm/aaaa") },
        singleLine = true,
        isError = text.isNotBlank() && parsed == null,
        modifier = Modifier.fillMaxWidth(),
    )
}

@Composable
fun SignalerProblemeButton(onClick: () -> Unit) {
    // The button stretches across the width with a small gap above it; the caller decides what a
    // click opens.
    OutlinedButton(onClick = onClick, modifier = Modifier.fillMaxWidth().padding(top = 8.dp)) {
        Text("Signaler un problème")
    }
}

/** Libellé d'un bouton : spinner et [busyText] pendant une requête, sinon [text]. */
@Composable
fun BusyLabel(busy: Boolean, busyText: String, text: String) {
    // The spinner uses the current content colour, so it matches the button text. In a button's
    // row content, the spinner, gap and text line up side by side.
    if (busy) {
        CircularProgressIndicator(
            modifier = Modifier.size(20.dp),
            color = LocalContentColor.current,
            strokeWidth = 2.dp,
        )
        Spacer(Modifier.width(12.dp))
        Text(busyText)
    } else {
        Text(text)
    }
}
