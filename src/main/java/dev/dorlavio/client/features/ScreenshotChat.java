package dev.dorlavio.client.features;

import dev.dorlavio.client.DorlavioClient;

import java.awt.Graphics2D;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.Identifier;

/**
 * Reworks the screenshot-saved chat message into share actions:
 *
 * <ul>
 *   <li><b>Copy image</b> — puts the image itself on the clipboard, not a file path.</li>
 *   <li><b>Open</b> — opens the file in your default image viewer.</li>
 *   <li><b>Show in folder</b> — opens the screenshots folder.</li>
 * </ul>
 *
 * Only messages carrying an OpenFile click are upgraded; anything else is left unchanged.
 *
 * <p>The copy action's payload is this session's random mark plus a bare filename. A click
 * is honoured only with the mark, and the filename is resolved strictly inside the
 * game's {@code screenshots} directory: it must be a plain {@code .png} name with no
 * separators, {@code ..} or {@code :}, and the file must exist.
 */
public final class ScreenshotChat {

    private static final String MODULE_ID = "screenshots";
    /** Our click-event id, matched in {@link #handleClick}. */
    private static final Identifier COPY_ACTION = Identifier.fromNamespaceAndPath("cinder", "screenshot_copy");
    /** Per-session random mark every copy payload carries ahead of its filename, so only
     *  payloads minted in this session are honoured. */
    private static final String MARK = mark();

    /** Text tones for the share row. */
    private static final int TEXT_HI = 0xFBFBFB;
    private static final int TEXT_MID = 0x979797;
    private static final int TEXT_LOW = 0x646464;

    private static String mark() {
        byte[] bytes = new byte[8];
        // 8 random bytes become 16 lowercase hex characters. The mark contains no ':', so the
        // first colon in a payload always ends it.
        new java.security.SecureRandom().nextBytes(bytes);
        StringBuilder hex = new StringBuilder(16);
        for (byte b : bytes) {
            hex.append(Character.forDigit((b >> 4) & 0xF, 16))
                    .append(Character.forDigit(b & 0xF, 16));
        }
        return hex.toString();
    }

    private ScreenshotChat() {
    }

    /**
     * Wraps the screenshot chat listener: records the screenshot for the session summary
     * and passes each message on once — reworked when the Screenshots module is on,
     * unchanged otherwise.
     */
    public static Consumer<Component> wrap(Consumer<Component> original) {
        return message -> {
            // The screenshot is counted for the summary whether or not the module is on or the
            // message is reworked.
            dev.dorlavio.client.analytics.SessionSummary.screenshot();
            original.accept(rework(message));
        };
    }

    /** The rework decision: upgrade iff the module is on and the message carries an
     *  OpenFile click. Returns the ORIGINAL instance whenever the upgrade doesn't apply. */
    private static Component rework(Component vanilla) {
        Module module = FeaturesManager.byId(MODULE_ID);
        if (module == null || !module.enabled()) {
            return vanilla;
        }
        // The saved file is the target of the OpenFile click event in vanilla's message;
        // messages without one are left alone.
        File file = vanilla.visit(
                (style, text) -> {
                    ClickEvent click = style.getClickEvent();
                    return click instanceof ClickEvent.OpenFile open
                            ? java.util.Optional.of(open.file())
                            : java.util.Optional.empty();
                },
                Style.EMPTY).orElse(null);
        if (file == null) {
            return vanilla;
        }
        // Autocopy starts before the reworked message is shown. The copy runs on a worker thread,
        // so the message does not wait for it.
        if (module.boolOption("autocopy")) {
            copyImage(Minecraft.getInstance(), file, true);
        }
        return build(file);
    }

    private static Component build(File file) {
        return Component.empty()
                .append(dev.dorlavio.client.presence.DorlavioUsers.badge())
                .append(Component.literal("Screenshot saved ").withStyle(s -> s.withColor(TEXT_HI)))
                .append(Component.literal(file.getName()).withStyle(s -> s.withColor(TEXT_LOW)
                        .withHoverEvent(new HoverEvent.ShowText(Component.literal(file.getAbsolutePath())))))
                .append(Component.literal("\n"))
                .append(action("Copy image", "Copy the image to your clipboard",
                        new ClickEvent.Custom(COPY_ACTION, java.util.Optional.of(
                                net.minecraft.nbt.StringTag.valueOf(MARK + ":" + file.getName())))))
                .append(divider())
                .append(action("Open", "Open with your image viewer", new ClickEvent.OpenFile(file)))
                .append(divider())
                .append(action("Show in folder", "Open the screenshots folder",
                        new ClickEvent.OpenFile(file.getParentFile())));
    }

    private static Component action(String label, String tooltip, ClickEvent click) {
        // Underlined so it reads as an interactive control.
        return Component.literal(label).withStyle(s -> s.withColor(TEXT_MID)
                .withUnderlined(true)
                .withClickEvent(click)
                .withHoverEvent(new HoverEvent.ShowText(Component.literal(tooltip))));
    }

    private static Component divider() {
        return Component.literal(" · ").withStyle(s -> s.withColor(TEXT_LOW));
    }

