/*
 * Decides which floor of a building a beacon scan belongs to, then lets GPS-based regions adjust
 * or replace that answer. locate is the entry point: useSimpleMatching selects the vote-based
 * locateByBeacons or the candidate-based locateByCandidates, and both first call
 * updateBuildingState to decide whether the scan looks like this building at all. The floor result
 * is then changed by simulation mode, precision regions, "freedom" regions whose labels carry
 * tuning values, and floor-switching regions. Nearly all thresholds and history are static fields
 * shared by every instance, so a result depends on the order and timing of earlier calls; reset
 * restores the defaults that freedom regions override.
 */
package com.fenrovia.engine;

import android.util.Log;
import android.util.LongSparseArray;
import android.util.SparseArray;

import com.fenrovia.engine.core.model.GeoPoint;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Instances only hold the SAILS link that locate and reset need; every piece of matching state
 * below is static and shared across instances.
 */
class LocationMatcher {
    /**
     * updateBuildingState stops its scan loop early only when strongBeacons is strictly above
     * this, so with 1 it needs two readings above minRssi on both the scan and the recorded side.
     */
    static int minStrongBeacons = 1;
    /**
     * Exit and enter defaults are what reset copies back into exitCount and enterCount;
     * setDefaults overwrites both the defaults and the current values.
     */
    static int defaultExitCount = 2;
    static int defaultEnterCount = 3;
    static int defaultSeenRssi = -98;
    /**
     * While inBuilding is false, a once-per-second check whose seenCount is at most this advances
     * switchCounter; a freedom region label may override it until reset.
     */
    static int exitCount = defaultExitCount;
    /**
     * updateBuildingState returns true when at least this many readings exceed seenRssi, or a
     * strong reading was seen; while inBuilding is true, checks meeting this count advance
     * switchCounter.
     */
    static int enterCount = defaultEnterCount;
    /**
     * A lone candidate in locateByCandidates is rejected when its matchCount is at most this and
     * its floor has at least this many records.
     */
    static int minCountForAccept = 1;
    static int matchWindow = 5;
    /**
     * Readings below this are skipped when counting matches, and a floor's recorded beacon must be
     * strictly above it to count.
     */
    static int minRssi = -100;
    static int baseRssi = minRssi;
    /**
     * A scan reading counts as seen only when strictly above this RSSI.
     */
    static int seenRssi = defaultSeenRssi;
    /**
     * Flipped by the debounce in updateBuildingState and forced false whenever a reading is
     * stronger than strongRssi.
     */
    static boolean inBuilding;
    static int switchCounter;
    static Floor fallbackFloor;
    private static final int defaultStrongRssi = -75;
    private static final int MAX_CANDIDATES = 4;
    /**
     * A reading above this sets resetCounter, which both makes updateBuildingState return true and
     * forces inBuilding back to false.
     */
    private static int strongRssi = defaultStrongRssi;
    /**
     * Minimum gap between two GPS floor-layer switches made by locate.
     */
    private static final long regionSwitchDelayMs = 2000;
    private static long lastCheckTime;
    /**
     * Added to every reading before it is compared with the band thresholds in compareCandidates,
     * so weak readings still reach low bands.
     */
    private static double rssiMargin = 15d;
    private static int currentWindow;
    private static Floor currentFloor;
    /**
     * locateByCandidates drains confidence by elapsed milliseconds divided by this, i.e. a full
     * 1.0 every 3.5 seconds.
     */
    private static int decayScale = 3500;
    private static final double floorBonus = .5;
    /**
     * inBuilding flips after this many consecutive qualifying checks; checks are at least one
     * second apart, so a flip takes about five seconds.
     */
    private static final int switchThreshold = 5;
    /**
     * Set at class load, so the first region switch also has to wait regionSwitchDelayMs from that
     * moment.
     */
    private static long lastRegionSwitchTime = System.currentTimeMillis();
    /**
     * gpsWeight saved before a freedom region overrides it; zero means nothing was saved, and the
     * restore in locate is then skipped.
     */
    private static double origGpsWeight = 0;
    /**
     * Chooses locateByBeacons when true and locateByCandidates when false.
     */
    static boolean useSimpleMatching = true;
    /**
     * Freedom region whose parameters were last applied, so they are applied once per entry and
     * not on every call.
     */
    private static LocationRegion activeRegion = null;
    private static boolean freedomEnabled = false;

    /**
     * Starts at zero, so the first elapsed time computed in locateByCandidates is the full clock
     * value.
     */
    private static long lastCallTime = 0;
    /**
     * Floor that locateByCandidates keeps returning while its confidence stays above 0.2.
     */
    private static LocateResult lastResult;
    private static LocateResult cachedResult;
    /**
     * Human-readable trace rebuilt by buildCandidates and extended by locateByCandidates on each
     * call.
     */
    static String debugLog;
    private SAILS sails = null;

