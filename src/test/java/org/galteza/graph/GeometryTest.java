/*
 * Checks the 3D geometry that charts are built from: vectors, planes and their cuts, splitting
 * polygons along a plane, view transforms with aspect locks, and scaling a composite into a box.
 * Each test builds small shapes with known coordinates and compares the results with values worked
 * by hand. assertPoint compares all three coordinates to within 1e-9. square builds a new polygon
 * on each call, so a test that splits or transforms one leaves the next call's square untouched.
 */
package org.galteza.graph;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Color;

import org.junit.Test;

public class GeometryTest {

    /**
     * The message carries the whole actual point, so a failure on one axis still shows the other
     * two coordinates.
     */
    private static void assertPoint(double x, double y, double z, Point p) {
        assertEquals("x of " + p.x() + "," + p.y() + "," + p.z(), x, p.x(), 1e-9);
        assertEquals("y of " + p.x() + "," + p.y() + "," + p.z(), y, p.y(), 1e-9);
        assertEquals("z of " + p.x() + "," + p.y() + "," + p.z(), z, p.z(), 1e-9);
    }

    /**
     * A size by size square in the z = 0 plane, starting at the origin and going along x first,
     * with an empty name and a red style.
     */
    private static Polygon square(double size) {
        return new Polygon("", new Point[] { new Point(0,0,0), new Point(size,0,0), new Point(size,size,0), new Point(0,size,0) }, new Style(Color.red));
    }

    @Test
    public void vectors() {
        // The vector from (1,2,3) to (4,6,3) is (3,4,0), a 3-4-5 triangle, so its length is 5.
        Vector2 v = new Vector2(new Point(1,2,3), new Point(4,6,3));
        assertEquals(5, v.len(), 1e-12);
        // Angles come back in degrees, and the length of the second vector does not matter:
        // (0,0,5) is still at 90 degrees to (1,0,0).
        assertEquals(90, new Vector2(1,0,0).angle(new Vector2(0,0,5)), 1e-9);
        assertEquals(180, new Vector2(0,0,1).angle(new Vector2(0,0,-2)), 1e-9);
        assertEquals(45, new Vector2(1,0,0).angle(new Vector2(1,1,0)), 1e-9);
        Vector2 z = Vector2.crossProduct(new Vector2(1,0,0), new Vector2(0,1,0));
        assertPoint(0, 0, 1, new Point(z.x(), z.y(), z.z()));
        // The clone is changed, not v: normalizing (3,4,0) gives (0.6,0.8,0), and times 10 that is
        // (6,8,0), while v keeps length 5.
        Vector2 c = (Vector2)v.clone();
        c.normalize();
        c.mul(10);
        assertPoint(6, 8, 0, new Point(c.x(), c.y(), c.z()));
        assertEquals(5, v.len(), 1e-12);
    }

    @Test
    public void planeSidesAndCuts() {
        // The four numbers are a, b, c, d of ax + by + cz + d = 0, so 2x - 8 = 0 is x = 4. side
        // gives 1 for the positive side, 2 for the negative side, and 0 within a small tolerance,
        // so 4 + 1e-9 counts as on the plane. distance is signed and divided by the normal's
        // length: (2*3 - 8) / 2 = -1.
        Plane p = new Plane(2, 0, 0, -8);                   // x = 4
        assertEquals(1, p.side(new Point(5, 0, 0)));
        assertEquals(2, p.side(new Point(3, 9, 9)));
        assertEquals(0, p.side(new Point(4 + 1e-9, 1, 1)));
        assertEquals(-1, p.distance(new Point(3, 0, 0)), 1e-12);

        Point a = new Point(0, 0, 0), b = new Point(8, 2, 0), on = new Point(4, 7, 0);
        // The edge from (0,0,0) to (8,2,0) crosses x = 4 halfway along, at (4,1,0).
        assertPoint(4, 1, 0, p.intersection(a, b));
        // The edge from the origin to (1,1,1) never reaches x = 4, so there is no cut point.
        assertNull(p.intersection(a, new Point(1, 1, 1)));
        // A vertex on the plane is found once, as the end of an edge, and is that very point
        assertSame(on, p.intersection(a, on));
        assertNull(p.intersection(on, b));

        // Rounding: the plane moves onto a cut point that was just off it
        Point near = new Point(4.001, 0, 0);
        p.roundTo(near);
        assertEquals(0, p.side(near));
        assertEquals(0, p.distance(near), 1e-12);

        // A plane from a normal (0,0,3) and a point at z = 2 is the plane z = 2. Its normal is at
        // right angles to p's x normal, which gives 90.
        Plane q = new Plane(new Vector2(0, 0, 3), new Point(1, 1, 2));   // z = 2
        assertEquals(90, p.angle(q), 1e-9);
        // Plane(0,0,-1,7) is z = 7 with its normal facing the other way. The angle is still 0, so
        // angle ignores which way a normal faces, and the gap between the two parallel planes is 7
        // - 2 = 5.
        assertEquals(0, q.angle(new Plane(0, 0, -1, 7)), 1e-9);
        assertEquals(5, q.distance(new Plane(0, 0, -1, 7)), 1e-9);
        // z = 2 and z = -5 are parallel, so they have no line in common and both methods return
        // null.
        assertNull(Plane.intersectionVector(q, new Plane(0, 0, 1, 5)));
        assertNull(Plane.intersectionPoint(q, new Plane(0, 0, 1, 5)));
    }

