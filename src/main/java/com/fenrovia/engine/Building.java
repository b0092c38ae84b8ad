package com.fenrovia.engine;

import com.fenrovia.engine.core.util.MercatorProjection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A building as its JSON file gives it: floors with their regions and fingerprints, the routing
 * nodes and links, the BLE beacons and the WiFi access points. It also holds the routing mesh
 * built from the nodes, which every route search reuses.
 */
class Building {
    final String name;
    /** minimum longitude, minimum latitude, maximum longitude, maximum latitude */
    final double[] bounds = new double[4];
    final List<Floor> floors = new ArrayList<>();
    final List<Beacon> beacons = new ArrayList<>();
    final List<Beacon> accessPoints = new ArrayList<>();
    final Map<Integer, NodeSpec> nodes = new HashMap<>();
    final List<PathSearch.PathNode> mesh = new ArrayList<>();

    Building(String json) throws JSONException {
        JSONObject root = new JSONObject(json);
        name = root.getString("name");
        JSONArray box = root.getJSONArray("bounds");
        for (int i = 0; i < 4; i++) {
            // The order is fixed as min longitude, min latitude, max longitude, max latitude, and
            // contains relies on it.
            bounds[i] = box.getDouble(i);
        }
        JSONArray floorArray = root.getJSONArray("floors");
        for (int i = 0; i < floorArray.length(); i++) {
            // Floors must be parsed first, because beacons, access points and nodes look up their
            // floor by name.
            floors.add(parseFloor(floorArray.getJSONObject(i)));
        }
        JSONArray beaconArray = root.getJSONArray("beacons");
        for (int i = 0; i < beaconArray.length(); i++) {
            JSONObject o = beaconArray.getJSONObject(i);
            Beacon beacon = new Beacon();
            beacon.id = o.getLong("id");
            // An unknown floor name leaves the beacon with a null floor.
            beacon.floor = floor(o.getString("floor"));
            beacon.longitude = o.getDouble("lon");
            beacon.latitude = o.getDouble("lat");
            beacons.add(beacon);
        }
        // Sorted by id so the list is in id order whatever the file's order.
        Collections.sort(beacons, new Beacon.BeaconComparator());
        JSONArray apArray = root.getJSONArray("aps");
        for (int i = 0; i < apArray.length(); i++) {
            JSONObject o = apArray.getJSONObject(i);
            Beacon ap = new Beacon();
            ap.bssid = BeaconReading.parseBssid(o.getString("bssid"));
            ap.ssid = o.getString("ssid");
            ap.floor = floor(o.getString("floor"));
            ap.longitude = o.getDouble("lon");
            ap.latitude = o.getDouble("lat");
            ap.referenceRssi = o.getDouble("referenceRssi");
            accessPoints.add(ap);
        }
        // Sorted by BSSID, independent of the file's order.
        Collections.sort(accessPoints, new Beacon.BssidComparator());
        parseMesh(root);
    }

    private Floor parseFloor(JSONObject o) throws JSONException {
        Floor floor = new Floor();
        floor.floorNumber = o.getInt("number");
        // Level, id and name all derive from the number, so floor 3 is named "3" and floor lookups
        // by name use that text.
        floor.level = floor.floorNumber;
        floor.id = floor.floorNumber;
        floor.name = String.valueOf(floor.floorNumber);
        floor.description = o.getString("description");
        JSONArray regionArray = o.getJSONArray("regions");
        for (int i = 0; i < regionArray.length(); i++) {
            JSONObject r = regionArray.getJSONObject(i);
            JSONArray outline = r.getJSONArray("polygon");
            double[][] polygon = new double[outline.length()][];
            for (int k = 0; k < polygon.length; k++) {
                polygon[k] = new double[] {outline.getJSONArray(k).getDouble(0), outline.getJSONArray(k).getDouble(1)};
            }
            LocationRegion region = new LocationRegion(r.getString("name"), floor, polygon);
            // The label defaults to the name, subtype to null and self to 0.
            region.label = r.optString("label", region.name);
            region.type = r.getString("type");
            region.subtype = r.optString("subtype", null);
            region.self = r.optInt("self");
            floor.regions.add(region);
        }
        JSONArray prints = o.getJSONArray("fingerprints");
        for (int i = 0; i < prints.length(); i++) {
            Beacon record = new Beacon();
            record.id = prints.getJSONObject(i).getLong("beacon");
            record.rssi = prints.getJSONObject(i).getDouble("rssi");
            record.floor = floor;
            floor.records.add(record);
        }
        // beacons is a second list over the same records. It is sorted by id, while records keep
        // the file's order.
        floor.beacons.addAll(floor.records);
        Collections.sort(floor.beacons, new Beacon.BeaconComparator());
        return floor;
    }

