/*
 * Carries a two-way byte stream over HTTPS by pairing an upload leg with a download leg for one
 * random session, wrapping each direction in AES-GCM records whose keys and nonce prefixes come
 * from HMAC-SHA256 of the client token. open builds an OkHttpClient whose sockets pass through
 * protectSocket. It then either streams the upload through a pipe into one long POST while reading
 * one long GET, or, in finite mode, sends each record as its own POST and fetches the downstream
 * with repeated GET polls. In both modes EncryptedRecordOutputStream frames and encrypts what the
 * caller writes, and EncryptedRecordInputStream decrypts what the server returns. The returned
 * connection's close lambda, guarded by a shared AtomicBoolean, runs teardown once.
 */
package com.allalia.mobile.app

import com.allalia.mobile.CamouflageConfig
import java.io.ByteArrayOutputStream
import java.io.EOFException
import java.io.FilterOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.io.PipedInputStream
import java.io.PipedOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.nio.ByteBuffer
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import javax.net.SocketFactory
import okhttp3.Call
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okio.BufferedSink

internal object HttpSplitStreamTransport {
    private const val AUTH_HEADER = "X-AllaLia-Session-Auth"
    private const val CONNECT_TIMEOUT_MS = 15_000L
    private const val DOWN_ACK_HEADER = "X-AllaLia-Down-Ack"
    private const val DOWN_BATCH_HEADER = "X-AllaLia-Down-Batch"
    private const val GCM_TAG_BYTES = 16
    private const val HTTP_CHUNK_BYTES = 32 * 1024
    /**
     * Plaintext records are capped at one HTTP chunk of 32768 bytes, so the largest ciphertext is
     * 32784 bytes once the GCM tag is added.
     */
    private const val MAX_PLAINTEXT_RECORD_BYTES = HTTP_CHUNK_BYTES
    private const val MAX_CIPHERTEXT_RECORD_BYTES = MAX_PLAINTEXT_RECORD_BYTES + GCM_TAG_BYTES
    /**
     * 32788 bytes is exactly one maximum record plus its 4-byte length prefix, the most a finite
     * upload batch can hold, since the record stream flushes after every record.
     */
    private const val MAX_FINITE_UPLOAD_BYTES = MAX_CIPHERTEXT_RECORD_BYTES + 4
    private const val HTTP_PING_INTERVAL_SECONDS = 15L
    /**
     * Pipe capacity of 1 MiB between the caller's writes and the streaming upload; writers block
     * once it is full until the upload thread drains it.
     */
    private const val PIPE_BUFFER_BYTES = 1024 * 1024
    private const val PROTOCOL_LABEL = "allalia-h2split-v1"
    private const val SESSION_HEADER = "X-AllaLia-Session"
    private const val SPLIT_VERSION_HEADER = "X-AllaLia-Split-Version"
    private const val SPLIT_VERSION = "2"
    /**
     * Three attempts in all, with waits of 75 ms and then 150 ms between them, because the base
     * delay is shifted left by the attempt index.
     */
    private const val STREAM_RETRY_ATTEMPTS = 3
    private const val STREAM_RETRY_BASE_DELAY_MS = 75L
    private const val UPLOAD_ACTION_HEADER = "X-AllaLia-Upload-Action"
    private const val UPLOAD_ID_HEADER = "X-AllaLia-Upload-Id"
    private const val UPLOAD_MODE_HEADER = "X-AllaLia-Upload-Mode"

