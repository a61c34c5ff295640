/*
 * Stand-in for the Minecraft client, the game the agent is loaded into; the game itself is not
 * rebuilt. It holds only what the agent reads: getInstance(), an Executor whose tasks run on the
 * main (client) thread, the level and the current server. Typed lines change that state:
 * menu, world, server ADDRESS NAME, quit.
 */
package net.minecraft.client;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;

public final class Minecraft implements Executor {
    private static final Minecraft instance = new Minecraft();
    private final BlockingQueue<Runnable> tasks = new LinkedBlockingQueue<>();
    private boolean running = true;
    private ServerData currentServer;
    /**
     * A plain Object that is only ever null or a fresh object here, while in the game this field
     * holds a ClientLevel.
     */
    public Object level;

    public static Minecraft getInstance() { return instance; }

    public ServerData getCurrentServer() { return currentServer; }

    @Override public void execute(Runnable task) { tasks.add(task); }

    public static final class ServerData {
        public final String ip;
        public final String name;

        ServerData(String ip, String name) {
            this.ip = ip;
            this.name = name;
        }
    }

    public static void main(String[] args) throws InterruptedException {
        System.out.println("Minecraft stand-in, in the main menu. Type: menu, world, server ADDRESS NAME, quit");
        Thread input = new Thread(() -> {
            // Typed lines become tasks, so the state only changes on the client thread.
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line; (line = reader.readLine()) != null; ) {
                    String command = line;
                    instance.execute(() -> instance.apply(command));
                }
            } catch (IOException ignored) {}
            instance.execute(() -> instance.apply("quit"));
        }, "Stand-in input");
        input.setDaemon(true);
        input.start();
        while (instance.running) instance.tasks.take().run();
    }

    private void apply(String line) {
        String[] words = line.strip().split("\\s+", 3);
        switch (words[0]) {
            case "menu" -> { level = null; currentServer = null; }
            case "world" -> { level = new Object(); currentServer = null; }
            case "server" -> {
                if (words.length < 3) { System.out.println("Type: server ADDRESS NAME"); return; }
                level = new Object();
                currentServer = new ServerData(words[1], words[2]);
            }
            case "quit" -> running = false;
            default -> { System.out.println("Type: menu, world, server ADDRESS NAME, quit"); return; }
        }
        System.out.println("state: " + words[0]);
    }
}