    private void parseMesh(JSONObject root) throws JSONException {
        Map<Integer, PathSearch.PathNode> byId = new HashMap<>();
        JSONArray nodeArray = root.getJSONArray("nodes");
        for (int i = 0; i < nodeArray.length(); i++) {
            JSONObject o = nodeArray.getJSONObject(i);
            NodeSpec spec = new NodeSpec();
            spec.id = o.getInt("id");
            spec.floor = floor(o.getString("floor"));
            spec.longitude = o.getDouble("lon");
            spec.latitude = o.getDouble("lat");
            // Pixels at zoom 22, the plane that the route search measures in.
            spec.x = MercatorProjection.longitudeToPixelX(spec.longitude, 22);
            spec.y = MercatorProjection.latitudeToPixelY(spec.latitude, 22);
            // An absent "region" gives null. With several regions of that name, the last one wins.
            String regionName = o.optString("region", null);
            if (regionName != null) {
                for (LocationRegion region : spec.floor.regions) {
                    if (region.name.equals(regionName)) {
                        spec.region = region;
                    }
                }
            }
            nodes.put(spec.id, spec);
            PathSearch.PathNode node = new PathSearch.PathNode(spec, spec.floor);
            byId.put(spec.id, node);
            mesh.add(node);
        }
        JSONArray links = root.getJSONArray("links");
        for (int i = 0; i < links.length(); i++) {
            PathSearch.PathNode a = byId.get(links.getJSONArray(i).getInt(0));
            PathSearch.PathNode b = byId.get(links.getJSONArray(i).getInt(1));
            // Links are undirected, so each adds both neighbours. Both ids must be nodes listed
            // above.
            a.neighbors.add(b);
            b.neighbors.add(a);
        }
    }

    Floor floor(String name) {
        for (Floor floor : floors) {
            if (floor.name.equals(name)) {
                return floor;
            }
        }
        // Null when no floor has that name.
        return null;
    }

    boolean contains(double longitude, double latitude) {
        // All four bounds are inclusive.
        return longitude >= bounds[0] && latitude >= bounds[1] && longitude <= bounds[2] && latitude <= bounds[3];
    }

    /** The first mesh node of that region, or else the node on the region's floor nearest its centre. */
    PathSearch.PathNode nodeOf(LocationRegion region) {
        List<PathSearch.PathNode> nodes = nodesOf(region);
        // Null when the region has no mesh node and no node can be found on its floor.
        return nodes.isEmpty() ? null : nodes.get(0);
    }

    /** The mesh nodes of that region, or else the node on the region's floor nearest its centre. */
    List<PathSearch.PathNode> nodesOf(LocationRegion region) {
        List<PathSearch.PathNode> nodes = new ArrayList<>();
        for (PathSearch.PathNode node : mesh) {
            if (node.region == region) {
                nodes.add(node);
            }
        }
        // The fallback is used only when no node lies in the region. The list then holds at most
        // one node.
        PathSearch.PathNode nearest = nodes.isEmpty() && region.floor != null
                ? nearestNode(region.floor, region.getCenterLongitude(), region.getCenterLatitude()) : null;
        if (nearest != null) {
            nodes.add(nearest);
        }
        return nodes;
    }

    PathSearch.PathNode nearestNode(Floor floor, double longitude, double latitude) {
        PathSearch.PathNode nearest = null;
        double best = Double.MAX_VALUE;
        for (PathSearch.PathNode node : mesh) {
            NodeSpec spec = nodes.get(node.nodeId);
            // Every node is measured, but only nodes on the given floor can win. Null when that
            // floor has no node.
            double d = SAILS.distanceMeters(spec.longitude, spec.latitude, longitude, latitude);
            if (node.floor == floor && d < best) {
                best = d;
                nearest = node;
            }
        }
        return nearest;
    }

    /** Metres along the parent chain that a search left behind the node; floor changes add nothing. */
    double pathLength(PathSearch.PathNode node) {
        double length = 0;
        // Walks back from the node to the search's start, whose parent is null. A search must have
        // run first.
        for (; node.parent != null; node = node.parent) {
            NodeSpec a = nodes.get(node.nodeId);
            NodeSpec b = nodes.get(node.parent.nodeId);
            // Segments that change floor add no metres.
            if (a.floor == b.floor) {
                length += SAILS.distanceMeters(a.longitude, a.latitude, b.longitude, b.latitude);
            }
        }
        return length;
    }
}
