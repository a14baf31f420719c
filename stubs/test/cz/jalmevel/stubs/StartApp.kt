/*
 * The start example: starts the stub server, points the app's urls at it, launches MainActivity
 * under Robolectric and prints what the screen shows; target/start.png is a picture of it.
 * Run: mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
package cz.jalmevel.stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import cz.jalmevel.cityguide.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class StartApp {
    @Test
    fun start() {
        val server = StubServer().start()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val screen = activity.window.decorView
        waitUntil { texts(screen).size > 1 }
        println("== The screen shows:\n" + texts(screen).joinToString("\n"))
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(bitmap))
        File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== Picture: target/start.png")
        server.stop()
    }
}
