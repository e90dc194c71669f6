/*
 * Holds the polar cursor state of an XY view and does its hit testing and dragging. The state is
 * one shared centre, two angle hands and two radius circles, all kept in data coordinates, and the
 * angle and radius groups are switched on separately. Turning a group on places the centre if the
 * other group is off, and resets that group's values from the visible ranges. A caller-supplied
 * Mapper converts between data and screen, so hit tests and snapping work in pixels. A drag is
 * startDrag, then drag calls, then endDrag; the drawing code shares the static ray helpers.
 */
package at.lcm.x2c.gui.scope.xyview;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import org.jfree.data.Range;

final class XyPolarCursors {

    static final double FIRST_ANGLE = 45;
    static final double SECOND_ANGLE = 135;
    static final double FIRST_RADIUS_FRACTION = 1.0 / 3.0;
    static final double SECOND_RADIUS_FRACTION = 2.0 / 3.0;
    /** Fraction of half the smaller view span below which the radius base never drops. */
    static final double MIN_RADIUS_BASE_FRACTION = 0.25;
    /**
     * Screen distances in pixels: the half-length of the centre cross arms, the snap radius around
     * the data origin, and the grab radius of the centre, which is checked before any other
     * handle.
     */
    static final double CENTRE_ARM = 6;
    static final double SNAP_DISTANCE = 6;
    static final double CENTRE_GRAB_RADIUS = 11;

    /**
     * Converts in both directions between data and screen space; callers treat a null result as
     * unmappable and skip the action.
     */
    interface Mapper {
        /** The screen position of a data point. */
        java.awt.geom.Point2D toScreen(double x, double y);

        /** The data point under a screen position, or null when it cannot be mapped. */
        java.awt.geom.Point2D toData(double screenX, double screenY);
    }

    enum Handle {
        CENTRE("C"), A1("A1"), A2("A2"), R1("R1"), R2("R2");

        private final String label;

        Handle(String label) {
            this.label = label;
        }

        String getLabel() {
            return label;
        }
    }

    private double centreX;
    private double centreY;
    /**
     * Angles are in degrees from the positive data x axis. Radii are in data units and stay at
     * zero until the radius group is first switched on.
     */
    private double angle1 = FIRST_ANGLE;
    private double angle2 = SECOND_ANGLE;
    private double radius1;
    private double radius2;
    private boolean angleActive;
    private boolean radiusActive;
    /**
     * The handle being dragged, or null. The grab offsets hold the data-space distance from the
     * centre to the pointer at the start of a centre drag.
     */
    private Handle dragged;
    private double grabOffsetX;
    private double grabOffsetY;

    void setAngleActive(boolean on, Range xRange, Range yRange) {
        // Requesting the current state returns at once, so the group's values are not reset.
        if (on == angleActive) {
            return;
        }
        if (on) {
            // The centre is placed only when no group shows it yet, so switching on the second
            // group keeps a centre the user has moved.
            if (!radiusActive) {
                placeCentre(xRange, yRange);
            }
            angle1 = FIRST_ANGLE;
            angle2 = SECOND_ANGLE;
        }
        angleActive = on;
        dropLostDrag();
    }

    void setRadiusActive(boolean on, Range xRange, Range yRange) {
        if (on == radiusActive) {
            return;
        }
        if (on) {
            if (!angleActive) {
                placeCentre(xRange, yRange);
            }
            // Example: with x range 0..10, y range 0..4 and the centre at 5, 2, the nearest edge
            // is 2 away and the floor is 4 / 2 × 0.25 = 0.5. The base is therefore 2, giving radii
            // of about 0.67 and 1.33.
            double base = radiusBase(xRange, yRange);
            radius1 = base * FIRST_RADIUS_FRACTION;
            radius2 = base * SECOND_RADIUS_FRACTION;
        }
        radiusActive = on;
        dropLostDrag();
    }

