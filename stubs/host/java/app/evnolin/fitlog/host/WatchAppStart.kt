/*
 * START of the watch app under Robolectric, its host here (README: "Start"): starts the workout API
 * stand-in, the phone side (the bridge activity and the Data Layer's listener services) and the
 * watch's MainActivity, waits until the watch's first request has been answered, prints the texts
 * of its first screen and writes a picture of it to target/watch-first-screen.png.
 */
package app.evnolin.fitlog.host

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import app.evnolin.fitlog.wear.FitlogWearListenerService
import app.evnolin.fitlog.wear.WearStateListenerService
import app.evnolin.fitlog.wear.WearStateRepository
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w227dp-h227dp-round-watch-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class WatchAppStart {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        WorkoutApiServer(token = java.util.UUID.randomUUID().toString()).use { api ->
            PhoneHost().use {
                WatchHost().use { host ->
                    host.start(FitlogWearListenerService::class.java)
                    host.start(WearStateListenerService::class.java)
                    val watch = host.launchWatch()
                    val deadline = System.currentTimeMillis() + 15_000
                    do {
                        host.runFor(50)
                        compose.waitForIdle()
                    } while (WearStateRepository.busy.value && System.currentTimeMillis() < deadline)
                    println("Workout API stand-in: ${api.baseUrl}")
                    println("Watch first screen: ${texts(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode())}")
                    val view = watch.window.decorView
                    val picture = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                    view.draw(Canvas(picture))
                    val file = File("target/watch-first-screen.png").absoluteFile
                    file.outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
                    println("Picture: $file")
                }
            }
        }
    }

    private fun texts(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + node.children.flatMap(::texts)
}
