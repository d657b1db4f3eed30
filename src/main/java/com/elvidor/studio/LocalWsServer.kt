/*
 * Runs a loopback TCP listener that reads each request head by hand, then either upgrades the
 * connection to a WebSocket or passes it to onHttp, answering an empty 404 when that callback is
 * absent or declines. start opens the listener and an accept thread, and each accepted socket gets
 * its own daemon thread running serve. serve keeps the socket in sockets until it ends, so stop
 * can close every open connection. After an upgrade, readFrames loops on the same buffered input,
 * rebuilds fragmented messages and hands whole text or binary messages to onText or onBinary,
 * answering ping and close itself through the Session. A Session stays in sessions, and so
 * receives broadcastText, only while its read loop runs.
 */
package com.elvidor.studio

import android.net.Uri
import android.util.Base64
import android.util.Log
import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.IOException
import java.io.InputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.ByteBuffer
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.TimeUnit

/**
 * Loopback server for the page: a WebSocket (token and Origin checked) for the bridge, and every
 * other request handed to onHttp. One thread reads each connection; a session writes through a
 * thread of its own, so it can send from any thread and one message never interleaves with another.
 */
class LocalWsServer(
    private val token: String,
    private val originAllowed: (String) -> Boolean,
) {
    /**
     * Runs on the connection's own thread for any request that is not a WebSocket upgrade.
     * Returning true means the handler wrote the response; false or a missing handler gets an
     * empty 404. serve closes the socket as soon as this returns, so the response must be fully
     * written by then.
     */
    var onHttp: ((method: String, target: String, headers: String, socket: Socket) -> Boolean)? = null
    /**
     * Gets each complete text message, decoded as UTF-8, on the connection's reader thread; no
     * further frames are read from that connection until it returns.
     */
    var onText: ((text: String, session: Session) -> Unit)? = null
    /**
     * readFrames calls this only with offset 0 and length equal to the array size, passing the
     * reassembled message.
     */
    var onBinary: ((data: ByteArray, offset: Int, length: Int, session: Session) -> Unit)? = null

    /**
     * Volatile because stop may run on a different thread from start.
     */
    @Volatile private var server: ServerSocket? = null
    /**
     * Sockets still being served, so stop can close them; the accept thread adds them and
     * connection threads remove them, hence a concurrent set.
     */
    private val sockets = ConcurrentHashMap.newKeySet<Socket>()
    /**
     * Upgraded connections whose read loop is still running; broadcastText goes to these.
     */
    private val sessions = ConcurrentHashMap.newKeySet<Session>()

    /** Listens on 127.0.0.1 at a port the system picks, and returns that port. */
    fun start(): Int {
        // Port 0 lets the system choose a free port, with a backlog of 50, and binding to loopback
        // keeps other hosts from connecting.
        val listener = ServerSocket(0, 50, InetAddress.getByName(LOOPBACK))
        server = listener
        daemon("rts-ws-accept") { acceptLoop(listener) }
        return listener.localPort
    }

    /**
     * Closing the listener makes accept throw, which ends acceptLoop. Closing each socket makes
     * the blocked reads in serve and readFrames throw, so their threads finish and upgrade's
     * finally shuts down each session writer.
     */
    fun stop() {
        try {
            server?.close()
        } catch (_: IOException) {
        }
        server = null
        sockets.forEach { closeQuietly(it) }
    }

    /** Sends a text message to every open session. */
    fun broadcastText(text: String) = sessions.forEach { it.sendText(text) }

    private fun acceptLoop(listener: ServerSocket) {
        // Ends when stop closes the listener; a failing accept also breaks out.
        while (!listener.isClosed) {
            val socket = try {
                listener.accept()
            } catch (_: IOException) {
                break
            }
            // Registered before its thread starts, so a stop that lands between accept and serve
            // still closes it.
            sockets += socket
            daemon("rts-ws-conn") { serve(socket) }
        }
    }

    private fun serve(socket: Socket) {
        try {
            val input = BufferedInputStream(socket.getInputStream())
            // Null when the peer closes before the blank line; the connection is then dropped with
            // no reply.
            val lines = readHead(input) ?: return
            // For example, "GET /ws?token=abc HTTP/1.1" splits into three parts, of which only the
            // method and target are kept; a line with fewer than two parts is dropped silently.
            val requestLine = lines.first().split(' ')
            if (requestLine.size < 2) return
            val (method, target) = requestLine
            val headers = lines.drop(1).joinToString("\r\n")
            // The Upgrade value is compared case-insensitively; a non-GET request that carries
            // Upgrade still goes to onHttp.
            if (method == "GET" && NativeDlapHttp.header(headers, "Upgrade").equals("websocket", true)) {
                upgrade(socket, input, target, headers)
            } else if (onHttp?.invoke(method, target, headers, socket) != true) {
                respond(socket, 404, "Not Found")
            }
        } catch (e: IOException) {
            Log.i(TAG, "connection ended: ${e.message}")
        } finally {
            // This runs on every exit path, including an upgraded session whose read loop has
            // ended.
            sockets -= socket
            closeQuietly(socket)
        }
    }

    /** The request line and headers, read up to the blank line that ends them. */
    private fun readHead(input: InputStream): List<String>? {
        val head = ByteArrayOutputStream()
        // Holds the last four bytes read as one Int, with each shift pushing the oldest byte out;
        // after "\r\n\r\n" it equals CRLF_CRLF.
        var last4 = 0
        while (last4 != CRLF_CRLF) {
            val b = input.read()
            // The stream ended before the blank line.
            if (b < 0) return null
            head.write(b)
            last4 = (last4 shl 8) or b
        }
        // ISO-8859-1 maps each byte to one char, so no header byte is lost or rejected. trimEnd
        // strips the closing CR LF pair before the split into the request line and header lines.
        return head.toString(Charsets.ISO_8859_1.name()).trimEnd().split("\r\n")
    }

    private fun upgrade(socket: Socket, input: InputStream, target: String, headers: String) {
        val origin = NativeDlapHttp.header(headers, "Origin")
        // The target is only a path plus query, so a loopback base is prefixed for Uri to parse
        // it; "/ws?token=abc" yields "abc", and a missing token yields null, which never matches.
        val queryToken = Uri.parse("http://$LOOPBACK$target").getQueryParameter("token")
        // Refused on a wrong or absent token, or on an Origin the predicate rejects; an empty
        // Origin value skips the origin check and relies on the token alone.
        if (queryToken != token || (origin.isNotEmpty() && !originAllowed(origin))) {
            Log.w(TAG, "ws refused origin=$origin")
            respond(socket, 403, "Forbidden")
            return
        }
        val key = NativeDlapHttp.header(headers, "Sec-WebSocket-Key")
        // The accept value is the Base64 SHA-1 of the client's key joined to the handshake's fixed
        // GUID, which the client checks before it treats the upgrade as done.
        val digest = MessageDigest.getInstance("SHA-1").digest((key + WS_GUID).toByteArray(Charsets.US_ASCII))
        NativeDlapHttp.writeHeaders(
            socket, 101, "Switching Protocols",
            mapOf(
                "Upgrade" to "websocket", "Connection" to "Upgrade",
                "Sec-WebSocket-Accept" to Base64.encodeToString(digest, Base64.NO_WRAP),
            ),
        )
        // Created only after the 101 is written, so nothing queued through the session can go out
        // ahead of the handshake.
        val session = Session(socket)
        sessions += session
        try {
            // The same buffered stream is reused, so frame bytes already buffered past the head
            // are not lost.
            readFrames(DataInputStream(input), session)
        } finally {
            // Removed first, so broadcasts stop queueing messages to a connection that is closing.
            sessions -= session
            // Lets queued messages, the closing frame among them, go out before the socket closes.
            session.writer.shutdown()
            // Waits at most 2 s; serve then closes the socket whether or not the queue has
            // drained.
            session.writer.awaitTermination(2, TimeUnit.SECONDS)
        }
    }

    /**
     * Returns only on a close frame. A disconnect surfaces as an IOException (an EOFException from
     * the reads), which passes up to serve.
     */
    private fun readFrames(input: DataInputStream, session: Session) {
        val fragments = ByteArrayOutputStream()
        // Continuation frames carry opcode 0, so the first frame's opcode is kept here for the
        // whole message.
        var messageOpcode = 0
        while (true) {
            val b0 = input.readUnsignedByte()
            val b1 = input.readUnsignedByte()
            val opcode = b0 and 0x0f
            // A 7-bit value of 126 means a 16-bit length follows and 127 means a 64-bit one; a
            // 300-byte payload arrives as 126 followed by 0x01 0x2C.
            val length = when (val len7 = b1 and 0x7f) {
                126 -> input.readUnsignedShort().toLong()
                127 -> input.readLong()
                else -> len7.toLong()
            }
            // When the mask bit is set, a 4-byte key follows the length.
            val mask = if (b1 and 0x80 != 0) ByteArray(4).also { input.readFully(it) } else null
            val payload = ByteArray(length.toInt())
            input.readFully(payload)
            if (mask != null) {
                // Each byte is XORed with key byte i mod 4, which i and 3 computes.
                for (i in payload.indices) payload[i] = (payload[i].toInt() xor mask[i and 3].toInt()).toByte()
            }
            when (opcode) {
                OP_CLOSE -> {
                    // Echoes at most the two-byte status code and stops reading; upgrade's finally
                    // drains the writer so this reply goes out before the socket closes.
                    session.send(OP_CLOSE, payload.copyOf(minOf(2, payload.size)))
                    return
                }
                // The pong carries the ping's own payload.
                OP_PING -> session.send(OP_PONG, payload)
                OP_PONG -> {}
                else -> {
                    val fin = b0 and 0x80 != 0
                    if (opcode != OP_CONTINUATION) messageOpcode = opcode
                    // A single unfragmented frame is delivered as is. Otherwise payloads gather in
                    // fragments until a frame with FIN set: TEXT(fin 0), CONT(fin 0), CONT(fin 1)
                    // yields one text message.
                    val message = if (fin && opcode != OP_CONTINUATION) {
                        payload
                    } else {
                        fragments.write(payload)
                        if (!fin) continue
                        fragments.toByteArray().also { fragments.reset() }
                    }
                    // Whole messages with any other opcode are dropped.
                    when (messageOpcode) {
                        OP_TEXT -> onText?.invoke(String(message, Charsets.UTF_8), session)
                        OP_BINARY -> onBinary?.invoke(message, 0, message.size, session)
                    }
                }
            }
        }
    }

    /** One WebSocket connection; its messages go out in the order they were sent. */
    class Session(private val socket: Socket) {
        /**
         * One thread per session writes each frame whole and in queue order; it is a daemon so it
         * never holds the process open.
         */
        internal val writer: ExecutorService = Executors.newSingleThreadExecutor { task ->
            Thread(task, "rts-ws-write").apply { isDaemon = true }
        }

        fun sendText(text: String) = send(OP_TEXT, text.toByteArray(Charsets.UTF_8))

        fun sendBinary(data: ByteArray) = send(OP_BINARY, data)

        /**
         * The header and payload are written inside one task, so frames queued from different
         * threads never interleave. Once the writer is shut down, execute throws
         * RejectedExecutionException and the message is dropped with a log, and write errors are
         * only logged.
         */
        internal fun send(opcode: Int, payload: ByteArray) {
            try {
                writer.execute {
                    try {
                        val out = socket.getOutputStream()
                        out.write(frameHeader(opcode, payload.size))
                        out.write(payload)
                        out.flush()
                    } catch (e: IOException) {
                        Log.w(TAG, "ws send failed: ${e.message}")
                    }
                }
            } catch (_: RejectedExecutionException) {
                Log.w(TAG, "ws send after close dropped")
            }
        }

        private fun frameHeader(opcode: Int, length: Int): ByteArray {
            // FIN is always set, so outgoing messages are never fragmented, and the second byte
            // never carries the mask bit.
            val first = (0x80 or opcode).toByte()
            return when {
                // 125 bytes takes a 2-byte header, 300 takes 4 (126, then 0x01 0x2C), and 70000
                // takes 10 with an 8-byte length that ByteBuffer writes big-endian by default.
                length < 126 -> byteArrayOf(first, length.toByte())
                length < 65536 -> byteArrayOf(first, 126, (length shr 8).toByte(), length.toByte())
                else -> ByteBuffer.allocate(10).put(first).put(127).putLong(length.toLong()).array()
            }
        }
    }

    companion object {
        private const val TAG = "RTS-WS"
        private const val LOOPBACK = "127.0.0.1"
        private const val WS_GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11"
        /**
         * The four bytes CR LF CR LF that end a request head, matched against readHead's rolling
         * value.
         */
        private const val CRLF_CRLF = 0x0d0a0d0a
        private const val OP_CONTINUATION = 0
        private const val OP_TEXT = 1
        private const val OP_BINARY = 2
        private const val OP_CLOSE = 8
        private const val OP_PING = 9
        private const val OP_PONG = 10

        /**
         * Daemon threads do not keep the process alive after the app exits.
         */
        private fun daemon(name: String, body: () -> Unit) =
            Thread(body, name).apply { isDaemon = true }.start()

        /**
         * An empty body with Connection: close; serve closes the socket right after.
         */
        private fun respond(socket: Socket, code: Int, reason: String) =
            NativeDlapHttp.writeHeaders(socket, code, reason, mapOf("Content-Length" to "0", "Connection" to "close"))

        private fun closeQuietly(socket: Socket) {
            try {
                socket.close()
            } catch (_: IOException) {
            }
        }
    }
}
