package fr.pelnerex.app

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Parcelable
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.ui.Modifier

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Capture a stream URI shared via the Android share sheet (ACTION_SEND
        // + EXTRA_STREAM from another app).
        val sharedUri: Uri? = when (intent?.action) {
            // A missing extra, or one that is not a Uri, yields null, the same as a plain launch.
            Intent.ACTION_SEND ->
                intent.getParcelableExtra<Parcelable>(Intent.EXTRA_STREAM) as? Uri
            else -> null
        }
        // The URI is read once, from the intent that created this activity.
        setContent {
            MaterialTheme {
                Surface(Modifier.fillMaxSize()) {
                    AppRoot(sharedUri)
                }
            }
        }
    }
}