    @Test
    public void planesMeetInALine() {
        Plane p = new Plane(1, 1, 0, -2), q = new Plane(0, 0, 1, -3);      // x + y = 2, z = 3
        // The direction must be at right angles to both normals, (1,1,0) and (0,0,1), so it is a
        // multiple of (1,-1,0): z is 0 and y is -x.
        Vector2 dir = Plane.intersectionVector(p, q);
        assertEquals(0, dir.z(), 1e-12);
        assertEquals(-dir.x(), dir.y(), 1e-12);
        // m lies on both planes, and one step along dir stays on both, so m and dir together
        // describe the line where the planes meet.
        Point m = Plane.intersectionPoint(p, q);
        assertEquals(0, p.side(m));
        assertEquals(0, q.side(m));
        assertEquals(0, p.side(m.moveByClone(dir)));
        assertEquals(0, q.side(m.moveByClone(dir)));
    }

    @Test
    public void polygonsSplitAlongAPlane() {
        // The cut is at x = 4. parts[0] is the positive side (x from 4 to 10) and parts[1] is the
        // negative side (x from 0 to 4). The cut does not change the height of 10.
        GraphElement[] parts = square(10).split(new Plane(1, 0, 0, -4));
        BoundingBox front = parts[0].getBoundingBox(), back = parts[1].getBoundingBox();
        assertEquals(4, front.getMinX(), 1e-9);
        assertEquals(10, front.getMaxX(), 1e-9);
        assertEquals(0, back.getMinX(), 1e-9);
        assertEquals(4, back.getMaxX(), 1e-9);
        assertEquals(10, back.getHeight(), 1e-9);

        // Through two corners: two triangles, no repeated vertex
        parts = square(10).split(new Plane(1, -1, 0, 0));
        // x - y = 0 runs through the corners (0,0) and (10,10), so each half is a triangle. The
        // half holding (10,0) has x > y and is side 1; the other half is side 2.
        assertEquals(3, ((Polygon)parts[0]).getNumVertices());
        assertEquals(3, ((Polygon)parts[1]).getNumVertices());
        assertEquals(1, ((Polygon)parts[0]).side(new Plane(1, -1, 0, 0)));
        assertEquals(2, ((Polygon)parts[1]).side(new Plane(1, -1, 0, 0)));

        // Wholly on one side: not split
        Polygon sq = square(10);
        // x + 5 = 0 is x = -5, and the whole square lies on its positive side. The same polygon
        // comes back in slot 0, with null in slot 1.
        assertSame(sq, sq.split(new Plane(1, 0, 0, 5))[0]);
        assertNull(sq.split(new Plane(1, 0, 0, 5))[1]);
    }

