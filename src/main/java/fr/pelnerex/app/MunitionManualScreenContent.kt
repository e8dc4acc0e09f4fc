/*
 * Renders the part of the manual munition form that fills fields from a photographed book sheet,
 * in the order photo, then extraction, then apply. A photo comes either from the camera, after a
 * CAMERA permission check, or from the image-only gallery picker. Once photoUri is set, the AI
 * extraction is requested through viewModel.extractMunitionFiche. The caller feeds the result back
 * in as extraction and match, which switch the card from the extract button to a summary. The
 * apply button passes viewModel and all the form's MutableState fields to applyExtraction.
 */
package fr.pelnerex.app

import android.Manifest
import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/** Card content of the manual munition screen: pre-fill the form from a photographed book sheet. */
@Composable
internal fun ColumnScope.MunitionManualScreenContent(
  extraction: ApiClient.MunitionFicheExtraction?,
  viewModel: AppViewModel,
  context: Context,
  takePictureLauncher: ManagedActivityResultLauncher<Uri, Boolean>,
  cameraPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
  pickMediaLauncher: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
  photoUri: MutableState<Uri?>,
  photoBitmap: MutableState<Bitmap?>,
  match: ApiClient.MunitionMatch?,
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
  onOpenExisting: (Int, String) -> Unit,
) {
    Column(Modifier.padding(12.dp), Arrangement.spacedBy(8.dp), Alignment.Start) {
        Text(
            "Pré-remplir depuis une fiche de livre (option A)",
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleSmall,
        )
        Text(
            "Photographie une page de fiche standardisée (1 calibre / page) — l'IA extrait nom, dimensions, étui, percussion, énergie, etc.",
            style = MaterialTheme.typography.bodySmall,
        )

        // Both buttons use weight(1f), so they split the row width equally.
        Row(Modifier.fillMaxWidth(), Arrangement.spacedBy(8.dp), Alignment.Top) {
            Button(
                onClick = {
                    if (hasCameraPermission(context)) {
                        // The Uri handed to the callback is stored in photoUri, and photoUri being
                        // non-null is what makes the extract button appear further down.
                        launchCamera(context, takePictureLauncher) { uri -> photoUri.value = uri }
                    } else {
                        // Without the permission, this click only launches the permission request,
                        // and launchCamera is not called on this path.
                        cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
                    }
                },
                modifier = Modifier.weight(1f),
            ) {
                Text("Photographier")
            }
            // Unlike the camera path, nothing is assigned here, because the picked Uri arrives in
            // pickMediaLauncher's own result callback.
            OutlinedButton(
                onClick = {
                    pickMediaLauncher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                },
                modifier = Modifier.weight(1f),
            ) {
                Text("Galerie")
            }
        }

        // Copying the state value into a local lets the null check smart-cast it, which a
        // MutableState.value getter read cannot do.
        val bitmap = photoBitmap.value
        if (bitmap != null) {
            Image(bitmap.asImageBitmap(), "Fiche de livre", Modifier.fillMaxWidth().height(220.dp))
        }

        // The extract button shows only while a photo exists and no result has arrived, so it
        // disappears as soon as extraction becomes non-null.
        if (photoUri.value != null && extraction == null) {
            // The button is disabled while viewModel.loading is true, which blocks a second
            // request while one is running. The click reads photoUri.value again when tapped.
            Button(
                onClick = { viewModel.extractMunitionFiche(context, photoUri.value!!) },
                modifier = Modifier.fillMaxWidth(),
                enabled = !viewModel.loading,
            ) {
                Text(if (viewModel.loading) "Analyse en cours…" else "Extraire avec l'IA")
            }
        }

        if (extraction != null) {
            // A result that is not recognised as a sheet shows only this error, with no summary,
            // match banner or apply button.
            if (!extraction.isFiche) {
                Text(
                    "L'IA n'a pas reconnu une fiche standard de cartouche dans cette photo.",
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall,
                )
            } else {
                // The confidence value is concatenated as-is, with no formatting.
                Text("Extraction (confiance : " + extraction.confidence + ")", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleSmall)

                // The summary lists only non-null fields, in a fixed order. For example, a name of
                // 9mm Luger, a diameter of 9.01 and an energy of 500 give "nom = 9mm Luger · ⌀
                // balle = 9.01 mm · 500 J". The year, when present, is appended as a bare number.
                val items = ArrayList<String>()
                if (extraction.canonicalName != null) {
                    items.add("nom = ${extraction.canonicalName}")
                }
                if (extraction.diametreBalleMm != null) {
                    items.add("⌀ balle = ${extraction.diametreBalleMm} mm")
                }
                if (extraction.longueurDouilleMm != null) {
                    items.add("douille = ${extraction.longueurDouilleMm} mm")
                }
                if (extraction.etuiType != null) {
                    items.add("étui = ${extraction.etuiType}")
                }
                if (extraction.percussion != null) {
                    items.add("percussion = ${extraction.percussion}")
                }
                if (extraction.energieJTypique != null) {
                    items.add("${extraction.energieJTypique} J")
                }
                if (extraction.anneeCreation != null) {
                    items.add(extraction.anneeCreation.toString())
                }
                // When every field is null, the summary line is left out instead of showing as
                // empty text.
                if (items.isNotEmpty()) {
                    Text(items.joinToString(" · "), style = MaterialTheme.typography.bodySmall)
                }
                // Observations are joined with " ; " into one warning line, drawn in the outline
                // colour.
                if (extraction.observations.isNotEmpty()) {
                    val text = "⚠ " + extraction.observations.joinToString(" ; ")
                    Text(
                        text,
                        color = MaterialTheme.colorScheme.outline,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
                // When a match exists, this banner offers to open the existing entry by passing
                // its munitionId and canonicalName to onOpenExisting. The apply button below stays
                // available.
                if (match != null) {
                    Surface(
                        modifier = Modifier.fillMaxWidth(),
                        color = MaterialTheme.colorScheme.primaryContainer,
                        tonalElevation = 2.dp,
                    ) {
                        Column(Modifier.padding(8.dp)) {
                            Text("Munition déjà présente dans la base", style = MaterialTheme.typography.bodySmall)
                            TextButton(onClick = { onOpenExisting(match.munitionId, match.canonicalName) }) {
                                Text("Ouvrir la fiche existante")
                            }
                        }
                    }
                }
                // The apply button is shown whenever a recognised sheet was extracted, whether or
                // not a match exists. It hands applyExtraction the view model and every form state
                // so the fields can be written.
                Button(
                    onClick = {
                        applyExtraction(
                            viewModel, name, percussion, usage, projectile, poudre, origineMil, diametre,
                            longueurDouille, energieJ, anneeCreation, etuiType, paysOrigine, description,
                        )
                    },
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    // The label changes to "Appliquer quand même" when a match exists, to signal
                    // that applying will duplicate an entry already in the base.
                    Text(if (match != null) "Appliquer quand même" else "Appliquer aux champs")
                }
            }
        }
    }
}