    private void placeCentre(Range xRange, Range yRange) {
        // Start at the data origin when it is visible; otherwise the view centre.
        boolean originVisible = xRange.getLowerBound() < 0 && 0 < xRange.getUpperBound()
                && yRange.getLowerBound() < 0 && 0 < yRange.getUpperBound();
        // The bounds test is strict, so an origin lying exactly on an edge counts as not visible.
        centreX = originVisible ? 0 : xRange.getCentralValue();
        centreY = originVisible ? 0 : yRange.getCentralValue();
    }

    private double radiusBase(Range xRange, Range yRange) {
        // The distance from the centre to the nearest view edge; it is negative when the centre
        // lies outside the view, and the positive floor below then replaces it.
        double nearest = Math.min(Math.min(centreX - xRange.getLowerBound(), xRange.getUpperBound() - centreX),
                Math.min(centreY - yRange.getLowerBound(), yRange.getUpperBound() - centreY));
        double smaller = Math.min(xRange.getLength(), yRange.getLength());
        return Math.max(nearest, smaller / 2 * MIN_RADIUS_BASE_FRACTION);
    }

    private void dropLostDrag() {
        // Switching off the group of the dragged handle ends the drag; a centre drag survives
        // while the other group is still on.
        if (dragged != null && !isActive(dragged)) {
            dragged = null;
        }
    }

    boolean isAngleActive() {
        return angleActive;
    }

    boolean isRadiusActive() {
        return radiusActive;
    }

    /** The centre is shown as long as either group is active. */
    boolean isCentreShown() {
        return angleActive || radiusActive;
    }

    /**
     * CENTRE falls to the default branch, which is active while either group is.
     */
    boolean isActive(Handle handle) {
        switch (handle) {
            case A1:
            case A2:
                return angleActive;
            case R1:
            case R2:
                return radiusActive;
            default:
                return isCentreShown();
        }
    }

    double getCentreX() {
        return centreX;
    }

    double getCentreY() {
        return centreY;
    }

    void setCentre(double x, double y) {
        centreX = x;
        centreY = y;
    }

    double getAngle(Handle handle) {
        // Any handle other than A2 reads the first angle; getRadius and both setters treat R2 and
        // A2 the same way.
        return handle == Handle.A2 ? angle2 : angle1;
    }

    void setAngle(Handle handle, double degrees) {
        // Every stored angle, including those from drags, goes through the same wrapDegrees
        // normalisation.
        double wrapped = XyCursorReadout.wrapDegrees(degrees);
        if (handle == Handle.A2) {
            angle2 = wrapped;
        } else {
            angle1 = wrapped;
        }
    }

    double getRadius(Handle handle) {
        return handle == Handle.R2 ? radius2 : radius1;
    }

    /**
     * A drag always passes a non-negative hypot value here.
     */
    void setRadius(Handle handle, double radius) {
        if (handle == Handle.R2) {
            radius2 = radius;
        } else {
            radius1 = radius;
        }
    }

    Handle handleAt(java.awt.geom.Point2D point, Mapper mapper) {
        if (point == null || !isCentreShown()) {
            return null;
        }
        java.awt.geom.Point2D centre = mapper.toScreen(centreX, centreY);
        if (centre == null) {
            return null;
        }
        // The centre wins whenever the pointer is within its grab radius, even if a ray or circle
        // is nearer.
        if (point.distance(centre) <= CENTRE_GRAB_RADIUS) {
            return Handle.CENTRE;
        }
        Handle best = null;
        // Other handles must lie within 5 pixels. The order A1, A2, R1, R2 decides ties: the first
        // candidate is accepted at exactly 5, and later ones only when strictly nearer.
        double bestDistance = 5.0;
        if (angleActive) {
            for (Handle hand : new Handle[]{Handle.A1, Handle.A2}) {
                java.awt.geom.Point2D direction = direction(mapper, centreX, centreY, getAngle(hand));
                // A ray whose direction cannot be computed is treated as infinitely far away.
                double distance = direction == null ? Double.POSITIVE_INFINITY : rayDistance(point, centre, direction);
                if (distance < bestDistance || best == null && distance <= bestDistance) {
                    bestDistance = distance;
                    best = hand;
                }
            }
        }
        if (radiusActive) {
            for (Handle circle : new Handle[]{Handle.R1, Handle.R2}) {
                double distance = circleDistance(point, centre, mapper, getRadius(circle));
                if (distance < bestDistance || best == null && distance <= bestDistance) {
                    bestDistance = distance;
                    best = circle;
                }
            }
        }
        return best;
    }

