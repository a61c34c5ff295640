/*
 * Tracks what the Minecraft client is doing and turns it into a short Russian status line. As a
 * class-file transformer it leaves every class unchanged and only records the client class name
 * and its loader. The worker calls snapshot periodically; snapshot finds the client instance by
 * reflection and queues describe on that instance as an Executor. The result lands in the volatile
 * details field that details() returns.
 */
package ru.dorredex.presence;

import java.lang.instrument.ClassFileTransformer;
import java.lang.reflect.Method;
import java.security.ProtectionDomain;
import java.util.Properties;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

final class MinecraftObservation implements ClassFileTransformer {
    private final Properties session;
    private final long started;
    private volatile ClassLoader minecraftLoader;
    /**
     * Default name, replaced by whichever matching name the transformer actually sees loaded.
     */
    private volatile String minecraftClass = "net.minecraft.client.Minecraft";
    private volatile String details = "Запускает Minecraft";
    /**
     * True while a describe task is queued, so slow client ticks never pile up several tasks.
     */
    private final AtomicBoolean snapshotPending = new AtomicBoolean();

    MinecraftObservation(Properties session, long started) {
        this.session = session;
        this.started = started;
    }

    String details() { return details; }

    /**
     * Returning null leaves the bytes as they are. The short name is accepted only when the
     * session's version property equals that exact version.
     */
    @Override public byte[] transform(ClassLoader loader, String internalName, Class<?> redefined,
                                      ProtectionDomain domain, byte[] bytes) {
        // "enn" is the obfuscated name of the Minecraft client class in 1.20.1
        if ("net/minecraft/client/Minecraft".equals(internalName) ||
                "1.20.1".equals(session.getProperty("version")) && "enn".equals(internalName)) {
            minecraftClass = internalName.replace('/', '.');
            minecraftLoader = loader;
        }
        return null;
    }

    void snapshot() {
        ClassLoader loader = minecraftLoader;
        if (loader == null) {
            // Until the client class loads, the starting text stays for 10 seconds after start
            // (both in seconds), then becomes the generic in-game text.
            if (System.currentTimeMillis() / 1000 - started > 10) details = "В Minecraft";
            return;
        }
        // Skips while an earlier task is pending. The flag is cleared by that task, by the
        // non-Executor branch or by any failure.
        if (!snapshotPending.compareAndSet(false, true)) return;
        ClassLoader previous = Thread.currentThread().getContextClassLoader();
        try {
            // Class lookup and reflection run with the game's loader as the context loader;
            // finally restores the previous one.
            Thread.currentThread().setContextClassLoader(loader);
            Class<?> minecraft = Class.forName(minecraftClass, false, loader);
            // Each lookup tries the readable name first, then the alternates, in order.
            Object instance = method(minecraft, "getInstance", "m_91087_", "N").invoke(null);
            // If the instance is not an Executor, no task runs and the flag is released at once.
            if (instance instanceof Executor executor) {
                // Read game state on the client thread
                executor.execute(() -> {
                    try { details = describe(instance, minecraft); }
                    catch (Throwable ignored) { details = "В Minecraft"; }
                    finally { snapshotPending.set(false); }
                });
            } else {
                snapshotPending.set(false);
            }
        } catch (Throwable ignored) {
            snapshotPending.set(false);
        } finally {
            Thread.currentThread().setContextClassLoader(previous);
        }
    }

    private String describe(Object minecraft, Class<?> type) throws ReflectiveOperationException {
        // A null level means no world is loaded. A level without a current server means
        // single-player.
        if (field(minecraft, "level", "f_91073_", "s") == null) return "В главном меню";
        Object server = method(type, "getCurrentServer", "m_91089_", "P").invoke(minecraft);
        if (server == null) return "В одиночном мире";
        return serverDetails(
                String.valueOf(field(server, "ip", "f_105363_", "b")),
                String.valueOf(field(server, "name", "f_105362_", "a")),
                session.getProperty("serverHost", ""),
                session.getProperty("serverName", "Сетевая игра"));
    }

    /**
     * Uses the configured name when the address matches the configured host, otherwise the
     * reported name. A name equal to the address, or containing an IPv4-like group or a colon,
     * falls back to the generic text. For example, reported "mc.net:25566" with no host match
     * contains a colon and is replaced.
     */
    static String serverDetails(String address, String reported, String configuredHost, String configuredName) {
        String serverName = reported;
        if (!configuredHost.isEmpty() && sameServer(address, configuredHost)) serverName = configuredName;
        if (serverName.equals(address) || serverName.matches(".*(?:[0-9]{1,3}\\.){3}[0-9]{1,3}.*") ||
                serverName.contains(":")) serverName = "Сетевая игра";
        return "На сервере «" + clean(serverName) + "»";
    }

    /**
     * Case-insensitive, and treats a missing port on either side as 25565. For example, "Host.net"
     * matches "host.net:25565", but "host.net:25566" does not.
     */
    private static boolean sameServer(String address, String configuredHost) {
        return address.equalsIgnoreCase(configuredHost) ||
                address.equalsIgnoreCase(configuredHost + ":25565") ||
                (address + ":25565").equalsIgnoreCase(configuredHost);
    }

    /**
     * Finds only public no-argument methods; the first existing name wins.
     */
    private Method method(Class<?> type, String... names) throws NoSuchMethodException {
        for (String name : names) {
            try { return type.getMethod(name); } catch (NoSuchMethodException ignored) {}
        }
        throw new NoSuchMethodException();
    }

    /**
     * Searches public fields of the runtime class, inherited public ones included. A found field
     * holding null returns null, which describe reads as absent.
     */
    private Object field(Object target, String... names) throws ReflectiveOperationException {
        for (String name : names) {
            try { return target.getClass().getField(name).get(target); } catch (NoSuchFieldException ignored) {}
        }
        throw new NoSuchFieldException();
    }

    /**
     * Removes § with the character after it, turns control characters into spaces, trims, and
     * keeps at most 80 characters.
     */
    private static String clean(String value) {
        String clean = value.replaceAll("§.", "").replaceAll("[\\p{Cntrl}]", " ").strip();
        return clean.substring(0, Math.min(clean.length(), 80));
    }
}