    fun open(
        routeHost: String,
        routePort: Int,
        camouflage: CamouflageConfig,
        clientToken: String,
        protectSocket: (Socket) -> Unit,
        socketFactory: SocketFactory?,
    ): StreamConnection {
        // Fails with IllegalStateException before any network work when the camouflage config
        // carries no split settings.
        val settings = checkNotNull(camouflage.httpSplit) { "h2-split transport settings are missing." }
        // The host falls back from the split setting to the camouflage server name to the route
        // host; the port uses the route port unless a positive public port is set.
        val publicHost = settings.publicHost ?: camouflage.serverName ?: routeHost
        val publicPort = settings.publicPort.takeIf { it > 0 } ?: routePort
        val sessionId = randomSessionId()
        // Trimming slashes normalises the path, so "api/split/" becomes "/api/split" and the URL
        // ends in /api/split/<sessionId>.
        val basePath = "/" + settings.basePath.trim('/')
        val baseUrl = "https://$publicHost:$publicPort$basePath/$sessionId"
        // Shared by both modes' close paths and by the upload thread, which checks it so that
        // failures caused by a deliberate teardown are not logged.
        val closed = AtomicBoolean(false)
        // Every socket OkHttp opens goes through protectSocket before it binds or connects.
        val transportSocketFactory = ProtectingSocketFactory(socketFactory ?: SocketFactory.getDefault(), protectSocket)
        // Read, write and call timeouts of zero disable those limits, so the long-lived legs stay
        // open; pings every 15 seconds keep an HTTP/2 connection checked, and connection-failure
        // retry is off because the streaming body is one-shot.
        val client = OkHttpClient.Builder()
            .socketFactory(transportSocketFactory)
            .dns(HttpSplitEndpointDns())
            .protocols(listOf(Protocol.HTTP_2, Protocol.HTTP_1_1))
            .connectTimeout(CONNECT_TIMEOUT_MS, TimeUnit.MILLISECONDS)
            .readTimeout(0, TimeUnit.MILLISECONDS)
            .writeTimeout(0, TimeUnit.MILLISECONDS)
            .callTimeout(0, TimeUnit.MILLISECONDS)
            .retryOnConnectionFailure(false)
            .pingInterval(HTTP_PING_INTERVAL_SECONDS, TimeUnit.SECONDS)
            .build()
        // Any other uploadMode value selects the streaming mode below.
        if (settings.uploadMode == "finite") {
            return openFiniteUpload(client, baseUrl, publicHost, publicPort, sessionId, clientToken, settings.requireHttp2, closed)
        }

        // The caller's encrypted records go into uploadSink, and StreamingRequestBody reads them
        // out of uploadPipe inside the upload call.
        val uploadPipe = PipedInputStream(PIPE_BUFFER_BYTES)
        val uploadSink = PipedOutputStream(uploadPipe)
        val uploadCall = client.newCall(
            Request.Builder()
                .url("$baseUrl/up")
                .header(SESSION_HEADER, sessionId)
                .header(AUTH_HEADER, requestAuth(clientToken, sessionId, "up"))
                .header("Cache-Control", "no-store")
                .post(StreamingRequestBody(uploadPipe))
                .build(),
        )
        // execute blocks for the whole upload, because the body ends only when the pipe reaches
        // end of stream, so the call runs on its own daemon thread while this thread waits for the
        // download.
        val uploadThread = Thread(
            {
                try {
                    uploadCall.execute().use { response ->
                        if (response.code !in setOf(200, 204)) {
                            // Only 200 and 204 count as acceptance; any other code is thrown and
                            // handled by the catch below.
                            throw IllegalStateException("HTTP split upload rejected with ${response.code}.")
                        }
                    }
                } catch (error: Exception) {
                    // Failures after close are expected, since close cancels the call, and are not
                    // logged.
                    if (!closed.get()) {
                        MobileDiagnosticLog.warn("http_split_upload_failed session=$sessionId error=${error.message ?: error.javaClass.simpleName}")
                    }
                } finally {
                    // Closing the read end makes later writes into uploadSink fail rather than
                    // block once the upload has stopped.
                    runCatching { uploadPipe.close() }
                }
            },
            "allalia-http-split-up",
        )
        uploadThread.isDaemon = true
        // Started before the download request so that both legs are in flight at once.
        uploadThread.start()

        val downloadCall = client.newCall(
            Request.Builder()
                .url("$baseUrl/down")
                .header(SESSION_HEADER, sessionId)
                .header(AUTH_HEADER, requestAuth(clientToken, sessionId, "down"))
                .header("Accept", "application/octet-stream")
                .header("Cache-Control", "no-store")
                .get()
                .build(),
        )

        try {
            // Blocks until the response headers arrive; the caller reads the body lazily through
            // downloadInput.
            val response = downloadCall.execute()
            // isSuccessful accepts any 2xx code; each rejection closes the response before
            // throwing so that the connection is released.
            if (!response.isSuccessful) {
                response.close()
                throw IllegalStateException("HTTP split download rejected with ${response.code}.")
            }
            if (settings.requireHttp2 && response.protocol != Protocol.HTTP_2) {
                response.close()
                throw IllegalStateException("HTTP split endpoint did not negotiate HTTP/2.")
            }
            val responseBody = response.body
            if (responseBody == null) {
                response.close()
                throw IllegalStateException("HTTP split endpoint returned an empty response.")
            }
            MobileDiagnosticLog.info("http_split_connected session=$sessionId endpoint=$publicHost:$publicPort protocol=${response.protocol}")
            // The response is not closed here. The returned connection owns it and closes it in
            // close.
            val downloadInput = EncryptedRecordInputStream(responseBody.byteStream(), clientToken, sessionId, "down")
            // Wraps the pipe sink rather than the HTTP call, so writes reach the network only
            // through the upload thread.
            val uploadOutput = EncryptedRecordOutputStream(uploadSink, clientToken, sessionId, "up")
            return StreamConnection(
                input = downloadInput,
                output = uploadOutput,
                close = {
                    if (closed.compareAndSet(false, true)) {
                        // Closing the upload output first closes the pipe sink, which ends the
                        // streaming body before the calls are cancelled.
                        runCatching { uploadOutput.close() }
                        runCatching { downloadInput.close() }
                        runCatching { response.close() }
                        uploadCall.cancel()
                        downloadCall.cancel()
                        uploadThread.interrupt()
                        // Shutting down the dispatcher and evicting pooled connections frees this
                        // client's threads and sockets, since each open builds its own client.
                        client.dispatcher.executorService.shutdown()
                        client.connectionPool.evictAll()
                    }
                },
            )
        } catch (error: Exception) {
            // Marking closed first keeps the upload thread from logging the failure that this
            // cleanup causes.
            closed.set(true)
            // Closing both pipe ends lets the upload thread's body read reach end of stream or
            // fail instead of waiting forever.
            runCatching { uploadSink.close() }
            runCatching { uploadPipe.close() }
            uploadCall.cancel()
            downloadCall.cancel()
            client.dispatcher.executorService.shutdown()
            client.connectionPool.evictAll()
            // The original error is rethrown after cleanup.
            throw error
        }
    }

