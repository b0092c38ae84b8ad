/*
 * Turns an indoor route of GeoNodes into turn-by-turn guidance steps, then picks the text and
 * voice prompt for the user's current position. The constructor and every getGuidance call first
 * prune near-duplicate points from the caller's route. They then split the route into per-floor
 * runs (floorSegments) and derive NavigationData steps from turn angles, floor changes and the
 * destination. updateSteps swaps those steps in while carrying over voice state. getGuidance trims
 * steps that lie off the current floor and walks a ladder of distance thresholds, read from each
 * step's voice points, to choose the prompt; the query methods read floorSegments and steps, so
 * they reflect the latest rebuild.
 */
package com.alveno.map.service;

import android.content.Context;
import android.text.TextUtils;

import com.alveno.location.xunjimap.utils.IpsUtils;
import com.alveno.location.xunjimap.utils.L;
import com.alveno.map.R;
import com.alveno.map.XJMapSDK;
import com.fenrovia.engine.LocationRegion;
import com.fenrovia.engine.SAILS;
import com.fenrovia.engine.SAILS.GeoNode;
import com.fenrovia.engine.SAILSMapView;
import com.fenrovia.engine.overlay.ListOverlay;
import com.fenrovia.engine.overlay.OverlayItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Direction codes written into NavigationData and turned back into text by getDirectionText are: 0
 * straight, 1 left, 2 right, 3 and 4 the header variants of left and right, 5 go along (also the
 * destination code), 6 upstairs, 7 downstairs, 8 and 9 left back and right back. Code 10 marks the
 * arrival prompt and falls to the go-along default in getDirectionText.
 */
public class RouteGuide {
	private static String TAG = "RouteGuide";
	/**
	 * Ordered guidance steps for the whole route. updateSteps replaces the list wholesale and
	 * getGuidance trims it from the front; the query methods read it directly, so they see
	 * whatever the last rebuild left.
	 */
	private List<NavigationData> steps = new ArrayList<>();
	/**
	 * Runs of consecutive route nodes on one floor, in route order, rebuilt by groupByFloor. The
	 * first node of each run is where the route enters that floor.
	 */
	private List<List<GeoNode>> floorSegments = new ArrayList<>();
	/**
	 * Last successful result of mapDistance, returned again when the SAILS distance call throws;
	 * it starts at 0.0.
	 */
	private double lastDistance;
	/**
	 * Half-width in degrees of each turn band, so a right turn matches relative angles from 67.5
	 * to 112.5.
	 */
	private static double angleTolerance = 22.5D;
	/**
	 * Backward flag from the previous getGuidance call. Comparing it with the current reading
	 * means the spoken go-round prompt needs two backward readings in a row.
	 */
	private boolean headingBackward = false;
	/**
	 * Last nonzero region self value found by getCachedFloorValue. It is kept so that later calls
	 * which find none still return it.
	 */
	private int cachedSelf = 0;

	/**
	 * The order matters: near-duplicates are removed from the caller's list in place before steps
	 * are derived from what remains.
	 */
	public RouteGuide(SAILS sails, List<GeoNode> route) {
		this.cachedSelf = 0;
		this.removeNearDuplicates(sails, route);
		this.buildSteps(route);
	}

	/**
	 * Collects the first node of every floor segment on the given floor. A route that leaves a
	 * floor and returns to it yields one start per visit, in route order.
	 */
	private List<GeoNode> getSegmentStarts(int floor) {
		List<GeoNode> starts = new ArrayList<>();

		for(int i = 0; i < this.floorSegments.size(); ++i) {
			GeoNode first = this.floorSegments.get(i).get(0);
			if(floor == first.floornumber) {
				starts.add(first);
			}
		}

		return starts;
	}

	/**
	 * Returns the first step on the floor whose successor lies on another floor; buildSteps makes
	 * that the floor-change step. The final step is never returned, so a floor the route ends on,
	 * or a list of fewer than two steps, gives null.
	 */
	private NavigationData lastStepOnFloor(int floor) {
		for(int i = 0; i < this.steps.size() - 1; ++i) {
			NavigationData current = this.steps.get(i);
			NavigationData next = this.steps.get(i + 1);
			if(floor == current.getGeoNode().floornumber && floor != next.getGeoNode().floornumber) {
				return current;
			}
		}

		return null;
	}

	/**
	 * Empties both lists without rebuilding, so later queries see no steps until buildSteps runs
	 * again.
	 */
	public void clear() {
		if(this.steps != null) {
			this.steps.clear();
		}

		if(this.floorSegments != null) {
			this.floorSegments.clear();
		}

	}

