/*
 * Runs the built agent jar inside the Minecraft class from stubs as a separate JVM, and checks two
 * things: what the agent sends over its Discord socket and what it writes to the JSON state file.
 * Each test writes its config and session files into the temp folder and starts every JVM through
 * start, so stop can kill them. A test then either runs the DiscordApp program or binds its own
 * socket with listen and drives the framed protocol itself through handshake, next, write and
 * ends. Process output is read on daemon threads into queues, which await consumes.
 */
package ru.dorredex.presence;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.EOFException;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts the game stand-in with the built jar as its agent, as the README does. XDG_RUNTIME_DIR
 * points at the test's own folder, so the agent finds the test's Discord peer at slot 0 first.
 * Blocking waits are bounded by the timeout.
 */
@Timeout(120)
class PresenceAgentIT {
    /**
     * Two well-formed client ids; handshake checks that the agent sends whichever one configure
     * last wrote, which shows that a configuration change reached it.
     */
    private static final String FIRST = "123456789012345678", SECOND = "987654321098765432";
    private static final String READY = "{\"cmd\":\"DISPATCH\",\"evt\":\"READY\",\"data\":{\"v\":1}}";
    /**
     * Every started JVM, kept so stop can kill it even when a test fails or times out.
     */
    private final List<Process> processes = new ArrayList<>();
    /**
     * Filled by the acceptor thread from listen with one entry per connection the agent opens;
     * take blocks until the agent connects.
     */
    private final BlockingQueue<SocketChannel> accepted = new LinkedBlockingQueue<>();
    private ServerSocketChannel server;
    @TempDir Path dir;

    @AfterEach void stop() throws Exception {
        // Waiting for each process to end means none is still holding the socket or files in the
        // temp folder when JUnit deletes it.
        for (Process process : processes) process.destroyForcibly().waitFor();
        // Closing the server makes the acceptor's blocked accept throw, which ends that thread.
        if (server != null) server.close();
    }

    @Test void gameStatesReachDiscordAndTheStateFile() throws Exception {
        // Written before the game starts, so the agent's first pass already sees presence enabled
        // with this id.
        configure(FIRST, true);
        // The Discord program runs as a single source file on the same java binary; its printed
        // lines, including every frame it receives, feed this queue.
        BlockingQueue<String> discord = lines(start("-Dfile.encoding=UTF-8", "stubs/DiscordApp.java"));
        // Waiting for the bind means the socket already exists when the agent first looks for it.
        await(discord, "listening on");
        Process game = game(dir.resolve("session.properties").toString());
        awaitState(state -> state.contains("\"details\":\"Запускает Minecraft\""));
        PrintWriter typed = new PrintWriter(game.getOutputStream(), true, UTF_8);
        // Nothing has been typed yet: the Minecraft class starts with no level and no server,
        // which gives the main-menu text.
        await(discord, "\"details\":\"В главном меню\"");
        typed.println("world");
        await(discord, "\"details\":\"В одиночном мире\"");
        // The address is upper case and carries a port, yet it still matches serverHost from the
        // session file, so the configured serverName is shown instead of the typed "Lobby".
        typed.println("server PLAY.example.net:25565 Lobby");
        String sent = await(discord, "\"details\":\"На сервере «Dorredex Craft»\"");
        // The SET_ACTIVITY frame carries the game's process id, followed by a comma.
        assertTrue(sent.contains("\"pid\":" + game.pid() + ","));
        // Cuts the activity object text out of the frame, from "activity": up to just before the
        // closing brace that precedes the nonce.
        String activity = sent.substring(sent.indexOf("\"activity\":"), sent.indexOf("},\"nonce\""));
        // The state file must hold the same activity text followed by a closing brace, so the file
        // and Discord agree.
        awaitState(state -> state.contains("\"connected\":true") && state.contains(activity + "}"));
        // Unchanged activity is not sent again.
        assertNull(discord.poll(4, TimeUnit.SECONDS));
    }