    @Test
    public void rotationsProjectOntoTheView() {
        // X: the top tilts towards the viewer at +z
        assertPoint(0, 0, 1, new Transform(90,0,0, 1,1,1, 0,0,0).transform(new Point(0,1,0)));
        // Y: the right side turns towards the viewer
        assertPoint(0, 0, 1, new Transform(0,90,0, 1,1,1, 0,0,0).transform(new Point(1,0,0)));
        // Z: clockwise as seen
        assertPoint(0, -1, 0, new Transform(0,0,90, 1,1,1, 0,0,0).transform(new Point(1,0,0)));
        // Scale first, then X, Y and Z in turn, then the move
        Point p = new Point(1, 2, 3);
        // The arguments are three rotation angles in degrees, three scale factors and three
        // offsets. The expected point nests the steps by hand: scale by 2 with the X turn, then Y,
        // then Z, then add (5,6,7).
        Point q = new Transform(90,90,90, 2,2,2, 5,6,7).transform(p);
        Point expected = new Transform(0,0,90, 1,1,1, 0,0,0).transform(
            new Transform(0,90,0, 1,1,1, 0,0,0).transform(
            new Transform(90,0,0, 2,2,2, 0,0,0).transform(p)));
        assertPoint(expected.x() + 5, expected.y() + 6, expected.z() + 7, q);
        // transform returns a new point and leaves its argument unchanged.
        assertNotSame(p, q);
        assertPoint(1, 2, 3, p);
        // Rotation mirrors nothing: a face turned towards the viewer stays so after a small turn
        Polygon face = new Polygon("", new Point[] { new Point(0,0,0), new Point(0,10,0), new Point(10,10,0), new Point(10,0,0) }, new Style(Color.red));
        // This vertex order is the reverse of square's, and its normal faces +z, towards the
        // viewer.
        assertEquals(0, face.plane().normal().angle(new Vector2(0, 0, 1)), 1e-9);
        face.transform(new Transform(30, 20, 10, 1,1,1, 0,0,0));
        // After a turn of 30, 20 and 10 degrees the normal stays within 60 degrees of +z, so it
        // has not flipped to face away.
        assertTrue(face.plane().normal().angle(new Vector2(0, 0, 1)) < 60);
    }

    @Test
    public void scalingAndAspectLock() {
        // isScaler is true when only the scale differs from identity. A 360-degree turn counts as
        // no turn; an offset or a 10-degree turn makes it false.
        assertTrue(new Transform(0,0,0, 2,3,4, 0,0,0).isScaler());
        assertTrue(new Transform(360,0,0, 2,3,4, 0,0,0).isScaler());
        assertFalse(new Transform(0,0,0, 1,1,1, 0,1,0).isScaler());
        assertFalse(new Transform(0,10,0, 1,1,1, 0,0,0).isScaler());
        Transform t = new Transform(0,0,0, 2,3,4, 0,0,0);
        // With LOCK_YTOX the y scale takes the x scale, so (2,3,4) becomes (2,2,4). With XTOY |
        // ZTOY both x and z take y's 3, giving (3,3,3).
        assertPoint(2, 2, 4, t.adjustForAspectLock(GraphElement.LOCK_YTOX).transform(new Point(1,1,1)));
        assertPoint(3, 3, 3, t.adjustForAspectLock(GraphElement.LOCK_XTOY | GraphElement.LOCK_ZTOY).transform(new Point(1,1,1)));

        // A composite scales to fill its target box
        CompositeElement c = new CompositeElement();
        // The triangle's 10 by 10 box is stretched into a 200 by 60 box. That is a factor of 20 on
        // x and 6 on y, not one uniform factor, so the corners land on the target exactly and the
        // centre is (200,230).
        c.add(new Polygon("", new Point(0,0,0), new Point(10,0,0), new Point(10,10,0), new Style(Color.red)));
        c.scaleTo(new BoundingBox(new Point(100,200,0), new Point(300,260,0)));
        BoundingBox b = c.getBoundingBox();
        assertPoint(100, 200, 0, new Point(b.getMinX(), b.getMinY(), b.getMinZ()));
        assertPoint(300, 260, 0, new Point(b.getMaxX(), b.getMaxY(), b.getMaxZ()));
        assertPoint(200, 230, 0, b.center());
        // A composite whose only face turns away from the viewer paints nothing
        c = new CompositeElement();
        // square's vertex order is the reverse of the face tested in rotationsProjectOntoTheView,
        // so its normal points away from the viewer. Painting it on a 20 by 20 white image draws
        // nothing.
        c.add(square(10));
        c.paint(new org.galteza.graph.output.ImageOutput(20, 20, Color.white));
        assertTrue(c.isNull());

        // A locked marker keeps its shape about its centre when the chart is stretched
        Polygon m = new Polygon("", new Point[] { new Point(4,4,0), new Point(6,4,0), new Point(6,6,0), new Point(4,6,0) }, new Style(Color.red));
        // The y scale follows the x scale about the centre (5,5). The centre moves to (4*5, 2*5) =
        // (20,10), and the 2-wide square grows by 4 on both axes to 8 by 8.
        m.setAspectLock(GraphElement.LOCK_YTOX, new Point(5,5,0));
        m.transform(new Transform(0,0,0, 4,2,1, 0,0,0));
        b = m.getBoundingBox();
        assertEquals(8, b.getWidth(), 1e-9);
        assertEquals(8, b.getHeight(), 1e-9);
        assertPoint(20, 10, 0, b.center());
    }
}