	/**
	 * Derives steps in route order. Each segment except the last gets turn steps at its inner
	 * points and then one floor-change step at its last node; the last segment gets turns and the
	 * destination via addTurnSteps. Example: floors 1,1,1,2,2 give segments [a,b,c] and [d,e]; b
	 * may become a turn, c becomes code 6 with toFloor 2, and e becomes destination code 5 with
	 * preFloor 1.
	 */
	public synchronized void buildSteps(List<GeoNode> route) {
		this.groupByFloor(route);
		List<NavigationData> newSteps = new ArrayList<>();

		for(int i = 0; i < this.floorSegments.size() - 1; ++i) {
			List<GeoNode> segment = this.floorSegments.get(i);
			// A null segment aborts the whole rebuild before updateSteps is called, leaving the
			// previous steps in place.
			if(segment == null) {
				return;
			}

			int size = segment.size();
			// A one-node segment yields only the floor-change step, with no turn checks and no
			// region lookup.
			if(size == 1) {
				GeoNode lastNode = segment.get(size - 1);
				GeoNode nextFloorNode = this.floorSegments.get(i + 1).get(0);
				NavigationData floorStep;
				// Up (6) or down (7) comes from comparing this node's floor number with that of
				// the next segment's first node. The change mode comes from that next node's
				// region subtype.
				if(nextFloorNode.floornumber > lastNode.floornumber) {
					floorStep = new NavigationData();
					floorStep.setGeoNode(lastNode);
					floorStep.setNaviDirection(6);
					floorStep.setToFloor("" + nextFloorNode.floornumber);
					floorStep.setChangeFloorMode(this.getChangeFloorMode(nextFloorNode));
					newSteps.add(floorStep);
				} else {
					floorStep = new NavigationData();
					floorStep.setGeoNode(lastNode);
					floorStep.setNaviDirection(7);
					floorStep.setToFloor("" + nextFloorNode.floornumber);
					floorStep.setChangeFloorMode(this.getChangeFloorMode(nextFloorNode));
					newSteps.add(floorStep);
				}
			} else {
				// Classify each inner point as a turn by the angle between its two legs
				for(int j = 0; j < size - 2; ++j) {
					// Each window of three nodes measures the turn at the middle node. Angles
					// outside all four bands, such as those near 0 or near 180, add no step.
					// Example: bearings 10 then 100 give 90, a right turn (code 2).
					GeoNode from = segment.get(j);
					GeoNode corner = segment.get(j + 1);
					GeoNode to = segment.get(j + 2);
					double angle = this.getAngleBetweenLines(from, corner, to);
					NavigationData turnStep;
					// The bands are tested in this order, so a boundary value such as 67.5, which
					// lies in both the 90 and the 45 band, counts as code 2.
					if(angle >= 90.0D - angleTolerance && angle <= 90.0D + angleTolerance) {
						turnStep = new NavigationData();
						turnStep.setGeoNode(segment.get(j + 1));
						turnStep.setNaviDirection(2);
						newSteps.add(turnStep);
					} else if(angle >= 270.0D - angleTolerance && angle <= 270.0D + angleTolerance) {
						turnStep = new NavigationData();
						turnStep.setGeoNode(segment.get(j + 1));
						turnStep.setNaviDirection(1);
						newSteps.add(turnStep);
					} else if(angle >= 45.0D - angleTolerance && angle <= 45.0D + angleTolerance) {
						turnStep = new NavigationData();
						turnStep.setGeoNode(segment.get(j + 1));
						turnStep.setNaviDirection(4);
						newSteps.add(turnStep);
					} else if(angle >= 315.0D - angleTolerance && angle <= 315.0D + angleTolerance) {
						turnStep = new NavigationData();
						turnStep.setGeoNode(segment.get(j + 1));
						turnStep.setNaviDirection(3);
						newSteps.add(turnStep);
					}
				}

				LocationRegion region;
				// floorStep is created before its direction is known. The two floor comparisons
				// below are separate ifs, so when both segments share a floor number neither runs,
				// and the step is added with only its node set.
				NavigationData floorStep = new NavigationData();
				GeoNode lastNode = segment.get(size - 1);
				GeoNode nextFloorNode = this.floorSegments.get(i + 1).get(0);
				if(nextFloorNode.floornumber > lastNode.floornumber) {
					floorStep.setNaviDirection(6);
					floorStep.setToFloor("" + nextFloorNode.floornumber);
					floorStep.setChangeFloorMode(this.getChangeFloorMode(nextFloorNode));
					// The region's self and subtype come from the segment's last node, falling
					// back to the node before it. The subtype later selects the escalator,
					// elevator or stairs wording in getGuidance.
					region = segment.get(segment.size() - 1).BelongsRegion;
					if(region != null) {
						floorStep.setSelf(region.self);
						floorStep.setSubtype(region.subtype);
					} else {
						region = segment.get(size - 2).BelongsRegion;
						if(region != null) {
							floorStep.setSelf(region.self);
							floorStep.setSubtype(region.subtype);
						} else {
							L.e(TAG, "last has pointer");
						}
					}
				}

				if(lastNode.floornumber > nextFloorNode.floornumber) {
					floorStep.setNaviDirection(7);
					floorStep.setToFloor("" + nextFloorNode.floornumber);
					floorStep.setChangeFloorMode(this.getChangeFloorMode(nextFloorNode));
					region = segment.get(segment.size() - 1).BelongsRegion;
					if(region != null) {
						floorStep.setSelf(region.self);
						floorStep.setSubtype(region.subtype);
					} else {
						region = segment.get(size - 2).BelongsRegion;
						if(region != null) {
							floorStep.setSelf(region.self);
							floorStep.setSubtype(region.subtype);
						} else {
							L.e(TAG, "last has pointer");
						}
					}
				}

				floorStep.setGeoNode(lastNode);
				newSteps.add(floorStep);
			}
		}

		// The final segment has no next floor, so it gets turns plus the destination step instead
		// of a floor change.
		if(this.floorSegments.size() > 0) {
			this.addTurnSteps(this.floorSegments.get(this.floorSegments.size() - 1), newSteps);
		}

		// Walking backward, each step whose floor differs from the step before it records that
		// earlier floor as preFloor. This marks the first step after each floor change, and
		// getFloorSteps relies on the mark.
		for(int i = newSteps.size() - 1; i > 0; --i) {
			NavigationData current = newSteps.get(i);
			NavigationData previous = newSteps.get(i - 1);
			if(current.getGeoNode().floornumber != previous.getGeoNode().floornumber) {
				current.setPreFloor("" + previous.getGeoNode().floornumber);
			}
		}

		// Going through updateSteps lets voice state at unchanged positions survive the rebuild.
		this.updateSteps(newSteps);
	}

	/**
	 * True when any current step lies on the floor; an empty step list gives false.
	 */
	public boolean hasFloor(int floor) {
		boolean found = false;

		for(int i = 0; i < this.steps.size(); ++i) {
			if(floor == this.steps.get(i).getGeoNode().floornumber) {
				found = true;
				break;
			}
		}

		return found;
	}

	/**
	 * Splits the route into runs of consecutive nodes on one floor. When the floor changes, the
	 * closing run is stored only if it holds more than one node, so a lone node between two floors
	 * is dropped; the trailing run is always stored. Example: floors 1,1,2,3,3 give [1,1] and
	 * [3,3].
	 */
	public synchronized void groupByFloor(List<GeoNode> route) {
		if(route == null) {
			return;
		}

		// -1000 acts as a sentinel floor, so the first node opens a new run.
		int currentFloor = -1000;
		boolean floorChanged = false;
		List<GeoNode> segment = null;
		this.floorSegments.clear();

		for(int i = 0; i < route.size(); ++i) {
			if(currentFloor != route.get(i).floornumber) {
				floorChanged = true;
			}

			if(floorChanged) {
				currentFloor = route.get(i).floornumber;
				if(segment != null && segment.size() > 1 || segment != null && segment.size() == 1 && i == 0) {
					this.floorSegments.add(segment);
				}

				segment = new ArrayList<>();
				floorChanged = false;
			}

			if(segment != null) {
				segment.add(route.get(i));
			}
		}

		// The last run is added with no size check. An empty route leaves segment null, so a null
		// run is added.
		this.floorSegments.add(segment);
	}

	/**
	 * Swaps in a new step list. Null or empty input is ignored and the old steps are kept.
	 */
	public synchronized void updateSteps(List<NavigationData> newSteps) {
		if(newSteps == null || newSteps.size() <= 0) {
			return;
		}

		// Carry voice state over to steps at the same position
		if(this.steps != null && this.steps.size() > 0) {
			// Matching uses exact equality of latitude, longitude and floor. When several old
			// steps share a position, the last one copied wins; new steps with no match keep their
			// own voice points.
			for(int i = 0; i < newSteps.size(); ++i) {
				for(int j = 0; j < this.steps.size(); ++j) {
					GeoNode oldNode = this.steps.get(j).getGeoNode();
					GeoNode newNode = newSteps.get(i).getGeoNode();
					if(oldNode.latitude == newNode.latitude && oldNode.longitude == newNode.longitude && oldNode.floornumber == newNode.floornumber) {
						newSteps.get(i).setVoicePoints(this.steps.get(j).getVoicePoints());
						newSteps.get(i).setVoicePointIndex(this.steps.get(j).getVoicePointIndex());
					}
				}
			}
		}

		// The list is cleared and refilled rather than reassigned, so the same list instance is
		// kept.
		this.steps.clear();
		this.steps.addAll(newSteps);
	}

