package com.allalia.mobile.app

import android.content.Context
import android.os.Build
import com.allalia.mobile.CamouflageConfig
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

object LocalDesyncEngine {
    private const val DEFAULT_HOST = "127.0.0.1"
    private const val DEFAULT_PORT = 10808
    private const val READY_ATTEMPTS = 20
    private const val READY_DELAY_MS = 100L

    private val DEFAULT_BYEDPI_ARGS = listOf("--auto=torst", "--timeout", "3", "--tlsrec", "1+s")

    private val processRef = AtomicReference<Process?>(null)
    private val configuredArgsRef = AtomicReference(DEFAULT_BYEDPI_ARGS)
    private val activeArgsRef = AtomicReference<List<String>?>(null)

    @Volatile private var appContext: Context? = null

    fun init(context: Context) {
        appContext = context.applicationContext
    }

    fun configureByeDpiArgs(args: List<String>?) {
        // Blank entries are dropped, and a null or emptied list falls back to the defaults.
        val next = args?.filter { it.isNotBlank() }?.takeIf { it.isNotEmpty() } ?: DEFAULT_BYEDPI_ARGS
        val previous = configuredArgsRef.getAndSet(next)
        // Lists compare by content, so only a real change stops the running proxy; the next
        // socksProxyFor call restarts it with the new arguments.
        if (previous != next) {
            MobileDiagnosticLog.info("desync_byedpi_config args=${next.joinToString(" ")}")
            stop()
        }
    }

    fun socksProxyFor(camouflage: CamouflageConfig): InetSocketAddress? {
        val desync = camouflage.desync
        if (desync.mode == "off") return null
        val host = desync.localHost?.takeIf { it.isNotBlank() } ?: DEFAULT_HOST
        val port = desync.localPort?.takeIf { it > 0 } ?: DEFAULT_PORT
        // "byedpi" fails closed by throwing, while "auto" falls back to a direct connection by
        // returning null.
        if (desync.mode == "byedpi" || desync.mode == "auto") {
            val enabled = ensureByeDpiRunning(host, port)
            if (enabled) {
                MobileDiagnosticLog.info("desync_byedpi_enabled mode=${desync.mode} proxy=$host:$port")
                return InetSocketAddress(host, port)
            }
            if (desync.mode == "byedpi") {
                MobileDiagnosticLog.warn("desync_byedpi_unavailable_fail_closed")
                throw IllegalStateException("ByeDPI strategy requested, but the local desync proxy is unavailable.")
            }
            MobileDiagnosticLog.info("desync_auto_unavailable_continue_direct")
            return null
        }
        // Other modes use a proxy only when host and port were both given explicitly; the defaults
        // alone never enable one.
        if (desync.localHost == null || desync.localPort == null) {
            MobileDiagnosticLog.info("desync_no_local_proxy mode=${desync.mode}")
            return null
        }
        MobileDiagnosticLog.info("desync_proxy_enabled mode=${desync.mode} proxy=$host:$port")
        return InetSocketAddress(host, port)
    }

    fun isByeDpiActive(): Boolean {
        val process = processRef.get() ?: return false
        return process.isAlive && activeArgsRef.get() != null
    }

    fun stop() {
        // Cleared first so isByeDpiActive reports false while the process is still shutting down.
        activeArgsRef.set(null)
        val process = processRef.getAndSet(null) ?: return
        MobileDiagnosticLog.info("desync_byedpi_stop")
        runCatching { process.destroy() }
        runCatching {
            // Allows one second after a normal destroy before killing forcibly.
            if (!process.waitFor(1, TimeUnit.SECONDS)) {
                process.destroyForcibly()
            }
        }
    }

