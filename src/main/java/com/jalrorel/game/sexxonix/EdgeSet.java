/*
 * Stores a polygon as corner points and derives its horizontal and vertical edges as EdgeList
 * segments laid out as x1, y1, x2, y2. Points come from a width-and-height rectangle, from a flat
 * coordinate array, or from addPoint. buildXEdges and buildYEdges must run before normalizeEdges,
 * which dereferences both lists.
 */
package com.jalrorel.game.sexxonix;

/**
 * A polygon kept as corner points, with horizontal edges in xEdges and vertical ones in yEdges.
 * outline collects cut rectangles, and pending holds edges to splice back.
 */
public final class EdgeSet {

    public int[][] points;
    EdgeList xEdges;
    EdgeList yEdges;
    EdgeList outline;
    EdgeList pending;
    /**
     * Static temporary shared by all instances and used only inside addPoint.
     */
    static int[][] scratch;

    /**
     * Corners run (0,0), (w,0), (w,h), (0,h).
     */
    public EdgeSet(int w, int h) {
        points = new int[4][2];
        points[0][0] = 0;
        points[0][1] = 0;
        points[1][0] = w;
        points[1][1] = 0;
        points[2][0] = w;
        points[2][1] = h;
        points[3][0] = 0;
        points[3][1] = h;
    }

    /**
     * pts holds x,y pairs. Integer division drops a trailing odd value, so {0,0,4,0,4,3} gives
     * three points.
     */
    public EdgeSet(int[] pts) {
        points = new int[pts.length / 2][2];
        for (int i = 0; i < pts.length / 2; i++) {
            points[i][0] = pts[i * 2];
            points[i][1] = pts[i * 2 + 1];
        }
    }

    public EdgeSet() {
    }

    public final void buildXEdges() {
        xEdges = new EdgeList(points);
        xEdges.segments = EdgeList.horizontalSegments(points);
    }

    public final void addPoint(int[] p) {
        scratch = (int[][])null;
        scratch = new int[points.length + 1][];
        System.arraycopy(points, 0, scratch, 0, points.length);
        // The array p itself becomes the last point, so later writes to p show up in points.
        scratch[scratch.length - 1] = p;
        points = (int[][])null;
        points = scratch;
    }

    public final void buildYEdges() {
        yEdges = new EdgeList(points);
        yEdges.segments = EdgeList.verticalSegments(points);
    }

    /**
     * Swaps endpoints so horizontal segments run left to right and vertical ones run top to
     * bottom. The loop is bounded by the horizontal count and skips any vertical index past the
     * end of yEdges.
     */
    public final void normalizeEdges() {
        for (int k = 0; k < xEdges.segments.length; k++) {
            int tmpX;
            int tmpY;
            if (xEdges.segments[k][2] < xEdges.segments[k][0]) {
                tmpX = xEdges.segments[k][0];
                tmpY = xEdges.segments[k][1];
                xEdges.segments[k][0] = xEdges.segments[k][2];
                xEdges.segments[k][1] = xEdges.segments[k][3];
                xEdges.segments[k][2] = tmpX;
                xEdges.segments[k][3] = tmpY;
            }
            if (k < yEdges.segments.length) {
                if (yEdges.segments[k][3] < yEdges.segments[k][1]) {
                    tmpX = yEdges.segments[k][0];
                    tmpY = yEdges.segments[k][1];
                    yEdges.segments[k][0] = yEdges.segments[k][2];
                    yEdges.segments[k][1] = yEdges.segments[k][3];
                    yEdges.segments[k][2] = tmpX;
                    yEdges.segments[k][3] = tmpY;
                }
            }
        }
    }
}
