/*
 * Breaks a level's polygon, held as EdgeSet edge lists, into rectangles. Each pass takes the strip
 * under the edge that findStartPoint returns, and the strip's height is the shorter of its two
 * corner vertical edges. Progress is kept in shared GameState fields (currentLevel, viewX, viewY,
 * viewW, maxH, maxV, unitV, spanFound and dirtyRect); relayoutPath sets them before calling
 * updateSegment, which reads them. Each strip's corners end up in dirtyRect and in the level's
 * outline, and the edge lists are rebuilt from points at the end.
 */
package com.jalrorel.game.sexxonix;

/**
 * Fills a level's outline by cutting horizontal strips out of its edges and recording each strip
 * in outline.
 */
public final class TrailUpdater {
    GameState game;

    public TrailUpdater(GameState gs) {
        game = gs;
    }

    private void updateSegment(int rectIndex, int levelIdx) {
        EdgeList hEdges;
        EdgeList vEdges;
        int xLeft;
        int xRight;
        int topIdx;

        // rectIndex is the vertical edge that survives the cut; -1 means none was found.
        if (rectIndex < 0) {
            return;
        }
        EdgeSet lev = game.levels[levelIdx];

        vEdges = lev.yEdges;

        if (vEdges.segments.length < rectIndex) {
            return;
        }
        // Its top moves down to the strip's bottom row, and a zero-length result is dropped.
        vEdges.segments[rectIndex][1] = game.currentLevel.points[0][1] + game.unitV;
        if (vEdges.segments[rectIndex][1] == vEdges.segments[rectIndex][3]) {
            vEdges.removeSegment(rectIndex);
        }

        hEdges = lev.xEdges;
        // The strip's top edge, the one found at (viewX, viewY), is consumed.
        int topIdx2 = hEdges.indexOfSegment(game.viewX, game.viewY);
        hEdges.removeSegment(topIdx2);

        // On the strip's bottom row, the edges touching its left and right corners are merged with
        // the strip's width into one edge, and the far endpoint of each becomes the new end.
        // Example: for a strip from x 2 to 6 at y 0 with unitV 3 and an edge (0,3)-(2,3), xLeft is
        // 0. No edge touches (6,3), so xRight is 6, and (0,3)-(6,3) is added.
        topIdx = hEdges.indexOfSegment(game.viewX, game.viewY + game.unitV);
        if (topIdx != -1) {
            xLeft = hEdges.segments[topIdx][0] != game.viewX
                ? hEdges.segments[topIdx][0] : hEdges.segments[topIdx][2];
            hEdges.removeSegment(topIdx);
        } else {
            xLeft = game.viewX;
        }

        int topIdx3 = hEdges.indexOfSegment(game.viewX + game.viewW, game.viewY + game.unitV);
        if (topIdx3 != -1) {
            xRight = hEdges.segments[topIdx3][2] != game.viewX + game.viewW
                ? hEdges.segments[topIdx3][2] : hEdges.segments[topIdx3][0];
            hEdges.removeSegment(topIdx3);
        } else {
            xRight = game.viewX + game.viewW;
        }

        // No edge is added when the two ends coincide.
        if (xLeft != xRight) {
            int[] newRect = {xLeft, game.viewY + game.unitV, xRight, game.viewY + game.unitV};
            hEdges.addSegment(newRect);
        }

        // dirtyRect holds corners as x1, y1, x2, y2 and is also appended to the level's outline.
        game.dirtyRect = null;
        game.dirtyRect = new int[]{
            game.viewX,
            game.viewY,
            game.viewX + game.viewW,
            game.viewY + game.unitV
        };
        if (lev.outline == null) {
            lev.outline = new EdgeList(game.dirtyRect);
        } else {
            lev.outline.addSegment(game.dirtyRect);
        }
    }

