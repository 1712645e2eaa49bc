package com.bramerio.tvwatch

import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start command: starts the stand-in servers on loopback, launches the app from its
 * launcher intent under Robolectric, prints the first screen's texts and saves it as
 * target/start.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp : Harness() {
    @Test
    fun start() {
        println("Panel ${panel.url}  sync ${syncServer.url}  updates ${updates.url}")
        val screen = launchApp()
        waitUntil { true }
        val root = screen.window.decorView
        println("${screen.javaClass.simpleName}: " + screen.texts().filter { it.isNotBlank() }.joinToString("  |  "))
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Saved target/start.png")
    }
}
