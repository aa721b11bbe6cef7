// Starts the app the way the host (Android) would, under Robolectric: not a test, a command.
//
//   mvn -B -q test-compile dependency:build-classpath -Dmdep.outputFile=target/cp.txt
//   java -cp target/test-classes:target/classes:$(cat target/cp.txt) launcher.Launch \
//       --backend --onboarded --seconds 8 --screenshot target/launch.png
//
// --backend starts the replacement backend (stubs/backend/data) in its own JVM and points the app
// at it through alertswiss.baseUrl; without it, a base URL given with -Dalertswiss.baseUrl stands (or
// the code's URLs). --onboarded starts as a later start would, with the onboarding completed.
package launcher

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration
import kotlin.system.exitProcess

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
class Launch {

    /** Robolectric has created the Application of the manifest (and run its onCreate) by now. */
    @Test
    fun launch() {
        val app = RuntimeEnvironment.getApplication()
        if (System.getProperty("launch.onboarded") == "true") {
            app.getSharedPreferences("onboarding", Context.MODE_PRIVATE).edit().putBoolean("completed", true).commit()
        }
        var intent: Intent? = app.packageManager.getLaunchIntentForPackage(app.packageName)
            ?: error("No launcher activity in the manifest")
        var shown: Activity? = null
        // Like the host: an activity that finishes in onCreate never shows; the one it starts does.
        while (intent != null) {
            val controller = Robolectric.buildActivity(
                Class.forName(intent.component!!.className).asSubclass(Activity::class.java), intent)
            val activity = controller.create().get()
            println("Started ${activity.javaClass.name}")
            if (activity.isFinishing) {
                controller.destroy()
            } else {
                controller.start().postCreate(null).resume().visible()
                shown = activity
            }
            intent = shadowOf(app).nextStartedActivity
            if (intent != null && shown != null) break
        }
        val activity = shown ?: error("No activity stayed open")
        runMainLooper(System.getProperty("launch.seconds", "5").toLong())
        println("Screen of ${activity.javaClass.name}:")
        printTexts(activity.window.decorView, "  ")
        saveScreenshot(activity.window.decorView.rootView, File(System.getProperty("launch.screenshot")))
    }

    /** Runs the main looper in step with real time, so background loads can post their results. */
    private fun runMainLooper(seconds: Long) {
        val end = System.currentTimeMillis() + seconds * 1000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(100)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun printTexts(view: View, indent: String) {
        if (!view.isShown) return
        if (view is TextView && view.text.isNotBlank()) println(indent + view.text)
        if (view is RootForTest) printTexts(view.semanticsOwner.unmergedRootSemanticsNode, indent)
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i), indent)
    }

    private fun printTexts(node: SemanticsNode, indent: String) {
        node.config.getOrNull(SemanticsProperties.Text)?.forEach { println(indent + it.text) }
        node.children.forEach { printTexts(it, indent) }
    }

    private fun saveScreenshot(root: View, file: File) {
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        file.absoluteFile.parentFile.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${file.absolutePath} (${root.width}x${root.height})")
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            var backend: Process? = null
            System.setProperty("launch.screenshot", "target/launch.png")
            var i = 0
            while (i < args.size) {
                when (args[i]) {
                    // Its own JVM: on this class path android-all's javax.xml would stand in for the JDK's.
                    "--backend" -> backend = ProcessBuilder(File(System.getProperty("java.home"), "bin/java").path,
                        "-cp", "target/test-classes", "backend.Backend", "0", "stubs/backend/data").start()
                    "--onboarded" -> System.setProperty("launch.onboarded", "true")
                    "--seconds" -> System.setProperty("launch.seconds", args[++i])
                    "--screenshot" -> System.setProperty("launch.screenshot", args[++i])
                    else -> error("Unknown option ${args[i]}")
                }
                i++
            }
            backend?.let {
                val line = it.inputStream.bufferedReader().readLine()
                System.setProperty("alertswiss.baseUrl", line.substringAfter("Backend at ").substringBefore(" "))
            }
            System.setProperty("robolectric.usePreinstrumentedJars", "false")
            val result = JUnitCore.runClasses(Launch::class.java)
            result.failures.forEach { println(it.trace) }
            backend?.destroy()
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