    public LocationMatcher(SAILS sails) {
        this.sails = sails;
    }

    public LocationMatcher() {
    }

    /**
     * Orders candidates by matchCount, highest first, then by score, highest first.
     */
    private static class CountComparator implements Comparator {
        public int compareByCount(Candidate c1, Candidate c2) {
            if (c1.matchCount > c2.matchCount)
                return -1;
            else if (c1.matchCount < c2.matchCount)
                return 1;
            else {
                // Scores are compared as truncated hundredths, so 0.456 and 0.452 both become 45
                // and count as equal.
                return (int) (c2.score * 100) - (int) (c1.score * 100);
            }
        }

        @Override
        public int compare(Object o1, Object o2) {
            return compareByCount((Candidate) o1, (Candidate) o2);
        }
    }

    /**
     * Orders candidates by score, highest first; on an exact score tie the one with more matches
     * comes first.
     */
    private static class ScoreComparator implements Comparator {
        public int compareByScore(Candidate c1, Candidate c2) {
            if (c1.score > c2.score)
                return -1;
            else if (c1.score == c2.score)
                return c2.matchCount - c1.matchCount;
            else {
                return 1;
            }
        }

        @Override
        public int compare(Object o1, Object o2) {
            return compareByScore((Candidate) o1, (Candidate) o2);
        }
    }

    // Weights each floor by the recorded RSSI of the scanned beacons, favouring the first scan results.
    static SparseArray<Double> scoreFloors(FingerprintCache cache, List<BeaconReading> scanResults) {
        // The beacon index is built lazily on first use and dropped again by resetCache.
        if (cache.beaconIndex == null) {
            buildBeaconIndex(cache);
        }
        SparseArray<Double> floorScores = new SparseArray<>();
        // idx is the reading's position in the scan list and sets its weight (8 - idx), so the
        // first reading weighs 8 and the ninth weighs 0; unknown beacons still use up a position.
        int idx = 0;
        for (BeaconReading s : scanResults) {
            SparseArray<Double> beaconOnFloor = cache.beaconIndex.get(s.beacon.id);
            if (beaconOnFloor == null) {
                idx++;
            } else {
                for (int k = 0; k < beaconOnFloor.size(); k++) {
                    int fkey = beaconOnFloor.keyAt(k);
                    // Example: a beacon recorded at -70 on a floor, seen as the second reading
                    // (idx 1), adds (-70 + 100) * 7 = 210 to that floor; recorded values below
                    // -100 give a negative result, which is clamped to 0.
                    double val = (beaconOnFloor.valueAt(k) + 100) * (8 - idx);

                    Double floorVal = floorScores.get(fkey);
                    if (val < 0) {
                        val = 0;
                    }
                    floorScores.put(fkey, floorVal == null ? val : floorVal + val);
                }
                idx++;
            }
            // Stops after the ninth reading, since any later weight would be zero or negative.
            if (idx > 8)
                break;
        }
        return floorScores;
    }

    /**
     * Scores two floors against one scan by counting, for each reading, how many signal bands each
     * floor's recorded RSSI for that beacon reaches. It writes both scores into the candidates and
     * returns the winner, keeping c1 on a tie.
     */
    private static Candidate compareCandidates(Candidate c1, Candidate c2, List<BeaconReading> list) {
        int win1 = 0, win2 = 0;
        for (BeaconReading scan : list) {

            // With baseRssi -100 and a margin of 15, readings below -115 are ignored entirely.
            if (scan.getRssi() + rssiMargin < baseRssi)
                continue;

            // binarySearch needs node.beacons sorted by BeaconComparator; a negative index means
            // the floor has no record of that beacon.
            int idx1 = Collections.binarySearch(c1.node.beacons, scan.beacon, new Beacon.BeaconComparator());
            int idx2 = Collections.binarySearch(c2.node.beacons, scan.beacon, new Beacon.BeaconComparator());

            // Eleven bands, from baseRssi + 50 down to baseRssi in steps of 5. Example: a reading
            // of -80 becomes -65 after the margin, so bands with i from 35 down to 0 are tried
            // (eight bands), and each floor earns a point per band its recorded RSSI reaches.
            for (int i = 50; i >= 0; i -= 5) {
                if (!(scan.getRssi() + rssiMargin < baseRssi + i)) {
                    int r1 = -1, r2 = -1;
                    if (idx1 >= 0) {
                        if (c1.node.beacons.get(idx1).rssi < baseRssi + i) {
                            r1 = -1;
                        } else{
                            r1 = idx1;
                            win1++;
                        }
                    }

                    if (idx2 >= 0) {
                        if (c2.node.beacons.get(idx2).rssi < baseRssi + i) {
                            r2 = -1;
                        } else  {
                            r2 = idx2;
                            win2++;
                        }
                    }

                    // When exactly one floor reaches the band, that floor's index is at least 0
                    // against the other's -1, so it gets an extra point.
                    if ((r1 < 0 || r2 < 0) && (r1 >= 0 || r2 >= 0)) {
                        if (r1 > r2)
                            win1++;
                        else
                            win2++;
                    }
                }
            }
        }
        // a floor without any matched beacon gets no score
        if (c1.matchCount == 0) {
            win1 = 0;
        }
        if (c2.matchCount == 0) {
            win2 = 0;
        }
        // Both scores are divided by the full list size, skipped readings included; an empty list
        // gives 0/0, which is NaN for doubles.
        c1.score = (double)win1 / list.size();
        c2.score = (double)win2 / list.size();
        // A tie returns c1, so in the tournament in buildCandidates the earlier winner keeps the
        // lead.
        return win1 < win2 ? c2 : c1;
    }

