package net.renvezo.homepodbridge

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.File
import java.net.InetAddress
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.config.ConfigurationRegistry

/**
 * Starts the app under Robolectric; not a test (run it as the README says). It plays the phone's
 * part, the local network announcing one AirPlay speaker, opens MainActivity, prints what its
 * screen shows and, where Robolectric draws (graphics mode NATIVE), saves it to target/screen.png.
 */
@RunWith(RobolectricTestRunner::class)
class AppLauncher {
    @Test
    fun launch() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        announce(activity, "A0B1C2D3E4F5@Kitchen")
        val screen = activity.window.decorView
        texts(screen).forEach(::println)
        if (ConfigurationRegistry.get(GraphicsMode.Mode::class.java) == GraphicsMode.Mode.NATIVE) {
            val picture = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
            screen.draw(Canvas(picture))
            File("target/screen.png").outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("saved target/screen.png")
        }
    }
}

/** Plays the network's part: the RAOP service [name] ("<device id>@<name>") answers the running browse. */
internal fun announce(context: Context, name: String) {
    val nsd = shadowOf(context.getSystemService(NsdManager::class.java))
    val found = NsdServiceInfo(name, "_raop._tcp.")
    nsd.getDiscoveryListeners("_raop._tcp.")!!.forEach { it.onServiceFound(found) }
    shadowOf(Looper.getMainLooper()).idle()
    val resolved = NsdServiceInfo(name, "_raop._tcp.").apply {
        hostAddresses = listOf(InetAddress.getByName("192.168.1.20"))
        port = 7000
    }
    nsd.getServiceInfoCallbacks(found)!!.forEach { it.onServiceUpdated(resolved) }
    shadowOf(Looper.getMainLooper()).idle()
}

/** A view and all views under it, depth first. */
internal fun views(view: View): List<View> =
    listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { views(view.getChildAt(it)) } else emptyList()

/** The texts a screen shows, depth first. */
internal fun texts(view: View): List<String> = views(view).filterIsInstance<TextView>().map { it.text.toString() }
