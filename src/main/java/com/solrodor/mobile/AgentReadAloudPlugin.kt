/*
 * Bridges a Flutter method channel to Android's system text-to-speech engine. Dart calls configure
 * to create the engine and pick a language, speak to start an utterance and stop to halt it. The
 * engine starts asynchronously, so configure results wait in a queue until its init callback
 * answers them. Utterance progress returns to Dart as completed, error or cancelled calls carrying
 * the utterance id, and the disposed flag set by dispose silences later init callbacks and events.
 */
package com.solrodor.mobile

import android.media.AudioAttributes
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.Locale

internal class AgentReadAloudPlugin(
  private val activity: FlutterActivity,
  engine: FlutterEngine,
) : MethodChannel.MethodCallHandler {
  /**
   * Dart code must open a channel with this exact name for its calls to reach this handler.
   */
  private val channel = MethodChannel(
    engine.dartExecutor.binaryMessenger,
    "com.solrodor.mobile/agent_read_aloud",
  )
  private var textToSpeech: TextToSpeech? = null
  private var ready = false
  /**
   * Set while the engine's async init is running, so repeated configure calls don't build a second
   * engine.
   */
  private var initializing = false
  /**
   * Stays true once init fails, so later configure calls fail at once rather than retrying.
   */
  private var initializationFailed = false
  private var languageTag = "zh-CN"
  /**
   * Results of configure calls made before init finished; the init callback or dispose answers
   * each one.
   */
  private val pendingConfigureResults = mutableListOf<MethodChannel.Result>()

  private var disposed = false

  init {
    channel.setMethodCallHandler(this)
  }

  override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
    when (call.method) {
      "configure" -> configure(call.argument("language"), result)
      "speak" -> speak(call.argument("text"), call.argument("utterance_id"), result)
      "stop" -> {
        textToSpeech?.stop()
        result.success(null)
      }
      else -> result.notImplemented()
    }
  }

  private fun configure(language: String?, result: MethodChannel.Result) {
    if (!language.isNullOrBlank()) {
      // A null or blank language keeps the previous tag, which starts as zh-CN.
      languageTag = language
    }
    ensureInitialized()
    if (ready && configureLanguage()) {
      result.success(null)
    } else if (ready || initializationFailed) {
      result.error("tts_unavailable", "System text-to-speech is unavailable.", null)
    } else {
      // Init is still pending, so the init callback answers this result later.
      pendingConfigureResults.add(result)
    }
  }

  private fun configureEngine() {
    textToSpeech?.setSpeechRate(1.0f)
    textToSpeech?.setPitch(1.0f)
    textToSpeech?.setAudioAttributes(
      AudioAttributes.Builder()
        .setUsage(AudioAttributes.USAGE_ASSISTANCE_ACCESSIBILITY)
        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
        .build()
    )
    textToSpeech?.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
      override fun onStart(utteranceId: String?) = Unit

      override fun onDone(utteranceId: String?) = emit("completed", utteranceId)

      @Deprecated("Deprecated in the platform interface.")
      override fun onError(utteranceId: String?) = emit("error", utteranceId, "System text-to-speech failed.")

      override fun onStop(utteranceId: String?, interrupted: Boolean) = emit("cancelled", utteranceId)
    })
  }

  /**
   * Tries the requested tag, then the device default; if the tag is unsupported but the default
   * works, this returns true with the default locale active.
   */
  private fun configureLanguage(): Boolean {
    val engine = textToSpeech ?: return false
    val requestedResult = engine.setLanguage(Locale.forLanguageTag(languageTag))
    if (requestedResult != TextToSpeech.LANG_MISSING_DATA && requestedResult != TextToSpeech.LANG_NOT_SUPPORTED) {
      return true
    }
    val fallbackResult = engine.setLanguage(Locale.getDefault())
    return fallbackResult != TextToSpeech.LANG_MISSING_DATA && fallbackResult != TextToSpeech.LANG_NOT_SUPPORTED
  }

  private fun emit(event: String, utteranceId: String?, message: String? = null) {
    if (disposed) return
    // Flutter channel calls must run on the main thread, so the event is posted there.
    activity.runOnUiThread(AgentDispatchRunnable(this, event, utteranceId, message, 0))
  }

  private fun ensureInitialized() {
    if (disposed || ready || initializationFailed || initializing) return
    initializing = true
    textToSpeech = TextToSpeech(activity.applicationContext) { status ->
      activity.runOnUiThread {
        initializing = false
        if (disposed) return@runOnUiThread
        // Any status other than SUCCESS marks init as failed for good.
        ready = status == TextToSpeech.SUCCESS
        initializationFailed = !ready
        if (ready) configureEngine()
        // The queue is copied and cleared before any result is answered.
        val results = pendingConfigureResults.toList()
        pendingConfigureResults.clear()
        results.forEach { pending ->
          if (ready && configureLanguage()) {
            pending.success(null)
          } else {
            pending.error("tts_unavailable", "System text-to-speech is unavailable.", null)
          }
        }
      }
    }
  }

  private fun speak(text: String?, utteranceId: String?, result: MethodChannel.Result) {
    if (!ready || text.isNullOrBlank() || utteranceId.isNullOrBlank()) {
      result.error("invalid_speech", "Speech text or engine is unavailable.", null)
      return
    }
    // QUEUE_FLUSH drops any utterance already playing or queued; Dart gets true only when the
    // engine accepted the request.
    val speakResult = textToSpeech?.speak(text, TextToSpeech.QUEUE_FLUSH, null, utteranceId)
    result.success(speakResult == TextToSpeech.SUCCESS)
  }

  fun dispose() {
    disposed = true
    initializing = false
    channel.setMethodCallHandler(null)
    // Pending configure calls are failed here because the init callback returns early once
    // disposed.
    pendingConfigureResults.forEach { it.error("disposed", "Text-to-speech was disposed.", null) }
    pendingConfigureResults.clear()
    textToSpeech?.stop()
    textToSpeech?.shutdown()
    textToSpeech = null
  }

  companion object {
    /**
     * Runs on the main thread. disposed is checked again because dispose may run before the posted
     * block; a null utterance id is sent as an empty string.
     */
    @JvmStatic
    fun invokeEmit(plugin: AgentReadAloudPlugin, event: String, utteranceId: String?, message: String?) {
      if (!plugin.disposed) {
        plugin.channel.invokeMethod(
          event,
          mapOf("utterance_id" to (utteranceId ?: ""), "message" to message),
        )
      }
    }
  }
}
