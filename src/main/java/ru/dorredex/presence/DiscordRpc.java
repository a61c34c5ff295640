/*
 * Holds one client connection to Discord IPC, over a Unix socket or a Windows named pipe. connect
 * tries each candidate endpoint, sends the handshake and starts a daemon receiver thread. Callers
 * then send through the synchronized frame methods while the receiver answers pings and sets ready
 * on a READY event. It closes the connection on a close frame, an ERROR event or any read failure.
 * The volatile ready and closed flags are the state shared between the two threads.
 */
package ru.dorredex.presence;

import java.io.EOFException;
import java.io.IOException;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.AsynchronousFileChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

final class DiscordRpc implements AutoCloseable {
    private final long pid;
    /**
     * Start of the 5000 ms grace period in alive(), taken when the instance is built, just before
     * the endpoint is opened.
     */
    private final long connectedAt = System.currentTimeMillis();
    private SocketChannel channel;
    // Opened for overlapped I/O: on a synchronous handle Windows serializes the calls, so the
    // receiver's pending read would hold up every write.
    private AsynchronousFileChannel pipe;
    private volatile boolean ready;
    /**
     * Set by close() and never cleared; it ends the receiver loop and makes alive() false.
     */
    private volatile boolean closed;

    DiscordRpc(long pid) {
        this.pid = pid;
    }

    boolean ready() { return ready; }

    /**
     * Returns the first endpoint that opens and takes the handshake, or null when none does. Each
     * attempt uses a fresh instance, and a throwing attempt is closed before the next one.
     */
    static DiscordRpc connect(String clientId, long pid) {
        // Any os.name containing "win", in any case, selects named pipes; a missing property
        // counts as non-Windows.
        boolean windows = System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win");
        for (String endpoint : DiscordEndpoints.candidates(windows, System::getenv)) {
            DiscordRpc rpc = new DiscordRpc(pid);
            try {
                if (!rpc.open(endpoint, windows)) continue;
                // Opcode 0 is the handshake
                rpc.frame(0, "{\"v\":1,\"client_id\":" + PresenceJson.json(clientId) + "}");
                // The daemon receiver never keeps the JVM running; ready() stays false until it
                // reads READY.
                Thread receiver = new Thread(rpc::receive, "Dorredex Discord IPC");
                receiver.setDaemon(true);
                receiver.start();
                return rpc;
            } catch (Throwable ignored) {
                rpc.close();
            }
        }
        return null;
    }

    private boolean open(String endpoint, boolean windows) throws IOException {
        if (windows) {
            pipe = AsynchronousFileChannel.open(Path.of(endpoint), StandardOpenOption.READ, StandardOpenOption.WRITE);
        } else {
            // A missing socket file is skipped without opening a channel.
            if (!Files.exists(Path.of(endpoint))) return false;
            channel = SocketChannel.open(StandardProtocolFamily.UNIX);
            channel.connect(UnixDomainSocketAddress.of(endpoint));
        }
        return true;
    }

    /**
     * Alive until closed, and before READY only for 5000 ms from connectedAt. For example, no
     * READY after 6 s makes it dead, so the worker drops it and reconnects.
     */
    boolean alive() {
        return !closed && (ready || System.currentTimeMillis() - connectedAt < 5000);
    }

    /**
     * Each frame is an 8-byte header whose size field fixes how many payload bytes are read next.
     */
    private void receive() {
        while (!closed) {
            try {
                DiscordFrames.Header header = DiscordFrames.header(read(8));
                if (!receiveFrame(header.opcode(), read(header.size()))) break;
            } catch (Throwable ignored) { break; }
        }
        // Whatever ended the loop, closing here makes alive() false for the worker.
        close();
    }

    // Opcodes: 1 frame, 2 close, 3 ping, 4 pong
    private boolean receiveFrame(int opcode, byte[] payload) throws IOException {
        String text = new String(payload, StandardCharsets.UTF_8);
        // && binds tighter than ||, so the ERROR check applies only to opcode 1, while opcode 2
        // always ends the loop. Both checks are regexes over raw text, not parsed JSON.
        if (opcode == 2 || opcode == 1 && text.matches("(?s).*\"evt\"\\s*:\\s*\"ERROR\".*")) return false;
        // The pong echoes the ping payload and goes through the synchronized frame, so it cannot
        // interleave with a worker write.
        if (opcode == 3) frame(4, payload);
        if (opcode == 1 && text.matches("(?s).*\"evt\"\\s*:\\s*\"READY\".*")) ready = true;
        return true;
    }

    /**
     * Loops because one read may return fewer bytes than asked; a negative count means end of
     * stream.
     */
    private byte[] read(int size) throws IOException {
        byte[] data = new byte[size];
        ByteBuffer buffer = ByteBuffer.wrap(data);
        // A pipe has no position; the offset is ignored.
        while (buffer.hasRemaining()) if ((pipe != null ? done(pipe.read(buffer, 0)) : channel.read(buffer)) < 0) throw new EOFException();
        return data;
    }

    /**
     * Blocks until the overlapped operation finishes and returns its byte count. Failures are
     * rewrapped as IOException, and an interrupt restores the thread's flag first.
     */
    private static int done(Future<Integer> io) throws IOException {
        try { return io.get(); } catch (ExecutionException error) { throw new IOException(error.getCause()); }
        catch (InterruptedException error) { Thread.currentThread().interrupt(); throw new IOException(error); }
    }

    synchronized void frame(int opcode, String json) throws IOException {
        frame(opcode, json.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Synchronized so frames from the worker and the receiver never mix bytes; it loops until
     * every byte is written.
     */
    synchronized void frame(int opcode, byte[] payload) throws IOException {
        ByteBuffer buffer = ByteBuffer.wrap(DiscordFrames.encode(opcode, payload));
        while (buffer.hasRemaining()) if (pipe != null) done(pipe.write(buffer, 0)); else channel.write(buffer);
    }

    /**
     * activity is spliced in unquoted, so it must already be a JSON object; each call gets a new
     * random nonce.
     */
    void activity(String activity) throws IOException {
        frame(1, "{\"cmd\":\"SET_ACTIVITY\",\"args\":{\"pid\":" + pid + ",\"activity\":" + activity +
                "},\"nonce\":" + PresenceJson.json(UUID.randomUUID().toString()) + "}");
    }

    /**
     * closed is set before the channel closes, so a read failing because of it ends the receiver
     * instead of looping; close errors are ignored.
     */
    @Override public void close() {
        closed = true;
        ready = false;
        try { if (channel != null) channel.close(); } catch (IOException ignored) {}
        try { if (pipe != null) pipe.close(); } catch (IOException ignored) {}
    }
}
