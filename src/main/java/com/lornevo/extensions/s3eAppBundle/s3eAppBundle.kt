/*
 * Bridges native code to on-demand feature-module installs through the Play split-install API,
 * turning its session events into calls on three native callbacks. s3eAppBundleInit must run
 * before the load, cancel and remove methods, because it creates the lateinit manager and
 * registers the state listener. s3eAppBundleLoadModule either reports an already installed module
 * at once or starts an install session and arms a watchdog timer. The listener then sends each
 * status to a handler that re-arms or stops that timer and reports progress, installing, success
 * or failure to native code. The session map, currentModuleName and the single timeout runnable
 * are shared by every path, and the timeout cancels the current module's session and reports a
 * network error.
 */
package com.lornevo.extensions.s3eAppBundle

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.util.Log
import com.lornevo.viewer.ActivityListener
import com.lornevo.viewer.ActivityListenerManager
import com.google.android.play.core.ktx.bytesDownloaded
import com.google.android.play.core.ktx.errorCode
import com.google.android.play.core.ktx.languages
import com.google.android.play.core.ktx.moduleNames
import com.google.android.play.core.ktx.status
import com.google.android.play.core.ktx.totalBytesToDownload
import com.google.android.play.core.splitcompat.SplitCompat
import com.google.android.play.core.splitinstall.SplitInstallException
import com.google.android.play.core.splitinstall.SplitInstallManager
import com.google.android.play.core.splitinstall.SplitInstallManagerFactory
import com.google.android.play.core.splitinstall.SplitInstallRequest
import com.google.android.play.core.splitinstall.SplitInstallSessionState
import com.google.android.play.core.splitinstall.SplitInstallStateUpdatedListener
import com.google.android.play.core.splitinstall.model.SplitInstallErrorCode
import com.google.android.play.core.splitinstall.model.SplitInstallSessionStatus
import com.cytelor.marmalade.LoaderAPI
import org.libsdl.app.SDL

class s3eAppBundle: ActivityListener() {
    /**
     * Stores this object in sInstance, then installs SplitCompat on the application context so
     * that code and resources from modules installed later become reachable.
     */
    override fun onActivityCreate(savedInstanceState: Bundle?) {
        log("onActivityCreate ")
        sInstance = this

        val applicationContext = LoaderAPI.getActivity().applicationContext

        SplitCompat.install(applicationContext)

        // Also update other context
        SDL.setContext(applicationContext)
    }

    override fun onActivityResume() {
    }

    override fun onActivityPause() {
    }

    /**
     * The check is needed because manager is only assigned by s3eAppBundleInit, and reading an
     * unassigned lateinit property would throw.
     */
    override fun onActivityWillDestroy() {
        if (::manager.isInitialized) {
            manager.unregisterListener(listener)
        }
    }

    /**
     * Only results for REQUEST_INSTALL, the confirmation dialog, are handled. A cancel is reported
     * to native code and consumed with true. Any other result code re-arms the download watchdog
     * while the session goes on, and still returns false.
     */
    override fun handleActivityResult(
            requestCode: Int,
            resultCode: Int,
            data: Intent?
    ): Boolean {
        if (requestCode == REQUEST_INSTALL) {
            log("handleActivityResult resultCode:$resultCode")
            if (resultCode == Activity.RESULT_CANCELED) {
                onUserConfirmationCanceled()
                return true
            } else {
                startTimer(downloadingTimeoutMS)
            }
        }

        return false
    }

    /**
     * Logs the names of the top-level asset entries; a null listing is treated as empty.
     */
    private fun showAssets(from: String) {
        log( "show assets from $from")

        val assetFiles = SDL.getContext().assets.list("")
        for (file in assetFiles.orEmpty()) {
            log("asset: $file")
        }
    }

    /**
     * The isInitialized guard keeps repeated calls from creating a second manager or registering
     * the state listener twice.
     */
    fun s3eAppBundleInit() {
        log("s3eAppBundleInit")

        if (!::manager.isInitialized) {
            // Creates instance of the manager.
            manager = SplitInstallManagerFactory.create(LoaderAPI.getActivity())
            // Before starting an installation, register a state listener to ensure your app properly
            // responds to state changes.
            manager.registerListener(listener)
        }

        ActivityListenerManager.activityListenerManager().registerListener(this)
    }

