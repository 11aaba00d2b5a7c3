/*
 * Mutable two-component vector of doubles. normalize, translate, scale and rotate overwrite x and
 * y and return this, so calls chain and every other reference to the same object sees the change.
 * add, sub and mul return a new Vec2D and leave their operands untouched, and length and the angle
 * methods only read the components.
 */
package com.valvalia.maputility.coordinate;

import org.jetbrains.annotations.NotNull;

/**
 * 2D Vector in equirectangular map
 */
public class Vec2D {
    public double x;
    public double y;

    public Vec2D() {
        this.x = 0.0f;
        this.y = 0.0f;
    }

    public Vec2D(final double inX, final double inY) {
        this.x = inX;
        this.y = inY;
    }

    public Vec2D(@NotNull final Vec2D rhs) {
        this.x = rhs.x;
        this.y = rhs.y;
    }

    public double length() {
        return Math.sqrt(this.x * this.x + this.y * this.y);
    }

    @NotNull
    public Vec2D normalize() {
        final double len = this.length();
        // A zero vector stays (0, 0) instead of becoming NaN from 0/0; otherwise (3, 4) with
        // length 5 becomes (0.6, 0.8).
        if (len == 0.0f) {
            this.x = 0.0f;
            this.y = 0.0f;
        } else {
            this.x /= len;
            this.y /= len;
        }
        return this;
    }

    /**
     * Counterclockwise angle from the positive x axis in the range atan2 returns, (−π, π]; (0, 1)
     * gives π/2.
     */
    public double angleRad() {
        return Math.atan2(this.y, this.x);
    }

    public double angleDeg() {
        return Math.toDegrees(Math.atan2(this.y, this.x));
    }

    @NotNull public Vec2D translate(final double dX, final double dY) {
        this.x += dX;
        this.y += dY;
        return this;
    }

    @NotNull
    public Vec2D translate(@NotNull final Vec2D delta) {
        this.x += delta.x;
        this.y += delta.y;
        return this;
    }

    @NotNull
    public Vec2D scale(final double factor) {
        this.x *= factor;
        this.y *= factor;
        return this;
    }

    @NotNull
    public Vec2D scale(final double factorX, final double factorY) {
        this.x *= factorX;
        this.y *= factorY;
        return this;
    }

    /**
     * Rotates the vector counterclockwise by the given angle.
     *
     * @param rad - radians of rotation
     * @return this vector, rotated
     */
    @NotNull
    public Vec2D rotate(final double rad) {
        final double cosRad = Math.cos(rad);
        final double sinRad = Math.sin(rad);
        // Both originals are kept because x is overwritten before y is computed; (1, 0) rotated by
        // π/2 becomes (0, 1) up to rounding, and a negative angle turns clockwise.
        final double origX = this.x,
                     origY = this.y;
        this.x = cosRad * origX - sinRad * origY;
        this.y = sinRad * origX + cosRad * origY;
        return this;
    }

    @NotNull
    public static Vec2D add(@NotNull final Vec2D lhs, @NotNull final Vec2D rhs) {
        return new Vec2D(lhs.x + rhs.x, lhs.y + rhs.y);
    }

    @NotNull
    public static Vec2D sub(@NotNull final Vec2D lhs, @NotNull final Vec2D rhs) {
        return new Vec2D(lhs.x - rhs.x, lhs.y - rhs.y);
    }

    @NotNull
    public static Vec2D mul(@NotNull final Vec2D lhs, final double rhs) {
        return new Vec2D(lhs.x * rhs, lhs.y * rhs);
    }
}
