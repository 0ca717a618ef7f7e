/*
 * Multiplexes many logical TCP streams and UDP flows over one relay connection, which is obtained
 * lazily from AndroidRelayTransport.openMuxTransport. Every frame is an 8-byte header (big-endian
 * stream id, then payload length) followed by the payload. Stream id 0 carries newline-separated
 * JSON control messages such as open, opened, close and error. Every other id routes data to a
 * MuxStream or MuxDatagram looked up in two concurrent maps. Opening a flow sends a control
 * message and then blocks on a latch until the reader thread sees the reply, a failure or a
 * timeout. When the transport fails, every registered flow is failed and the next open reconnects.
 */
package com.allalia.mobile.app

import com.allalia.mobile.ImportedConnectionProfile

import java.io.InputStream
import java.io.OutputStream
import java.io.PipedInputStream
import java.io.PipedOutputStream
import java.net.Socket
import java.nio.ByteBuffer
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutionException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

import javax.net.SocketFactory

import org.json.JSONObject

/**
 * Multiplexes TCP streams and UDP flows over a single relay transport.
 */
class AndroidMuxStreamPool(
  private val profile: ImportedConnectionProfile,
  private val entrySessionId: String,
  private val protectSocket: (Socket) -> Unit,
  private val socketFactory: SocketFactory? = null,
  private val onTransportFailure: (String) -> Unit = {},
  private val diagnosticTimeoutMs: Int? = null
) {
  // The live relay connection, or null before the first connect and after invalidation. It is read
  // without the lock on the fast path and replaced only under connectLock.
  @Volatile
  private var transport: StreamConnection? = null

  // In-flight connect shared by concurrent callers, so only one thread dials while the others wait
  // on the same future.
  @Volatile
  private var connectAttempt: CompletableFuture<StreamConnection>? = null

  // Failure message of the last failed connect. Within CONNECT_FAILURE_COOLDOWN_MS of
  // lastConnectFailureAt, ensureConnected rethrows this message instead of dialing again.
  @Volatile
  private var lastConnectFailure: String? = null

  @Volatile
  private var lastConnectFailureAt: Long = 0L
  // Runs each transport's readLoop; being single-threaded, at most one read loop runs at a time.
  private val readerExecutor: ExecutorService = Executors.newSingleThreadExecutor()
  // Runs one pumpInbound task per MuxStream for the stream's lifetime.
  private val streamExecutor: ExecutorService = Executors.newCachedThreadPool()
  private val streams = ConcurrentHashMap<Int, MuxStream>()
  private val datagrams = ConcurrentHashMap<Int, MuxDatagram>()
  // Ids start at 1 and are shared by TCP and UDP flows, which leaves 0 for control frames. The
  // counter keeps counting across reconnects.
  private val sidCounter = AtomicInteger(0)
  private val closed = AtomicBoolean(false)
  private val connectLock = Any()

  // Retries only MuxTransportStalledException (a write failure or open timeout, each of which has
  // already recycled the transport). It tries three times, or once when a diagnostic timeout is
  // set. Any other exception, including a remote open error, is reported through
  // onTransportFailure and rethrown at once. For example, three stalls in a row give three
  // attempts, then onTransportFailure gets the last stall's message and that exception is thrown.
  fun openStream(targetHost: String, targetPort: Int, hopMode: String): StreamConnection {
    val attempts = if (diagnosticTimeoutMs != null) 1 else MUX_OPEN_ATTEMPTS
    var lastStall: MuxTransportStalledException? = null
    repeat(attempts) { attempt ->
      try {
        return openStreamOnce(targetHost, targetPort, hopMode)
      } catch (stall: MuxTransportStalledException) {
        lastStall = stall
        MobileDiagnosticLog.warn(
          "android_mux_stream_reconnect attempt=${attempt + 1}/$MUX_OPEN_ATTEMPTS " +
            "target=$targetHost:$targetPort reason=${stall.message}"
        )
      } catch (e: Exception) {
        onTransportFailure("MUX connect failed: ${e.message ?: e.javaClass.simpleName}")
        throw e
      }
    }
    // Reached only when every attempt stalled, since each iteration either returns, throws or
    // records a stall.
    val stall = lastStall
    val message = stall?.message ?: "MUX stream could not be opened for $targetHost:$targetPort"
    onTransportFailure(message)
    throw stall ?: IllegalStateException(message)
  }

  fun openDatagram(
    targetHost: String,
    targetPort: Int,
    hopMode: String,
    onResponse: (ByteArray) -> Unit
  ): UdpConnection {
    // Same retry policy as openStream, applied to UDP flows.
    val attempts = if (diagnosticTimeoutMs != null) 1 else MUX_OPEN_ATTEMPTS
    var lastStall: MuxTransportStalledException? = null
    repeat(attempts) { attempt ->
      try {
        return openDatagramOnce(targetHost, targetPort, hopMode, onResponse)
      } catch (stall: MuxTransportStalledException) {
        lastStall = stall
        MobileDiagnosticLog.warn(
          "android_mux_udp_reconnect attempt=${attempt + 1}/$MUX_OPEN_ATTEMPTS " +
            "target=$targetHost:$targetPort reason=${stall.message}"
        )
      } catch (e: Exception) {
        onTransportFailure("MUX UDP connect failed: ${e.message ?: e.javaClass.simpleName}")
        throw e
      }
    }
    val stall = lastStall
    val message = stall?.message ?: "MUX UDP flow could not be opened for $targetHost:$targetPort"
    onTransportFailure(message)
    throw stall ?: IllegalStateException(message)
  }

  // Registers the stream before sending open, so the reader thread can route an opened reply that
  // arrives before awaitOpened starts waiting; the latch keeps that early release. A write failure
  // or timeout is blamed on the transport and recycles it. An error reply only fails this stream
  // and leaves the transport in place.
  private fun openStreamOnce(targetHost: String, targetPort: Int, hopMode: String): StreamConnection {
    val activeTransport = ensureConnected()
    val sid = sidCounter.incrementAndGet()
    val stream = MuxStream(sid, this, streamExecutor, activeTransport)
    streams[sid] = stream
    try {
      sendControl(
        JSONObject()
          .put("cmd", "open")
          .put("sid", sid)
          .put("target_host", targetHost)
          .put("target_port", targetPort)
          .put("hop_mode", hopMode),
        activeTransport
      )
    } catch (e: Exception) {
      streams.remove(sid)
      stream.close()
      val message = "MUX stream write failed for $targetHost:$targetPort: ${e.message ?: e.javaClass.simpleName}"
      invalidateTransport(activeTransport, message)
      throw MuxTransportStalledException(message)
    }
    // Waits diagnosticTimeoutMs when it is set, otherwise 4,500 ms.
    if (!stream.awaitOpened(diagnosticTimeoutMs?.toLong() ?: MUX_OPEN_TIMEOUT_MS)) {
      streams.remove(sid)
      stream.close()
      val message = "MUX stream open timed out for $targetHost:$targetPort"
      invalidateTransport(activeTransport, message)
      throw MuxTransportStalledException(message)
    }
    // fail() also releases the latch, so a true result from awaitOpened can still mean failure;
    // openError tells the two apart.
    stream.openError?.let {
      streams.remove(sid)
      stream.close()
      throw IllegalStateException(it)
    }
    return stream.asConnection()
  }

  private fun openDatagramOnce(
    targetHost: String,
    targetPort: Int,
    hopMode: String,
    onResponse: (ByteArray) -> Unit
  ): UdpConnection {
    val activeTransport = ensureConnected()
    // Refused before an id is allocated when the transport did not advertise the udp_datagram_v1
    // feature. This is a plain IllegalStateException, so openDatagram does not retry it.
    if (MUX_UDP_FEATURE !in activeTransport.features) {
      throw IllegalStateException("Entry does not support MUX UDP datagrams.")
    }
    val sid = sidCounter.incrementAndGet()
    val datagram = MuxDatagram(sid, this, onResponse, activeTransport)
    datagrams[sid] = datagram
    try {
      sendControl(
        JSONObject()
          .put("cmd", "open_udp")
          .put("sid", sid)
          .put("target_host", targetHost)
          .put("target_port", targetPort)
          .put("hop_mode", hopMode),
        activeTransport
      )
    } catch (e: Exception) {
      datagrams.remove(sid)
      datagram.closeLocal()
      val message = "MUX UDP write failed for $targetHost:$targetPort: ${e.message ?: e.javaClass.simpleName}"
      invalidateTransport(activeTransport, message)
      throw MuxTransportStalledException(message)
    }
    if (!datagram.awaitOpened(diagnosticTimeoutMs?.toLong() ?: MUX_OPEN_TIMEOUT_MS)) {
      datagrams.remove(sid)
      datagram.closeLocal()
      val message = "MUX UDP flow open timed out for $targetHost:$targetPort"
      invalidateTransport(activeTransport, message)
      throw MuxTransportStalledException(message)
    }
    datagram.openError?.let {
      datagrams.remove(sid)
      datagram.closeLocal()
      throw IllegalStateException(it)
    }
    MobileDiagnosticLog.info("android_mux_udp_opened target=$targetHost:$targetPort hop=$hopMode")
    return datagram
  }

  // Only the first call acts. Streams are closed locally only. Each datagram's close goes through
  // closeDatagram and may still send a close control frame before the transport is closed.
  // shutdownNow interrupts the reader and pump threads.
  fun close() {
    if (!closed.compareAndSet(false, true)) return
    streams.values.forEach { it.close() }
    streams.clear()
    datagrams.values.forEach { it.close() }
    datagrams.clear()
    runCatching { transport?.close?.invoke() }
    transport = null
    readerExecutor.shutdownNow()
    streamExecutor.shutdownNow()
    MobileDiagnosticLog.info("android_mux_closed")
  }

  // Double-checked: a lock-free read of transport serves the common case. Under connectLock, the
  // caller either joins an existing connectAttempt or, outside the cooldown, becomes the owner
  // that dials. The dial runs outside the lock, and every caller, the owner included, then blocks
  // on the future. For example, after a failure at t=0, a call at t=400 ms throws the cached
  // message, while a call at t=1,200 ms dials again.
  private fun ensureConnected(): StreamConnection {
    if (closed.get()) throw IllegalStateException("MUX pool is closed.")
    transport?.let { return it }

    var attempt: CompletableFuture<StreamConnection>? = null
    var owner = false
    synchronized(connectLock) {
      if (closed.get()) throw IllegalStateException("MUX pool is closed.")
      transport?.let { return it }
      attempt = connectAttempt
      if (attempt != null) {
        owner = false
      } else {
        val lastFailure = lastConnectFailure
        val now = System.currentTimeMillis()
        if (lastFailure != null && now - lastConnectFailureAt < CONNECT_FAILURE_COOLDOWN_MS) {
          throw IllegalStateException(lastFailure)
        }
        attempt = CompletableFuture<StreamConnection>()
        connectAttempt = attempt
        owner = true
      }
    }

    if (owner) {
      try {
        val connected = AndroidRelayTransport.openMuxTransport(
          profile = profile,
          entrySessionId = entrySessionId,
          protectSocket = protectSocket,
          socketFactory = socketFactory,
          timeoutMs = diagnosticTimeoutMs ?: 15_000
        )
        // If close() ran during the dial, the new connection is closed here instead of being
        // published. The thrown exception reaches the catch below, which records it as a connect
        // failure.
        synchronized(connectLock) {
          if (closed.get()) {
            runCatching { connected.close.invoke() }
            throw IllegalStateException("MUX pool is closed.")
          }
          transport = connected
          connectAttempt = null
          lastConnectFailure = null
          lastConnectFailureAt = 0L
        }
        readerExecutor.execute { readLoop(connected) }
        attempt?.complete(connected)
        MobileDiagnosticLog.info(
          "android_mux_connected entry=${profile.entry.dataHost}:${profile.entry.dataPort} " +
            "features=${connected.features.sorted().joinToString(",")}"
        )
      } catch (e: Exception) {
        synchronized(connectLock) {
          // Clears the shared attempt only if it is still this one, so a different attempt is
          // never dropped.
          if (connectAttempt === attempt) connectAttempt = null
          lastConnectFailure = e.message ?: e.javaClass.simpleName
          lastConnectFailureAt = System.currentTimeMillis()
        }
        attempt?.completeExceptionally(e)
      }
    }

    try {
      // Unwraps ExecutionException so callers see the dial's own exception; a cause that is not an
      // Exception is rethrown still wrapped.
      return attempt!!.get()
    } catch (e: ExecutionException) {
      throw e.cause as? Exception ?: e
    }
  }

  // Reads frames until the pool closes or a read fails: a header, a length checked to lie between
  // 0 and 2 MiB, then exactly that many payload bytes. For example, a header of 00 00 00 05 00 00
  // 00 10 means 16 payload bytes for sid 5. Frames for ids in neither map are read and dropped.
  // Any exit while the pool is open recycles this transport, which does nothing if the transport
  // was already replaced.
  private fun readLoop(activeTransport: StreamConnection) {
    try {
      val input = activeTransport.input
      val header = ByteArray(FRAME_HEADER_SIZE)
      while (!closed.get()) {
        readFully(input, header)
        val sid = ByteBuffer.wrap(header, 0, 4).int
        val length = ByteBuffer.wrap(header, 4, 4).int
        if (length < 0 || length > MAX_FRAME_SIZE) {
          throw IllegalStateException("Invalid MUX frame size $length")
        }
        val payload = ByteArray(length)
        if (length > 0) readFully(input, payload)
        if (sid == 0) {
          handleControl(payload)
        } else {
          // MuxStream.receive returns Unit, so the datagram map is consulted only when no stream
          // has this id. Ids are unique across both maps because they share sidCounter.
          streams[sid]?.receive(payload) ?: datagrams[sid]?.receive(payload)
        }
      }
    } catch (e: Exception) {
      if (!closed.get()) {
        MobileDiagnosticLog.warn("android_mux_read_failed ${e.message ?: e.javaClass.simpleName}")
      }
    } finally {
      if (!closed.get()) {
        invalidateTransport(activeTransport, "MUX transport closed")
      }
    }
  }

  // Compare-and-clear under connectLock: only a caller holding the current transport tears it
  // down, so a late failure from an old transport cannot discard a newer one. All registered flows
  // are failed and forgotten. Returns whether it acted.
  private fun invalidateTransport(expected: StreamConnection, reason: String): Boolean {
    synchronized(connectLock) {
      if (transport !== expected) return false
      transport = null
      streams.values.forEach { it.fail(reason) }
      streams.clear()
      datagrams.values.forEach { it.fail(reason) }
      datagrams.clear()
      runCatching { expected.close.invoke() }
      MobileDiagnosticLog.warn("android_mux_transport_recycled reason=$reason")
      return true
    }
  }

  // One payload may hold several JSON lines. Blank or unparsable lines are skipped, a missing sid
  // becomes -1, which matches no flow, and unknown commands are ignored. udp_error is only logged.
  private fun handleControl(payload: ByteArray) {
    payload.toString(Charsets.UTF_8).split('\n').forEach { line ->
      val text = line.trim()
      if (text.isEmpty()) return@forEach
      val message = runCatching { JSONObject(text) }.getOrNull() ?: return@forEach
      val sid = message.optInt("sid", -1)
      when (message.optString("cmd")) {
        "opened" -> streams[sid]?.markOpened()
        "close" -> {
          // Removing the stream makes later app writes fail in sendData, while closeInput lets
          // pumpInbound deliver what is already queued before ending the pipe. A datagram, by
          // contrast, is closed outright.
          streams.remove(sid)?.closeInput()
          datagrams.remove(sid)?.closeRemote()
        }
        "error" -> {
          streams.remove(sid)?.fail(message.optString("error", "MUX stream error"))
          datagrams.remove(sid)?.fail(message.optString("error", "MUX UDP error"))
        }
        "udp_opened" -> datagrams[sid]?.markOpened()
        "udp_error" -> {
          MobileDiagnosticLog.warn(
            "android_mux_udp_error sid=$sid error=${message.optString("error", "unknown")}"
          )
        }
      }
    }
  }

  private fun sendControl(
    message: JSONObject,
    activeTransport: StreamConnection? = null
  ) {
    // Each control message is one JSON line, the same framing handleControl parses.
    val payload = (message.toString() + "\n").toByteArray(Charsets.UTF_8)
    sendFrame(0, payload, activeTransport = activeTransport)
  }

  // Zero-length writes send no frame. A write to an id that is no longer registered throws. A flow
  // bound to a transport that has since been replaced throws rather than sending on the new one. A
  // null expectedTransport means the current transport.
  internal fun sendData(
    sid: Int,
    expectedTransport: StreamConnection?,
    data: ByteArray,
    offset: Int,
    length: Int
  ) {
    if (length <= 0) return
    if (!streams.containsKey(sid) && !datagrams.containsKey(sid)) {
      throw IllegalStateException("MUX flow $sid is closed.")
    }
    val activeTransport = expectedTransport ?: transport
    if (activeTransport == null || transport !== activeTransport) {
      throw IllegalStateException("MUX transport for flow $sid was replaced.")
    }
    sendFrame(sid, data, offset, length, activeTransport)
  }

  // Builds header and payload into one array and writes it while holding the transport's monitor,
  // so frames from concurrent writers never interleave. For example, sid 3 with 10 bytes gives an
  // 18-byte frame whose header encodes 3 and 10 big-endian.
  private fun sendFrame(
    sid: Int,
    payload: ByteArray,
    offset: Int = 0,
    length: Int = payload.size,
    activeTransport: StreamConnection? = null
  ) {
    val currentTransport = activeTransport ?: transport
      ?: throw IllegalStateException("MUX transport is not connected.")
    val header = ByteBuffer.allocate(FRAME_HEADER_SIZE).putInt(sid).putInt(length).array()
    val frame = ByteArray(FRAME_HEADER_SIZE + length)
    System.arraycopy(header, 0, frame, 0, FRAME_HEADER_SIZE)
    System.arraycopy(payload, offset, frame, FRAME_HEADER_SIZE, length)
    synchronized(currentTransport) {
      currentTransport.output.write(frame)
      currentTransport.output.flush()
    }
  }

  // The map removal makes this idempotent: only the call that actually removes the id sends close,
  // and only while the flow's transport is still current.
  internal fun closeStream(sid: Int, expectedTransport: StreamConnection?) {
    if (streams.remove(sid) != null) {
      val activeTransport = expectedTransport ?: transport ?: return
      if (transport === activeTransport) {
        sendControl(JSONObject().put("cmd", "close").put("sid", sid), activeTransport)
      }
    }
  }

  internal fun closeDatagram(sid: Int, expectedTransport: StreamConnection?) {
    if (datagrams.remove(sid) != null) {
      val activeTransport = expectedTransport ?: transport ?: return
      if (transport === activeTransport) {
        sendControl(JSONObject().put("cmd", "close").put("sid", sid), activeTransport)
      }
    }
  }

  // Loops because InputStream.read may return fewer bytes than requested. End of stream becomes an
  // exception that ends readLoop.
  private fun readFully(input: InputStream, buffer: ByteArray) {
    var offset = 0
    while (offset < buffer.size) {
      val read = input.read(buffer, offset, buffer.size - offset)
      if (read < 0) throw IllegalStateException("MUX transport closed.")
      offset += read
    }
  }

  // Bridges frames from the reader thread into a PipedInputStream for the app. receive enqueues
  // chunks, and a pump task copies them into the pipe, so a slow consumer blocks the pump rather
  // than readLoop. Writes go straight to pool.sendData.
  internal class MuxStream(
    private val sid: Int,
    private val pool: AndroidMuxStreamPool,
    streamExecutor: ExecutorService,
    private val activeTransport: StreamConnection? = null
  ) {
    private val opened = CountDownLatch(1)
    @Volatile
    var openError: String? = null
    private val inputWriter = PipedOutputStream()
    private val input = PipedInputStream(inputWriter, STREAM_PIPE_SIZE)
    private val inbound = ArrayBlockingQueue<ByteArray>(MAX_QUEUED_CHUNKS)
    private val queuedBytes = AtomicInteger(0)
    private val streamClosed = AtomicBoolean(false)
    private val remoteClosed = AtomicBoolean(false)

    init {
      streamExecutor.execute { pumpInbound() }
    }

    fun awaitOpened(timeoutMs: Long): Boolean = opened.await(timeoutMs, TimeUnit.MILLISECONDS)

    fun markOpened() {
      opened.countDown()
    }

    /**
     * A chunk is accepted only if the running byte total stays within 4 MiB and the 64-slot queue
     * has room. Otherwise the reservation is undone, the stream fails and the remote is asked to
     * close. For example, with 4,190,000 bytes queued, a 10,000-byte chunk makes 4,200,000, which
     * is above 4,194,304, so the stream fails.
     */
    fun receive(payload: ByteArray) {
      if (streamClosed.get()) return
      val accepted =
        queuedBytes.addAndGet(payload.size) <= MAX_QUEUED_BYTES && inbound.offer(payload)
      if (!accepted) {
        queuedBytes.addAndGet(-payload.size)
        fail("MUX stream inbound queue is full")
        runCatching { pool.closeStream(sid, activeTransport) }
      }
    }

    /**
     * Sets openError before releasing the latch, so a thread returning from awaitOpened sees it.
     */
    fun fail(message: String) {
      openError = message
      opened.countDown()
      close()
    }

    /**
     * Half-close: only marks the remote side done; pumpInbound ends the pipe once the queue is
     * drained.
     */
    fun closeInput() {
      remoteClosed.set(true)
    }

    fun close() {
      if (!streamClosed.compareAndSet(false, true)) return
      inbound.clear()
      queuedBytes.set(0)
      runCatching { inputWriter.close() }
      runCatching { input.close() }
    }

    /**
     * Polls with a one-second timeout, so it notices streamClosed and remoteClosed even when no
     * data arrives. A write blocks while the 1 MiB pipe is full. Any error, including the pipe's
     * reader closing, ends the loop. Closing inputWriter gives the reader end-of-stream.
     */
    private fun pumpInbound() {
      try {
        while (!streamClosed.get()) {
          val chunk = inbound.poll(1, TimeUnit.SECONDS)
          if (chunk == null) {
            if (remoteClosed.get()) break
            continue
          }
          queuedBytes.addAndGet(-chunk.size)
          inputWriter.write(chunk)
          inputWriter.flush()
          if (remoteClosed.get() && inbound.isEmpty()) break
        }
      } catch (_: Exception) {
        // The PipedInputStream end observes EOF/closure through the normal stream contract.
      } finally {
        runCatching { inputWriter.close() }
      }
    }

    /**
     * Closing only the output half-closes: the remote is told to close, but the input stays
     * readable until drained. The connection's close also discards local buffers.
     */
    fun asConnection(): StreamConnection {
      val out = object : OutputStream() {
        override fun write(b: Int) {
          pool.sendData(sid, activeTransport, byteArrayOf(b.toByte()), 0, 1)
        }

        override fun write(b: ByteArray, off: Int, len: Int) {
          pool.sendData(sid, activeTransport, b, off, len)
        }

        override fun close() {
          pool.closeStream(sid, activeTransport)
          closeInput()
        }
      }
      return StreamConnection(
        input = input,
        output = out,
        close = {
          pool.closeStream(sid, activeTransport)
          close()
        }
      )
    }
  }

  // Inbound payloads go straight to onResponse on the reader thread with no queue, so a slow
  // callback delays every flow on the transport. Outbound datagrams over 65,507 bytes are refused.
  private class MuxDatagram(
    private val sid: Int,
    private val pool: AndroidMuxStreamPool,
    private val onResponse: (ByteArray) -> Unit,
    private val activeTransport: StreamConnection
  ) : UdpConnection {
    private val opened = CountDownLatch(1)
    @Volatile
    var openError: String? = null
    private val datagramClosed = AtomicBoolean(false)

    fun awaitOpened(timeoutMs: Long): Boolean = opened.await(timeoutMs, TimeUnit.MILLISECONDS)

    fun markOpened() {
      opened.countDown()
    }

    fun receive(payload: ByteArray) {
      if (!datagramClosed.get()) onResponse(payload)
    }

    fun fail(message: String) {
      openError = message
      opened.countDown()
      closeLocal()
    }

    override fun start() = Unit

    override fun send(payload: ByteArray) {
      if (datagramClosed.get()) throw IllegalStateException("MUX UDP flow is closed.")
      if (payload.size > MAX_UDP_DATAGRAM_SIZE) {
        throw IllegalStateException("MUX UDP datagram is too large.")
      }
      pool.sendData(sid, activeTransport, payload, 0, payload.size)
    }

    /**
     * Notifies the remote through closeDatagram only once. closeRemote and closeLocal only mark
     * the flow closed and send nothing.
     */
    override fun close() {
      if (!datagramClosed.compareAndSet(false, true)) return
      runCatching { pool.closeDatagram(sid, activeTransport) }
    }

    fun closeRemote() {
      datagramClosed.set(true)
      opened.countDown()
    }

    fun closeLocal() {
      datagramClosed.set(true)
    }
  }

  companion object {
    private const val FRAME_HEADER_SIZE = 8
    private const val MAX_FRAME_SIZE = 2 * 1024 * 1024
    private const val STREAM_PIPE_SIZE = 1024 * 1024
    private const val MAX_QUEUED_CHUNKS = 64
    private const val MAX_QUEUED_BYTES = 4 * 1024 * 1024
    private const val MAX_UDP_DATAGRAM_SIZE = 65_507
    private const val MUX_UDP_FEATURE = "udp_datagram_v1"
    private const val MUX_OPEN_ATTEMPTS = 3
    private const val MUX_OPEN_TIMEOUT_MS = 4_500L
    private const val CONNECT_FAILURE_COOLDOWN_MS = 1_000L
  }

  // Marks failures that recycled the transport, the only kind openStream and openDatagram retry.
  private class MuxTransportStalledException(message: String) : IllegalStateException(message)
}
