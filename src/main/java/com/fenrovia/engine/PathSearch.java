/*
 * Finds least-cost routes across a multi-floor mesh of PathNode objects with Dijkstra's algorithm.
 * findRoute resets every node's search state, then repeatedly settles the cheapest open node and
 * relaxes its neighbors. Each step is priced by moveCost plus a turn penalty from
 * turnAnglePenalty. moveCost uses Manhattan distance on one floor and defers to transferCost
 * between floors, where the price depends on the transfer subtype and the shared
 * PathRoutingManager.routingMode, and some prices grow with countVerticalSteps along the parent
 * chain. The static settings below change prices for every search, and results stay in the nodes'
 * cost and parent fields until the next findRoute call.
 */
package com.fenrovia.engine;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

class PathSearch {
    /**
     * When false, same-floor steps are cheap only if both ends lie in "cross" regions; when true,
     * they are cheap unless an end lies in a "not_cross" region. Nodes with no region are never
     * penalized either way.
     */
    static boolean invertCross = false;
    /**
     * Chooses the price of a transfer subtype that a routing mode does not list: 100000 when true,
     * 500 when false.
     */
    static boolean useLargePenalty = true;
    /**
     * Added to a step whose turn at the current node is sharper than about 134 degrees.
     */
    static int turnPenalty = 50;

    /**
     * Graph vertex holding fixed position and floor data from a NodeSpec, plus mutable search
     * state that findRoute overwrites on every call, so one mesh holds the results of only one
     * search at a time.
     */
    static class PathNode {
        static final double UNIT_WEIGHT = 1.0d;
        private final double coordX;
        private final double coordY;
        final Floor floor;
        final int nodeId;
        private final double spanX;
        private final double spanY;
        LocationRegion region;
        /**
         * -1 marks a node not yet reached; reached nodes hold the summed step costs from the
         * source.
         */
        int cost = -1;
        /**
         * Predecessor on the best known route; walking it back from the end node rebuilds the
         * route, and countVerticalSteps walks it too.
         */
        PathNode parent = null;
        public List<PathNode> neighbors = new ArrayList<>();
        /**
         * visited marks a settled node whose cost is final; inQueue keeps a node from being added
         * to the open list twice.
         */
        boolean visited = false;
        boolean inQueue = false;

        public PathNode(NodeSpec spec, Floor floor) {
            this.nodeId = spec.id;
            this.coordX = spec.x;
            this.coordY = spec.y;
            this.spanX = spec.getSpanX();
            this.spanY = spec.getSpanY();
            this.floor = floor;
            this.region = spec.region;
        }

        public double getSpanX() {
            return this.spanX;
        }

        public double getSpanY() {
            return this.spanY;
        }
    }

    /**
     * Walks parent links back from node: each node whose subtype and its parent's are both
     * "elevator" adds one, a "stair" or "stairs" node adds nothing but lets the walk continue, and
     * any other node, a missing parent or a missing region ends it with 0. For example, three
     * chained elevator nodes give 2 at the last one.
     */
    static synchronized int countVerticalSteps(PathNode node) {
        if (node != null && node.parent != null && node.region != null && node.parent.region != null) {
            String subtype = node.region.subtype;
            String parentSubtype = node.parent.region.subtype;
            if (subtype != null && parentSubtype != null && subtype.equals(parentSubtype) && "elevator".equals(subtype)) {
                return countVerticalSteps(node.parent) + 1;
            }
            if ("stair".equals(subtype) || "stairs".equals(subtype)) {
                return countVerticalSteps(node.parent);
            }
        }
        return 0;
    }

    static int moveCost(PathNode nodeA, PathNode nodeB) {
        // Nodes on different floor levels are priced by transferCost instead of by distance.
        if (nodeA.floor.level != nodeB.floor.level) {
            return transferCost(nodeA, nodeB, PathRoutingManager.routingMode);
        }
        // A step touching a region excluded by invertCross costs a flat 100000, which still leaves
        // it usable when nothing cheaper exists.
        if (!invertCross && nodeA.region != null && !"cross".equals(nodeA.region.type)) {
            return 100000;
        }
        if (!invertCross && nodeB.region != null && !"cross".equals(nodeB.region.type)) {
            return 100000;
        }
        if (invertCross && nodeA.region != null && "not_cross".equals(nodeA.region.type)) {
            return 100000;
        }
        if (invertCross && nodeB.region != null && "not_cross".equals(nodeB.region.type)) {
            return 100000;
        }
        // Truncated Manhattan distance, e.g. (0,0) to (3,4) gives 7.
        return (int) (Math.abs(nodeA.coordX - nodeB.coordX) + Math.abs(nodeA.coordY - nodeB.coordY));
    }