    private fun ensureByeDpiRunning(host: String, port: Int): Boolean {
        val args = configuredArgsRef.get()
        val current = processRef.get()
        // Reuse requires a live process, the same arguments and a port that accepts connections.
        if (current != null && current.isAlive && activeArgsRef.get() == args && isPortReady(host, port)) {
            return true
        }
        // The old process is destroyed without waiting for it to exit.
        processRef.getAndSet(null)?.let { stale -> runCatching { stale.destroy() } }
        activeArgsRef.set(null)

        val context = appContext ?: run {
            MobileDiagnosticLog.warn("desync_byedpi_not_initialized")
            return false
        }
        // A binary in the native library directory is preferred over one extracted from assets.
        val binary = installedBinary(context) ?: extractBinary(context) ?: run {
            MobileDiagnosticLog.warn("desync_byedpi_binary_missing abis=${Build.SUPPORTED_ABIS.joinToString(",")}")
            return false
        }
        val command = buildList {
            add(binary.absolutePath)
            add("--ip")
            add(host)
            add("--port")
            add(port.toString())
            add("--no-udp")
            // Configured arguments come after the fixed listen options.
            addAll(args)
        }
        return try {
            MobileDiagnosticLog.info("desync_byedpi_start ${command.joinToString(" ")}")
            val process = ProcessBuilder(command)
                .redirectErrorStream(true)
                .start()
            // Both references are set before waiting, so stop() can kill the process if the port
            // never opens.
            processRef.set(process)
            activeArgsRef.set(args)
            startLogReader(process)
            // Worst case is 20 attempts of a 250 ms connect plus a 100 ms sleep, about 7 seconds.
            val ready = waitForPort(host, port)
            if (!ready) {
                MobileDiagnosticLog.warn("desync_byedpi_port_not_ready")
                stop()
            }
            ready
        } catch (error: Exception) {
            MobileDiagnosticLog.warn("desync_byedpi_start_failed ${error.message ?: error.javaClass.simpleName}")
            false
        }
    }

    private fun extractBinary(context: Context): File? {
        // Takes the first supported ABI, in the device's preference order, that has a bundled
        // asset.
        val abi = Build.SUPPORTED_ABIS.firstOrNull { assetExists(context, "byedpi/$it/ciadpi") } ?: return null
        val targetDir = File(context.filesDir, "byedpi/$abi").apply { mkdirs() }
        val target = File(targetDir, "ciadpi")
        // A non-empty existing file is reused and not copied again.
        if (!target.exists() || target.length() == 0L) {
            context.assets.open("byedpi/$abi/ciadpi").use { input ->
                FileOutputStream(target).use { output -> input.copyTo(output) }
            }
        }
        // Executable for the owner only; a failure is logged and the file is still returned.
        if (!target.setExecutable(true, true)) {
            MobileDiagnosticLog.warn("desync_byedpi_chmod_failed path=${target.absolutePath}")
        }
        return target
    }

    private fun installedBinary(context: Context): File? {
        val nativeDir = context.applicationInfo.nativeLibraryDir ?: return null
        val target = File(nativeDir, "libciadpi.so")
        if (!target.exists() || target.length() == 0L) return null
        MobileDiagnosticLog.info("desync_byedpi_native_binary path=${target.absolutePath}")
        return target
    }

    private fun assetExists(context: Context, assetPath: String): Boolean {
        return try {
            context.assets.open(assetPath).close()
            true
        } catch (_: IOException) {
            false
        }
    }

    private fun waitForPort(host: String, port: Int): Boolean {
        repeat(READY_ATTEMPTS) {
            if (isPortReady(host, port)) return true
            Thread.sleep(READY_DELAY_MS)
        }
        return false
    }

    private fun isPortReady(host: String, port: Int): Boolean {
        return try {
            Socket().use { socket ->
                socket.connect(InetSocketAddress(InetAddress.getByName(host), port), 250)
            }
            true
        } catch (_: Exception) {
            false
        }
    }

    private fun startLogReader(process: Process) {
        Thread(
            {
                try {
                    // Only the first 200 lines of the proxy's output are forwarded to the diagnostic log.
                    process.inputStream.bufferedReader().useLines { lines ->
                        lines.take(200).forEach { line ->
                            if (line.isNotBlank()) {
                                MobileDiagnosticLog.info("desync_byedpi $line")
                            }
                        }
                    }
                } catch (_: Exception) {
                    // Read errors, such as the stream closing after stop(), end the reader
                    // silently.
                }
            },
            "allalia-byedpi-log",
        ).apply {
            // A daemon thread, so it never keeps the process alive on exit.
            isDaemon = true
            start()
        }
    }
}
