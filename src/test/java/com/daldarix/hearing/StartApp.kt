/*
 * Draws the first screen a fresh install shows into an image, using Robolectric's native graphics
 * so the picture has real pixels.
 */
package com.daldarix.hearing

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * Not a test: starts the app in its host here, Robolectric, as a new user would, lets it settle
 * and writes a picture of its window to target/start.png. Run: mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Runs posted main-thread work so the window is laid out; a zero width or height would
        // make createBitmap throw.
        shadowOf(Looper.getMainLooper()).idle()
        val root = activity.window.decorView.rootView
        val picture = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(picture))
        // The path is relative to the working directory, so the target folder must already exist
        // or the stream cannot open.
        File("target/start.png").outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