    private fun openFiniteUpload(
        client: OkHttpClient,
        baseUrl: String,
        publicHost: String,
        publicPort: Int,
        sessionId: String,
        clientToken: String,
        requireHttp2: Boolean,
        closed: AtomicBoolean,
    ): StreamConnection {
        // openSession posts an "open" action before the download stream exists, so a rejected
        // session fails here and the catch tears down the client.
        val uploadOutput = FiniteUploadOutputStream(client, baseUrl, sessionId, clientToken, requireHttp2)
        try {
            uploadOutput.openSession()
            // Download polling is lazy: no request is made until the caller first reads.
            val downloadInput = FiniteDownloadInputStream(client, baseUrl, sessionId, clientToken, requireHttp2)
            MobileDiagnosticLog.info("http_split_connected session=$sessionId endpoint=$publicHost:$publicPort protocol=h2 upload=finite download=poll")
            val recordDownloadInput = EncryptedRecordInputStream(downloadInput, clientToken, sessionId, "down")
            // Each encrypted record is flushed as soon as it is written, so
            // FiniteUploadOutputStream sends one POST per record.
            val recordUploadOutput = EncryptedRecordOutputStream(uploadOutput, clientToken, sessionId, "up")
            return StreamConnection(
                input = recordDownloadInput,
                output = recordUploadOutput,
                close = {
                    if (closed.compareAndSet(false, true)) {
                        // Closing the record output closes the finite upload, which sends any
                        // pending bytes and then an "end" action.
                        runCatching { recordUploadOutput.close() }
                        runCatching { recordDownloadInput.close() }
                        client.dispatcher.executorService.shutdown()
                        client.connectionPool.evictAll()
                    }
                },
            )
        } catch (error: Exception) {
            closed.set(true)
            // This close posts "end" just as a normal close does; runCatching swallows any
            // failure, so the original error is the one rethrown.
            runCatching { uploadOutput.close() }
            client.dispatcher.executorService.shutdown()
            client.connectionPool.evictAll()
            throw error
        }
    }