    /**
     * Maps a one-unit step along the angle in data space to screen and normalises it, so the
     * result is a screen unit vector that reflects unequal axis scales and a downward screen y.
     * Example: at 45°, with 10 px per x unit and 20 px per flipped y unit, the step (7.07, -14.14)
     * normalises to about (0.45, -0.89).
     */
    static java.awt.geom.Point2D direction(Mapper mapper, double centreX, double centreY, double angleDegrees) {
        double radians = Math.toRadians(angleDegrees);
        java.awt.geom.Point2D start = mapper.toScreen(centreX, centreY);
        java.awt.geom.Point2D end = mapper.toScreen(centreX + Math.cos(radians), centreY + Math.sin(radians));
        if (start == null || end == null) {
            return null;
        }
        double dx = end.getX() - start.getX();
        double dy = end.getY() - start.getY();
        double length = Math.hypot(dx, dy);
        // A zero, NaN or infinite length gives no usable direction, so null is returned.
        if (length == 0 || Double.isNaN(length) || Double.isInfinite(length)) {
            return null;
        }
        return new java.awt.geom.Point2D.Double(dx / length, dy / length);
    }

    private static double rayDistance(java.awt.geom.Point2D point, java.awt.geom.Point2D start,
                                      java.awt.geom.Point2D direction) {
        double vx = point.getX() - start.getX();
        double vy = point.getY() - start.getY();
        double along = vx * direction.getX() + vy * direction.getY();
        // A hand is a half line, so points behind the centre never count as near it.
        if (along < 0) {
            return Double.POSITIVE_INFINITY;
        }
        // With a unit direction, the cross product equals the perpendicular pixel distance to the
        // ray's line.
        return Math.abs(vx * direction.getY() - vy * direction.getX());
    }

    private double circleDistance(java.awt.geom.Point2D point, java.awt.geom.Point2D centre,
                                  Mapper mapper, double radius) {
        // Distance along the ray from the data centre: the circle is a true circle only in
        // data space, so measure against the radius there and convert to screen pixels.
        java.awt.geom.Point2D value = mapper.toData(point.getX(), point.getY());
        if (value == null) {
            return Double.POSITIVE_INFINITY;
        }
        double rho = Math.hypot(value.getX() - centreX, value.getY() - centreY);
        // The exact centre has no direction, so the distance falls back to the circle's screen
        // radius along the x axis.
        if (rho == 0) {
            java.awt.geom.Point2D edge = mapper.toScreen(centreX + radius, centreY);
            return edge == null ? Double.POSITIVE_INFINITY : centre.distance(edge);
        }
        // This is the screen distance from the pointer to where the centre-to-pointer segment
        // crosses the circle, since that crossing lies radius / rho of the way along. Example: rho
        // 2, radius 1 and a pointer 40 px from the centre give 0.5 × 40 = 20 px.
        return Math.abs(1 - radius / rho) * point.distance(centre);
    }

    boolean startDrag(java.awt.geom.Point2D point, Mapper mapper) {
        Handle handle = handleAt(point, mapper);
        if (handle == null) {
            return false;
        }
        if (handle == Handle.CENTRE) {
            java.awt.geom.Point2D value = mapper.toData(point.getX(), point.getY());
            if (value == null) {
                return false;
            }
            // Remembering where the pointer hit relative to the centre keeps the centre from
            // jumping under the pointer when the drag starts.
            grabOffsetX = value.getX() - centreX;
            grabOffsetY = value.getY() - centreY;
        }
        dragged = handle;
        return true;
    }

