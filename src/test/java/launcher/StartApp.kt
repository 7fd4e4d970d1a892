package launcher

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.seldefen.haitiradios.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import standin.BackendServer
import standin.ITunesServer
import standin.StreamServer
import java.io.File
import java.time.Duration

/**
 * The README's start command: starts the stand-in servers, launches the app as Android would
 * (MainApplication, then MainActivity), lets it settle, prints the visible texts and writes a
 * screenshot to target/start-screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartApp {
    @Test
    fun start() {
        StreamServer.start(10).use { stream ->
            ITunesServer.start().use { itunes ->
                BackendServer.start().use { backend ->
                    System.setProperty("itunes.baseUrl", itunes.url())
                    System.setProperty("backend.baseUrl", backend.url())
                    println("stand-in stream: ${stream.url()}")
                    // setup() runs create, start, resume and visible in turn.
                    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
                    // Five seconds of looper time in 50 steps of 100 ms.
                    settle(5_000)
                    val root = activity.window.decorView
                    // a last layout pass, as the display would run before showing the frame
                    root.measure(
                        View.MeasureSpec.makeMeasureSpec(root.width, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(root.height, View.MeasureSpec.EXACTLY)
                    )
                    // Fixes the decor view at its current size so the drawing matches the window.
                    root.layout(0, 0, root.width, root.height)
                    println("visible texts:")
                    texts(root).forEach { println("  $it") }
                    // The bitmap takes the window's laid-out size; NATIVE graphics mode makes draw
                    // render real pixels.
                    val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
                    root.draw(Canvas(bitmap))
                    // mkdirs creates target/ when missing; the path is relative to the working
                    // directory.
                    val png = File("target/start-screen.png").apply { parentFile.mkdirs() }
                    png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                    println("screenshot: ${png.absolutePath}")
                }
            }
        }
    }

    /** Runs the main looper for the given time while background work (database, network) goes on. */
    private fun settle(millis: Long) {
        repeat((millis / 100).toInt()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            // Each step sleeps 20 ms of real time so database and network threads can progress
            // between looper steps.
            Thread.sleep(20)
        }
    }

    /**
     * A hidden view yields nothing for its whole subtree. An empty EditText gives its hint in
     * brackets, for example a hint of Search yields "[Search]", and blank TextViews are skipped.
     * EditText is tested before TextView because it is also a TextView.
     */
    private fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        view is EditText && view.text.isEmpty() -> listOfNotNull(view.hint?.let { "[$it]" })
        view is TextView && view.text.isNotBlank() -> listOf(view.text.toString())
        else -> emptyList()
    }
}