    /**
     * Requires s3eAppBundleInit first. An installed module goes straight to onInstalled with no
     * session or timer; otherwise one install session is requested.
     */
    fun s3eAppBundleLoadModule(moduleName: String) {
        log("s3eAppBundleLoadModule module: $moduleName")

        if (manager.installedModules.contains(moduleName)) {
            onInstalled(moduleName)
            return
        }

        val request = SplitInstallRequest
                .newBuilder()
                .addModule(moduleName)
                .build()

        log("Start loading module: $moduleName")

        // The timeout runnable and the user-cancel path both report against this name, so it must
        // be set before the install starts.
        currentModuleName = moduleName

        // Armed before startInstall so a request that never answers still ends in a timeout
        // failure.
        startTimer(connectionTimeoutMS)

        manager.startInstall(request)
                .addOnSuccessListener { sessionId ->
                    moduleSessions[moduleName] = sessionId

                    log("addOnSuccessListener: $moduleName")
                    restartTimer(connectionTimeoutMS)
                }
                .addOnFailureListener { exception ->
                    //Exception local map:
                    //-1 = Session limit exceeded
                    //-2 = Requested module unavailable
                    //-3 = Invalid request
                    //-4 = Session information not found
                    //-5 = API not available
                    //-6 = Network error
                    //-7 = Access denied
                    //-9 = Service died

                    val code = (exception as SplitInstallException).errorCode
                    log("addOnFailureListener: $moduleName error code $code")
                    onFailed(moduleName, code)
                    stopTimer()
                }
    }

    /**
     * Cancels only when a non-zero session id is recorded for the module, which happens only after
     * startInstall succeeded and before a cancel, install or failure removes it.
     */
    fun s3eAppBundleCancelLoadModule(moduleName: String) {
        log("s3eAppBundleCancelLoadModule: $moduleName")
        if (moduleSessions.get(moduleName) != null && moduleSessions.get(moduleName) != 0) {
            manager.cancelInstall(moduleSessions.get(moduleName)!!)
            return
        }
        log("s3eAppBundleLoadModule active session for module: $moduleName is not found")
    }

    fun s3eAppBundleRemoveModule(moduleName: String) {
        log("s3eAppBundleRemoveModule: $moduleName")
        // Deferred removal: the module is only scheduled for uninstall, and no native callback is
        // sent.
        manager.deferredUninstall(listOf(moduleName))
    }

    private lateinit var manager: SplitInstallManager

    /**
     * Created with no Looper argument, so it binds to the Looper of the thread that builds this
     * object, and timeoutRunnable runs there.
     */
    private val timeoutHandler = Handler()

    /**
     * Watchdog lengths: connection before any bytes arrive, downloading while bytes flow, and a
     * longer extracting window once progress passes 0.98.
     */
    private val connectionTimeoutMS: Long = 20000
    private val downloadingTimeoutMS: Long = 20000
    private val extractingTimeoutMS: Long = 120000

    private var currentModuleName: String = ""
    /**
     * Maps module name to install session id; entries are removed on cancel, install or failure.
     */
    private val moduleSessions = mutableMapOf<String, Int>()

    /**
     * Only one instance exists, so at most one timeout is pending at a time and it always concerns
     * currentModuleName.
     */
    private val timeoutRunnable: Runnable = object : Runnable {
        override fun run() {
            log("timeout was triggered, so send fail")
            s3eAppBundleCancelLoadModule(currentModuleName)
            // onFailed reports a network error as SPLIT_REQUEST_RESULT_NETERROR.
            onFailed(currentModuleName, SplitInstallErrorCode.NETWORK_ERROR)
        }
    }

    private fun startTimer(millis: Long) {
        log("startTimer for $millis ms")
        // postDelayed does not drop an earlier posting of the same runnable; restartTimer removes
        // it first.
        timeoutHandler.postDelayed(timeoutRunnable, millis)
    }

    private fun stopTimer() {
        log("stopTimer")
        timeoutHandler.removeCallbacks(timeoutRunnable)
    }

    private fun restartTimer(millis: Long) {
        stopTimer()
        startTimer(millis)
    }

    private fun log(msg: String) {
        Log.i("s3eAppBundle", msg)
    }

    /**
     * Returns the last name in the session's module list, or "empty" when the list is empty; for
     * ["a", "b"] it returns "b".
     */
    private fun moduleName(state: SplitInstallSessionState): String {
        var module = "empty"
        if (state.moduleNames.size > 0) {
            module = state.moduleNames.get(state.moduleNames.size - 1)
        }
        return module
    }

    /**
     * Request code that ties the confirmation dialog's result to handleActivityResult.
     */
    private val REQUEST_INSTALL = 45000
    private fun onRequiresUserConfirmation(state: SplitInstallSessionState) {
        val module = moduleName(state)
        log("module ${module} REQUIRES_USER_CONFIRMATION")

        // The timer is stopped while the dialog waits on the user; handleActivityResult re-arms it
        // once a result other than cancel comes back.
        stopTimer()

        manager.startConfirmationDialogForResult(state, LoaderAPI.getActivity(), REQUEST_INSTALL)
    }