    void drag(java.awt.geom.Point2D point, Mapper mapper) {
        if (dragged == null) {
            return;
        }
        java.awt.geom.Point2D value = mapper.toData(point.getX(), point.getY());
        if (value == null) {
            return;
        }
        // Offsets are taken from the current centre, so a hand or circle follows the pointer
        // around a centre that stays put.
        double dx = value.getX() - centreX;
        double dy = value.getY() - centreY;
        switch (dragged) {
            case CENTRE:
                setCentre(value.getX() - grabOffsetX, value.getY() - grabOffsetY);
                // After the move, the centre snaps to exactly 0, 0 when it lands within
                // SNAP_DISTANCE pixels of the origin on screen.
                snapToOrigin(mapper);
                break;
            case A1:
            case A2:
                // Exactly on the centre has no direction; keep the previous angle.
                if (dx != 0 || dy != 0) {
                    setAngle(dragged, Math.toDegrees(Math.atan2(dy, dx)));
                }
                break;
            default:
                // The new radius is the data distance from the centre to the pointer.
                setRadius(dragged, Math.hypot(dx, dy));
        }
    }

    private void snapToOrigin(Mapper mapper) {
        java.awt.geom.Point2D centre = mapper.toScreen(centreX, centreY);
        java.awt.geom.Point2D origin = mapper.toScreen(0, 0);
        if (centre != null && origin != null && centre.distance(origin) <= SNAP_DISTANCE) {
            setCentre(0, 0);
        }
    }

    boolean isDragging() {
        return dragged != null;
    }

    void endDrag() {
        dragged = null;
    }

    /**
     * The forward point where the ray leaves the area, or null when the ray misses the area.
     */
    static java.awt.geom.Point2D rayExit(java.awt.geom.Point2D start, java.awt.geom.Point2D direction, Rectangle2D dataArea) {
        double[] span = raySpan(start, direction, dataArea);
        return span == null ? null : along(start, direction, span[1]);
    }

    static java.awt.geom.Point2D rayEntry(java.awt.geom.Point2D start, java.awt.geom.Point2D direction, Rectangle2D dataArea) {
        double[] span = raySpan(start, direction, dataArea);
        return span == null ? null : along(start, direction, span[0]);
    }

    private static java.awt.geom.Point2D along(java.awt.geom.Point2D start, java.awt.geom.Point2D direction, double distance) {
        return new java.awt.geom.Point2D.Double(start.getX() + distance * direction.getX(),
                start.getY() + distance * direction.getY());
    }

    /** The distance interval {entry, exit} of a ray inside the data area; exit is forward. */
    private static double[] raySpan(java.awt.geom.Point2D start, java.awt.geom.Point2D direction, Rectangle2D area) {
        // Slab method: on each axis, the distances to the two edges bound the ray, and the span is
        // where both intervals overlap the forward half starting at 0. Example: from start 50, 50
        // with direction 1, 0 in a 0..100 square, x gives -50..50, clipped to 0..50; y is parallel
        // and inside, so the span is {0, 50}. From start -20, 50 the span is {20, 120}.
        double enter = 0;
        double exit = Double.POSITIVE_INFINITY;
        double[] origins = {start.getX(), start.getY()};
        double[] steps = {direction.getX(), direction.getY()};
        double[] lows = {area.getMinX(), area.getMinY()};
        double[] highs = {area.getMaxX(), area.getMaxY()};
        for (int i = 0; i < 2; i++) {
            if (steps[i] == 0) {
                // A ray parallel to an axis never crosses that axis's slab, so it misses unless it
                // already lies inside it.
                if (origins[i] < lows[i] || origins[i] > highs[i]) {
                    return null;
                }
            } else {
                double t1 = (lows[i] - origins[i]) / steps[i];
                double t2 = (highs[i] - origins[i]) / steps[i];
                enter = Math.max(enter, Math.min(t1, t2));
                exit = Math.min(exit, Math.max(t1, t2));
            }
        }
        // An empty overlap means the ray misses the area or the area lies behind the start; an
        // infinite exit is also returned as null.
        if (exit < enter || Double.isInfinite(exit)) {
            return null;
        }
        return new double[]{enter, exit};
    }
}
