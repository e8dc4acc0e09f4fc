package fr.pelnerex.app

import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

@Composable
fun MunitionManualScreen(
    vm: AppViewModel,
    onBack: () -> Unit,
    onSaved: (String) -> Unit,
    onMerged: (Int, String) -> Unit,
) {
    val context = LocalContext.current
    val name = rememberSaveable { mutableStateOf("") }
    val percussion = rememberSaveable { mutableStateOf("") }
    val usage = rememberSaveable { mutableStateOf("") }
    val projectile = rememberSaveable { mutableStateOf("") }
    val poudre = rememberSaveable { mutableStateOf("") }
    val origineMil = rememberSaveable { mutableStateOf("") }
    val diametre = rememberSaveable { mutableStateOf("") }
    val longueurDouille = rememberSaveable { mutableStateOf("") }
    val energieJ = rememberSaveable { mutableStateOf("") }
    val anneeCreation = rememberSaveable { mutableStateOf("") }
    val etuiType = rememberSaveable { mutableStateOf("") }
    val paysOrigine = rememberSaveable { mutableStateOf("") }
    val description = rememberSaveable { mutableStateOf("") }

    val photoUri = rememberSaveable { mutableStateOf<Uri?>(null) }
    val photoBitmap = remember { mutableStateOf<Bitmap?>(photoUri.value?.let { decodePhotoPreview(context, it) }) }
    // A new photo drops the previous extraction, so the extract button shows again.
    val onPhoto: (Uri) -> Unit = { uri ->
        photoUri.value = uri
        photoBitmap.value = decodePhotoPreview(context, uri)
        vm.munitionFicheExtraction = null
    }
    val takePictureLauncher = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
        val uri = photoUri.value
        if (ok && uri != null) {
            onPhoto(uri)
        } else {
            photoUri.value = null
            photoBitmap.value = null
        }
    }
    val cameraPermissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) launchCamera(context, takePictureLauncher) { uri -> photoUri.value = uri }
    }
    val pickMediaLauncher = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) onPhoto(uri)
    }
    val result = vm.munitionFicheExtraction
    val extraction = result?.extraction
    val match = result?.match
    val fill = {
        applyExtraction(
            vm, name, percussion, usage, projectile, poudre, origineMil, diametre,
            longueurDouille, energieJ, anneeCreation, etuiType, paysOrigine, description,
        )
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(16.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text("Munition hors catalogue", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
        Text(
            "Saisis les caractéristiques connues de la cartouche pour obtenir son classement.",
            style = MaterialTheme.typography.bodySmall,
        )

        Card(Modifier.fillMaxWidth()) {
            MunitionManualScreenContent(
                extraction = extraction,
                viewModel = vm,
                context = context,
                takePictureLauncher = takePictureLauncher,
                cameraPermissionLauncher = cameraPermissionLauncher,
                pickMediaLauncher = pickMediaLauncher,
                photoUri = photoUri,
                photoBitmap = photoBitmap,
                match = match,
                name = name,
                percussion = percussion,
                usage = usage,
                projectile = projectile,
                poudre = poudre,
                origineMil = origineMil,
                diametre = diametre,
                longueurDouille = longueurDouille,
                energieJ = energieJ,
                anneeCreation = anneeCreation,
                etuiType = etuiType,
                paysOrigine = paysOrigine,
                description = description,
                onOpenExisting = onMerged,
            )
        }

        if (match != null) {
            Card(
                Modifier.fillMaxWidth(),
                colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.primaryContainer),
            ) {
                MunitionManualScreenExistingMatchContent(match, onMerged)()
            }
        }
        // Relance l'extraction sur la même photo (la première se lance depuis la carte photo).
        val uri = photoUri.value
        if (uri != null && extraction != null) {
            Button(
                onClick = { vm.extractMunitionFiche(context, uri) },
                modifier = Modifier.fillMaxWidth(),
                enabled = !vm.loading,
            ) { MunitionManualScreenExtractButtonContent(vm)(this) }
        }

        Text("Caractéristiques", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleSmall)
        if (extraction != null && extraction.isFiche) {
            Button(onClick = fill, modifier = Modifier.fillMaxWidth()) { MunitionManualScreenApplyButtonLabel(match)(this) }
        }
        Field("Nom / désignation *", name, "ex. 7,5 × 55 Suisse")
        MunitionChoiceChips("Percussion", withCurrent(MUNITION_PERCUSSIONS, percussion.value), percussion.value) { percussion.value = it }
        MunitionChoiceChips("Projectile", withCurrent(MUNITION_PROJECTILES, projectile.value), projectile.value) { projectile.value = it }
        MunitionChoiceChips(
            "Origine militaire",
            withCurrent(listOf("oui" to "Oui", "non" to "Non"), origineMil.value),
            origineMil.value,
        ) { origineMil.value = it }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Field("⌀ balle (mm)", diametre, null, Modifier.weight(1f), KeyboardType.Decimal)
            Field("Douille (mm)", longueurDouille, null, Modifier.weight(1f), KeyboardType.Decimal)
        }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Field("Énergie (J)", energieJ, null, Modifier.weight(1f), KeyboardType.Number)
            Field("Année de création", anneeCreation, null, Modifier.weight(1f), KeyboardType.Number)
        }
        Field("Type d'étui", etuiType, "ex. bourrelet, sans_bourrelet, culot_laiton")
        Field("Poudre", poudre, "ex. noire, sans fumée")
        Field("Usage principal", usage, "ex. poing, epaule")
        Field("Pays d'origine", paysOrigine, null)
        Field("Description", description, null, singleLine = false)

        Button(
            onClick = {
                val n = name.value.trim()
                vm.evaluateMunitionVirtual(n, munitionProfile(
                    percussion, usage, projectile, poudre, origineMil, diametre,
                    longueurDouille, energieJ, anneeCreation, etuiType, paysOrigine, description,
                )) { onSaved(n) }
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = !vm.loading && name.value.isNotBlank(),
        ) {
            BusyLabel(vm.loading, "Évaluation…", "Évaluer")
        }
        vm.error?.let { Text("Erreur : $it", color = MaterialTheme.colorScheme.error) }
    }
}

