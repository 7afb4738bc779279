// Stand-in for the game's net.minecraft.client.MouseHandler: not the real game; no GLFW callbacks,
// the launcher feeds it moves, buttons and wheel steps. With a screen open they go to the screen;
// with the mouse grabbed, moves add up and turn the player once per frame.
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.client.player.LocalPlayer;

public class MouseHandler {
    private final Minecraft minecraft;
    private double xpos;
    private double ypos;
    private double accumulatedDX;
    private double accumulatedDY;
    private boolean mouseGrabbed;
    private MouseButtonInfo heldButton;
    private long lastClickTime;
    private int lastClickButton = -1;
    private Screen lastClickScreen;

    public MouseHandler(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    private Screen screen() {
        return minecraft.gui == null ? null : minecraft.gui.screen();
    }

    private MouseButtonEvent event(MouseButtonInfo info) {
        Window window = minecraft.getWindow();
        return new MouseButtonEvent(getScaledXPos(window), getScaledYPos(window), info);
    }

    /** A button edge (action 1 = press, 0 = release) at the current cursor position. */
    public void onButton(long window, MouseButtonInfo info, int action) {
        Screen screen = screen();
        boolean press = action == 1;
        heldButton = press ? info : null;
        if (screen == null) {
            if (press && !mouseGrabbed) {
                grabMouse();
            }
            return;
        }
        if (press) {
            // A second press of the same button on the same screen within 250 ms is a double click.
            long now = System.currentTimeMillis();
            boolean doubleClick = screen == lastClickScreen && lastClickButton == info.button()
                    && now - lastClickTime < 250L;
            lastClickTime = now;
            lastClickButton = info.button();
            lastClickScreen = screen;
            screen.mouseClicked(event(info), doubleClick);
        } else {
            screen.mouseReleased(event(info));
        }
    }

    public void onScroll(long window, double xOffset, double yOffset) {
        Screen screen = screen();
        // With no screen open the game turns the wheel into a hotbar change; this stub drops the
        // step.
        if (screen != null) {
            Window w = minecraft.getWindow();
            screen.mouseScrolled(getScaledXPos(w), getScaledYPos(w), xOffset, yOffset);
        }
    }

    /** The cursor moved to (x, y) in window pixels. */
    public void onMove(long window, double x, double y) {
        double dx = x - xpos;
        double dy = y - ypos;
        xpos = x;
        ypos = y;
        Screen screen = screen();
        if (screen != null) {
            if (heldButton != null) {
                double scale = minecraft.getWindow().getGuiScale();
                screen.mouseDragged(event(heldButton), dx / scale, dy / scale);
            }
        } else if (mouseGrabbed) {
            accumulatedDX += dx;
            accumulatedDY += dy;
        }
    }

    /** Once per frame: the moves gathered since the last frame turn the player. */
    public void handleAccumulatedMovement() {
        if (mouseGrabbed && minecraft.player != null) {
            turnPlayer(1.0);
        }
        accumulatedDX = 0.0;
        accumulatedDY = 0.0;
    }

    /**
     * movementTime and options.smoothCamera are ignored here, unlike the game, which smooths the
     * turn with them and uses a lower factor while scoping.
     */
    private void turnPlayer(double movementTime) {
        LocalPlayer player = minecraft.player;
        Options options = minecraft.options;
        double s = options.sensitivity().get() * 0.6 + 0.2;
        double coef = s * s * s * 8.0 * 0.15;
        double dx = accumulatedDX * coef * (options.invertMouseX().get() ? -1 : 1);
        double dy = accumulatedDY * coef * (options.invertMouseY().get() ? -1 : 1);
        player.setYRot(player.getYRot() + (float) dx);
        player.setXRot(Math.clamp(player.getXRot() + (float) dy, -90.0F, 90.0F));
    }

    public boolean isMouseGrabbed() {
        return mouseGrabbed;
    }

    public void grabMouse() {
        mouseGrabbed = true;
        accumulatedDX = 0.0;
        accumulatedDY = 0.0;
    }

    public void releaseMouse() {
        mouseGrabbed = false;
        heldButton = null;
    }

    public double getScaledXPos(Window window) {
        return xpos * window.getGuiScaledWidth() / window.getWidth();
    }

    public double getScaledYPos(Window window) {
        return ypos * window.getGuiScaledHeight() / window.getHeight();
    }
}
