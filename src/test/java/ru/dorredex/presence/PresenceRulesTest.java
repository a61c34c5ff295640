package ru.dorredex.presence;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import org.junit.jupiter.api.Test;

class PresenceRulesTest {
    @Test void launchingTextTurnsToInGameAfterTenSecondsAndEnnIsTheClientOnlyIn1201() {
        long now = System.currentTimeMillis() / 1000;
        MinecraftObservation fresh = observation("1.20.1", now);
        fresh.snapshot();
        assertEquals("Запускает Minecraft", fresh.details());
        MinecraftObservation otherVersion = observation("1.19.4", now - 11);
        otherVersion.transform(getClass().getClassLoader(), "enn", null, null, new byte[0]);
        otherVersion.snapshot();
        assertEquals("В Minecraft", otherVersion.details());
        // Once a client class is seen the timeout text no longer applies.
        MinecraftObservation seen = observation("1.20.1", now - 11);
        seen.transform(getClass().getClassLoader(), "enn", null, null, new byte[0]);
        seen.snapshot();
        assertEquals("Запускает Minecraft", seen.details());
    }

    private static MinecraftObservation observation(String version, long started) {
        Properties session = new Properties();
        session.setProperty("version", version);
        return new MinecraftObservation(session, started);
    }

    @Test void serverIsNamedByConfigurationOrHiddenWhenItNamesAnAddress() {
        assertEquals("На сервере «Dorredex»", MinecraftObservation.serverDetails("PLAY.dorredex.ru:25565", "Lobby", "play.dorredex.ru", "Dorredex"));
        assertEquals("На сервере «Dorredex»", MinecraftObservation.serverDetails("play.dorredex.ru", "Lobby", "play.dorredex.ru:25565", "Dorredex"));
        assertEquals("На сервере «Lobby»", MinecraftObservation.serverDetails("play.dorredex.ru:25566", "Lobby", "play.dorredex.ru", "Dorredex"));
        assertEquals("На сервере «Сетевая игра»", MinecraftObservation.serverDetails("mc.example.net", "mc.example.net", "", "Dorredex"));
        assertEquals("На сервере «Сетевая игра»", MinecraftObservation.serverDetails("mc.example.net", "Home 127.0.0.1", "", "Dorredex"));
        assertEquals("На сервере «Сетевая игра»", MinecraftObservation.serverDetails("mc.example.net", "mc.example.net:25570", "", "Dorredex"));
        assertEquals("На сервере «Green World»", MinecraftObservation.serverDetails("mc.example.net", "§aGreen\tWorld§r\n", "", "Dorredex"));
        assertEquals("На сервере «" + "x".repeat(80) + "»", MinecraftObservation.serverDetails("mc.example.net", "x".repeat(100), "", "Dorredex"));
    }

    @Test void framesRoundTripAndBadLengthsAreRefused() throws IOException {
        byte[] frame = DiscordFrames.encode(3, "{\"a\":1}".getBytes(StandardCharsets.UTF_8));
        assertEquals(new DiscordFrames.Header(3, 7), DiscordFrames.header(Arrays.copyOf(frame, 8)));
        assertArrayEquals("{\"a\":1}".getBytes(StandardCharsets.UTF_8), Arrays.copyOfRange(frame, 8, frame.length));
        assertEquals(1_048_576, DiscordFrames.header(header(1, 1_048_576)).size());
        assertThrows(IOException.class, () -> DiscordFrames.header(header(1, -1)));
        assertThrows(IOException.class, () -> DiscordFrames.header(header(1, 1_048_577)));
    }

    static byte[] header(int opcode, int size) {
        return ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putInt(opcode).putInt(size).array();
    }

    @Test void endpointsGoSlotBySlotUnderEveryRootOnce() {
        Map<String, String> env = Map.of("XDG_RUNTIME_DIR", "/run/user/7", "TMPDIR", "/tmp", "TEMP", "/run/user/7");
        List<String> unix = DiscordEndpoints.candidates(false, env::get);
        assertEquals(30, unix.size());
        assertEquals(List.of("/run/user/7/discord-ipc-0", "/tmp/discord-ipc-0",
                "/run/user/7/app/com.discordapp.Discord/discord-ipc-0", "/run/user/7/discord-ipc-1"), unix.subList(0, 4));
        // With no variables set only /tmp is tried, and no Flatpak folder.
        assertEquals(10, DiscordEndpoints.candidates(false, name -> null).size());
        List<String> windows = DiscordEndpoints.candidates(true, env::get);
        assertEquals(10, windows.size());
        assertEquals("\\\\.\\pipe\\discord-ipc-0", windows.get(0));
        assertEquals("\\\\.\\pipe\\discord-ipc-9", windows.get(9));
    }

    @Test void jsonEscapesQuotesBackslashesAndControlCharacters() {
        assertEquals("\"a\\\"b\\\\c\\u000a\\u0001«»\"", PresenceJson.json("a\"b\\c\n\u0001«»"));
    }
}