	/**
	 * Returns the first node of the first segment on the floor. When the given node lies in a
	 * building with a label, the segment start must lie in a building with the same label;
	 * otherwise the floor alone decides. Returns null when nothing matches.
	 */
	private GeoNode findFloorStartNode(SAILS sails, GeoNode node, int floor) {
		LocationRegion building = sails.getInBuildingName(node.longitude, node.latitude);
		String label = null;
		if(building != null && building.label != null) {
			label = building.label;
		}

		for(int i = 0; i < this.floorSegments.size(); ++i) {
			GeoNode first = this.floorSegments.get(i).get(0);
			if(!TextUtils.isEmpty(label)) {
				LocationRegion firstBuilding = sails.getInBuildingName(first.longitude, first.latitude);
				if(firstBuilding != null && firstBuilding.label != null && firstBuilding.label.equals(label) && floor == first.floornumber) {
					return first;
				}
			} else if(floor == first.floornumber) {
				return first;
			}
		}

		return null;
	}

	/**
	 * Returns steps[i + offset] for the smallest i where steps[i] and steps[i + offset] are both
	 * on the floor. When the node's building has a label, steps[i + offset] must also lie in a
	 * building with that label. With the floor's steps contiguous, offsets 0, 1 and 2 give its
	 * first three steps; returns null when none fits.
	 */
	private NavigationData findStepOnFloor(SAILS sails, GeoNode node, int offset, int floor) {
		LocationRegion building = sails.getInBuildingName(node.longitude, node.latitude);
		String label = null;
		if(building != null && building.label != null) {
			label = building.label;
		}

		if(this.steps != null) {
			for(int i = 0; i + offset < this.steps.size(); ++i) {
				NavigationData baseStep = this.steps.get(i);
				NavigationData offsetStep = this.steps.get(i + offset);
				GeoNode baseNode = baseStep.getGeoNode();
				GeoNode offsetNode = offsetStep.getGeoNode();
				if(!TextUtils.isEmpty(label)) {
					LocationRegion offsetBuilding = sails.getInBuildingName(offsetNode.longitude, offsetNode.latitude);
					if(offsetBuilding != null && offsetBuilding.label != null && offsetBuilding.label.equals(label) && floor == baseNode.floornumber && floor == offsetNode.floornumber) {
						return offsetStep;
					}
				} else if(floor == baseNode.floornumber && floor == offsetNode.floornumber) {
					return offsetStep;
				}
			}
		}

		return null;
	}

	/**
	 * Maps the node's region subtype to a change mode: elevator is 2, escalator is 3, and anything
	 * else is 1, including a missing node, region or subtype.
	 */
	private int getChangeFloorMode(GeoNode node) {
		return node != null && node.BelongsRegion != null && node.BelongsRegion.subtype != null ? (node.BelongsRegion.subtype.equals("elevator") ? 2 : (node.BelongsRegion.subtype.equals("escalator") ? 3 : 1)) : 1;
	}

	/**
	 * Copies only the voice points, not the voice point index, onto the first step at the exact
	 * same position. Without a match the call does nothing.
	 */
	public void updateStep(NavigationData step) {
		if(this.steps != null && this.steps.size() > 0) {
			for(int i = 0; i < this.steps.size(); ++i) {
				GeoNode existing = this.steps.get(i).getGeoNode();
				GeoNode updated = step.getGeoNode();
				if(existing.latitude == updated.latitude && existing.longitude == updated.longitude && existing.floornumber == updated.floornumber) {
					this.steps.get(i).setVoicePoints(step.getVoicePoints());
					return;
				}
			}
		}

	}

	/**
	 * For each segment start on the floor, adds one entry per step on that floor that carries a
	 * preFloor; the entry holds the start node and that preFloor. An entry needs both nodes in
	 * buildings with equal non-null labels, or either node outside any building. Both nodes in
	 * buildings with a null label add nothing, and several matching steps give several entries for
	 * the same start.
	 */
	public List<NavigationData> getFloorSteps(SAILS sails, int floor) {
		List<NavigationData> result = new ArrayList<>();
		List<GeoNode> starts = this.getSegmentStarts(floor);

		for(int i = 0; i < starts.size(); ++i) {
			GeoNode start = starts.get(i);

			for(int j = 0; j < this.steps.size(); ++j) {
				NavigationData step = this.steps.get(j);
				if(start != null && step.getGeoNode().floornumber == floor && step.getPreFloor() != null) {
					LocationRegion startBuilding = sails.getInBuildingName(start.longitude, start.latitude);
					LocationRegion stepBuilding = sails.getInBuildingName(step.getGeoNode().longitude, step.getGeoNode().latitude);
					if(startBuilding != null && stepBuilding != null && startBuilding.label != null && stepBuilding.label != null && startBuilding.label.equals(stepBuilding.label)) {
						NavigationData entry = new NavigationData();
						entry.setGeoNode(start);
						entry.setPreFloor(step.getPreFloor());
						result.add(entry);
					}

					if(startBuilding == null || stepBuilding == null) {
						NavigationData entry = new NavigationData();
						entry.setGeoNode(start);
						entry.setPreFloor(step.getPreFloor());
						result.add(entry);
					}
				}
			}
		}

		return result;
	}

	/**
	 * Returns the steps on the floor that carry a target floor; among steps built here, those are
	 * the floor-change steps.
	 */
	public List<NavigationData> getStepsWithHint(int floor) {
		List<NavigationData> result = new ArrayList<>();

		for(int i = 0; i < this.steps.size(); ++i) {
			NavigationData step = this.steps.get(i);
			if(step.getGeoNode().floornumber == floor && step.getToFloor() != null) {
				result.add(step);
			}
		}

		return result;
	}

	/**
	 * Appends turn steps for the segment's inner nodes using the same bands as buildSteps, then a
	 * destination step (code 5) at its last node. A segment of one or two nodes gets only the
	 * destination step.
	 */
	public synchronized void addTurnSteps(List<GeoNode> segment, List<NavigationData> stepList) {
		if(segment == null) {
			return;
		}

		int size = segment.size();

		for(int i = 0; i < size - 2; ++i) {
			GeoNode from = segment.get(i);
			GeoNode corner = segment.get(i + 1);
			GeoNode to = segment.get(i + 2);
			double angle = this.getAngleBetweenLines(from, corner, to);
			NavigationData turnStep;
			if(angle >= 90.0D - angleTolerance && angle <= 90.0D + angleTolerance) {
				turnStep = new NavigationData();
				turnStep.setGeoNode(segment.get(i + 1));
				turnStep.setNaviDirection(2);
				stepList.add(turnStep);
			} else if(angle >= 270.0D - angleTolerance && angle <= 270.0D + angleTolerance) {
				turnStep = new NavigationData();
				turnStep.setGeoNode(segment.get(i + 1));
				turnStep.setNaviDirection(1);
				stepList.add(turnStep);
			} else if(angle >= 45.0D - angleTolerance && angle <= 45.0D + angleTolerance) {
				turnStep = new NavigationData();
				turnStep.setGeoNode(segment.get(i + 1));
				turnStep.setNaviDirection(4);
				stepList.add(turnStep);
			} else if(angle >= 315.0D - angleTolerance && angle <= 315.0D + angleTolerance) {
				turnStep = new NavigationData();
				turnStep.setGeoNode(segment.get(i + 1));
				turnStep.setNaviDirection(3);
				stepList.add(turnStep);
			}
		}

		// Destination step
		NavigationData endStep = new NavigationData();
		endStep.setGeoNode(segment.get(size - 1));
		endStep.setNaviDirection(5);
		stepList.add(endStep);
	}