    /** Handles a click on our copy action. Returns true iff the style carried our action
     *  id. */
    public static boolean handleClick(Style style) {
        if (!(style.getClickEvent() instanceof ClickEvent.Custom custom)
                || !COPY_ACTION.equals(custom.id())) {
            return false;
        }
        Minecraft mc = Minecraft.getInstance();
        net.minecraft.nbt.Tag payload = custom.payload().orElse(null);
        if (!ours(payload)) {
            // True is returned to claim the click, so a stale or foreign payload with our id is
            // swallowed instead of reaching other handlers.
            return true; // our id but not a payload minted this session → ignore
        }
        File file = resolve(mc, payload);
        if (file != null) {
            copyImage(mc, file, false);
        } else {
            GuiAccess.overlayMessage(mc, note("That screenshot is gone."));
        }
        return true;
    }

    /** Whether the payload carries this session's mark. */
    private static boolean ours(net.minecraft.nbt.Tag payload) {
        if (payload instanceof net.minecraft.nbt.StringTag string) {
            String value = string.value();
            int cut = value.indexOf(':');
            return cut >= 0 && MARK.equals(value.substring(0, cut));
        }
        return false;
    }

    /** Resolves the payload's filename inside the screenshots directory; null when the
     *  payload is foreign, the name is not a plain .png filename, or the file is missing. */
    private static File resolve(Minecraft mc, net.minecraft.nbt.Tag payload) {
        if (payload instanceof net.minecraft.nbt.StringTag string) {
            String value = string.value();
            int cut = value.indexOf(':');
            // The mark is checked again here, so resolve stays strict even if it is called without
            // ours().
            String name = cut >= 0 && MARK.equals(value.substring(0, cut))
                    ? value.substring(cut + 1)
                    : null;
            if (name == null) {
                return null;
            }
            // Rejecting separators, "..", and ':' keeps the name a single entry inside dir. ':'
            // also rules out drive prefixes.
            if (name.isEmpty() || !name.endsWith(".png")
                    || name.contains("/") || name.contains("\\")
                    || name.contains("..") || name.contains(":")) {
                return null;
            }
            File dir = new File(mc.gameDirectory, "screenshots");
            File file = new File(dir, name);
            // isFile requires an existing regular file, so a deleted screenshot or a directory
            // returns null.
            return file.isFile() ? file : null;
        }
        return null;
    }

    /**
     * Puts the image on the OS clipboard as a real image, off the render thread: decode,
     * flatten onto an opaque buffer, then hand off to the platform clipboard. If any step
     * fails, the file's path is put on the clipboard instead.
     */
    private static void copyImage(Minecraft mc, File file, boolean auto) {
        Thread worker = new Thread(() -> {
            Component feedback;
            try {
                BufferedImage image = javax.imageio.ImageIO.read(file);
                if (image == null) {
                    throw new java.io.IOException("unreadable image: " + file);
                }
                // PNGs with an alpha channel are redrawn onto an RGB buffer. Transparent pixels
                // come out black, since a new buffer starts at zero.
                BufferedImage opaque = new BufferedImage(
                        image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
                Graphics2D g = opaque.createGraphics();
                g.drawImage(image, 0, 0, null);
                g.dispose();
                Toolkit.getDefaultToolkit()
                        .getSystemClipboard()
                        .setContents(new ImageSelection(opaque), null);
                feedback = note(auto ? "Screenshot copied to clipboard." : "Image copied to clipboard.");
            } catch (Throwable e) { // incl. headless (AWTError) — never let the share path crash
                DorlavioClient.LOGGER.warn("Dorlavio: screenshot copy failed ({})", file, e);
                // Clipboard text and overlays are set through mc.execute because this worker is
                // not the game thread.
                mc.execute(() -> mc.keyboardHandler.setClipboard(file.getAbsolutePath()));
                feedback = note("Couldn't copy the image — its path is on your clipboard.");
            }
            Component toShow = feedback;
            mc.execute(() -> GuiAccess.overlayMessage(mc, toShow));
        }, "dorlavio-screenshot-copy");
        // As a daemon thread, a copy still in progress cannot keep the JVM alive at exit.
        worker.setDaemon(true);
        worker.start();
    }

    private static Component note(String text) {
        return Component.literal(text).withStyle(s -> s.withColor(TEXT_HI));
    }

    /** Single-image transferable — only {@code imageFlavor} is advertised, so receivers
     *  get a bitmap, not a file list. */
    private static final class ImageSelection implements Transferable {
        private final BufferedImage image;

        ImageSelection(BufferedImage image) {
            this.image = image;
        }

        @Override
        public DataFlavor[] getTransferDataFlavors() {
            return new DataFlavor[] { DataFlavor.imageFlavor };
        }

        @Override
        public boolean isDataFlavorSupported(DataFlavor flavor) {
            return DataFlavor.imageFlavor.equals(flavor);
        }

        @Override
        public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
            // Any other flavor is refused per the Transferable contract, so receivers cannot get a
            // file list or text.
            if (!isDataFlavorSupported(flavor)) {
                throw new UnsupportedFlavorException(flavor);
            }
            return image;
        }
    }
}
