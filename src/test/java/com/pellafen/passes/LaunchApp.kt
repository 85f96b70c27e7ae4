/*
 * Renders MainActivity once and saves its window as a PNG. The activity is set up to its resumed,
 * visible state. Its decor view is then drawn onto an ARGB bitmap of the same size and written as
 * a PNG at quality 100.
 */
package com.pellafen.passes

import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app on its host: launches MainActivity and writes its window to target/main-screen.png.
 * Run with `mvn test -Dtest=LaunchApp`; its name keeps it out of the plain `mvn test`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LaunchApp {
	@Test
	fun launch() {
		val view = Robolectric.buildActivity(MainActivity::class.java).setup().get().window.decorView
		val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
		// Drawing gives real pixels under the NATIVE graphics mode set on the class.
		view.draw(Canvas(bitmap))
		// The path is relative to the working directory, and the target folder must already exist,
		// since the output stream does not create it.
		File("target/main-screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
	}
}
