// The start (not app code, not a test of it): launches MainActivity under Robolectric against the stub
// backend, as a device would; run only when named: mvn -q test -Dtest=AppStart [-Dphoto=PATH]
// [-Dlogin=EMAIL:PASSWORD]. Writes target/app-start.png and prints the texts shown.
package fr.pelnerex.host

import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import fr.pelnerex.app.MainActivity
import java.io.File
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        val port = System.getProperty("pelnerex.backend")?.toHttpUrlOrNull()?.port ?: 0
        AppHost.start(port).use { stub ->
            println("stub backend: ${stub.url}")
            System.getProperty("login")?.split(":", limit = 2)?.takeIf { it.size == 2 }?.let { (email, password) ->
                AppHost.storeSession(email, password)
            }
            val app = ApplicationProvider.getApplicationContext<Application>()
            val intent = Intent(app, MainActivity::class.java)
            System.getProperty("photo")?.takeIf { it.isNotBlank() }?.let { path ->
                intent.setAction(Intent.ACTION_SEND).setType("image/jpeg")
                    .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(File(path).absoluteFile))
            }
            ActivityScenario.launch<MainActivity>(intent).use { scenario ->
                // Lets the first requests (version check, /me, photo identification) come back.
                repeat(30) { compose.waitForIdle(); Thread.sleep(100) }
                scenario.onActivity { activity ->
                    val root = activity.window.decorView
                    val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
                    root.draw(Canvas(bmp))
                    val out = File(System.getProperty("screenshot.dir") ?: "target", "app-start.png")
                    out.parentFile?.mkdirs()
                    out.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
                    println("screenshot: $out")
                }
                println("texts shown:")
                texts(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode()).forEach { println("  $it") }
            }
        }
    }

    private fun texts(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text?.ifBlank { null }) +
            node.children.flatMap(::texts)
}
