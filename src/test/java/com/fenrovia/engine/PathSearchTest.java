/*
 * Unit tests of PathSearch.findRoute on small meshes built by hand, with no building file. Nodes
 * are made from a NodeSpec and a floor and then linked both ways; after a search, each node that
 * was reached holds its cost and a parent chain, which route() reads back from the target to the
 * start. The static routingMode and invertCross settings steer the search, so tests set them first
 * and resetStatics clears them afterwards.
 */
package com.fenrovia.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;

public class PathSearchTest {
    /**
     * The two floors differ only in level, so nodes at the same x and y on both floors stand for
     * the two ends of one transfer.
     */
    private final Floor ground = floor(0);
    private final Floor upper = floor(1);

    @After
    public void resetStatics() {
        PathRoutingManager.routingMode = 0;
        PathSearch.invertCross = false;
    }

    private static Floor floor(int level) {
        Floor floor = new Floor();
        floor.level = level;
        return floor;
    }

    private static LocationRegion region(String type, String subtype) {
        LocationRegion region = new LocationRegion();
        region.type = type;
        region.subtype = subtype;
        return region;
    }

    private static PathSearch.PathNode node(int id, double x, double y, Floor floor, LocationRegion region) {
        NodeSpec spec = new NodeSpec();
        spec.id = id;
        spec.x = x;
        spec.y = y;
        spec.region = region;
        return new PathSearch.PathNode(spec, floor);
    }

    /**
     * Adds the link in both directions; a link added in one direction alone could be followed only
     * from a.
     */
    private static void link(PathSearch.PathNode a, PathSearch.PathNode b) {
        a.neighbors.add(b);
        b.neighbors.add(a);
    }

    /**
     * Follows parent links from the end until the start's null parent, inserting at the front so
     * the list runs start first: 6→3→2→1 gives [1, 2, 3, 6].
     */
    private static List<Integer> route(PathSearch.PathNode end) {
        List<Integer> ids = new ArrayList<>();
        for (PathSearch.PathNode n = end; n != null; n = n.parent) {
            ids.add(0, n.nodeId);
        }
        return ids;
    }

    /** Start and target on two floors, joined by an elevator (2-3) and by stairs (4-5). */
    private List<PathSearch.PathNode> twoFloors(boolean withElevator) {
        // One "cross" region is shared by the start and the target.
        LocationRegion hall = region("cross", null);
        PathSearch.PathNode start = node(1, 0, 0, ground, hall);
        PathSearch.PathNode liftDown = node(2, 10, 0, ground, region("transfer", "elevator"));
        PathSearch.PathNode liftUp = node(3, 10, 0, upper, region("transfer", "elevator"));
        PathSearch.PathNode stairsDown = node(4, 0, 10, ground, region("transfer", "stairs"));
        PathSearch.PathNode stairsUp = node(5, 0, 10, upper, region("transfer", "stairs"));
        PathSearch.PathNode target = node(6, 5, 5, upper, hall);
        link(start, stairsDown);
        link(stairsDown, stairsUp);
        link(stairsUp, target);
        // The start, the stairs and the target take indexes 0 to 3, which findTarget relies on;
        // the elevator nodes are appended after them, so index 3 is the target with or without
        // them.
        List<PathSearch.PathNode> mesh = new ArrayList<>(Arrays.asList(start, stairsDown, stairsUp, target));
        if (withElevator) {
            link(start, liftDown);
            link(liftDown, liftUp);
            link(liftUp, target);
            mesh.addAll(Arrays.asList(liftDown, liftUp));
        }
        return mesh;
    }

    private PathSearch.PathNode findTarget(List<PathSearch.PathNode> mesh) {
        PathSearch.PathNode start = mesh.get(0);
        PathSearch.PathNode target = mesh.get(3);
        assertTrue(PathSearch.findRoute(mesh, start, target, true));
        return target;
    }

    @Test
    public void routingModeChoosesTheTransfer() {
        PathSearch.invertCross = true;
        PathRoutingManager.routingMode = 6;
        // Both ways measure the same, 10 to the transfer plus about 7.07 from (10,0) or (0,10) to
        // (5,5), so only the mode decides between elevator 1-2-3-6 and stairs 1-4-5-6.
        assertEquals(Arrays.asList(1, 2, 3, 6), route(findTarget(twoFloors(true))));

        PathRoutingManager.routingMode = 8;
        // twoFloors builds fresh nodes, so the costs and parents left by the previous search play
        // no part.
        assertEquals(Arrays.asList(1, 4, 5, 6), route(findTarget(twoFloors(true))));
    }

    @Test
    public void modeThatBlocksTheOnlyTransferLeavesTargetUnreached() {
        PathSearch.invertCross = true;
        PathRoutingManager.routingMode = 3; // elevators only
        List<PathSearch.PathNode> mesh = twoFloors(false);
        PathSearch.PathNode target = mesh.get(3);
        assertFalse(PathSearch.findRoute(mesh, mesh.get(0), target, true));
        // An unreached target keeps cost -1 and a null parent.
        assertEquals(-1, target.cost);
        assertNull(target.parent);

        PathRoutingManager.routingMode = 8; // stairs allowed: a full search reaches it
        // The same nodes are searched again without being rebuilt, so the failed search must leave
        // them searchable.
        assertTrue(PathSearch.findRoute(mesh, mesh.get(0), target, false));
    }

    @Test
    public void bendCostsTurnPenaltyAndStraightLineDoesNot() {
        // Null regions, so only length and turning add to the cost.
        PathSearch.PathNode a = node(1, 0, 0, ground, null);
        PathSearch.PathNode b = node(2, 10, 0, ground, null);
        PathSearch.PathNode straight = node(3, 20, 0, ground, null);
        PathSearch.PathNode bend = node(4, 10, 10, ground, null);
        link(a, b);
        link(b, straight);
        link(b, bend);
        List<PathSearch.PathNode> mesh = Arrays.asList(a, b, straight, bend);

        assertTrue(PathSearch.findRoute(mesh, a, straight, true));
        // 10 from a to b plus 10 from b to straight gives 20; the heading does not change at b, so
        // no turn penalty is added.
        assertEquals(20, straight.cost);
        assertTrue(PathSearch.findRoute(mesh, a, bend, true));
        // The length is again 10 plus 10, but the heading turns 90 degrees at b, which adds
        // turnPenalty once.
        assertEquals(20 + PathSearch.turnPenalty, bend.cost);
        assertSame(b, bend.parent);
    }

    @Test
    public void invertCrossChangesWhichRegionsAreCharged() {
        String[] types = {"cross", "shop", "not_cross"};
        // Rows are invertCross false, then true; columns are cross, shop, not_cross. A cost of 3
        // is the bare length from (0,0) to (3,0), while 100000 replaces it: shop is charged only
        // when invertCross is false, not_cross in both cases, and cross in neither.
        int[][] expected = {{3, 100000, 100000}, {3, 3, 100000}}; // invertCross false, then true
        for (int inverted = 0; inverted < 2; inverted++) {
            PathSearch.invertCross = inverted == 1;
            for (int t = 0; t < types.length; t++) {
                // New nodes on each pass, so b's cost from an earlier search cannot carry over.
                PathSearch.PathNode a = node(1, 0, 0, ground, null);
                PathSearch.PathNode b = node(2, 3, 0, ground, region(types[t], null));
                link(a, b);
                // The return value is not checked; b's cost alone shows whether its region was
                // charged.
                PathSearch.findRoute(Arrays.asList(a, b), a, b, true);
                assertEquals(types[t] + " inverted=" + PathSearch.invertCross, expected[inverted][t], b.cost);
            }
        }
    }
}