    /**
     * Traced values: 0 gives "Lobby", 3 gives "F03", 12 gives "F12", -2 gives "B02" and -12 gives
     * "B12".
     */
    private static String floorLabel(int f) {
        return (f <= -10 ? "B" + -f : f <= -10 || f >= 0 ? (f == 0 ? "Lobby" :
                (f < 10 && f > 0 ? "F0" : (f < 10 ? null : "F")) + Integer.toString(f))
                : "B0" + -f);
    }

    /**
     * Writes the current and the default values together, so a later reset keeps these new values.
     */
    static void setDefaults(int newExitCount, int newEnterCount, int rssi) {
        exitCount = newExitCount;
        enterCount = newEnterCount;
        seenRssi = rssi;
        defaultExitCount = exitCount;
        defaultEnterCount = enterCount;
        defaultSeenRssi = seenRssi;

    }

    /**
     * Forces scoreFloors to rebuild the beacon index, drops all floor votes, and restarts the vote
     * decay clock at now.
     */
    static void resetCache(SAILS sails) {
        sails.locationManager.fingerprintCache.beaconIndex = null;
        sails.locationManager.fingerprintCache.floorVotes = new SparseArray<>();
        sails.locationManager.fingerprintCache.lastVoteTime = System.currentTimeMillis();
    }

    /**
     * Maps beacon id to a map of floor number to recorded RSSI; if two entries share a beacon and
     * floor number, the later one wins.
     */
    private static void buildBeaconIndex(FingerprintCache cache) {
        if (cache.beaconIndex != null)
            return;
        cache.beaconIndex = new LongSparseArray<>();
        for (Floor floor : cache.floors) {
            for (Beacon b : floor.beacons) {
                SparseArray<Double> record = cache.beaconIndex.get(b.id);
                if (record == null) {
                    record = new SparseArray<>();
                    cache.beaconIndex.put(b.id, record);
                }
                record.put(floor.floorNumber, b.rssi);
            }
        }
    }

    static boolean getFreedomEnabled() {
        return freedomEnabled;
    }

