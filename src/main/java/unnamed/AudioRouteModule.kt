/*
 * Defines an Expo module that reports the device's audio outputs, inputs and session state to JS,
 * and lets JS pick a communication device or change the audio mode. Each query reads the
 * AudioManager fresh through the audioManager getter. Route changes reach JS as onRouteChange
 * events only while JS is observing, because the device callback is registered in OnStartObserving
 * and removed in OnStopObserving. Every device selection goes through selectDevice, which needs
 * Android 12 or later.
 */
package unnamed

import android.content.Context
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build

import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

/**
 * Exposes the current audio route and audio session state of the
 * device's AudioManager to JS.
 *
 * Output is reported as "headphones" when a wired, bluetooth or USB
 * headset is among the output devices, else as "speaker".
 */
class AudioRouteModule : Module() {

  override fun definition() = ModuleDefinition {
    Name("RcAudioRoute")

    Events("onRouteChange")

    fun getRouteInfo(): Map<String, Any> {
      val outputs = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
      val outputTypes = outputs.map { it.type }
      // TYPE_USB_DEVICE is counted as well, so any USB audio output makes the route report
      // "headphones".
      val hasHeadset = outputTypes.any {
        it in setOf(
          AudioDeviceInfo.TYPE_WIRED_HEADPHONES,
          AudioDeviceInfo.TYPE_WIRED_HEADSET,
          AudioDeviceInfo.TYPE_BLUETOOTH_A2DP,
          AudioDeviceInfo.TYPE_BLUETOOTH_SCO,
          AudioDeviceInfo.TYPE_USB_HEADSET,
          AudioDeviceInfo.TYPE_USB_DEVICE
        )
      }

      val inputs = audioManager.getDevices(AudioManager.GET_DEVICES_INPUTS)
      val outputNames = outputs.map { it.productName.toString() }
      val inputNames = inputs.map { it.productName.toString() }

      // The outputs and outputNames lists are index-aligned, as are inputs and inputNames, so
      // entry i of each pair describes the same device; types are numeric codes in string form.
      return mapOf(
        "output" to if (hasHeadset) "headphones" else "speaker",
        "outputs" to outputTypes.map { it.toString() },
        "inputs" to inputs.map { it.type.toString() },
        "outputNames" to outputNames,
        "inputNames" to inputNames
      )
    }

    // Only the first matching available communication device is used; the result is false below
    // Android 12 or when nothing matches, otherwise whatever setCommunicationDevice returns.
    fun selectDevice(matches: (AudioDeviceInfo) -> Boolean): Boolean {
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return false
      val device = audioManager.availableCommunicationDevices.firstOrNull(matches) ?: return false
      return audioManager.setCommunicationDevice(device)
    }

    // Session snapshot. The communication device can only be read
    // back on Android 12+; older versions report an empty string.
    fun describeSession(): Map<String, Any> {
      val am = audioManager
      val commDevice = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        am.communicationDevice?.productName?.toString() ?: ""
      } else ""
      return mapOf(
        "mode" to am.mode.toString(),
        "speakerphone" to am.isSpeakerphoneOn,
        "communicationDevice" to commDevice,
        "sampleRate" to (am.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE) ?: ""),
        "framesPerBuffer" to (am.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER) ?: ""),
        "volume" to am.getStreamVolume(AudioManager.STREAM_VOICE_CALL),
        "micMuted" to am.isMicrophoneMute
      )
    }

    Function("getRoute") { getRouteInfo() }
    Function("getSession") { describeSession() }

    Function("getInputs") {
      audioManager.getDevices(AudioManager.GET_DEVICES_INPUTS).map {
        mapOf(
          "id" to it.id,
          "type" to it.type,
          "product" to (it.productName?.toString() ?: "")
        )
      }
    }

    Function("getOutputs") {
      audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS).map {
        mapOf(
          "id" to it.id,
          "type" to it.type,
          "product" to (it.productName?.toString() ?: "")
        )
      }
    }

    AsyncFunction("selectOutput") { id: Int ->
      selectDevice { it.id == id }
    }

    // The type must be the device's numeric type code as a decimal string, the same form getRoute
    // reports.
    AsyncFunction("setInput") { type: String ->
      selectDevice { it.type.toString() == type }
    }

    AsyncFunction("setOutput") { type: String ->
      selectDevice { it.type.toString() == type }
    }

    // A mode string that is not an integer makes toInt throw, so the call fails before the
    // speakerphone flag is set.
    AsyncFunction("configureWebRTC") { mode: String, speakerphone: Boolean ->
      audioManager.mode = mode.toInt()
      audioManager.isSpeakerphoneOn = speakerphone
      describeSession()
    }

    AsyncFunction("setVoiceProcessing") { enabled: Boolean ->
      audioManager.mode = if (enabled) AudioManager.MODE_IN_COMMUNICATION else AudioManager.MODE_NORMAL
    }

    val routeCallback = object : AudioDeviceCallback() {
      override fun onAudioDevicesAdded(added: Array<AudioDeviceInfo>) = sendEvent("onRouteChange", getRouteInfo())
      // Removal reuses the added handler, so both events send a full fresh route snapshot rather
      // than the changed devices.
      override fun onAudioDevicesRemoved(removed: Array<AudioDeviceInfo>) = onAudioDevicesAdded(removed)
    }
    OnStartObserving { audioManager.registerAudioDeviceCallback(routeCallback, null) }
    OnStopObserving { audioManager.unregisterAudioDeviceCallback(routeCallback) }
  }

  /**
   * The reactContext is resolved on every access, and the !! throws if it is null.
   */
  private val audioManager get() = appContext.reactContext!!.getSystemService(Context.AUDIO_SERVICE) as AudioManager
}
