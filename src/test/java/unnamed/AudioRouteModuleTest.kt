/*
 * Exercises AudioRouteModule under Robolectric by building its function table through
 * ModuleDefinition and invoking functions by name with js.call. Each test sets the shadow
 * AudioManager's output or communication devices. It then checks the maps, lists and booleans the
 * module returns, or the event bodies collected in events.
 */
package unnamed

import android.media.AudioDeviceInfo.*
import android.media.AudioManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.shadows.AudioDeviceInfoBuilder

@RunWith(RobolectricTestRunner::class)
class AudioRouteModuleTest {
  private val app = RuntimeEnvironment.getApplication()
  private val audio = Shadows.shadowOf(app.getSystemService(AudioManager::class.java))
  private val events = mutableListOf<Map<*, *>>()
  /**
   * The context and the event sink are assigned before definition() runs. That way the module sees
   * the shadowed application, and every event body it sends is appended to events for later
   * assertions.
   */
  private val js = AudioRouteModule().run {
    appContext.reactContext = app
    sendEvent = { _, body -> events += body }
    definition()
  }

  private fun device(type: Int) = AudioDeviceInfoBuilder.newBuilder().setType(type).build()
  private fun route() = js.call("getRoute") as Map<*, *>

  @Test fun routeAndDevices() {
    audio.setOutputDevices(listOf(device(TYPE_BUILTIN_SPEAKER)))
    assertEquals("speaker", route()["output"])
    audio.setOutputDevices(listOf(device(TYPE_USB_HEADSET)))
    assertEquals("headphones", route()["output"])
    assertEquals(listOf(mapOf("id" to 0, "type" to 22, "product" to "robolectric")), js.call("getOutputs"))
    assertEquals(listOf<Any>(), js.call("getInputs"))
  }

  @Test fun session() {
    val session = js.call("configureWebRTC", "3", true) as Map<*, *>
    assertEquals(listOf("3", true, "", "", "", 0, false), session.values.toList())
    assertEquals(session, js.call("getSession"))
    js.call("setVoiceProcessing", false)
    assertEquals(listOf("0", true), (js.call("getSession") as Map<*, *>).values.take(2))
  }

  @Test fun selection() {
    audio.setAvailableCommunicationDevices(listOf(device(TYPE_BUILTIN_EARPIECE), device(TYPE_WIRED_HEADSET)))
    assertEquals(false, js.call("setOutput", "8"))
    assertEquals(false, js.call("selectOutput", 1))
    assertEquals(true, js.call("setOutput", "3"))
    assertEquals("robolectric", (js.call("getSession") as Map<*, *>)["communicationDevice"])
  }

  /**
   * The event from adding the headset arrives while observing. Removing it after stopObserving
   * must send nothing, so the last recorded body still reports headphones.
   */
  @Test fun routeChangesOnlyWhileObserved() {
    val headset = device(TYPE_WIRED_HEADSET)
    js.call("startObserving")
    audio.addOutputDevice(headset, true)
    js.call("stopObserving")
    audio.removeOutputDevice(headset, true)
    assertEquals("headphones", events.last()["output"])
  }
}