    private fun onUserConfirmationCanceled() {
        val module = currentModuleName
        log("user canceled loading module $module")

        stopTimer()

        native_onResponseCallback(
            module,
            SPLIT_REQUEST_RESULT_USER_CANCELED,
            "user confirm canceled"
        )
    }

    /**
     * Language-only sessions and sessions with no module names are ignored. Each other status goes
     * to one handler, and any status not listed does nothing.
     */
    private val listener = SplitInstallStateUpdatedListener { state ->
        log("listener new status: ${state.status}")

        if (state.languages.isNotEmpty() || state.moduleNames.size == 0) {
            return@SplitInstallStateUpdatedListener
        }

        when (state.status) {
            SplitInstallSessionStatus.UNKNOWN -> {onUnknown(state)}
            SplitInstallSessionStatus.PENDING -> {onPending(state)}
            SplitInstallSessionStatus.CANCELED -> {onCanceled(state)}
            SplitInstallSessionStatus.CANCELING -> {onCanceling(state)}
            SplitInstallSessionStatus.DOWNLOADING -> {onDownloading(state)}
            SplitInstallSessionStatus.FAILED -> {onFailed(moduleName(state), state.errorCode)}
            SplitInstallSessionStatus.INSTALLED -> {onInstalled(moduleName(state))}
            SplitInstallSessionStatus.INSTALLING -> {onInstalling(state)}
            SplitInstallSessionStatus.REQUIRES_USER_CONFIRMATION -> { onRequiresUserConfirmation(state) }
            else -> {

            }
        }
    }

    private fun onDownloading(state: SplitInstallSessionState) {
        val module: String = moduleName(state)
        // For 99 of 100 bytes, progress is 0.99, which is above 0.98, so the 120000 ms extracting
        // timeout is used. With 0 bytes the first branch applies whatever the total is.
        val progress: Float = state.bytesDownloaded.toInt() * 1.0f / state.totalBytesToDownload.toInt()
        log("onDownloading ${module} ${progress * 100}% (${state.bytesDownloaded.toInt()}/${state.totalBytesToDownload.toInt()})")

        if (state.bytesDownloaded.toInt() == 0) {
            restartTimer(connectionTimeoutMS)
        } else {
            if (progress > 0.98) {
                restartTimer(extractingTimeoutMS)
            } else {
                restartTimer(downloadingTimeoutMS)
            }
        }

        // Native code gets the total first, then the bytes downloaded, matching the parameter
        // order of the external declaration.
        native_onDownloadUpdate(module, state.totalBytesToDownload.toInt(), state.bytesDownloaded.toInt())
    }

    private fun onInstalling(state: SplitInstallSessionState) {
        val module: String = moduleName(state)
        log("onInstalling ${module}")

        // No timer covers installing; the INSTALLED or FAILED status ends the session.
        stopTimer()

        native_onResponseCallback(
                module,
                SPLIT_REQUEST_RESULT_INSTALLING,
                "installing"
        )
    }

    private fun onCanceling(state: SplitInstallSessionState) {
        val module: String = moduleName(state)
        log("onCanceling ${module}")

        stopTimer()
    }

    private fun onCanceled(state: SplitInstallSessionState) {
        val module: String = moduleName(state)
        log("onCanceled ${module}")

        // Canceling only stops the timer, and the session entry is dropped here once the cancel is
        // final.
        stopTimer()

        moduleSessions.remove(module)
    }

    private fun onPending(state: SplitInstallSessionState) {
        val module: String = moduleName(state)
        log("onPending ${module}")

        // Pending and unknown states only stop the watchdog, so no timeout fires while the session
        // stays in them.
        stopTimer()
    }

    private fun onUnknown(state: SplitInstallSessionState) {
        val module: String = moduleName(state)
        log("onUnknown ${module}")

        stopTimer()
    }

    /**
     * Reached from the listener or straight from s3eAppBundleLoadModule when the module is already
     * present.
     */
    private fun onInstalled(module: String) {
        log("onSuccessfulLoad ${module}")

        stopTimer()

        moduleSessions.remove(module)
        native_onDownloadCompleteCallback(module)
    }