    /**
     * Picks the highest-weighted floor from scoreFloors and adds it into decaying per-floor votes
     * kept in the cache, then returns the floor with the most votes. It reports not found when the
     * building check fails or no scanned beacon is known.
     */
    static LocateResult locateByBeacons(FingerprintCache cache, List<BeaconReading> scanResults) {
        boolean bestHasVotes = false;
        if (!updateBuildingState(cache, scanResults)) {
            return new LocateResult(0, null, 0f, false);
        }

        SparseArray<Double> floorScores = scoreFloors(cache, scanResults);

        if (floorScores.size() == 0) {
            return new LocateResult(0, null, 0f, false);
        }
        int bestFloor = floorScores.keyAt(0);
        // Double.MIN_VALUE is the smallest positive double, so zero scores never win; if every
        // score is zero, the first key is kept.
        double bestScore = Double.MIN_VALUE;
        for (int z = 0; z < floorScores.size(); z++) {
            double floorScore = floorScores.valueAt(z);
            if (floorScore > bestScore) {
                bestFloor = floorScores.keyAt(z);
                bestScore = floorScores.valueAt(z);
            }
        }

        // votes of the best floor grow up to 9, the others decay with the elapsed seconds
        double bump = 1.5;
        double nowSeconds = System.currentTimeMillis() / 1000.0;
        for (int q = 0; q < cache.floorVotes.size(); q++) {
            double currVal = cache.floorVotes.valueAt(q);
            int floorNumber = cache.floorVotes.keyAt(q);
            if (floorNumber == bestFloor) {
                currVal += bump;
                bestHasVotes = true;
                currVal = currVal > 9d ? 9d : currVal;
            } else {
                // lastVoteTime is in milliseconds, so it is converted to seconds to match
                // nowSeconds.
                currVal -= (nowSeconds - cache.lastVoteTime / 1000.0);
                currVal = currVal < 0 ? 0 : currVal;

            }
            cache.floorVotes.setValueAt(q, currVal);
        }
        // A best floor with no vote entry yet starts at 2 votes and has its floor data loaded if
        // needed; a load failure is only printed and matching goes on.
        if (!bestHasVotes) {
            cache.floorVotes.put(bestFloor, 2d);
            for (Floor f : cache.floors) {
                if (f.floorNumber == bestFloor) {
                    if (!f.isLoaded()) {
                        try {
                            f.load(null);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            }
        }

        // floorVotes cannot be empty here because the best floor always has an entry; a strict
        // comparison keeps the lowest floor number on a tie, since SparseArray keeps its keys
        // sorted.
        int votedFloor = cache.floorVotes.keyAt(0);
        double maxVotes = cache.floorVotes.valueAt(0);
        for (int m = 0; m < cache.floorVotes.size(); m++) {
            int key = cache.floorVotes.keyAt(m);
            double value = cache.floorVotes.valueAt(m);
            if (maxVotes < value) {
                votedFloor = key;
                maxVotes = cache.floorVotes.valueAt(m);

            }
        }

        // index becomes the floor's position in cache.floors; if no floor carries votedFloor, node
        // stays null and index equals the list size.
        int index = 0;
        Floor node = null;
        for (Floor item : cache.floors) {
            if (item.floorNumber == votedFloor) {
                node = item;
                break;
            }
            index++;
        }
        cache.lastVoteTime = System.currentTimeMillis();
        return new LocateResult(index, node, 1.0F, true);
    }

    /**
     * Gives a sticky floor choice. Once a floor is returned, it is kept while its confidence stays
     * above 0.2. Confidence drains with time, and it is partly refilled when the top two
     * candidates tie on matches or when the top candidate is still the kept floor.
     */
    static LocateResult locateByCandidates(FingerprintCache cache, List<BeaconReading> list) {
        // Milliseconds since the previous call; this drives all the confidence changes below.
        long sinceLastCall = (System.currentTimeMillis() - lastCallTime);
        lastCallTime = System.currentTimeMillis();

        debugLog = "NOT IN THIS BUILDING";

        if (!updateBuildingState(cache, list)) {
            return new LocateResult(0, null, 0f, false);
        }

        // A fixed floor skips matching entirely; fixedIndex is its position in cache.floors, or
        // the list size if it is not listed.
        if (cache.getFixedFloor() != null) {
            int fixedIndex = 0;
            for (Floor f : cache.floors) {
                if (f == cache.getFixedFloor())
                    break;
                else
                    fixedIndex++;
            }
            return new LocateResult(fixedIndex,      cache.getFixedFloor(),0f, true);
        }

        List<Candidate> candidates = buildCandidates(cache, list);
        // After sorting, index 0 holds the best score and index 1 the runner-up.
        Collections.sort(candidates, new ScoreComparator());


        // Shows the previous choice, before this call can update it.
        if(lastResult!=null) {
            debugLog += "Choose:" + floorLabel(lastResult.node.floorNumber) + "\r\n";
            debugLog += "possiblity:" + Float.toString(Math.round(lastResult.confidence * 100) / 100f);
        }

        if (candidates.size() == 0) {
            return new LocateResult(0, null, 0.0F, false);
        }
        if (candidates.size() == 1) {
            // Example: one match on a floor that has five records is rejected with
            // minCountForAccept 1, while the same match on a floor with no records is accepted.
            if ((candidates.get(0).matchCount <= minCountForAccept
                    && candidates.get(0).node.records.size() >= minCountForAccept)
                    ) {
                return new LocateResult(0, null, 0.0F, false);
            }

            if (!candidates.get(0).node.isLoaded()) {
                try {
                    candidates.get(0).node.load(null);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            lastResult = new LocateResult(candidates.get(0).index, candidates.get(0).node, 1.0F, true);
            lastResult.confidence = 1;
            return lastResult;

        }

        // The runner-up floor is loaded ahead of time, so its data is ready if the choice later
        // switches to it.
        if (!candidates.get(1).node.isLoaded()) {
            try {
                candidates.get(1).node.load(null);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        // The first accepted result stores the match count in possibility and starts at full
        // confidence.
        if (lastResult == null) {
            lastResult = new LocateResult(candidates.get(0).index, candidates.get(0).node, candidates.get(0).matchCount, true);
            lastResult.confidence = 1;
            return lastResult;
        }

        //RULE: 1
        float elapsed = sinceLastCall;
        // Example with 700 ms elapsed: -0.2; +0.12 if the top two tie on matches; +0.4 if the top
        // candidate is the kept floor. If another floor keeps leading without a tie, confidence
        // falls from 1 to the 0.2 limit in roughly 2.8 seconds.
        lastResult.confidence -= elapsed / decayScale;
        //RULE:3
        if (candidates.get(0).matchCount-candidates.get(1).matchCount <= 0) {
            lastResult.confidence += (elapsed * .6 / decayScale);
        }
        //RULE: 4
        final float floorPromotion = 2f;
        if (candidates.get(0).node == lastResult.node) {
            lastResult.confidence += (elapsed * floorPromotion / decayScale);
        }

        lastResult.confidence = lastResult.confidence > 1 ? 1F : lastResult.confidence;

        if (lastResult.confidence > .2)
            return lastResult;

        Collections.sort(candidates, new ScoreComparator());
        // Switches to the current best candidate with fresh full confidence.
        lastResult = new LocateResult(candidates.get(0).index, candidates.get(0).node, candidates.get(0).matchCount, true);
        lastResult.confidence = 1;
        return lastResult;
    }

    static boolean getInBuilding() {
        return inBuilding;
    }

    /**
     * Counts readings of beacons this building knows, debounces inBuilding once per second, and
     * returns the gate that both locate methods use: true when a strong reading was seen or at
     * least enterCount readings exceed seenRssi.
     */
    static boolean updateBuildingState(FingerprintCache cache, List<BeaconReading> list) {
        boolean resetCounter = false;
        int strongBeacons = 0;
        int seenCount = 0;
        for (BeaconReading scan : list) {
            // cache.beacons must be sorted by BeaconComparator for binarySearch to work.
            int idx = Collections.binarySearch(cache.beacons, scan.beacon, new Beacon.BeaconComparator());

            if (idx < 0)
                continue;

            if (cache.beacons.get(idx).rssi > minRssi && scan.getRssi() > minRssi)
                strongBeacons++;

            if (scan.getRssi() > strongRssi)
                resetCounter = true;

            if (scan.getRssi() > seenRssi)
                seenCount++;

            // Once both limits are met, further readings cannot change the return value, so the
            // loop stops.
            if (strongBeacons > minStrongBeacons && seenCount >= enterCount)
                break;
        }

        // the in-building state flips only after the same condition held for several checks
        if (System.currentTimeMillis() - lastCheckTime > 1000) {
            lastCheckTime = System.currentTimeMillis();
            if (inBuilding) {
                if (seenCount >= enterCount) {
                    switchCounter++;
                } else {
                    switchCounter = 0;
                }
            } else {
                if (seenCount <= exitCount) {
                    switchCounter++;
                } else {
                    switchCounter = 0;
                }
            }
            if (switchCounter >= switchThreshold) {
                inBuilding = !inBuilding;
                switchCounter = 0;
            }
        }
        // A strong reading overrides the debounce: the counter is cleared and inBuilding is forced
        // false.
        if (resetCounter) {
            switchCounter = 0;
            inBuilding = false;
        }
        return resetCounter || seenCount >= enterCount;
    }

    /**
     * Creates one candidate per floor in cache order, with its list position as index. matchCount
     * counts readings at or above minRssi whose beacon is recorded on that floor above minRssi. A
     * pairwise tournament through compareCandidates then sets the scores.
     */
    static List<Candidate> buildCandidates(FingerprintCache cache, List<BeaconReading> list) {
        List<Candidate> candidates = new ArrayList<>();
        int index = 0;
        for (Floor c : cache.floors) {
            int matchCount = 0;
            for (BeaconReading r : list) {
                if (r.getRssi() < minRssi)
                    continue;
                int idx = Collections.binarySearch(c.beacons, r.beacon, new Beacon.BeaconComparator());
                if (idx < 0) continue;
                if (c.beacons.get(idx).rssi > minRssi) {
                    matchCount++;
                }
            }
            Candidate candidate = new Candidate(index++, c);
            candidate.matchCount = matchCount;
            candidates.add(candidate);
        }

        /*compare all levels */
        Candidate best = candidates.get(0);
        int i = 0;
        for (Candidate c : candidates) {
            if (i == candidates.size() - 1)
                break;
            // Each round plays the winner so far against the next floor and rewrites both scores.
            // With floors A, B and C: A meets B, then the winner meets C, so the first-round loser
            // keeps its round-one score.
            best = compareCandidates(best, candidates.get(++i), list);
        }
        double bestScore = best.score;

        // Highest score among floors other than the winner, used only for the Difference line of
        // debugLog.
        double runnerUpScore = 0;
        debugLog = "LEVEL2 MATCHED\r\n";
        for (int k = 0; k < candidates.size(); k++) {
            //evaluates highest score if not matched with blocks
            runnerUpScore = candidates.get(k).score > runnerUpScore && best.node != candidates.get(k).node ? candidates.get(k).score : runnerUpScore;
            debugLog += "" + floorLabel(candidates.get(k).node.floorNumber) + " mc:" + Integer.toString(candidates.get(k).matchCount) + " score:" + Double.toString(Math.round(candidates.get(k).score * 100) / 100d) + "\r\n";
        }
        debugLog += "Difference:" + Double.toString(Math.round((bestScore - runnerUpScore) * 100) / 100d) + "\r\n";


        return candidates;
    }

    /**
     * Entry point: it runs the selected matcher and then lets simulation mode and the region lists
     * change the result. With no SAILS set, it returns the matcher's result unchanged.
     */
    public LocateResult locate(FingerprintCache cache, List<BeaconReading> list, List<LocationRegion> regions) {
        LocateResult lr = null;
        if (useSimpleMatching) {
            lr = locateByBeacons(cache, list);
        } else {
            lr = locateByCandidates(cache, list);
        }
        // In simulation mode the matched floor is replaced by fallbackFloor and region handling is
        // skipped.
        if (sails != null && sails.checkMode(SAILS.SIMULATION)) {
            lr.node = fallbackFloor;
            return lr;
        } else if (sails != null && sails.locationManager.precisionRegions.size() != 0) {
            if (!Double.isNaN(sails.getLongitude()) && !Double.isNaN(sails.getLatitude())) {
                for (LocationRegion locationRegion : sails.locationManager.precisionRegions) {
                    if (sails.getFloorNumber() == locationRegion.floor.floorNumber && locationRegion.isInRegion(sails.getLongitude(), sails.getLatitude())) {
                        sails.locationManager.locationFilter.threshold = 0.5f;
                        break;
                    } else {
                        sails.locationManager.locationFilter.threshold = 55f;
                    }
                }
            }
        }
        // The first freedom region on the current floor that contains the position wins; its label
        // tunes matching and locate returns inside this branch.
        if (sails != null && sails.locationManager.freedomRegions.size() != 0) {
            try {
                for (LocationRegion locationRegion : sails.locationManager.freedomRegions) {
                    if (sails.getFloorNumber() == locationRegion.floor.floorNumber &&
                            !Double.isNaN(sails.getLongitude()) &&
                            !Double.isNaN(sails.getLatitude()) &&
                            locationRegion.isInRegion(sails.getLongitude(), sails.getLatitude())) {
                        String[] vals = new String[0];
                        float gpsVal = 0;
                        float pathRangeVal = 0;
                        float seenVal = 0;
                        float enterVal = 0;
                        float exitVal = 0;
                        float strongVal = 0;
                        float discount = 0;
                        float boost = 0;
                        boolean freedomStatus = false;

                        // the label holds comma-separated tuning values for this region
                        if (locationRegion.label.length() != 0) {
                            vals = locationRegion.label.replaceAll("\\s", "").split(",");
                        }

                        int index = 0;
                        try {
                            for (String str : vals) {

                                if (index == 0) {
                                    if (str.length() > 0 && !str.equals(" ")) {
                                        // The original gpsWeight is saved only when freedom is not
                                        // already active and the weight is not locked, so later
                                        // entries do not save an overridden value.
                                        if (!sails.locationManager.freedomActive && !sails.locationManager.gpsWeightLocked) {
                                            origGpsWeight = sails.locationManager.locationFilter.gpsWeight;
                                        }
                                        // Unlike the other fields, gpsWeight is applied on every
                                        // call inside the region, not only on entry.
                                        sails.locationManager.locationFilter.gpsWeight = Float.parseFloat(str);
                                    }
                                } else if (index == 1) {
                                    if (str.length() > 0 && !str.equals(" ")) {
                                        gpsVal = Float.parseFloat(str);
                                    }
                                } else if (index == 2) {
                                    if (str.length() > 0 && !str.equals(" ")) {
                                        pathRangeVal = Float.parseFloat(str);
                                    }
                                } else if (index == 3) {
                                    if (str.length() > 0 && !str.equals(" ")) {
                                        seenVal = Float.parseFloat(str);
                                    }
                                } else if (index == 4) {
                                    if (str.length() > 0 && !str.equals(" ")) {
                                        exitVal = Float.parseFloat(str);
                                    }
                                } else if (index == 5) {
                                    if (str.length() > 0 && !str.equals(" ")) {
                                        enterVal = Float.parseFloat(str);
                                    }
                                } else if (index == 6) {
                                    if (str.length() > 0 && !str.equals(" ")) {
                                        strongVal = Float.parseFloat(str);
                                    }
                                } else if (index == 7) {
                                    if (str.length() > 0 && !str.equals(" ")) {
                                        discount = Float.parseFloat(str);
                                    }
                                } else if (index == 8) {
                                    // Any non-empty value other than "0" enables freedom.
                                    if (str.length() > 0 && (!str.equals(" ") && !str.equals("0"))) {
                                        freedomStatus = true;
                                    }
                                } else if (index == 9) {
                                    if (str.length() > 0 && !str.equals(" ")) {
                                        boost = Float.parseFloat(str);
                                    }
                                }
                                index++;
                            }
                        } catch (NumberFormatException nfe) {
                            nfe.printStackTrace();
                        }

                        // Parameters are applied only when entering a different region; reset runs
                        // first, so values from the previous region do not carry over.
                        if (activeRegion != locationRegion) { // prevent repeat entries
                            reset();
                            activeRegion = locationRegion;
                            Log.e("SAILS", "set freedom parameters");
                            GPSLocation gpsLocation = sails.locationManager.gpsLocation;
                            if (gpsLocation != null && gpsVal != 0.0) {
                                gpsLocation.range = gpsVal;
                            }
                            if (sails.mapView != null && sails.mapView.getRoutingManager() != null && pathRangeVal != 0.0) {
                                sails.mapView.getRoutingManager().isSetPathLockRange = true;
                                sails.mapView.getRoutingManager().pathLockRange = pathRangeVal;
                            }
                            if (exitVal != 0.0) {
                                // Casting truncates, so an exit count written as 3.7 becomes 3.
                                exitCount = (int) exitVal;
                            }
                            if (enterVal != 0.0) {
                                enterCount = (int) enterVal;
                            }
                            if (seenVal != 0.0) {
                                seenRssi = (int) seenVal;
                            }
                            if (strongVal != 0.0) {
                                strongRssi = (int) strongVal;
                            }
                            if (discount != 0.0) {
                                sails.locationManager.locationSensor.discount = discount;
                            }
                            if (freedomStatus != false) {
                                freedomEnabled = true;
                            }
                            if (boost != 0.0) {
                                sails.locationManager.booster.boost = boost;
                            }
                            sails.locationManager.locationSensor.setLocation(sails.getLatitude(), sails.getLongitude());
                            sails.locationManager.locationSensor.refresh();
                        }
                        sails.locationManager.freedomActive = true;
                        // The beacon result is kept when found; otherwise the region's own floor
                        // is returned with index 0.
                        if (lr != null && lr.found) {
                            Log.e("sails", "floor:" + lr.node.description);
                            return lr;
                        } else {
                            return new LocateResult(0, locationRegion.floor, 1f, true);
                        }
                    }
                }
            } catch (NumberFormatException nfe) {
                nfe.printStackTrace();
            }
            // Outside every freedom region, the saved gpsWeight is put back if one was saved.
            if (sails.locationManager.freedomActive || sails.locationManager.gpsWeightLocked) {
                if (origGpsWeight != 0) {
                    sails.locationManager.locationFilter.gpsWeight = origGpsWeight;
                    sails.locationManager.locationSensor.setLocation(sails.getLatitude(), sails.getLongitude());
                    sails.locationManager.locationSensor.refresh();
                }
            }
            // Runs on every call made outside all freedom regions, clearing activeRegion so the
            // next entry applies its parameters again.
            reset();
            sails.locationManager.freedomActive = false; // reset boolean flag since freedom condition ended
        }

        // Floor-switching regions first try to move the GPS floor layer; otherwise a region on the
        // current layer assigns the floor.
        if (sails != null && regions != null && regions.size() != 0) {
            boolean switchLevelComplete = false;
            String currentGPSLayer = sails.getFloor();
            if (!Double.isNaN(sails.getLongitude()) && !Double.isNaN(sails.getLatitude()) && sails.locationManager.gpsFloor != null) {
                for (LocationRegion locationRegion : regions) {
                    /* first we detect regions that switch the GPS floor layer */
                    if (locationRegion.switchesFloor) {
                        // A switch needs GPS_FLOOR_SWITCHING mode, a position inside the region, a
                        // layer different from the region's floor, and at least
                        // regionSwitchDelayMs since the last switch.
                        if (sails.checkMode(SAILS.GPS_FLOOR_SWITCHING) && locationRegion.isInRegion(sails.getLongitude(), sails.getLatitude()) && !sails.locationManager.gpsFloor.name.equals(locationRegion.floor.name)) {
                            long now = System.currentTimeMillis();
                            if (now - lastRegionSwitchTime > regionSwitchDelayMs) {
                                sails.setGPSFloorLayerInternal(locationRegion.floor.name);
                                lastRegionSwitchTime = System.currentTimeMillis();
                                switchLevelComplete = true;
                                break;
                            }
                        }
                    }
                }
                // currentGPSLayer was read before any switch, so this loop checks regions on the
                // layer that was active when the call began.
                if (!switchLevelComplete) {
                    for (LocationRegion locationRegion : regions) {
                        /* check for regions on the current GPS floor layer - if in one, set the node */

                        if (locationRegion.floor.name.equals(currentGPSLayer) && locationRegion.isInRegion(sails.getLongitude(), sails.getLatitude())) {
                            switchLevelComplete = true;
                            // The floor is replaced only when matching produced one, so a
                            // not-found result stays without a floor.
                            if (lr.node != null) {
                                lr.node = locationRegion.floor;
                            }
                            break;
                        }
                    }

                }
            }
            /* If no region was found */
            if (!switchLevelComplete && sails.defaultGpsFloor.length() != 0 && sails.locationManager.gpsFloor != null && sails.checkMode(SAILS.GPS_FLOOR_SWITCHING)) {
                // With no region matched, the layer falls back to defaultGpsFloor, spaced by the
                // same delay.
                if (!sails.locationManager.gpsFloor.name.equals(sails.defaultGpsFloor)) {
                    long now = System.currentTimeMillis();
                    if (now - lastRegionSwitchTime > regionSwitchDelayMs) {
                        sails.setGPSFloorLayerInternal(sails.defaultGpsFloor);
                        lastRegionSwitchTime = System.currentTimeMillis();
                    }
                }
            }
        } else if (sails != null && sails.isUseGPS()) {
            // With no regions given but GPS in use, a position inside the map replaces the beacon
            // result with the GPS floor at index 0.
            double lng = sails.getLongitude();
            double lat = sails.getLatitude();
            if (sails.locationManager.gpsFloor != null && !Double.isNaN(lng) && !Double.isNaN(lat) && sails.mapView != null && sails.mapView.isInMap(new GeoPoint(lat, lng)))
                return new LocateResult(0, sails.locationManager.gpsFloor, 1f, true);
        }
        return lr;
    }

    /**
     * Restores every value a freedom region can override and clears activeRegion; it needs sails
     * to be set.
     */
    public void reset() {
        activeRegion = null;
        GPSLocation gpsLocation = sails.locationManager.gpsLocation;
        if (gpsLocation != null) {
            gpsLocation.range = 35;
        }
        if (sails.mapView != null && sails.mapView.getRoutingManager() != null) {
            sails.mapView.getRoutingManager().isSetPathLockRange = false;
            sails.mapView.getRoutingManager().pathLockRange = PathRoutingManager.defaultPathLockRange;
        }
        exitCount = defaultExitCount;
        enterCount = defaultEnterCount;
        seenRssi = defaultSeenRssi;
        strongRssi = defaultStrongRssi;
        LocationSensor sensor = sails.locationManager.locationSensor;
        if (sensor != null) {
            sensor.discount = LocationSensor.defaultDiscount;
        }
        sails.locationManager.booster.boost = 0;
        freedomEnabled = false;
    }

    /**
     * Used when the no-argument constructor was called; locate skips all region handling while
     * sails is null.
     */
    public void setSails(SAILS sails) {
        this.sails = sails;
    }

    /**
     * floorIndex is the floor's position in cache.floors; possibility is fixed at construction (1,
     * 0 or a match count); confidence starts at 0 and is only used by locateByCandidates.
     */
    static class LocateResult {
        private float confidence;
        final int floorIndex;
        final boolean found;
        final float possibility;
        Floor previousFloor = null;
        Floor node;

        LocateResult(int floorIndex, Floor node, float possibility, boolean found) {
            this.possibility = possibility;
            confidence = 0;
            this.floorIndex = floorIndex;
            this.node = node;
            this.found = found;
        }
    }

    /**
     * index is the floor's position in cache.floors; matchCount is set by buildCandidates and
     * score by compareCandidates.
     */
    static class Candidate {
        final int index;
        final Floor node;
        int matchCount = 0;
        double score = 0f;

        Candidate(int idx, Floor n) {
            index = idx;
            node = n;
        }
    }
}
