/*
 * HOST PART for the phone app under Robolectric, which stands in for the device: it starts the
 * Capacitor bridge activity (with the WebView package that the bridge checks for), calls the
 * plugins the way the web layer does, through the bridge's androidBridge interface, and reads the
 * answers that the bridge sends back to the page. It also answers the screens the plugins open
 * (the Health Connect permission screen, the document picker) as the user would.
 */
package app.evnolin.fitlog.host

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import app.evnolin.fitlog.MainActivity
import com.getcapacitor.MessageHandler
import java.io.File
import java.io.FileOutputStream
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowWebView

class PhoneHost : AutoCloseable {
    val controller: ActivityController<MainActivity>
    val activity: MainActivity get() = controller.get()
    private val answers = mutableListOf<JSONObject>()
    private var lastScript: String? = null
    private var lastCallbackId = 0
    private var answeredPermissionRequest: ShadowActivity.PermissionsRequest? = null

    init {
        ShadowWebView.setCurrentWebViewPackage(
            PackageInfo().apply {
                packageName = "com.google.android.webview"
                versionName = "130.0.0.0"
            },
        )
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    /** The plugins that the bridge loaded, by the names the web layer calls them. */
    val pluginNames: List<String>
        get() = PLUGIN_IDS.filter { activity.bridge.getPlugin(it) != null }

    /** Sends one call as the page's Capacitor runtime does; returns its callback id. */
    fun post(pluginId: String, methodName: String, options: JSONObject = JSONObject()): String {
        val callbackId = "c${++lastCallbackId}"
        val handler = shadowOf(activity.bridge.webView).getJavascriptInterface("androidBridge") as MessageHandler
        handler.postMessage(
            JSONObject().put("type", "message").put("callbackId", callbackId).put("pluginId", pluginId)
                .put("methodName", methodName).put("options", options).toString(),
        )
        return callbackId
    }

    /** Runs the main looper until the page receives an answer for callbackId, and returns it. */
    fun answer(callbackId: String, timeoutMs: Long = 10_000): JSONObject {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (true) {
            answers.firstOrNull { it.optString("callbackId") == callbackId }?.let {
                answers.remove(it)
                return it
            }
            check(System.currentTimeMillis() < deadline) { "The bridge did not answer $callbackId" }
            runMainLooperOnce()
        }
    }

    fun call(pluginId: String, methodName: String, options: JSONObject = JSONObject()) =
        answer(post(pluginId, methodName, options))

    /** The user's answer on the permission screen that a plugin opened. */
    fun answerPermissionScreen(grant: Boolean) {
        val request = awaitNotNull { shadowOf(activity).lastRequestedPermission?.takeIf { it !== answeredPermissionRequest } }
        answeredPermissionRequest = request
        if (grant) HealthConnectHost.current().permissions.grantPermissions(request.requestedPermissions.toSet())
        val result = if (grant) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        activity.onRequestPermissionsResult(
            request.requestCode,
            request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { result },
        )
    }

    /**
     * The user's answer on the document picker that a plugin opened: the file to write, which the
     * host's document provider then serves, or null to cancel. Returns the picker's intent.
     */
    fun answerDocumentPicker(file: File?): Intent {
        // Skips the intents that the permission screens left on the started-for-result queue.
        val started = awaitNotNull {
            generateSequence { shadowOf(activity).nextStartedActivityForResult }
                .firstOrNull { it.intent.action != ACTION_REQUEST_PERMISSIONS }
        }
        val data = file?.let { Intent().setData(Uri.fromFile(it)) }
        data?.let { shadowOf(activity.contentResolver).registerOutputStreamSupplier(it.data) { FileOutputStream(file) } }
        shadowOf(activity).receiveResult(started.intent, if (data != null) Activity.RESULT_OK else Activity.RESULT_CANCELED, data)
        return started.intent
    }

    private fun <T : Any> awaitNotNull(read: () -> T?): T {
        val deadline = System.currentTimeMillis() + 10_000
        while (true) {
            read()?.let { return it }
            check(System.currentTimeMillis() < deadline) { "Nothing was opened" }
            runMainLooperOnce()
        }
    }

    private fun runMainLooperOnce() {
        val looper = shadowOf(Looper.getMainLooper())
        if (looper.isIdle) {
            Thread.sleep(5)
            return
        }
        looper.runOneTask()
        val script = shadowOf(activity.bridge.webView).lastEvaluatedJavascript
        if (script != null && script !== lastScript) {
            lastScript = script
            if (script.startsWith(PREFIX)) answers += JSONObject(script.removePrefix(PREFIX).removeSuffix(")"))
        }
    }

    override fun close() {
        controller.pause().stop().destroy()
    }

    companion object {
        val PLUGIN_IDS = listOf("FitlogHealthConnect", "FitlogWear")
        private const val PREFIX = "window.Capacitor.fromNative("
        private const val ACTION_REQUEST_PERMISSIONS = "android.content.pm.action.REQUEST_PERMISSIONS"
    }
}