@Composable
private fun Field(
    label: String,
    state: MutableState<String>,
    placeholder: String?,
    modifier: Modifier = Modifier.fillMaxWidth(),
    keyboardType: KeyboardType = KeyboardType.Text,
    singleLine: Boolean = true,
) {
    OutlinedTextField(
        value = state.value,
        onValueChange = { state.value = it },
        modifier = modifier,
        label = { Text(label) },
        placeholder = placeholder?.let { { Text(it) } },
        singleLine = singleLine,
        minLines = if (singleLine) 1 else 3,
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
    )
}

// A value outside the proposed choices (e.g. copied from an extraction) stays visible as its own chip.
private fun withCurrent(options: List<Pair<String, String>>, value: String) =
    if (value.isBlank() || options.any { it.first == value }) options else options + (value to value)

/** Profil envoyé à l'évaluation virtuelle : champs remplis seulement, nombres en nombres. */
private fun munitionProfile(
    percussion: MutableState<String>,
    usage: MutableState<String>,
    projectile: MutableState<String>,
    poudre: MutableState<String>,
    origineMil: MutableState<String>,
    diametre: MutableState<String>,
    longueurDouille: MutableState<String>,
    energieJ: MutableState<String>,
    anneeCreation: MutableState<String>,
    etuiType: MutableState<String>,
    paysOrigine: MutableState<String>,
    description: MutableState<String>,
): Map<String, Any> = buildMap {
    fun text(key: String, s: MutableState<String>) {
        s.value.trim().takeIf { it.isNotEmpty() }?.let { put(key, it) }
    }
    diametre.value.toDec()?.let { put("diametre_balle_mm", it) }
    longueurDouille.value.toDec()?.let { put("longueur_douille_mm", it) }
    energieJ.value.toDec()?.let { put("energie_j_typique", it.toInt()) }
    anneeCreation.value.toDec()?.let { put("annee_creation", it.toInt()) }
    text("percussion", percussion)
    text("projectile_type", projectile)
    text("poudre", poudre)
    when (origineMil.value.trim().lowercase()) {
        "" -> Unit
        "oui", "true" -> put("origine_militaire", true)
        "non", "false" -> put("origine_militaire", false)
        else -> text("origine_militaire", origineMil)
    }
    text("usage_principal", usage)
    text("etui_type", etuiType)
    text("pays_origine", paysOrigine)
    text("description", description)
}

/** Recopie dans le formulaire les champs que l'extraction de la photo a trouvés (les autres restent). */
internal fun applyExtraction(
    viewModel: AppViewModel,
    name: MutableState<String>,
    percussion: MutableState<String>,
    usage: MutableState<String>,
    projectile: MutableState<String>,
    poudre: MutableState<String>,
    origineMil: MutableState<String>,
    diametre: MutableState<String>,
    longueurDouille: MutableState<String>,
    energieJ: MutableState<String>,
    anneeCreation: MutableState<String>,
    etuiType: MutableState<String>,
    paysOrigine: MutableState<String>,
    description: MutableState<String>,
) {
    val fields = viewModel.munitionFicheExtraction?.extraction?.fields ?: return
    fun copy(key: String, state: MutableState<String>) {
        val v = fields[key] ?: return
        state.value = when (v) {
            is Boolean -> if (v) "oui" else "non"
            is Number -> munitionValue(v.toDouble())
            else -> v.toString()
        }
    }
    copy("canonical_name", name)
    copy("percussion", percussion)
    copy("usage_principal", usage)
    copy("projectile_type", projectile)
    copy("poudre", poudre)
    copy("origine_militaire", origineMil)
    copy("diametre_balle_mm", diametre)
    copy("longueur_douille_mm", longueurDouille)
    copy("energie_j_typique", energieJ)
    copy("annee_creation", anneeCreation)
    copy("etui_type", etuiType)
    copy("pays_origine", paysOrigine)
    copy("description", description)
}
