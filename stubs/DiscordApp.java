/*
 * Stand-in for the Discord desktop app's IPC endpoint; the app itself is not rebuilt. It listens on
 * discord-ipc-0 under $XDG_RUNTIME_DIR (else /tmp), answers the handshake with READY, prints every
 * frame it receives and takes the next connection when one ends. Typed lines send the current
 * connection: ping (opcode 3), close (opcode 2), error (an ERROR event).
 */
import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public final class DiscordApp {
    private static volatile SocketChannel current;

    public static void main(String[] args) throws IOException {
        String root = System.getenv("XDG_RUNTIME_DIR");
        Path path = Path.of(root == null || root.isEmpty() ? "/tmp" : root, "discord-ipc-0");
        Files.deleteIfExists(path);
        ServerSocketChannel server = ServerSocketChannel.open(StandardProtocolFamily.UNIX);
        server.bind(UnixDomainSocketAddress.of(path));
        System.out.println("Discord stand-in listening on " + path + ". Type: ping, close, error");
        Thread input = new Thread(DiscordApp::type, "Stand-in input");
        input.setDaemon(true);
        input.start();
        while (true) {
            try (SocketChannel client = server.accept()) {
                current = client;
                System.out.println("connected");
                while (true) {
                    ByteBuffer header = read(client, 8);
                    int opcode = header.getInt();
                    String payload = StandardCharsets.UTF_8.decode(read(client, header.getInt())).toString();
                    System.out.println("received opcode " + opcode + ": " + payload);
                    // Only the handshake is answered here, and with any client_id; the Discord app
                    // rejects an invalid client id, sends a fuller READY, replies to each command
                    // with a response carrying its nonce, and answers an opcode-3 ping with opcode
                    // 4, none of which this stub does.
                    if (opcode == 0) send(client, 1, "{\"cmd\":\"DISPATCH\",\"evt\":\"READY\",\"data\":{\"v\":1}}");
                }
            } catch (IOException ended) {
                System.out.println("disconnected");
            }
        }
    }

    private static void type() {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(System.in))) {
            for (String line; (line = reader.readLine()) != null; ) {
                SocketChannel client = current;
                switch (line.strip()) {
                    case "ping" -> send(client, 3, "{\"ping\":" + System.currentTimeMillis() + "}");
                    case "close" -> send(client, 2, "{\"code\":1000,\"message\":\"Closed by the stand-in\"}");
                    case "error" -> send(client, 1, "{\"cmd\":\"DISPATCH\",\"evt\":\"ERROR\",\"data\":{\"code\":4000,\"message\":\"Stand-in error\"}}");
                    default -> System.out.println("Type: ping, close, error");
                }
            }
        } catch (IOException ignored) {}
    }

    private static ByteBuffer read(SocketChannel client, int size) throws IOException {
        ByteBuffer buffer = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
        while (buffer.hasRemaining()) if (client.read(buffer) < 0) throw new EOFException();
        return buffer.flip();
    }

    private static synchronized void send(SocketChannel client, int opcode, String json) throws IOException {
        if (client == null || !client.isOpen()) { System.out.println("no connection"); return; }
        byte[] payload = json.getBytes(StandardCharsets.UTF_8);
        ByteBuffer frame = ByteBuffer.allocate(8 + payload.length).order(ByteOrder.LITTLE_ENDIAN)
                .putInt(opcode).putInt(payload.length).put(payload).flip();
        while (frame.hasRemaining()) client.write(frame);
        System.out.println("sent opcode " + opcode + ": " + json);
    }
}