    /**
     * Maps the code to a native result status and a label. INSUFFICIENT_STORAGE and INTERNAL_ERROR
     * give the storage status, NETWORK_ERROR gives the network status, and every other code,
     * listed or not, gives the generic error. An unlisted code keeps the label "unknown".
     */
    private fun onFailed(module: String, errorCode: Int) {
        var status = SPLIT_REQUEST_RESULT_ERROR
        var errorMessage = "unknown"
        when (errorCode) {
            SplitInstallErrorCode.ACCESS_DENIED                      -> { status = SPLIT_REQUEST_RESULT_ERROR;         errorMessage = "ACCESS_DENIED" }
            SplitInstallErrorCode.ACTIVE_SESSIONS_LIMIT_EXCEEDED     -> { status = SPLIT_REQUEST_RESULT_ERROR;         errorMessage = "ACTIVE_SESSIONS_LIMIT_EXCEEDED" }
            SplitInstallErrorCode.API_NOT_AVAILABLE                  -> { status = SPLIT_REQUEST_RESULT_ERROR;         errorMessage = "API_NOT_AVAILABLE" }
            SplitInstallErrorCode.INCOMPATIBLE_WITH_EXISTING_SESSION -> { status = SPLIT_REQUEST_RESULT_ERROR;         errorMessage = "INCOMPATIBLE_WITH_EXISTING_SESSION" }
            SplitInstallErrorCode.INSUFFICIENT_STORAGE               -> { status = SPLIT_REQUEST_RESULT_STORAGE;       errorMessage = "INSUFFICIENT_STORAGE" }
            // internal error is reported as a storage problem
            SplitInstallErrorCode.INTERNAL_ERROR                     -> { status = SPLIT_REQUEST_RESULT_STORAGE;       errorMessage = "INTERNAL_ERROR_TO_INSUFFICIENT_STORAGE" }
            SplitInstallErrorCode.INVALID_REQUEST                    -> { status = SPLIT_REQUEST_RESULT_ERROR;         errorMessage = "INVALID_REQUEST" }
            SplitInstallErrorCode.MODULE_UNAVAILABLE                 -> { status = SPLIT_REQUEST_RESULT_ERROR;         errorMessage = "MODULE_UNAVAILABLE" }
            SplitInstallErrorCode.NETWORK_ERROR                      -> { status = SPLIT_REQUEST_RESULT_NETERROR;      errorMessage = "NETWORK_ERROR" }
            SplitInstallErrorCode.NO_ERROR                           -> { status = SPLIT_REQUEST_RESULT_ERROR;         errorMessage = "NO_ERROR" }
            SplitInstallErrorCode.SERVICE_DIED                       -> { status = SPLIT_REQUEST_RESULT_ERROR;         errorMessage = "SERVICE_DIED" }
            SplitInstallErrorCode.SESSION_NOT_FOUND                  -> { status = SPLIT_REQUEST_RESULT_ERROR;         errorMessage = "SESSION_NOT_FOUND" }
            SplitInstallErrorCode.SPLITCOMPAT_COPY_ERROR             -> { status = SPLIT_REQUEST_RESULT_ERROR;         errorMessage = "SPLITCOMPAT_COPY_ERROR" }
            SplitInstallErrorCode.SPLITCOMPAT_EMULATION_ERROR        -> { status = SPLIT_REQUEST_RESULT_ERROR;         errorMessage = "SPLITCOMPAT_EMULATION_ERROR" }
            SplitInstallErrorCode.SPLITCOMPAT_VERIFICATION_ERROR     -> { status = SPLIT_REQUEST_RESULT_ERROR;         errorMessage = "SPLITCOMPAT_VERIFICATION_ERROR" }
        }

        log("onFailed $module with error code: $errorCode($errorMessage)")

        stopTimer()

        moduleSessions.remove(module)

        native_onResponseCallback(module, status, errorMessage)
    }

    /**
     * Native callbacks: progress with total then current bytes, completion, and a status with its
     * label.
     */
    external fun native_onDownloadUpdate(moduleName: String, totalBytes: Int, currentBytes: Int)
    external fun native_onDownloadCompleteCallback(moduleName: String)
    external fun native_onResponseCallback(moduleName: String, respCode: Int, respCodeStr: String)

    companion object {
        // Result codes passed as respCode to native_onResponseCallback.
        private const val SPLIT_REQUEST_RESULT_ERROR = 1
        private const val SPLIT_REQUEST_RESULT_NETERROR = 2
        private const val SPLIT_REQUEST_RESULT_STORAGE = 3
        private const val SPLIT_REQUEST_RESULT_USER_CANCELED = 4
        private const val SPLIT_REQUEST_RESULT_INSTALLING = 5

        // Assigned in onActivityCreate; reading it earlier throws. @JvmStatic exposes it as a
        // static field for Java and native callers.
        @JvmStatic
        lateinit var sInstance: s3eAppBundle
    }

}