    static int transferCost(PathNode nodeA, PathNode nodeB, int routingType) {
        // The subtype of the region being left (nodeA) decides the price; it reads as empty when
        // region or subtype is null, so it falls to unlistedCost. Modes with no case below,
        // including 0 and 2 to 5, always return unlistedCost.
        int unlistedCost = useLargePenalty ? 100000 : 500;
        String transferSubType = "";
        if (nodeA.region != null && nodeA.region.subtype != null) {
            transferSubType = nodeA.region.subtype;
        }
        switch (routingType) {
            case 1:
                return ("stair".equals(transferSubType) || "stairs".equals(transferSubType) || "through".equals(transferSubType)) ? 100 : 10000;
            case 6:
                if ("stair".equals(transferSubType) || "stairs".equals(transferSubType)) {
                    // Stair cost grows by 20% per hop counted by countVerticalSteps: with 2 hops
                    // it is 2000 * 1.44 = 2880 after truncation.
                    return (int) (2000.0d * Math.pow(1.2d, countVerticalSteps(nodeA)));
                }
                if ("escalator".equals(transferSubType)) {
                    return 1000;
                }
                if ("elevator".equals(transferSubType) || "through".equals(transferSubType)) {
                    return 100;
                }
                return unlistedCost;
            case 7:
                if (!"stair".equals(transferSubType) && !"stairs".equals(transferSubType)) {
                    if ("escalator".equals(transferSubType)) {
                        return 100;
                    }
                    if ("elevator".equals(transferSubType)) {
                        return 5000;
                    }
                    if ("through".equals(transferSubType)) {
                        return 100;
                    }
                    return unlistedCost;
                }
                return (int) (2000.0d * Math.pow(1.2d, countVerticalSteps(nodeA)));
            case 8:
                // Elevators cost 10000000 here, far above even the unlisted price.
                return ("stair".equals(transferSubType) || "stairs".equals(transferSubType) || "escalator".equals(transferSubType)) ? 500 : "elevator".equals(transferSubType) ? 10000000 : unlistedCost;
            case 9:
                return ("stair".equals(transferSubType) || "stairs".equals(transferSubType)) ? 100 : "escalator".equals(transferSubType) ? 1000 : "elevator".equals(transferSubType) ? 5000 : "through".equals(transferSubType) ? 100 : unlistedCost;
            case 10:
                int[] stairFactors = {100, 500, 200};
                if ("stair".equals(transferSubType) || "stairs".equals(transferSubType)) {
                    // stairFactors[2] is 200, so one counted hop gives 240.
                    return (int) (stairFactors[2] * Math.pow(1.2d, countVerticalSteps(nodeA)));
                }
                if ("escalator".equals(transferSubType)) {
                    return stairFactors[0];
                }
                if ("elevator".equals(transferSubType)) {
                    // An elevator already reached from another elevator costs only 5, making
                    // continuing along an elevator chain far cheaper than the 500 for entering
                    // one.
                    return countVerticalSteps(nodeA) > 0 ? 5 : 500;
                }
                if ("through".equals(transferSubType)) {
                    return 100;
                }
                return unlistedCost;
            default:
                return unlistedCost;
        }
    }

    // Penalizes a turn at nodeB unless the path through it is nearly straight.
    private static int turnAnglePenalty(PathNode nodeA, PathNode nodeB, PathNode nodeC) {
        // Missing points, such as a source node with no parent, add no penalty.
        if (nodeA == null || nodeB == null || nodeC == null) {
            return 0;
        }
        double ac2 = ((nodeA.coordX - nodeC.coordX) * (nodeA.coordX - nodeC.coordX)) + ((nodeA.coordY - nodeC.coordY) * (nodeA.coordY - nodeC.coordY));
        double ab2 = ((nodeA.coordX - nodeB.coordX) * (nodeA.coordX - nodeB.coordX)) + ((nodeA.coordY - nodeB.coordY) * (nodeA.coordY - nodeB.coordY));
        double bc2 = ((nodeB.coordX - nodeC.coordX) * (nodeB.coordX - nodeC.coordX)) + ((nodeB.coordY - nodeC.coordY) * (nodeB.coordY - nodeC.coordY));
        // The ratio is minus the cosine of the angle at nodeB by the law of cosines: a straight
        // line gives 1 and no penalty, while a right angle such as (0,0),(10,0),(10,10) gives 0
        // and pays turnPenalty. A zero-length segment makes the ratio NaN, which fails the test,
        // so it adds nothing.
        if ((-((ab2 + bc2) - ac2)) / (2.0d * Math.sqrt(ab2 * bc2)) < 0.7d) {
            return turnPenalty;
        }
        return 0;
    }