    /**
     * Makes sure each socket is passed to protectSocket before it binds or connects; every
     * overload creates its socket through the no-argument one.
     */
    private class ProtectingSocketFactory(
        private val delegate: SocketFactory,
        private val protectSocket: (Socket) -> Unit,
    ) : SocketFactory() {
        private fun protect(socket: Socket): Socket {
            protectSocket(socket)
            return socket
        }

        override fun createSocket(): Socket = protect(delegate.createSocket())

        override fun createSocket(host: String, port: Int): Socket =
            createSocket().apply { connect(InetSocketAddress(host, port)) }

        override fun createSocket(host: String, port: Int, localHost: InetAddress, localPort: Int): Socket =
            createSocket().apply {
                // Binding to the requested local address has to happen before connect.
                bind(InetSocketAddress(localHost, localPort))
                connect(InetSocketAddress(host, port))
            }

        override fun createSocket(host: InetAddress, port: Int): Socket =
            createSocket().apply { connect(InetSocketAddress(host, port)) }

        override fun createSocket(address: InetAddress, port: Int, localAddress: InetAddress, localPort: Int): Socket =
            createSocket().apply {
                bind(InetSocketAddress(localAddress, localPort))
                connect(InetSocketAddress(address, port))
            }
    }

    /**
     * HMAC-SHA256 keyed by the client token over the label, session id and leg, encoded as 43
     * base64url characters, so each leg of each session gets its own value in AUTH_HEADER.
     */
    internal fun requestAuth(clientToken: String, sessionId: String, leg: String): String =
        base64Url(hmac(clientToken.toByteArray(Charsets.UTF_8), "$PROTOCOL_LABEL|auth|$sessionId|$leg".toByteArray(Charsets.UTF_8)))

    /**
     * 18 random bytes encode to exactly 24 base64url characters with no padding, which fit in the
     * URL path as they are.
     */
    private fun randomSessionId(): String =
        ByteArray(18).also { SecureRandom().nextBytes(it) }.let(::base64Url)

    /**
     * Same HMAC construction as requestAuth but with a purpose field, so a direction's key differs
     * from its nonce material and from the other direction's key; the 32-byte output serves as an
     * AES-256 key.
     */
    private fun derive(clientToken: String, sessionId: String, direction: String, purpose: String): ByteArray =
        hmac(clientToken.toByteArray(Charsets.UTF_8), "$PROTOCOL_LABEL|$purpose|$sessionId|$direction".toByteArray(Charsets.UTF_8))