	/**
	 * Scans for the first step on the floor with a nonzero region self and caches that value. If
	 * none is found, the value from an earlier call is returned, or 0 if none has been found since
	 * construction.
	 */
	public int getCachedFloorValue(int floor) {
		for(int i = 0; i < this.steps.size(); ++i) {
			if(this.steps.get(i).getGeoNode().floornumber == floor && this.steps.get(i).getSelf() != 0) {
				this.cachedSelf = this.steps.get(i).getSelf();
				break;
			}
		}

		return this.cachedSelf;
	}

	/**
	 * Rebuilds steps from the route on every call, then tests rules in a fixed order and returns
	 * the step of the first rule that matches. The order is: going back, moving away from the
	 * route start, arrival, floor change, turn windows, then straight-ahead prompts. Most
	 * thresholds come from the milestone and offset values of step 0's voice points.
	 */
	public synchronized NavigationData getGuidance(GeoNode currentNode, SAILS sails, List<GeoNode> route, List<OverlayItem> overlayItems, ListOverlay overlay, SAILSMapView mapView, Context context, int navigationMode) {
		this.removeNearDuplicates(sails, route);
		this.buildSteps(route);

		// Drop steps that lie before the current floor
		while(currentNode != null && this.steps.size() > 0 && this.steps.get(0).getGeoNode().floornumber != currentNode.floornumber) {
			this.steps.remove(0);
		}

		NavigationData step = new NavigationData();
		// A missing position or a NaN coordinate skips all rules and returns a fresh step carrying
		// the location message.
		if(currentNode != null && !this.isNaN(currentNode.longitude) && !this.isNaN(currentNode.latitude)) {
			// With no steps or no route, the fresh empty step is returned unchanged.
			if(!this.steps.isEmpty() && route != null && !route.isEmpty()) {
				step = this.steps.get(0);
				GeoNode nextNode = step.getGeoNode();
				double distanceToNext = this.mapDistance(sails, currentNode, nextNode);
				// floorDistance is the path left on this floor: from the current position to step
				// 0, then from step to step until the floor changes (see pathLength).
				double floorDistance = this.pathLength(sails, currentNode);
				List<NavigationData.VoicePoint> voicePoints = step.getVoicePoints();
				GeoNode startNode = route.get(0);
				double distanceFromStart = this.mapDistance(sails, currentNode, startNode);
				// Positive when the user is farther from the next step than the route start is.
				// Example: the start is 10 from the next step and the user is 14 from it, giving
				// 4.
				double extraDistance = this.mapDistance(sails, currentNode, nextNode) - this.mapDistance(sails, startNode, nextNode);
				double bearing = SAILS.GetBearDegree(startNode.longitude, startNode.latitude, nextNode.longitude, nextNode.latitude);
				// The user's heading is taken relative to the bearing from the route start to the
				// next step, normalized to [0, 360); a value strictly between 90 and 270 counts as
				// backward. Example: bearing 30 and heading 200 give 170, which is backward.
				double headingDiff = sails.getUserHeading() - bearing;
				if(headingDiff < 0.0D) {
					headingDiff += 360.0D;
				}

				boolean wasBackward;
				// wasBackward keeps the previous call's flag only when this reading is also
				// backward. One backward reading alone therefore never triggers the spoken prompt
				// below.
				if(headingDiff < 270.0D && headingDiff > 90.0D) {
					wasBackward = this.headingBackward;
					this.headingBackward = true;
				} else {
					this.headingBackward = false;
					wasBackward = false;
				}

				// Spoken go-round prompt. It needs all of the following: the user is farther from
				// the next step than the start is, by more than the TYPE_TEN milestone; the user
				// has faced backward on two consecutive calls; navigationMode is not 0; and more
				// floor path remains than the TYPE_TEN milestone plus its ceiling offset.
				if(extraDistance > voicePoints.get(NavigationData.TYPE_TEN).getMilestone() && wasBackward && navigationMode != 0 && floorDistance > voicePoints.get(NavigationData.TYPE_TEN).getMilestone() + voicePoints.get(NavigationData.TYPE_TEN).getCeilOffset()) {
					String roundText = context.getString(R.string.ipsmap_go_round);
					String roundVoiceText = context.getString(R.string.ipsmap_go_round);
					step.setNavigationText(roundText);
					step.setNavigationVoiceText(roundVoiceText);
					step.setForcePlay(true);
					step.setVoicePointIndex(NavigationData.TYPE_TEN);
					// Play status is raised to MODE_ONE only from modeNone, so a point already
					// past modeNone keeps its status. The same guard recurs in the rules below.
					if(voicePoints.get(step.getVoicePointIndex()).getPlayStatus() == NavigationData.modeNone) {
						voicePoints.get(NavigationData.TYPE_TEN).setPlayStatus(NavigationData.MODE_ONE);
					}

					return step;
				}

				// A single backward reading changes only the displayed text, with no voice text
				// and no play status.
				if(this.headingBackward && navigationMode != 0 && floorDistance > voicePoints.get(NavigationData.TYPE_TEN).getMilestone() + voicePoints.get(NavigationData.TYPE_TEN).getCeilOffset()) {
					step.setNavigationText(context.getString(R.string.ipsmap_go_round));
					return step;
				}

				// Moving more than 3 units from the route start without GPS, or more than 15 with
				// GPS, while more floor path remains than the TYPE_TWO milestone plus its ceiling
				// offset, gives go-along with direction 5 and the TYPE_ONE voice point.
				if((distanceFromStart > 3.0D && !sails.isUseGPS() || distanceFromStart > 15.0D && sails.isUseGPS()) && floorDistance > voicePoints.get(NavigationData.TYPE_TWO).getMilestone() + voicePoints.get(NavigationData.TYPE_TWO).getCeilOffset()) {
					String alongText = context.getString(R.string.ipsmap_go_along);
					step.setNavigationText(alongText);
					step.setNavigationVoiceText(alongText);
					step.setVoicePointIndex(NavigationData.TYPE_ONE);
					step.setNaviDirection(5);
					if(voicePoints.get(step.getVoicePointIndex()).getPlayStatus() == NavigationData.modeNone) {
						voicePoints.get(NavigationData.TYPE_ONE).setPlayStatus(NavigationData.MODE_ONE);
					}

					return step;
				}

				// Arrival with one step left: that step, the user and the route's last node share
				// a floor, and at most 21 units of path remain. Example: a floorDistance of 7.8
				// reads as 7 meters, with direction 10, TYPE_ELEVEN and forced playback.
				if(this.steps.size() == 1 && currentNode.floornumber == this.steps.get(this.steps.size() - 1).getGeoNode().floornumber && currentNode.floornumber == route.get(route.size() - 1).floornumber && floorDistance <= 21.0D) {
					String reachText = this.roundDistance(floorDistance) + context.getString(R.string.ipsmap_meters_after) + context.getString(R.string.ipsmap_nav_reach);
					step.setNavigationText(reachText);
					step.setNavigationVoiceText(reachText);
					step.setNaviDirection(10);
					step.setForcePlay(true);
					step.setVoicePointIndex(NavigationData.TYPE_ELEVEN);
					List<NavigationData.VoicePoint> stepPoints = step.getVoicePoints();
					if(stepPoints.get(NavigationData.TYPE_ELEVEN).getPlayStatus() == NavigationData.modeNone) {
						stepPoints.get(NavigationData.TYPE_ELEVEN).setPlayStatus(NavigationData.MODE_ONE);
					}

					return step;
				}

				// With two steps left, under the same floor and 21-unit conditions, and with the
				// first step closer to the second than the TYPE_ONE milestone, the arrival prompt
				// is attached to the second step. That second step is returned instead of step 0.
				if(this.steps.size() == 2 && currentNode.floornumber == this.steps.get(this.steps.size() - 1).getGeoNode().floornumber && currentNode.floornumber == route.get(route.size() - 1).floornumber && floorDistance <= 21.0D && this.mapDistance(sails, nextNode, this.steps.get(1).getGeoNode()) < voicePoints.get(NavigationData.TYPE_ONE).getMilestone()) {
					String reachText = this.roundDistance(floorDistance) + context.getString(R.string.ipsmap_meters_after) + context.getString(R.string.ipsmap_nav_reach);
					NavigationData arrivalStep = this.steps.get(1);
					arrivalStep.setNavigationText(reachText);
					arrivalStep.setNavigationVoiceText(reachText);
					arrivalStep.setNaviDirection(10);
					arrivalStep.setForcePlay(true);
					arrivalStep.setVoicePointIndex(NavigationData.TYPE_ELEVEN);
					List<NavigationData.VoicePoint> arrivalPoints = arrivalStep.getVoicePoints();
					if(arrivalPoints.get(NavigationData.TYPE_ELEVEN).getPlayStatus() == NavigationData.modeNone) {
						arrivalPoints.get(NavigationData.TYPE_ELEVEN).setPlayStatus(NavigationData.MODE_ONE);
					}

					return arrivalStep;
				}

				if(this.steps.size() > 1) {
					NavigationData secondStep = this.steps.get(1);
					GeoNode secondNode = secondStep.getGeoNode();
					double nextToSecond = this.mapDistance(sails, nextNode, secondNode);
					L.d("ddd", "currentGeoNode:" + currentNode.latitude + "," + currentNode.longitude + "," + currentNode.floornumber);
					L.d("ddd", "nextGeoNode:" + nextNode.latitude + "," + nextNode.longitude + "," + nextNode.floornumber);
					L.d("ddd", "secondGeoNode:" + secondNode.latitude + "," + secondNode.longitude + "," + secondNode.floornumber);
					L.d("ddd", "distanceX:" + distanceToNext + ", distanceY:" + nextToSecond);
					L.d("ddd", "currentFloorDistance:" + floorDistance);
					// The floor-change step is looked up by current floor across the whole list.
					// Its prompt wins once the remaining floor path is within the TYPE_TWO
					// milestone plus its ceiling offset.
					NavigationData floorChangeStep = this.lastStepOnFloor(currentNode.floornumber);
					int direction = 8;
					if(floorChangeStep != null && floorChangeStep.getToFloor() != null && floorDistance <= voicePoints.get(NavigationData.TYPE_TWO).getMilestone() + voicePoints.get(NavigationData.TYPE_TWO).getCeilOffset()) {
						List<NavigationData.VoicePoint> changePoints = floorChangeStep.getVoicePoints();
						// A trailing F or the other suffix character is trimmed from the floor
						// description, because the floor string is appended after it.
						String floorDescription = IpsUtils.getFloorDescription(sails, floorChangeStep.getToFloor());
						if(floorDescription.endsWith("F") || floorDescription.endsWith("\u5c64")) {
							floorDescription = floorDescription.substring(0, floorDescription.length() - 1);
						}

						String changeText = context.getString(R.string.ipsmap_please) + this.getDirectionText(context, floorChangeStep.getNaviDirection()) + floorDescription + context.getString(R.string.ipsmap_floor);
						// The voice text swaps the generic please prefix for an escalator,
						// elevator or stairs phrase, according to the region subtype copied in
						// buildSteps. Other subtypes keep the displayed text.
						String subtype = floorChangeStep.getSubtype();
						String changeVoiceText = changeText;
						if(subtype != null) {
							if(subtype.equals("escalator")) {
								changeVoiceText = context.getString(R.string.ipsmap_take_escalator) + this.getDirectionText(context, floorChangeStep.getNaviDirection()) + floorDescription + context.getString(R.string.ipsmap_floor);
							} else if(subtype.equals("elevator")) {
								changeVoiceText = context.getString(R.string.ipsmap_take_elevator) + this.getDirectionText(context, floorChangeStep.getNaviDirection()) + floorDescription + context.getString(R.string.ipsmap_floor);
							} else if(subtype.equals("stair")) {
								changeVoiceText = context.getString(R.string.ipsmap_take_stairs) + this.getDirectionText(context, floorChangeStep.getNaviDirection()) + floorDescription + context.getString(R.string.ipsmap_floor);
							}
						}

						// When the description is exactly 2, every 2 in the voice text is replaced
						// by another character; the displayed text keeps the digit.
						if(floorDescription.equals("2")) {
							changeVoiceText = changeVoiceText.replace("2", "\u4e8c");
						}

						// toFloor is always written from an int floor number in buildSteps, so it
						// parses back.
						int targetFloor = Integer.parseInt(floorChangeStep.getToFloor());
						// The first three steps on the target floor feed the hint about what to do
						// after arriving there.
						NavigationData firstTargetStep = this.findStepOnFloor(sails, currentNode, 0, targetFloor);
						NavigationData secondTargetStep = this.findStepOnFloor(sails, currentNode, 1, targetFloor);
						NavigationData thirdTargetStep = this.findStepOnFloor(sails, currentNode, 2, targetFloor);
						if(firstTargetStep != null) {
							GeoNode firstTargetNode = firstTargetStep.getGeoNode();
							GeoNode targetStartNode = this.findFloorStartNode(sails, currentNode, targetFloor);
							if(firstTargetNode != null && targetStartNode != null) {
								double startToFirst = this.mapDistance(sails, targetStartNode, firstTargetNode);
								// The hint is added only when the first step on the target floor
								// is more than 1 unit from where the route enters that floor.
								if(startToFirst > 1.0D) {
									// Hint for the first turn after arriving on the target floor
									int nextTurn = firstTargetStep.getNaviDirection();
									double firstToSecond;
									double secondToThird;
									if(secondTargetStep != null && thirdTargetStep != null) {
										GeoNode secondTargetNode = secondTargetStep.getGeoNode();
										GeoNode thirdTargetNode = thirdTargetStep.getGeoNode();
										firstToSecond = this.mapDistance(sails, firstTargetNode, secondTargetNode);
										secondToThird = this.mapDistance(sails, secondTargetNode, thirdTargetNode);
										// Two same-direction turns close together merge into one
										// back-turn hint: the first gap must be under the TYPE_ONE
										// milestone and the next gap at least that. Left 1 becomes
										// 8 and right 2 becomes 9.
										if(firstToSecond < changePoints.get(NavigationData.TYPE_ONE).getMilestone() && firstTargetStep.getNaviDirection() == secondTargetStep.getNaviDirection() && secondToThird >= changePoints.get(NavigationData.TYPE_ONE).getMilestone()) {
											if(firstTargetStep.getNaviDirection() == 1) {
												nextTurn = 8;
											} else if(firstTargetStep.getNaviDirection() == 2) {
												nextTurn = 9;
											}
										}
									} else {
										// These zeros are only used by the log line below.
										firstToSecond = 0.0D;
										secondToThird = 0.0D;
									}

									// A first turn farther away than the TYPE_ONE milestone is
									// announced as straight ahead (code 0) instead.
									if(startToFirst > changePoints.get(NavigationData.TYPE_ONE).getMilestone()) {
										nextTurn = 0;
									}

									L.d("ddd", "nextFloor:" + startToFirst + "," + firstToSecond + "," + secondToThird + ",direction:" + nextTurn);
									changeText = changeText + context.getString(R.string.ipsmap_after) + this.getDirectionText(context, nextTurn);
									changeVoiceText = changeVoiceText + context.getString(R.string.ipsmap_after2) + this.getDirectionText(context, nextTurn);
								}
							}
						}

						// The floor-change step itself is returned, with forced playback and the
						// TYPE_TWO voice point.
						floorChangeStep.setNavigationText(changeText);
						floorChangeStep.setNavigationVoiceText(changeVoiceText);
						floorChangeStep.setForcePlay(true);
						floorChangeStep.setVoicePointIndex(NavigationData.TYPE_TWO);
						if(changePoints.get(floorChangeStep.getVoicePointIndex()).getPlayStatus() == NavigationData.modeNone) {
							changePoints.get(NavigationData.TYPE_TWO).setPlayStatus(NavigationData.MODE_ONE);
						}

						return floorChangeStep;
					}

					// Near-turn window: the next step is from 1 unit up to the TYPE_ONE milestone
					// minus its floor offset away, and the turn after it lies more than that
					// milestone beyond. The text always shows meters and direction, with code 5
					// shown as go-along. Voice is added only inside the TYPE_ZERO band, while
					// TYPE_ZERO is unplayed and TYPE_ONE is not MODE_TWO.
					if(distanceToNext >= 1.0D && distanceToNext <= voicePoints.get(NavigationData.TYPE_ONE).getMilestone() - voicePoints.get(NavigationData.TYPE_ONE).getFloorOffset() && nextToSecond > voicePoints.get(NavigationData.TYPE_ONE).getMilestone()) {
						int turn = step.getNaviDirection();
						String turnText = this.roundDistance(distanceToNext) + context.getString(R.string.ipsmap_meters_after) + this.getDirectionText(context, turn);
						if(turn == 5) {
							turnText = context.getString(R.string.ipsmap_go_along);
						}

						step.setNavigationText(turnText);
						if(distanceToNext > voicePoints.get(NavigationData.TYPE_ZERO).getMilestone() - voicePoints.get(NavigationData.TYPE_ZERO).getFloorOffset() && distanceToNext <= voicePoints.get(NavigationData.TYPE_ZERO).getMilestone() + voicePoints.get(NavigationData.TYPE_ZERO).getCeilOffset() && voicePoints.get(NavigationData.TYPE_ZERO).getPlayStatus() == NavigationData.modeNone && voicePoints.get(NavigationData.TYPE_ONE).getPlayStatus() != NavigationData.MODE_TWO) {
							step.setNavigationVoiceText(this.getDirectionText(context, turn));
							step.setVoicePointIndex(NavigationData.TYPE_ZERO);
							voicePoints.get(NavigationData.TYPE_ZERO).setPlayStatus(NavigationData.MODE_ONE);
						}

						return step;
					}

					// Announcement window around the TYPE_ONE milestone, widened by its floor and
					// ceiling offsets. The voice prefixes a forward phrase, except for codes 3 and
					// 4, which speak the direction alone.
					if(distanceToNext >= voicePoints.get(NavigationData.TYPE_ONE).getMilestone() - voicePoints.get(NavigationData.TYPE_ONE).getFloorOffset() && distanceToNext <= voicePoints.get(NavigationData.TYPE_ONE).getMilestone() + voicePoints.get(NavigationData.TYPE_ONE).getCeilOffset() && nextToSecond >= voicePoints.get(NavigationData.TYPE_ONE).getMilestone()) {
						String turnText = this.roundDistance(distanceToNext) + context.getString(R.string.ipsmap_meters_after) + this.getDirectionText(context, step.getNaviDirection());
						String turnVoiceText = context.getString(R.string.ipsmap_forward) + this.getDirectionText(context, step.getNaviDirection());
						if(step.getNaviDirection() == 3 || step.getNaviDirection() == 4) {
							turnVoiceText = this.getDirectionText(context, step.getNaviDirection());
						}

						step.setNavigationText(turnText);
						step.setNavigationVoiceText(turnVoiceText);
						step.setVoicePointIndex(NavigationData.TYPE_ONE);
						if(voicePoints.get(step.getVoicePointIndex()).getPlayStatus() == NavigationData.modeNone) {
							voicePoints.get(NavigationData.TYPE_ONE).setPlayStatus(NavigationData.MODE_ONE);
						}

						return step;
					}

					// Two steps close together: the gap to the second step is under the TYPE_ONE
					// milestone but positive. Two lefts or two rights followed by a long gap
					// become back-turn text. direction keeps its initial 8 for left, becomes 9 for
					// right and 5 otherwise, and the text otherwise stays go-along.
					if(distanceToNext >= 1.0D && distanceToNext <= voicePoints.get(NavigationData.TYPE_ONE).getMilestone() - voicePoints.get(NavigationData.TYPE_ONE).getFloorOffset() && nextToSecond < voicePoints.get(NavigationData.TYPE_ONE).getMilestone() && nextToSecond > 0.0D) {
						String alongText = context.getString(R.string.ipsmap_go_along);
						if(this.steps.size() > 2) {
							double secondToThird = this.mapDistance(sails, secondNode, this.steps.get(2).getGeoNode());
							if(step.getNaviDirection() == secondStep.getNaviDirection() && step.getNaviDirection() == 1 && secondToThird >= voicePoints.get(NavigationData.TYPE_ONE).getMilestone()) {
								alongText = this.roundDistance(distanceToNext) + context.getString(R.string.ipsmap_meters_after) + context.getString(R.string.ipsmap_go_left_back);
							} else if(step.getNaviDirection() == secondStep.getNaviDirection() && step.getNaviDirection() == 2 && secondToThird >= voicePoints.get(NavigationData.TYPE_ONE).getMilestone()) {
								alongText = this.roundDistance(distanceToNext) + context.getString(R.string.ipsmap_meters_after) + context.getString(R.string.ipsmap_go_right_back);
								direction = 9;
							} else {
								direction = 5;
							}
						} else {
							direction = 5;
						}

						step.setNavigationText(alongText);
						step.setNavigationVoiceText(alongText);
						step.setVoicePointIndex(NavigationData.TYPE_ONE);
						step.setNaviDirection(direction);
						if(voicePoints.get(step.getVoicePointIndex()).getPlayStatus() == NavigationData.modeNone) {
							voicePoints.get(NavigationData.TYPE_ONE).setPlayStatus(NavigationData.MODE_ONE);
						}

						return step;
					}
				}

				// Straight-ahead prompts apply only while the next step is on the user's floor.
				// TYPE_FOUR fires first, while that point is unplayed or MODE_THREE and the step
				// is far enough away. The rest are bands from TYPE_NINE down to TYPE_FIVE; each
				// runs from the lower point's milestone plus ceiling offset up to its own, and
				// they are tested farthest first.
				if(currentNode.floornumber == nextNode.floornumber) {
					if((voicePoints.get(NavigationData.TYPE_FOUR).getPlayStatus() == NavigationData.modeNone || voicePoints.get(NavigationData.TYPE_FOUR).getPlayStatus() == NavigationData.MODE_THREE) && distanceToNext >= voicePoints.get(NavigationData.TYPE_FOUR).getMilestone() - voicePoints.get(NavigationData.TYPE_FOUR).getFloorOffset()) {
						return this.goStraight(context, distanceToNext, step);
					}

					if(distanceToNext >= voicePoints.get(NavigationData.TYPE_EIGHT).getMilestone() + voicePoints.get(NavigationData.TYPE_EIGHT).getCeilOffset() && distanceToNext <= voicePoints.get(NavigationData.TYPE_NINE).getMilestone() + voicePoints.get(NavigationData.TYPE_NINE).getCeilOffset()) {
						return this.goStraightContinue(context, distanceToNext, step, NavigationData.TYPE_NINE);
					}

					if(distanceToNext >= voicePoints.get(NavigationData.TYPE_SEVEN).getMilestone() + voicePoints.get(NavigationData.TYPE_SEVEN).getCeilOffset() && distanceToNext <= voicePoints.get(NavigationData.TYPE_EIGHT).getMilestone() + voicePoints.get(NavigationData.TYPE_EIGHT).getCeilOffset()) {
						return this.goStraightContinue(context, distanceToNext, step, NavigationData.TYPE_EIGHT);
					}

					if(distanceToNext >= voicePoints.get(NavigationData.TYPE_SIX).getMilestone() + voicePoints.get(NavigationData.TYPE_SIX).getCeilOffset() && distanceToNext <= voicePoints.get(NavigationData.TYPE_SEVEN).getMilestone() + voicePoints.get(NavigationData.TYPE_SEVEN).getCeilOffset()) {
						return this.goStraightContinue(context, distanceToNext, step, NavigationData.TYPE_SEVEN);
					}

					if(distanceToNext >= voicePoints.get(NavigationData.TYPE_FIVE).getMilestone() + voicePoints.get(NavigationData.TYPE_FIVE).getCeilOffset() && distanceToNext <= voicePoints.get(NavigationData.TYPE_SIX).getMilestone() + voicePoints.get(NavigationData.TYPE_SIX).getCeilOffset()) {
						return this.goStraightContinue(context, distanceToNext, step, NavigationData.TYPE_SIX);
					}

					if(distanceToNext >= voicePoints.get(NavigationData.TYPE_ONE).getMilestone() + voicePoints.get(NavigationData.TYPE_ONE).getCeilOffset() && distanceToNext <= voicePoints.get(NavigationData.TYPE_FIVE).getMilestone() + voicePoints.get(NavigationData.TYPE_FIVE).getCeilOffset()) {
						return this.goStraightContinue(context, distanceToNext, step, NavigationData.TYPE_FIVE);
					}
				}
			}

			// No rule matched, so step 0 is returned with whatever text and voice state it already
			// carries.
			return step;
		} else {
			step.setNavigationText(context.getString(R.string.ipsmap_location_msg));
			step.setNavigationVoiceText(context.getString(R.string.ipsmap_location_msg));
			return step;
		}
	}

