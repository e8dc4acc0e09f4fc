package fr.pelnerex.app

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import java.io.File

// Photos des écrans (capture, munitions) : caméra (fichier de cache partagé par FileProvider) et aperçu.

internal fun hasCameraPermission(context: Context): Boolean =
    ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED

/** Crée un fichier sous cacheDir/photos, rend son Uri à [onUri] puis lance la prise de vue. */
internal fun launchCamera(
    context: Context,
    takePictureLauncher: ManagedActivityResultLauncher<Uri, Boolean>,
    onUri: (Uri) -> Unit,
) {
    val dir = File(context.cacheDir, "photos").apply { mkdirs() }
    val file = File.createTempFile("photo_", ".jpg", dir)
    val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
    onUri(uri)
    takePictureLauncher.launch(uri)
}

/** Aperçu réduit (côté long ≤ ~1024 px) d'une photo ; null si illisible. */
internal fun decodePhotoPreview(context: Context, uri: Uri): Bitmap? = runCatching {
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
    var sample = 1
    while (maxOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= 1024) sample *= 2
    context.contentResolver.openInputStream(uri)?.use {
        BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = sample })
    }
}.getOrNull()

/**
 * Prise de vue avec demande de permission : rend l'action à lancer ; [onTaken] reçoit l'Uri de la
 * photo une fois prise (rien si l'utilisateur annule).
 */
@Composable
internal fun rememberCamera(onTaken: (Uri) -> Unit): () -> Unit {
    val context = LocalContext.current
    val pending = rememberSaveable { mutableStateOf<Uri?>(null) }
    val takePicture = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
        val uri = pending.value
        pending.value = null
        if (ok && uri != null) onTaken(uri)
    }
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) launchCamera(context, takePicture) { pending.value = it }
    }
    return {
        if (hasCameraPermission(context)) {
            launchCamera(context, takePicture) { pending.value = it }
        } else {
            permission.launch(Manifest.permission.CAMERA)
        }
    }
}