    @Test void gameStartsWithoutPresenceWhenTheSessionFileIsMissing() throws Exception {
        Process game = game(dir.resolve("missing.properties").toString());
        // The PrintWriter flushes on println; without that, "quit" could stay buffered and waitFor
        // would hang until the timeout.
        new PrintWriter(game.getOutputStream(), true).println("quit");
        // Exit code 0 shows that a missing session file only leaves presence off and does not
        // break the game.
        assertEquals(0, game.waitFor());
    }

    @Test void configurationIsFollowedEveryPass() throws Exception {
        configure(FIRST, true);
        listen();
        game(dir.resolve("session.properties").toString());
        // Socket path and client id come from the files written before the game started.
        SocketChannel connection = handshake(FIRST);
        awaitState(state -> state.contains("\"connected\":true"));
        // Turning presence off must make the agent close the open connection, and the state file
        // then reports it as not connected.
        configure(FIRST, false);
        ends(connection);
        awaitState(state -> state.contains("\"connected\":false"));
        // A new id must bring a fresh connection whose handshake names that id.
        configure(SECOND, true);
        connection = handshake(SECOND);
        // With this id the current connection ends, and no new one is opened during the 7 seconds
        // polled below.
        configure("12345", true);
        ends(connection);
        assertNull(accepted.poll(7, TimeUnit.SECONDS));
        configure(SECOND, true);
        connection = handshake(SECOND);
        // A missing configuration file also ends the connection; writing it again brings the agent
        // back.
        Files.delete(dir.resolve("config.properties"));
        ends(connection);
        configure(SECOND, true);
        handshake(SECOND);
    }

    @Test void connectionAnswersPingsAndIsRenewedWhenItEnds() throws Exception {
        configure(FIRST, true);
        listen();
        game(dir.resolve("session.properties").toString());
        // The first connection receives the handshake but is never answered with READY.
        SocketChannel silent = accepted.take();
        next(silent, 0);
        // No READY within 5 seconds: the agent gives up on this connection and opens another.
        SocketChannel connection = handshake(FIRST);
        // The agent closes the silent connection itself.
        ends(silent);
        // After READY, the first opcode-1 frame the agent sends is its activity.
        assertTrue(next(connection, 1).contains("\"cmd\":\"SET_ACTIVITY\""));
        // A ping (opcode 3) must come back as opcode 4 with the same payload.
        write(connection, 3, "{\"nonce\":7}");
        assertEquals("{\"nonce\":7}", next(connection, 4));
        // A header announcing one byte more than the 1,048,576 that DiscordFrames.header accepts,
        // with no payload behind it.
        ByteBuffer overLong = ByteBuffer.wrap(PresenceRulesTest.header(1, 1_048_577));
        // Each ending in turn, a close frame (opcode 2), an ERROR event and the over-long header,
        // must make the agent drop the connection and then reconnect with a new handshake and
        // activity.
        for (ByteBuffer ending : List.of(ByteBuffer.wrap(DiscordFrames.encode(2, "{}".getBytes(UTF_8))),
                ByteBuffer.wrap(DiscordFrames.encode(1, "{\"evt\":\"ERROR\",\"data\":{}}".getBytes(UTF_8))), overLong)) {
            connection.write(ending);
            ends(connection);
            connection = handshake(FIRST);
            assertTrue(next(connection, 1).contains("\"cmd\":\"SET_ACTIVITY\""));
        }
    }