	/**
	 * First straight prompt: distance text plus a unit string read through XJMapSDK.appContext
	 * rather than the passed context. It sets direction 0 and the TYPE_FOUR voice point, and marks
	 * MODE_ONE under the same condition the caller tested.
	 */
	private NavigationData goStraight(Context context, double distance, NavigationData step) {
		List<NavigationData.VoicePoint> voicePoints = step.getVoicePoints();
		step.setNavigationText(context.getString(R.string.ipsmap_go_straight) + this.roundDistance(distance) + XJMapSDK.appContext.getString(R.string.ipsmap_mile));
		step.setNavigationVoiceText(context.getString(R.string.ipsmap_go_straight));
		step.setNaviDirection(0);
		step.setVoicePointIndex(NavigationData.TYPE_FOUR);
		if((voicePoints.get(NavigationData.TYPE_FOUR).getPlayStatus() == NavigationData.modeNone || voicePoints.get(NavigationData.TYPE_FOUR).getPlayStatus() == NavigationData.MODE_THREE) && distance >= voicePoints.get(NavigationData.TYPE_FOUR).getMilestone() - voicePoints.get(NavigationData.TYPE_FOUR).getFloorOffset()) {
			voicePoints.get(NavigationData.TYPE_FOUR).setPlayStatus(NavigationData.MODE_ONE);
		}

		return step;
	}

