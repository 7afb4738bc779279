// Stand-in for the player at the keyboard: not the real game. Each line the launcher reads becomes
// the game's own input: key presses through the keyboard handler and key mappings, clicks and
// drags through the mouse handler to the open screen, typed text, chat commands, screenshots,
// playing and leaving a singleplayer world, joining a server, a payload from that server, waiting N
// ticks, quit. The README lists the lines.
package net.minecraft.client.main;

import java.io.File;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Pattern;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import com.mojang.blaze3d.platform.InputConstants;

import io.netty.buffer.Unpooled;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.impl.command.client.ClientCommandInternals;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.screens.ConnectScreen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.resolver.ServerAddress;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.Identifier;
import net.minecraft.world.Difficulty;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.WorldDataConfiguration;
import net.minecraft.world.level.levelgen.WorldOptions;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class Input {
    private static final Logger LOGGER = LogManager.getLogger("Launcher");
    private static final long WINDOW = 1L;
    private static final Pattern UUID_FORM = Pattern.compile("\\p{XDigit}{8}(-\\p{XDigit}{4}){3}-\\p{XDigit}{12}");
    private final Minecraft mc;
    private int waitTicks;

    public Input(Minecraft mc) {
        this.mc = mc;
    }

    /** False while a "ticks N" line is still being waited out. */
    public boolean ready() {
        return waitTicks <= 0;
    }

    public void ticked() {
        if (waitTicks > 0) waitTicks--;
    }

    public void handle(String raw) {
        String line = raw.strip();
        if (line.isEmpty() || line.startsWith("#")) return;
        if (line.startsWith("/")) {
            command(line.substring(1));
            return;
        }
        String[] w = line.split("\\s+");
        try {
            switch (w[0].toLowerCase(Locale.ROOT)) {
                case "key" -> {
                    key(w[1], 1);
                    key(w[1], 0);
                }
                case "press" -> key(w[1], 1);
                case "release" -> key(w[1], 0);
                case "click" -> {
                    int button = w.length > 3 ? Integer.parseInt(w[3]) : 0;
                    move(w[1], w[2]);
                    button(button, 1);
                    button(button, 0);
                }
                case "drag" -> {
                    move(w[1], w[2]);
                    button(0, 1);
                    double x1 = Double.parseDouble(w[1]), y1 = Double.parseDouble(w[2]);
                    double x2 = Double.parseDouble(w[3]), y2 = Double.parseDouble(w[4]);
                    for (int i = 1; i <= 8; i++) {
                        mc.mouseHandler.onMove(WINDOW, x1 + (x2 - x1) * i / 8, y1 + (y2 - y1) * i / 8);
                    }
                    button(0, 0);
                }
                case "move" -> move(w[1], w[2]);
                case "scroll" -> {
                    move(w[1], w[2]);
                    mc.mouseHandler.onScroll(WINDOW, 0, Double.parseDouble(w[3]));
                }
                case "type" -> line.substring(line.indexOf(' ') + 1).codePoints()
                        .forEach(c -> mc.keyboardHandler.charTyped(WINDOW, new CharacterEvent(c, 0)));
                case "command" -> command(line.substring(line.indexOf(' ') + 1));
                case "screenshot" -> Screenshot.grab(mc.gameDirectory, w.length > 1 ? w[1] + ".png" : null,
                        mc.gameRenderer.mainRenderTarget(), 1, message -> mc.gui.hud.getChat().addClientSystemMessage(message));
                case "world" -> world(w.length > 1 ? line.substring(line.indexOf(' ') + 1).strip() : "New World");
                case "leave" -> mc.disconnectWithSavingScreen();
                case "connect" -> ConnectScreen.startConnecting(mc.gui.screen(), mc, ServerAddress.parseString(w[1]),
                        new ServerData(w[1], w[1], ServerData.Type.OTHER), false, null);
                case "payload" -> {
                    String[] p = line.split("\\s+", 3);
                    payload(p[1], p[2]);
                }
                case "ticks" -> waitTicks = Integer.parseInt(w[1]);
                case "quit" -> mc.stop();
                default -> LOGGER.warn("Unknown input line: {}", line);
            }
        } catch (RuntimeException e) {
            LOGGER.warn("Input line '{}' failed: {}", line, e.toString());
        }
    }

    /** "b", "right.shift", "ctrl+v": an options key name after "key.keyboard.", with modifiers. */
    private void key(String spec, int action) {
        int mods = 0;
        String[] parts = spec.toLowerCase(Locale.ROOT).split("\\+");
        for (int i = 0; i < parts.length - 1; i++) {
            mods |= switch (parts[i]) {
                case "shift" -> 1;
                case "ctrl", "control" -> 2;
                case "alt" -> 4;
                default -> throw new IllegalArgumentException("unknown modifier " + parts[i]);
            };
        }
        int code = InputConstants.getKey("key.keyboard." + parts[parts.length - 1]).getValue();
        mc.keyboardHandler.keyPress(WINDOW, action, new KeyEvent(code, 0, mods));
    }

    private void move(String x, String y) {
        mc.mouseHandler.onMove(WINDOW, Double.parseDouble(x), Double.parseDouble(y));
    }

    private void button(int button, int action) {
        mc.mouseHandler.onButton(WINDOW, new MouseButtonInfo(button, 0), action);
    }

    /** Singleplayer: plays the world of that name, creating it (flat, creative) when it is new. */
    private void world(String name) {
        if (new File(mc.gameDirectory, "saves/" + name + "/level.dat").exists()) {
            mc.createWorldOpenFlows().openWorld(name, () -> LOGGER.warn("World '{}' could not be opened", name));
        } else {
            LevelSettings settings = new LevelSettings(name, GameType.CREATIVE,
                    new LevelSettings.DifficultySettings(Difficulty.PEACEFUL, false, false), true,
                    WorldDataConfiguration.DEFAULT);
            mc.createWorldOpenFlows().createFreshLevel(name, settings, new WorldOptions(0L, false, false),
                    provider -> null, new TitleScreen());
        }
    }

    /**
     * A payload from the connected server: its JSON in the game's wire encoding (an array as its length
     * then its elements, a number as a var-int, a string in UUID form as a UUID, any other string as a
     * string, an object as its JSON text) is read by the codec registered for the id and handed to the
     * payload's receiver.
     */
    private void payload(String id, String json) {
        if (mc.getCurrentServer() == null) {
            LOGGER.info("Not connected to a server: payload {} dropped", id);
            return;
        }
        String[] name = id.split(":", 2);
        var codec = PayloadTypeRegistry.clientboundPlay().codec(Identifier.fromNamespaceAndPath(name[0], name[1]));
        if (codec == null) {
            LOGGER.warn("No payload type {} is registered", id);
            return;
        }
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        write(buf, JsonParser.parseString(json));
        if (!ClientPlayNetworking.receive(codec.decode(buf))) LOGGER.warn("No receiver for payload {}", id);
    }

    private static void write(FriendlyByteBuf buf, JsonElement json) {
        if (json.isJsonArray()) {
            buf.writeVarInt(json.getAsJsonArray().size());
            for (JsonElement element : json.getAsJsonArray()) write(buf, element);
        } else if (json.isJsonPrimitive() && json.getAsJsonPrimitive().isNumber()) {
            buf.writeVarInt(json.getAsInt());
        } else if (json.isJsonPrimitive() && UUID_FORM.matcher(json.getAsString()).matches()) {
            buf.writeUUID(UUID.fromString(json.getAsString()));
        } else {
            buf.writeUtf(json.isJsonPrimitive() ? json.getAsString() : json.toString());
        }
    }

    /** A chat command: a client command runs here; any other goes to the server, if connected. */
    private void command(String text) {
        if (ClientCommandInternals.executeCommand(text)) return;
        if (mc.player != null && mc.player.connection != null) {
            mc.player.connection.sendCommand(text);
        } else {
            LOGGER.info("Not connected: command '/{}' dropped", text);
        }
    }
}