    public final void relayoutPath(int levelIndex) {
        if (levelIndex <= game.levels.length && game.levels[levelIndex] != null) {
            EdgeSet lev = game.levels[levelIndex];
            lev.buildXEdges();
            lev.buildYEdges();
            // When the horizontal and vertical counts differ, an error code is printed and no
            // strip is taken.
            if (lev.xEdges.segments.length != lev.yEdges.segments.length) {
                System.out.println("ERROR: 7893");
            } else {
                // Each pass removes one strip, and the loop runs until two horizontal edges
                // remain, the top and bottom of a single rectangle.
                while (lev.xEdges.segments.length != 2) {
                    lev.normalizeEdges();
                    game.currentLevel = lev.xEdges.findStartPoint();
                    // The strip starts at the start point's top-left corner and spans to its
                    // top-right corner. maxH is the vertical edge length at the left corner, and
                    // maxV is the length at the right corner.
                    game.viewX = game.currentLevel.points[0][0];
                    game.viewY = game.currentLevel.points[0][1];
                    game.viewW = game.currentLevel.points[1][0] - game.currentLevel.points[0][0];
                    game.maxH = lev.yEdges.edgeLengthAt(game.currentLevel.points[0][0], game.currentLevel.points[0][1]);
                    game.maxV = lev.yEdges.edgeLengthAt(game.currentLevel.points[1][0], game.currentLevel.points[1][1]);
                    if (game.checkEdgeSpan(levelIndex)) {
                        game.spanFound = true;
                    }
                    // The shorter corner edge sets unitV. With maxH 8 and maxV 5 the strip is
                    // 5 tall. The right edge is used up, and the left edge is shortened to start 5
                    // lower.
                    if (game.maxH > game.maxV) {
                        game.unitV = game.maxV;
                        int idx = lev.yEdges.indexOfSegment(game.currentLevel.points[1][0], game.currentLevel.points[1][1]);
                        // When checkEdgeSpan holds, the used edge is shortened in place instead of
                        // removed, and pending edges are spliced in below.
                        if (game.spanFound) {
                            if (idx != -1) {
                                lev.yEdges.segments[idx][1] = game.currentLevel.points[0][1] + game.unitV;
                            }
                        } else if (idx != -1) {
                            lev.yEdges.removeSegment(idx);
                        }
                        updateSegment(lev.yEdges.indexOfSegment(game.currentLevel.points[0][0], game.currentLevel.points[0][1]), levelIndex);
                    } else if (game.maxH <= game.maxV) {
                        game.unitV = game.maxH;
                        int idx = lev.yEdges.indexOfSegment(game.currentLevel.points[0][0], game.currentLevel.points[0][1]);
                        if (game.spanFound) {
                            if (idx != -1) {
                                lev.yEdges.segments[idx][1] = game.currentLevel.points[0][1] + game.unitV;
                            }
                        } else if (idx != -1) {
                            lev.yEdges.removeSegment(idx);
                        }
                        updateSegment(lev.yEdges.indexOfSegment(game.currentLevel.points[1][0], game.currentLevel.points[1][1]), levelIndex);
                    }
                    if (game.spanFound) {
                        // Each pending edge is removed from xEdges if present. An xEdges edge on
                        // the same row that strictly contains it is split around it, leaving a gap
                        // where the pending edge lies. Then the next pending edge is taken.
                        while (lev.pending != null) {
                            int j;
                            for (j = 0; j < lev.xEdges.segments.length; j++) {
                                if (lev.xEdges.segments[j][0] == lev.pending.segments[0][0] && lev.xEdges.segments[j][2] == lev.pending.segments[0][2] && lev.xEdges.segments[j][1] == lev.pending.segments[0][1]) {
                                    lev.xEdges.removeSegment(j);
                                    break;
                                }
                            }
                            for (j = 0; j < lev.xEdges.segments.length; j++) {
                                if (lev.xEdges.segments[j][0] < lev.pending.segments[0][0] && lev.xEdges.segments[j][2] > lev.pending.segments[0][2] && lev.xEdges.segments[j][1] == lev.pending.segments[0][1]) {
                                    int[] add = {lev.xEdges.segments[j][0], lev.pending.segments[0][1], lev.pending.segments[0][0], lev.pending.segments[0][1]};
                                    lev.xEdges.addSegment(add);
                                    lev.xEdges.segments[j][0] = lev.pending.segments[0][2];
                                    break;
                                }
                            }
                            if (lev.pending.segments.length != 1) {
                                lev.pending.removeSegment(0);
                            } else {
                                lev.pending = null;
                            }
                        }
                        // Cleared so the next strip skips splicing unless checkEdgeSpan holds
                        // again.
                        game.spanFound = false;
                    }
                }
                // The remaining rectangle runs from the start point down by its left edge length,
                // and it is recorded the same way as the strips.
                if (lev.xEdges.segments.length == 2) {
                    lev.normalizeEdges();
                    game.currentLevel = lev.xEdges.findStartPoint();
                    game.dirtyRect = null;
                    game.dirtyRect = new int[]{
                        game.currentLevel.points[0][0],
                        game.currentLevel.points[0][1],
                        game.currentLevel.points[1][0],
                        game.currentLevel.points[0][1] + lev.yEdges.edgeLengthAt(game.currentLevel.points[0][0], game.currentLevel.points[0][1])
                    };
                    if (lev.outline == null) {
                        lev.outline = new EdgeList(game.dirtyRect);
                    } else {
                        lev.outline.addSegment(game.dirtyRect);
                    }
                }
                // Rebuilding from points restores the full edge lists that the strip cutting
                // consumed.
                lev.buildXEdges();
                lev.buildYEdges();
            }
        }
    }
}