	/**
	 * Continued straight prompt for the given voice point index. Unlike goStraight, it marks the
	 * point only from modeNone, so a MODE_THREE point is not re-marked.
	 */
	private NavigationData goStraightContinue(Context context, double distance, NavigationData step, int voicePointIndex) {
		List<NavigationData.VoicePoint> voicePoints = step.getVoicePoints();
		step.setNavigationText(context.getString(R.string.ipsmap_go_straight) + this.roundDistance(distance) + XJMapSDK.appContext.getString(R.string.ipsmap_mile));
		step.setNavigationVoiceText(context.getString(R.string.ipsmap_go_stright_continue));
		step.setNaviDirection(0);
		step.setVoicePointIndex(voicePointIndex);
		if(voicePoints.get(step.getVoicePointIndex()).getPlayStatus() == NavigationData.modeNone && distance >= voicePoints.get(voicePointIndex).getMilestone() - voicePoints.get(voicePointIndex).getFloorOffset()) {
			voicePoints.get(voicePointIndex).setPlayStatus(NavigationData.MODE_ONE);
		}

		return step;
	}

	/**
	 * Densifies the floor segments into evenly spaced points, about ten per map distance unit per
	 * leg. count is the leg length times 10, truncated, and point k sits at fraction k/(count-1).
	 * Example: a 0.35 leg gives count 3, with points at start, middle and end. A count of 1 keeps
	 * only the start, and a leg under 0.1 adds nothing. With a count of 2 or more the leg's end
	 * appears again as the next leg's start. Returns null at a null segment.
	 */
	public List<GeoNode> interpolateNodes(SAILS sails) {
		List<GeoNode> result = new ArrayList<>();

		for(int i = 0; i < this.floorSegments.size(); ++i) {
			List<GeoNode> segment = this.floorSegments.get(i);
			if(segment == null) {
				return null;
			}

			int size = segment.size();
			if(size == 1) {
				GeoNode single = new GeoNode(segment.get(0).longitude, segment.get(0).latitude);
				single.floornumber = segment.get(0).floornumber;
				single.floorname = segment.get(0).floorname;
				result.add(single);
			} else {
				for(int j = 0; j < size - 1; ++j) {
					double startLng = segment.get(j).longitude;
					double startLat = segment.get(j).latitude;
					double endLng = segment.get(j + 1).longitude;
					double endLat = segment.get(j + 1).latitude;
					// Roughly ten points per distance unit
					int count = (int)(sails.getMapDistanceByLngLat(startLng, startLat, endLng, endLat) * 10.0D);

					for(int k = 0; k < count; ++k) {
						GeoNode point;
						if(count == 1) {
							point = new GeoNode(startLng, startLat);
							point.floornumber = segment.get(j).floornumber;
							point.floorname = segment.get(j).floorname;
							result.add(point);
							break;
						}

						point = new GeoNode(startLng + (endLng - startLng) / (double)(count - 1) * (double)k, startLat + (endLat - startLat) / (double)(count - 1) * (double)k);
						point.floornumber = segment.get(j).floornumber;
						point.floorname = segment.get(j).floorname;
						result.add(point);
					}
				}
			}
		}

		return result;
	}

