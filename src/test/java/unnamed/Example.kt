/*
 * Runs the module once without assertions. Observing starts before a wired headset is added to the
 * shadow AudioManager, so the resulting route event is printed, followed by each query's result.
 */
package unnamed

import android.media.AudioDeviceInfo.TYPE_WIRED_HEADSET
import android.media.AudioManager
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.shadows.AudioDeviceInfoBuilder

@RunWith(RobolectricTestRunner::class)
class Example {
  @Test fun run() {
    val app = RuntimeEnvironment.getApplication()
    val js = AudioRouteModule().run {
      appContext.reactContext = app
      sendEvent = { name, body -> println("$name: $body") }
      definition()
    }
    js.call("startObserving")
    val headset = AudioDeviceInfoBuilder.newBuilder().setType(TYPE_WIRED_HEADSET).build()
    Shadows.shadowOf(app.getSystemService(AudioManager::class.java)).addOutputDevice(headset, true)
    for (name in listOf("getRoute", "getOutputs", "getInputs", "getSession")) println("$name: ${js.call(name)}")
  }
}