    private Process start(String... arguments) throws IOException {
        // Uses the test's own java binary, so child JVMs match the version running the tests.
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString()));
        command.addAll(List.of(arguments));
        // Merging stderr into stdout means one reader drains everything, and the agent's errors
        // show up in the same queue.
        ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
        // Set only in the child environment, which points the agent's slot search at the temp
        // folder.
        builder.environment().put("XDG_RUNTIME_DIR", dir.toString());
        Process process = builder.start();
        processes.add(process);
        return process;
    }

    private Process game(String session) throws IOException {
        // Always written to session.properties, whatever path the agent is given; the missing-file
        // test passes another path, so the agent finds nothing there.
        Files.writeString(dir.resolve("session.properties"), "config=" + dir.resolve("config.properties") +
                "\nstateFile=" + dir.resolve("state.json") +
                "\nversion=1.20.1\nserverHost=play.example.net\nserverName=Dorredex Craft\n");
        // The jar path is relative to the working directory, so the build must have produced
        // target/dorredex-presence.jar; the text after "=" is the agent's argument.
        Process game = start("-javaagent:target/dorredex-presence.jar=" + session, "stubs/net/minecraft/client/Minecraft.java");
        // The queue is never read here; draining the output stops a full pipe from blocking the
        // game.
        lines(game);
        return game;
    }

    /**
     * Replaced atomically, so the agent never reads half a configuration.
     */
    private void configure(String clientId, boolean enabled) throws IOException {
        // Writing a separate file and moving it in atomically stops the agent's next pass from
        // reading a partly written configuration.
        Path next = Files.writeString(dir.resolve("config.next"), "enabled=" + enabled + "\nclientId=" + clientId + "\n");
        Files.move(next, dir.resolve("config.properties"), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    /**
     * Polls every 50 ms with no limit of its own; the class-level 120-second timeout stops a wait
     * that is never satisfied.
     */
    private void awaitState(Predicate<String> wanted) throws Exception {
        Path state = dir.resolve("state.json");
        while (!Files.exists(state) || !wanted.test(Files.readString(state))) Thread.sleep(50);
    }

    private static BlockingQueue<String> lines(Process process) {
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        // Decoded as UTF-8 because the awaited lines contain Cyrillic activity text.
        Thread reader = new Thread(() -> process.inputReader(UTF_8).lines().forEach(lines::add));
        reader.setDaemon(true);
        reader.start();
        return lines;
    }

    private static String await(BlockingQueue<String> lines, String part) throws InterruptedException {
        // Lines that do not match are taken and dropped, so a later await cannot see them; awaits
        // must come in the order the lines are printed.
        for (String line = lines.take(); ; line = lines.take()) if (line.contains(part)) return line;
    }

    /**
     * The test's own Discord end, driven frame by frame.
     */
    private void listen() throws IOException {
        // Binds slot 0 in the temp folder, the first candidate the agent tries under
        // XDG_RUNTIME_DIR.
        server = ServerSocketChannel.open(StandardProtocolFamily.UNIX);
        server.bind(UnixDomainSocketAddress.of(dir.resolve("discord-ipc-0")));
        Thread acceptor = new Thread(() -> {
            // An IOException here only means the server was closed in stop, so it ends the loop
            // quietly.
            try { while (true) accepted.add(server.accept()); } catch (IOException closed) {}
        });
        acceptor.setDaemon(true);
        acceptor.start();
    }

    private SocketChannel handshake(String clientId) throws Exception {
        SocketChannel connection = accepted.take();
        // Opcode 0 is the handshake, which must name the expected client id before READY is
        // returned on opcode 1.
        assertTrue(next(connection, 0).contains("\"client_id\":\"" + clientId + "\""));
        write(connection, 1, READY);
        return connection;
    }

    private static void ends(SocketChannel connection) {
        // No frame has opcode -1, so next reads and skips everything until the agent closes the
        // socket and read throws an EOFException.
        assertThrows(IOException.class, () -> next(connection, -1));
    }

    /**
     * The payload of the next frame with this opcode, passing over the others.
     */
    private static String next(SocketChannel connection, int opcode) throws IOException {
        while (true) {
            // The 8-byte header gives the opcode and payload size; DiscordFrames.header throws on
            // a negative or over-long size.
            DiscordFrames.Header header = DiscordFrames.header(read(connection, 8));
            // The payload is read even for skipped frames, so the next read starts at a header.
            String payload = new String(read(connection, header.size()), UTF_8);
            if (header.opcode() == opcode) return payload;
        }
    }

    private static byte[] read(SocketChannel connection, int size) throws IOException {
        // Blocks until exactly size bytes arrive; a stream that ends early throws EOFException
        // instead of returning a short array.
        ByteBuffer buffer = ByteBuffer.allocate(size);
        while (buffer.hasRemaining()) if (connection.read(buffer) < 0) throw new EOFException();
        return buffer.array();
    }

    private static void write(SocketChannel connection, int opcode, String json) throws IOException {
        // DiscordFrames.encode builds the header and payload that next and the agent read back.
        connection.write(ByteBuffer.wrap(DiscordFrames.encode(opcode, json.getBytes(UTF_8))));
    }
}