	/**
	 * Removes, in place, any node within 0.5 map units of its predecessor on the same floor,
	 * unless it has a region with nonzero self, so region points survive. Setting i to -1 restarts
	 * the loop at index 0 after each removal.
	 */
	private synchronized void removeNearDuplicates(SAILS sails, List<GeoNode> route) {
		if(route == null) {
			return;
		}

		for(int i = 0; i < route.size() - 1; ++i) {
			GeoNode current = route.get(i);
			GeoNode next = route.get(i + 1);
			if(this.mapDistance(sails, current, next) < 0.5D && current.floornumber == next.floornumber) {
				if(next.BelongsRegion == null || next.BelongsRegion.self == 0) {
					route.remove(i + 1);
					// Restart the scan from the beginning
					i = -1;
				}
			}
		}

	}

	/**
	 * The turn angle at middle is the second leg's bearing minus the first leg's, normalized to
	 * [0, 360). Example: bearings 350 and 20 give -330, then 30, which is a code 4 turn.
	 */
	private double getAngleBetweenLines(GeoNode first, GeoNode middle, GeoNode last) {
		double firstBearing = SAILS.GetBearDegree(first.longitude, first.latitude, middle.longitude, middle.latitude);
		double secondBearing = SAILS.GetBearDegree(middle.longitude, middle.latitude, last.longitude, last.latitude);
		double angle = secondBearing - firstBearing;
		if(angle < 0.0D) {
			angle += 360.0D;
		}

		return angle;
	}