    /**
     * A new Mac for each call keeps these helpers free of shared state across threads.
     */
    private fun hmac(key: ByteArray, value: ByteArray): ByteArray {
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(key, "HmacSHA256"))
        return mac.doFinal(value)
    }

    private fun base64Url(value: ByteArray): String = Base64.getUrlEncoder().withoutPadding().encodeToString(value)

    // 12-byte GCM nonce: 4-byte per-direction prefix followed by the record sequence number.
    private fun nonce(prefix: ByteArray, sequence: Long): ByteArray =
        ByteBuffer.allocate(12).put(prefix).putLong(sequence).array()

    // A record is a 4-byte ciphertext length followed by the AES-GCM ciphertext.
    private fun encodeRecord(
        key: SecretKeySpec,
        noncePrefix: ByteArray,
        sessionId: String,
        direction: String,
        sequence: Long,
        plaintext: ByteArray,
    ): ByteArray {
        // A fresh Cipher for each record; GCMParameterSpec(128, ...) yields the 16-byte tag
        // counted in GCM_TAG_BYTES.
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, key, GCMParameterSpec(128, nonce(noncePrefix, sequence)))
        // The AAD binds session, direction and sequence into the tag, so a record that is
        // replayed, reordered or moved to the other direction fails decryption.
        cipher.updateAAD(aad(sessionId, direction, sequence))
        val ciphertext = cipher.doFinal(plaintext)
        // Example: a 100-byte plaintext gives 116 bytes of ciphertext and a 120-byte record that
        // starts with the big-endian length 116.
        return ByteBuffer.allocate(4 + ciphertext.size).putInt(ciphertext.size).put(ciphertext).array()
    }

    /**
     * Builds a record exactly as the output stream would for the given sequence, deriving the key
     * and nonce prefix the same way.
     */
    internal fun encodeRecordForTest(
        clientToken: String,
        sessionId: String,
        direction: String,
        sequence: Long,
        plaintext: ByteArray,
    ): ByteArray = encodeRecord(
        SecretKeySpec(derive(clientToken, sessionId, direction, "key"), "AES"),
        derive(clientToken, sessionId, direction, "nonce").copyOfRange(0, 4),
        sessionId,
        direction,
        sequence,
        plaintext,
    )

    private fun aad(sessionId: String, direction: String, sequence: Long): ByteArray =
        "$PROTOCOL_LABEL|record|$sessionId|$direction|$sequence".toByteArray(Charsets.UTF_8)

    /**
     * Unlike readExactOrEof, this treats end of stream before any byte as an error too.
     */
    private fun readExact(input: InputStream, size: Int): ByteArray =
        readExactOrEof(input, size) ?: throw EOFException("HTTP split record ended early.")

    // Returns null only when the stream ends before any byte of the block was read.
    private fun readExactOrEof(input: InputStream, size: Int): ByteArray? {
        val output = ByteArrayOutputStream(size)
        val buffer = ByteArray(size)
        while (output.size() < size) {
            // Asks only for the bytes still missing, so bytes beyond this block stay in the stream
            // for the next call.
            val read = input.read(buffer, 0, size - output.size())
            if (read < 0) {
                // A clean end at a block boundary returns null; an end partway through means a
                // truncated record.
                return if (output.size() == 0) null else throw EOFException("HTTP split record ended early.")
            }
            output.write(buffer, 0, read)
        }
        return output.toByteArray()
    }

    /**
     * Runs operation up to three times and retries only IOException; other exceptions, such as
     * IllegalStateException from a rejected status, escape at once. Because the function is
     * inline, a return inside operation returns from the caller, and poll relies on this.
     */
    private inline fun <T> executeWithStreamRetry(label: String, operation: () -> T): T {
        var lastError: IOException? = null
        repeat(STREAM_RETRY_ATTEMPTS) { attempt ->
            try {
                return operation()
            } catch (error: IOException) {
                lastError = error
                // The third failure is rethrown as it is, without a further wait.
                if (attempt + 1 >= STREAM_RETRY_ATTEMPTS) {
                    throw error
                }
                MobileDiagnosticLog.warn("h2_split_request_retry label=$label attempt=${attempt + 1} error=${error.message ?: error.javaClass.simpleName}")
                try {
                    // Waits 75 ms after the first failure and 150 ms after the second.
                    Thread.sleep(STREAM_RETRY_BASE_DELAY_MS shl attempt)
                } catch (sleepError: InterruptedException) {
                    // Restores the interrupt flag and ends the retries with an IOException.
                    Thread.currentThread().interrupt()
                    throw IOException("HTTP split retry interrupted.", sleepError)
                }
            }
        }
        // Keeps the function valued on every path even though the loop either returns or throws.
        throw lastError ?: IOException("HTTP split request failed.")
    }

    /**
     * Turns a stream of length-prefixed records into plain bytes, decrypting one record at a time
     * with a sequence number that must match the sender's count from zero.
     */
    private class EncryptedRecordInputStream(
        private val input: InputStream,
        clientToken: String,
        private val sessionId: String,
        private val direction: String,
    ) : InputStream() {
        private val key = SecretKeySpec(derive(clientToken, sessionId, direction, "key"), "AES")
        /**
         * Only the first 4 bytes of the derived nonce material serve as the prefix.
         */
        private val noncePrefix = derive(clientToken, sessionId, direction, "nonce").copyOfRange(0, 4)
        private var sequence = 0L
        /**
         * Decrypted bytes of the current record, served from plaintextOffset until they are used
         * up.
         */
        private var plaintext = ByteArray(0)
        private var plaintextOffset = 0

        override fun read(): Int {
            val value = ByteArray(1)
            // Masks the byte to 0..255 so that only end of stream returns -1.
            return if (read(value, 0, 1) < 0) -1 else value[0].toInt() and 0xff
        }

        override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
            // A zero-length request returns 0 without reading a record.
            if (length == 0) return 0
            // Loops because a record with an empty plaintext, whose ciphertext is just the 16-byte
            // tag, yields nothing to serve.
            while (plaintextOffset >= plaintext.size) {
                if (!readRecord()) return -1
            }
            // Returns at most what is left of the current record, so one call never spans two
            // records.
            val count = minOf(length, plaintext.size - plaintextOffset)
            System.arraycopy(plaintext, plaintextOffset, buffer, offset, count)
            plaintextOffset += count
            return count
        }

        private fun readRecord(): Boolean {
            // End of stream exactly between records is a normal end and returns false, so read
            // reports -1.
            val header = readExactOrEof(input, 4) ?: return false
            val ciphertextLength = ByteBuffer.wrap(header).int
            // Lengths outside 16..32784 are rejected with IllegalArgumentException before a buffer
            // of that size is allocated.
            require(ciphertextLength in GCM_TAG_BYTES..MAX_CIPHERTEXT_RECORD_BYTES) { "Invalid HTTP split record size: $ciphertextLength." }
            val ciphertext = readExact(input, ciphertextLength)
            // The counter advances before decryption; a tag failure then throws from doFinal and
            // leaves the previous plaintext in place.
            val currentSequence = sequence++
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, nonce(noncePrefix, currentSequence)))
            cipher.updateAAD(aad(sessionId, direction, currentSequence))
            // doFinal checks the tag and throws if the ciphertext, nonce or AAD do not match.
            plaintext = cipher.doFinal(ciphertext)
            plaintextOffset = 0
            return true
        }

        override fun close() = input.close()
    }

    /**
     * Splits writes into records of at most 32768 plaintext bytes, then encrypts each one and
     * writes and flushes it downstream.
     */
    private class EncryptedRecordOutputStream(
        output: OutputStream,
        clientToken: String,
        private val sessionId: String,
        private val direction: String,
    ) : FilterOutputStream(output) {
        private val key = SecretKeySpec(derive(clientToken, sessionId, direction, "key"), "AES")
        private val noncePrefix = derive(clientToken, sessionId, direction, "nonce").copyOfRange(0, 4)
        private var closed = false
        private var sequence = 0L

        /**
         * A single byte goes out as a one-byte record carrying its own 20 bytes of framing and
         * tag.
         */
        override fun write(value: Int) = write(byteArrayOf(value.toByte()), 0, 1)

        /**
         * Synchronized so that sequence numbers and record bytes stay in the same order when
         * several threads write.
         */
        @Synchronized
        override fun write(buffer: ByteArray, offset: Int, length: Int) {
            check(!closed) { "HTTP split output is closed." }
            var remaining = length
            var currentOffset = offset
            while (remaining > 0) {
                // Example: 70000 bytes become records of 32768, 32768 and 4464 bytes with
                // consecutive sequences; a zero length writes nothing.
                val count = minOf(remaining, MAX_PLAINTEXT_RECORD_BYTES)
                writeRecord(buffer.copyOfRange(currentOffset, currentOffset + count))
                currentOffset += count
                remaining -= count
            }
        }

        private fun writeRecord(plaintext: ByteArray) {
            val currentSequence = sequence++
            val encoded = encodeRecord(key, noncePrefix, sessionId, direction, currentSequence, plaintext)
            // The whole record is written and then flushed; in finite mode this flush is what
            // sends the POST.
            out.write(encoded)
            out.flush()
        }

        @Synchronized
        override fun close() {
            // A second close does nothing; FilterOutputStream.close flushes and closes the wrapped
            // stream.
            if (!closed) {
                closed = true
                super.close()
            }
        }
    }

    /**
     * Gathers bytes until flush, then sends them as one POST to the up endpoint with an action
     * header of open, data or end.
     */
    private class FiniteUploadOutputStream(
        private val client: OkHttpClient,
        private val baseUrl: String,
        private val sessionId: String,
        private val clientToken: String,
        private val requireHttp2: Boolean,
    ) : OutputStream() {
        private val pending = ByteArrayOutputStream(MAX_FINITE_UPLOAD_BYTES)
        private var closed = false
        /**
         * Counts every request, so upload ids run open-0, data-1, data-2 and so on, ending with
         * end-n.
         */
        private var requestSequence = 0L

        fun openSession() = send("open", ByteArray(0))

        override fun write(value: Int) = write(byteArrayOf(value.toByte()), 0, 1)

        @Synchronized
        override fun write(buffer: ByteArray, offset: Int, length: Int) {
            check(!closed) { "HTTP split finite upload is closed." }
            // A batch may hold at most 32788 bytes; a larger write throws IllegalArgumentException
            // and leaves pending unchanged.
            require(pending.size() + length <= MAX_FINITE_UPLOAD_BYTES) { "HTTP split finite upload batch is too large." }
            pending.write(buffer, offset, length)
        }

        @Synchronized
        override fun flush() {
            check(!closed) { "HTTP split finite upload is closed." }
            // An empty batch sends nothing.
            if (pending.size() == 0) return
            // pending is reset only after the send succeeds, so a failed send leaves the batch in
            // place.
            send("data", pending.toByteArray())
            pending.reset()
        }

        @Synchronized
        override fun close() {
            if (closed) return
            // Pending data goes out before closed is set, because flush refuses to run once
            // closed.
            if (pending.size() > 0) flush()
            closed = true
            send("end", ByteArray(0))
        }

        private fun send(action: String, payload: ByteArray) {
            // The id is fixed before the retries, so every retry of this request carries the same
            // id.
            val uploadId = "$action-${requestSequence++}"
            val request = Request.Builder()
                .url("$baseUrl/up")
                .header(SESSION_HEADER, sessionId)
                .header(AUTH_HEADER, requestAuth(clientToken, sessionId, "up"))
                .header(UPLOAD_MODE_HEADER, "finite")
                .header(UPLOAD_ACTION_HEADER, action)
                .header(SPLIT_VERSION_HEADER, SPLIT_VERSION)
                .header(UPLOAD_ID_HEADER, uploadId)
                .header("Cache-Control", "no-store")
                .post(payload.toRequestBody("application/octet-stream".toMediaType()))
                .build()
            // Retries cover IOExceptions such as connection failures; a rejected status or
            // protocol throws IllegalStateException and is not retried.
            executeWithStreamRetry("upload $action") {
                client.newCall(request).execute().use { response ->
                    if (response.code !in setOf(200, 204)) {
                        throw IllegalStateException("HTTP split finite upload $action rejected with ${response.code}.")
                    }
                    if (requireHttp2 && response.protocol != Protocol.HTTP_2) {
                        throw IllegalStateException("HTTP split endpoint did not negotiate HTTP/2.")
                    }
                }
            }
        }
    }

    /**
     * Delivers the downstream through polling GET requests, buffering one non-empty response body
     * at a time and acknowledging it by batch id on the next poll.
     */
    private class FiniteDownloadInputStream(
        private val client: OkHttpClient,
        private val baseUrl: String,
        private val sessionId: String,
        private val clientToken: String,
        private val requireHttp2: Boolean,
    ) : InputStream() {
        private var buffered = ByteArray(0)
        private var offset = 0
        /**
         * Volatile because close can run on another thread than the synchronized read.
         */
        @Volatile private var closed = false
        private var pollSequence = 0L
        /**
         * Batch id of the last body taken into the buffer; it is sent as DOWN_ACK_HEADER on every
         * later poll until a new batch replaces it, and polls happen only after the buffer is
         * fully read.
         */
        private var acknowledgedBatchId: String? = null
        /**
         * Lets close cancel the request that read is blocked on.
         */
        @Volatile private var activeCall: Call? = null

        override fun read(): Int {
            val value = ByteArray(1)
            return if (read(value, 0, 1) < 0) -1 else value[0].toInt() and 0xff
        }

        @Synchronized
        override fun read(output: ByteArray, outputOffset: Int, length: Int): Int {
            if (length == 0) return 0
            while (offset >= buffered.size) {
                // After close, or once poll reports that the stream has ended, read returns -1.
                if (closed || !poll()) return -1
            }
            val count = minOf(length, buffered.size - offset)
            System.arraycopy(buffered, offset, output, outputOffset, count)
            offset += count
            return count
        }

        private fun poll(): Boolean {
            try {
                // Keeps polling until data arrives, the server ends the stream, or close is
                // called.
                while (!closed) {
                    // The poll number is taken once per request, so retries reuse the same ?poll=
                    // value.
                    val requestSequence = pollSequence++
                    val requestBuilder = Request.Builder()
                        .url("$baseUrl/down?poll=$requestSequence")
                        .header(SESSION_HEADER, sessionId)
                        .header(AUTH_HEADER, requestAuth(clientToken, sessionId, "down"))
                        .header(UPLOAD_MODE_HEADER, "finite")
                        .header(SPLIT_VERSION_HEADER, SPLIT_VERSION)
                    acknowledgedBatchId?.let { requestBuilder.header(DOWN_ACK_HEADER, it) }
                    val request = requestBuilder
                        .header("Accept", "application/octet-stream")
                        .header("Cache-Control", "no-store")
                        .get()
                        .build()
                    // Inside this inline block, return true and return false leave poll itself.
                    executeWithStreamRetry("download poll") {
                        // close() cancels the call in flight; its retry must not poll again.
                        if (closed) return false
                        val call = client.newCall(request)
                        activeCall = call
                        call.execute().use { response ->
                            if (requireHttp2 && response.protocol != Protocol.HTTP_2) {
                                throw IllegalStateException("HTTP split endpoint did not negotiate HTTP/2.")
                            }
                            when (response.code) {
                                200 -> {
                                    // A 200 with an empty body is handled like 204, and another
                                    // poll follows.
                                    val body = response.body?.bytes() ?: ByteArray(0)
                                    if (body.isNotEmpty()) {
                                        // If the response has no batch header this becomes null,
                                        // and the next poll sends no ack.
                                        acknowledgedBatchId = response.header(DOWN_BATCH_HEADER)
                                        buffered = body
                                        offset = 0
                                        return true
                                    }
                                }
                                // 204 means no data yet; the loop polls again without waiting.
                                204 -> Unit
                                // 410 ends the downstream, so read returns -1.
                                410 -> return false
                                else -> throw IllegalStateException("HTTP split finite download rejected with ${response.code}.")
                            }
                        }
                    }
                    activeCall = null
                }
                return false
            } finally {
                // Clears the call on every exit, including returns from inside the retry block and
                // exceptions.
                activeCall = null
            }
        }

        /**
         * Not synchronized, so it can run while read is blocked in a poll; cancelling makes that
         * execute throw, and the retry's closed check then stops polling.
         */
        override fun close() {
            closed = true
            activeCall?.cancel()
        }
    }

    /**
     * Feeds the upload pipe into an HTTP request body in chunks of up to 32 KiB.
     */
    private class StreamingRequestBody(private val input: InputStream) : RequestBody() {
        override fun contentType() = "application/octet-stream".toMediaType()
        /**
         * A length of -1 streams the body without a declared size. It is not duplex, because
         * HTTP/1.1 refuses duplex bodies and writeTo streams the pipe until it ends anyway;
         * one-shot marks the pipe as not replayable.
         */
        override fun contentLength(): Long = -1
        override fun isDuplex(): Boolean = false
        override fun isOneShot(): Boolean = true

        /**
         * Runs on the upload thread until the pipe reports end of stream, which happens once its
         * writer side is closed.
         */
        override fun writeTo(sink: BufferedSink) {
            val buffer = ByteArray(HTTP_CHUNK_BYTES)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                if (read == 0) continue
                sink.write(buffer, 0, read)
                // Flushing each chunk pushes every record to the network as soon as it is read
                // instead of waiting for a full buffer.
                sink.flush()
            }
        }
    }
}
