// Stand-in for the game's net.minecraft.client.Screenshot: not the real game; it saves the GUI
// framebuffer that GuiGraphicsExtractor composites (blank at the window size before the first
// frame) as a PNG under <gameDir>/screenshots.
package net.minecraft.client;

import java.awt.image.BufferedImage;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.function.Consumer;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;

public class Screenshot {
    private Screenshot() {
    }

    /** Saves the frame as screenshots/<name> (or a timestamped name) and reports the outcome. */
    public static void grab(File gameDirectory, String screenshotName, RenderTarget target, int downscaleFactor,
            Consumer<Component> callback) {
        // downscaleFactor is ignored and the file is written on the calling thread; the game
        // shrinks the image by that factor and writes it on its I/O pool.
        takeScreenshot(target, image -> {
            File dir = new File(gameDirectory, "screenshots");
            dir.mkdirs();
            File file = screenshotName == null ? timestamped(dir) : new File(dir, screenshotName);
            try (image) {
                image.writeToFile(file.toPath());
                Component name = Component.literal(file.getName())
                        .withStyle(s -> s.withUnderlined(true).withClickEvent(new ClickEvent.OpenFile(file.getAbsoluteFile())));
                callback.accept(Component.translatable("screenshot.success", name));
            } catch (Exception e) {
                callback.accept(Component.translatable("screenshot.failure", e.getMessage()));
            }
        });
    }

    /** The current frame as an image: the GUI framebuffer when it has the window size, else blank. */
    public static void takeScreenshot(RenderTarget target, Consumer<NativeImage> consumer) {
        Window window = Minecraft.getInstance().getWindow();
        int width = target != null && target.width > 0 ? target.width : window.getWidth();
        int height = target != null && target.height > 0 ? target.height : window.getHeight();
        NativeImage image = new NativeImage(width, height, true);
        BufferedImage frame = GuiGraphicsExtractor.framebuffer();
        if (frame.getWidth() == width && frame.getHeight() == height) {
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    image.setPixel(x, y, frame.getRGB(x, y));
                }
            }
        }
        consumer.accept(image);
    }

    private static File timestamped(File dir) {
        String base = new SimpleDateFormat("yyyy-MM-dd_HH.mm.ss").format(new Date());
        File file = new File(dir, base + ".png");
        for (int i = 1; file.exists(); i++) {
            file = new File(dir, base + "_" + i + ".png");
        }
        return file;
    }
}
