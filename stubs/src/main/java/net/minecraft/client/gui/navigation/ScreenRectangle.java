// Stand-in for the game's net.minecraft.client.gui.navigation.ScreenRectangle: not the real game;
// a plain rectangle in GUI units.
package net.minecraft.client.gui.navigation;

import org.joml.Matrix3x2f;
import org.joml.Vector2f;

/**
 * This stub keeps x and y as plain int components with x() and y() accessors, where the game's
 * record holds a ScreenPosition instead.
 */
public record ScreenRectangle(int x, int y, int width, int height) {
    public int left() {
        return x;
    }

    public int top() {
        return y;
    }

    public int right() {
        return x + width;
    }

    public int bottom() {
        return y + height;
    }

    public boolean intersects(ScreenRectangle other) {
        return left() < other.right() && right() > other.left() && top() < other.bottom() && bottom() > other.top();
    }

    /** The axis-aligned box around this rectangle after the transform. */
    public ScreenRectangle transformMaxBounds(Matrix3x2f pose) {
        Vector2f a = pose.transformPosition(left(), top(), new Vector2f());
        Vector2f b = pose.transformPosition(right(), bottom(), new Vector2f());
        Vector2f c = pose.transformPosition(left(), bottom(), new Vector2f());
        Vector2f d = pose.transformPosition(right(), top(), new Vector2f());
        int x0 = (int) Math.floor(Math.min(Math.min(a.x, b.x), Math.min(c.x, d.x)));
        int y0 = (int) Math.floor(Math.min(Math.min(a.y, b.y), Math.min(c.y, d.y)));
        int x1 = (int) Math.ceil(Math.max(Math.max(a.x, b.x), Math.max(c.x, d.x)));
        int y1 = (int) Math.ceil(Math.max(Math.max(a.y, b.y), Math.max(c.y, d.y)));
        return new ScreenRectangle(x0, y0, x1 - x0, y1 - y0);
    }
}
