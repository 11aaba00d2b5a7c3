/*
 * Gives the points that EquirectangularProjection produces the same in-place vector math as Vec2D,
 * while keeping the subtype through chained calls. Each override changes this object through the
 * Vec2D method and returns this as an EquirectangularPoint, so p.translate(1, 2).scale(3) needs no
 * cast. The static add and sub build a new point.
 */
package com.valvalia.maputility.coordinate;

import org.jetbrains.annotations.NotNull;

/**
 * Point in the equirectangular map.
 */
public class EquirectangularPoint extends Vec2D {
    public EquirectangularPoint() {
        super();
    }

    public EquirectangularPoint(final double inX, final double inY) {
        super(inX, inY);
    }

    public EquirectangularPoint(@NotNull final EquirectangularPoint rhs) {
        super(rhs);
    }

    /**
     * Only the return type differs from Vec2D; the zero-length handling is inherited unchanged.
     */
    @NotNull
    @Override
    public EquirectangularPoint normalize() {
        super.normalize();
        return this;
    }

    @NotNull
    @Override
    public EquirectangularPoint translate(final double dX, final double dY) {
        super.translate(dX, dY);
        return this;
    }

    @NotNull
    @Override
    public EquirectangularPoint translate(@NotNull final Vec2D delta) {
        super.translate(delta);
        return this;
    }

    @NotNull
    @Override
    public EquirectangularPoint scale(final double factor) {
        super.scale(factor);
        return this;
    }

    @NotNull
    @Override
    public EquirectangularPoint scale(final double factorX, final double factorY) {
        super.scale(factorX, factorY);
        return this;
    }

    @NotNull
    @Override public EquirectangularPoint rotate(final double rad) {
        super.rotate(rad);
        return this;
    }

    /**
     * Same signature as Vec2D.add, so it hides that method and returns the subtype; any two Vec2D
     * operands work, e.g. (1, 2) + (3, 4) gives a new (4, 6).
     */
    @NotNull
    public static EquirectangularPoint add(
            @NotNull final Vec2D lhs,
            @NotNull final Vec2D rhs) {
        return new EquirectangularPoint(lhs.x + rhs.x, lhs.y + rhs.y);
    }

    @NotNull
    public static EquirectangularPoint sub(
            @NotNull final Vec2D lhs,
            @NotNull final Vec2D rhs) {
        return new EquirectangularPoint(lhs.x - rhs.x, lhs.y - rhs.y);
    }
}