	/**
	 * Path left on the current floor: the node to step 0, plus step-to-step distances until the
	 * first pair on different floors. Example: 5 to step 0, 8 from step 0 to step 1, and step 2 on
	 * another floor give 13. Empty steps give 0.
	 */
	public double pathLength(SAILS sails, GeoNode node) {
		double length = 0.0D;
		if(this.steps.size() > 0 && node != null) {
			length = length + this.mapDistance(sails, node, this.steps.get(0).getGeoNode());
		}

		for(int i = 0; i < this.steps.size() - 1; ++i) {
			GeoNode from = this.steps.get(i).getGeoNode();
			GeoNode to = this.steps.get(i + 1).getGeoNode();
			if(from.floornumber != to.floornumber) {
				break;
			}

			length += this.mapDistance(sails, from, to);
		}

		return length;
	}

	/**
	 * Maps a direction code to its string resource; 10 and any unknown code fall to go-along.
	 */
	private String getDirectionText(Context context, int direction) {
		switch(direction) {
		case 0:
			return context.getString(R.string.ipsmap_go_straight);
		case 1:
			return context.getString(R.string.ipsmap_go_left);
		case 2:
			return context.getString(R.string.ipsmap_go_right);
		case 3:
			return context.getString(R.string.ipsmap_go_left_header);
		case 4:
			return context.getString(R.string.ipsmap_go_right_header);
		case 5:
			return context.getString(R.string.ipsmap_go_along);
		case 6:
			return context.getString(R.string.ipsmap_please_upstairs);
		case 7:
			return context.getString(R.string.ipsmap_please_downstairs);
		case 8:
			return context.getString(R.string.ipsmap_go_left_back);
		case 9:
			return context.getString(R.string.ipsmap_go_right_back);
		default:
			return context.getString(R.string.ipsmap_go_along);
		}
	}

	/**
	 * Floors the distance for display with a minimum of 1, so 0.4 shows as 1 and 7.9 as 7.
	 */
	private int roundDistance(double distance) {
		return (int)Math.floor(distance) > 0 ? (int)Math.floor(distance) : 1;
	}

	/**
	 * Any exception from the SAILS call is swallowed and the previous result is returned, which is
	 * 0.0 before any success.
	 */
	private double mapDistance(SAILS sails, GeoNode from, GeoNode to) {
		try {
			this.lastDistance = sails.getMapDistanceByLngLat(from.longitude, from.latitude, to.longitude, to.latitude);
		} catch (Exception e) {
			// Fall back to the last computed distance
		}

		return this.lastDistance;
	}

	/**
	 * NaN is the only double not equal to itself.
	 */
	public boolean isNaN(double value) {
		return value != value;
	}
}