    // Dijkstra search over the mesh from src; results are left in each node's cost and parent.
    static boolean findRoute(List<PathNode> mesh, PathNode src, PathNode end, boolean stopAtEnd) {
        if (mesh == null || src == null || end == null) {
            return false;
        }
        // Both endpoints must be members of mesh by identity; they are checked only after every
        // node's state is reset.
        boolean srcFound = false;
        boolean endFound = false;
        for (PathNode node : mesh) {
            if (node == src) {
                node.cost = 0;
                srcFound = true;
            } else if (node == end) {
                node.cost = -1;
                endFound = true;
            } else {
                node.cost = -1;
            }
            node.inQueue = false;
            node.visited = false;
            node.parent = null;
        }
        if (!srcFound || !endFound) {
            return false;
        }
        // n counts settled nodes, so the loop ends once each node is settled or earlier when
        // nothing reachable is left.
        int n = 0;
        List<PathNode> openQueue = new ArrayList<>();
        openQueue.add(src);
        while (n < mesh.size()) {
            int currCost = Integer.MAX_VALUE;
            PathNode curr = null;
            // Linear scan of the open list picks the cheapest reached, unsettled node, so each
            // round costs time proportional to the list size.
            Iterator<PathNode> it = openQueue.iterator();
            while (it.hasNext()) {
                PathNode candidate = it.next();
                // A cost of -1 means unreached. Visited nodes stay in openQueue and are skipped here
                // rather than removed.
                if (candidate.cost < currCost && candidate.cost != -1 && !candidate.visited) {
                    curr = candidate;
                    currCost = candidate.cost;
                }
            }
            // curr stays null once every queued node is settled, meaning the rest of the mesh is
            // unreachable.
            if (currCost == -1 || curr == null) {
                break;
            }
            // With stopAtEnd the search returns as soon as end is the cheapest open node, since
            // its cost can no longer drop; other nodes may keep partial results.
            if (curr == end && stopAtEnd) {
                return true;
            }
            for (int i = 0; i < curr.neighbors.size(); i++) {
                if (!curr.neighbors.get(i).visited) {
                    boolean transferBlocked = false;
                    // Only neighbors in "transfer" regions with a subtype can be blocked, and
                    // "through" never is. Mode 0 allows all but "wheel-elevator"; mode 1 allows
                    // subtypes containing "stair" or "non-wheel"; modes 2 and 3 allow "escalator"
                    // or "elevator" plus "non-wheel"; mode 4 blocks stair subtypes and
                    // "wheel-elevator"; mode 5 allows only elevators; modes 6 to 10 block only
                    // "wheel-elevator"; any other mode blocks every transfer.
                    if (curr.neighbors.get(i).region != null && curr.neighbors.get(i).region.type != null && curr.neighbors.get(i).region.type.equals("transfer") && curr.neighbors.get(i).region.subtype != null) {
                        if (curr.neighbors.get(i).region.subtype.equals("through") || (PathRoutingManager.routingMode == 0 && !curr.neighbors.get(i).region.subtype.equals("wheel-elevator"))) {
                            transferBlocked = false;
                        } else if (PathRoutingManager.routingMode == 1) {
                            transferBlocked = (curr.neighbors.get(i).region.subtype.contains("stair") || curr.neighbors.get(i).region.subtype.contains("non-wheel")) ? false : true;
                        } else if (PathRoutingManager.routingMode == 2) {
                            transferBlocked = (curr.neighbors.get(i).region.subtype.equals("escalator") || curr.neighbors.get(i).region.subtype.equals("non-wheel")) ? false : true;
                        } else if (PathRoutingManager.routingMode == 3) {
                            transferBlocked = (curr.neighbors.get(i).region.subtype.equals("elevator") || curr.neighbors.get(i).region.subtype.equals("non-wheel")) ? false : true;
                        } else if (PathRoutingManager.routingMode == 4) {
                            transferBlocked = (curr.neighbors.get(i).region.subtype.contains("stair") && !curr.neighbors.get(i).region.subtype.equals("non-wheel")) || curr.neighbors.get(i).region.subtype.equals("wheel-elevator");
                        } else if (PathRoutingManager.routingMode == 5) {
                            transferBlocked = (curr.neighbors.get(i).region.subtype.equals("elevator") || curr.neighbors.get(i).region.subtype.equals("wheel-elevator")) ? false : true;
                        } else if ((PathRoutingManager.routingMode != 7 && PathRoutingManager.routingMode != 6 && PathRoutingManager.routingMode != 9 && PathRoutingManager.routingMode != 8 && PathRoutingManager.routingMode != 10) || curr.neighbors.get(i).region.subtype.equals("wheel-elevator")) {
                            transferBlocked = true;
                        } else {
                            transferBlocked = false;
                        }
                    }
                    if (!transferBlocked) {
                        // The turn penalty uses curr's parent, so a step's price depends on how
                        // curr was reached, not only on the two nodes.
                        int tentativeCost = curr.cost + moveCost(curr, curr.neighbors.get(i)) + turnAnglePenalty(curr.parent, curr, curr.neighbors.get(i));
                        // A lower cost on a node already in the open list needs no re-insertion,
                        // because the scan reads cost directly.
                        if (curr.neighbors.get(i).cost == -1 || tentativeCost < curr.neighbors.get(i).cost) {
                            curr.neighbors.get(i).cost = tentativeCost;
                            curr.neighbors.get(i).parent = curr;
                            if (!curr.neighbors.get(i).inQueue) {
                                curr.neighbors.get(i).inQueue = true;
                                openQueue.add(curr.neighbors.get(i));
                            }
                        }
                    }
                }
            }
            // Marking curr settled after relaxing excludes it from later scans and from being
            // updated again.
            curr.visited = true;
            n++;
        }
        // Every reachable node is settled now, so end was reached only if it has a cost.
        return end.cost != -1;
    }
}
