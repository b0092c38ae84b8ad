package com.fenrovia.engine;

import android.net.wifi.ScanResult;

import com.fenrovia.engine.core.util.MercatorProjection;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Estimates a location from WiFi scan results by trilateration between known beacons
 */

class WifiLocationEstimator
{
	SAILSLocationManager locationManager;
	double smoothedLon;
	double smoothedLat;
	int updateInterval;
	List<List<BeaconReading>> groupedReadings;
	Floor bestZone;
	long lastUpdateTime;
	List<List<Integer>> quadIndices = createQuadIndices();
	List<IntersectionPoint> intersections = new ArrayList<>();
	List<double[]> candidatePoints = new ArrayList<>();
	List<RangeCircle> circles = new ArrayList<>();
	boolean strongSignal = false;
	public boolean active = false;
	int bestIndex;
	boolean initialized = false;
	List<BeaconReading> readings = new ArrayList<>();

	WifiLocationEstimator(SAILSLocationManager locationManager)
	{
		groupedReadings = new ArrayList<>();
		this.locationManager = locationManager;
	}

	//Index combinations of readings used for trilateration; only the four strongest readings are used
	private static List<List<Integer>> createQuadIndices()
	{
		List<List<Integer>> quadIndices = new ArrayList<List<Integer>>();

		List<Integer> quadIndex = new ArrayList<Integer>();
		quadIndex.add(0);
		quadIndex.add(1);
		quadIndex.add(2);
		quadIndex.add(3);
		quadIndices.add(quadIndex);

		return quadIndices;
	}

	/**
	 * Angle of b as seen from a in degrees, measured from north towards east, with the longitude
	 * difference scaled by cos(latitude) of b.
	 */
	static double bearing(double aLong, double aLat, double bLong, double bLat)
	{
		double longDiff = bLong - aLong;

		return Math.toDegrees(Math.atan2(longDiff * Math.cos(Math.toRadians(bLat)), bLat - aLat));
	}

	//Performs one Newton step that moves the position towards the point with the least weighted distance to the circumferences of all circles
	private double[] refinePosition(double x, double y, List<RangeCircle> circles)
	{
		double sumError = 0;
		double sumGradX1 = 0;
		double sumGradX2 = 0;
		double sumGradY1 = 0;
		double sumGradY2 = 0;
		double h = 1;
		int weightSum = 0;

		for(RangeCircle circle : circles)
		{
			//Weight the particular circle by low RSSI, the circle will have less influence
			//The range for RSSI is -90 to 0, 0db representing max signal and -90db representing nothingness
			int weight = 1;
			// The weight is the product of one factor per beacon, e.g. -55 dB and -65 dB give 13 *
			// 6 = 78; an RSSI outside -90..0 adds a factor of 1.
			for(int i = 0; i < 2; i++)
			{
				if (circle.rssis[i] >= -90 && circle.rssis[i] <= -80)
					weight *= 1;
				else if (circle.rssis[i] > -80 && circle.rssis[i] <= -70)
					weight *= 3;
				else if (circle.rssis[i] > -70 && circle.rssis[i] <= -60)
					weight *= 6;
				else if (circle.rssis[i] > -60 && circle.rssis[i] <= -50)
					weight *= 13;
				else if (circle.rssis[i] > -50 && circle.rssis[i] <= -40)
					weight *= 32;
				else if (circle.rssis[i] > -40 && circle.rssis[i] <= -30)
					weight *= 81;
				else if (circle.rssis[i] > -30 && circle.rssis[i] <= -20)
					weight *= 190;
				else if (circle.rssis[i] > -20 && circle.rssis[i] <= -10)
					weight *= 510;
				else if (circle.rssis[i] > -10 && circle.rssis[i] <= 0)
					weight *= 980;
			}

			//For each position offset (Top, Right, Left, Bottom) calculate total error
			//Error = Distance between position and closest point on the circumference of the circles
			sumError += weight * Math.pow(circle.residual(x, y), 2);
			sumGradX1 += weight * Math.pow(circle.residual(x + h, y), 2);
			sumGradX2 += weight * Math.pow(circle.residual(x - h, y), 2);
			sumGradY1 += weight * Math.pow(circle.residual(x, y + h), 2);
			sumGradY2 += weight * Math.pow(circle.residual(x, y - h), 2);

			// Summing weights rather than counting circles turns the later division into a
			// weighted root mean square error.
			weightSum += weight;
		}
		sumError = Math.sqrt(sumError / weightSum);
		sumGradX1 = Math.sqrt(sumGradX1 / weightSum);
		sumGradX2 = Math.sqrt(sumGradX2 / weightSum);
		sumGradY1 = Math.sqrt(sumGradY1 / weightSum);
		sumGradY2 = Math.sqrt(sumGradY2 / weightSum);

		//The gradient represents the change in error over a change in position, taken forwards and backwards in each direction
		double gradientX1 = (sumGradX1 - sumError) / h;
		double gradientX2 = (sumError - sumGradX2) / h;
		double gradientY1 = (sumGradY1 - sumError) / h;
		double gradientY2 = (sumError - sumGradY2) / h;

		//Curvature = Change in Gradient over a change in position, multiplied by 30 which shortens the step
		double curvatureX = (gradientX1 - gradientX2) * 30 / h;
		double curvatureY = (gradientY1 - gradientY2) * 30 / h;

		//If the error has not reached a minimum along X nor along Y, step in both directions
		if(gradientX1 * gradientX2 > 0 && gradientY1 * gradientY2 > 0)
		{
			x = x - (gradientX1 / curvatureX);
			y = y - (gradientY1 / curvatureY);
		}
		//Else if only X has not reached a minimum, step in the X direction
		else if(gradientX1 * gradientX2 > 0 && gradientY1 * gradientY2 <= 0)
		{
			x = x - (gradientX1 / curvatureX);
		}
		//Else if only Y has not reached a minimum, step in the Y direction
		else if(gradientX1 * gradientX2 <= 0 && gradientY1 * gradientY2 > 0)
		{
			y = y - (gradientY1 / curvatureY);
		}
		// Layout: new x, new y, then forward and backward gradients in X and in Y, which the
		// caller uses as its stopping test.
		return new double[] {x, y, gradientX1, gradientX2, gradientY1, gradientY2};
	}

	//Selects Floor object with the strongest signal
	//Selects either beacon with signal above -40db, or the floor with the highest mean signal
	Floor pickStrongestZone(List<List<BeaconReading>> zoneReadings)
	{
		double highest = -Double.MAX_VALUE;
		strongSignal = false;

		if(zoneReadings.size() == 0)
			return null;
		for(int i = 0; i < zoneReadings.size(); i++)
		{
			double score = 0;
			if(zoneReadings.get(i).size() < 1)
				continue;

			// A reading above -40 dB stops the search and pins the location to that beacon
			// directly; later groups are not scored.
			if(zoneReadings.get(i).get(0).getRssi() > -40)
			{
				strongSignal = true;
				// bestIndex is kept in a field because estimateLocation reads it, so this method
				// must run first on the same list.
				bestIndex = i;
				bestZone = zoneReadings.get(i).get(0).beacon.floor;
				locationManager.longitude = zoneReadings.get(i).get(0).beacon.longitude;
				locationManager.latitude = zoneReadings.get(i).get(0).beacon.latitude;
				locationManager.locationFilter.update(System.currentTimeMillis(), locationManager.latitude, locationManager.longitude, 1.0);
				break;
			}

			for(BeaconReading s : zoneReadings.get(i))
				score += s.getRssi();
			score = score / zoneReadings.get(i).size();
			if(score > highest)
			{
				bestIndex = i;
				bestZone = zoneReadings.get(i).get(0).beacon.floor;
				highest = score;
			}
		}
		return bestZone;
	}

	//Finds intersection points of circles with each other, if two circles intersect, it finds the two points of intersection
	boolean intersectCircles(RangeCircle first, RangeCircle second)
	{
		double discriminant, slope, intercept, quadratic, linear, constant, x;

		if(first.centerY != second.centerY)            //The centres differ in Y, so the common chord lies on y = slope * x + intercept
		{
			// The two circle equations are subtracted to get the chord line, which is then put
			// back into the second circle to give a quadratic in x.
			slope = (first.centerX - second.centerX) / (second.centerY - first.centerY);
			intercept = (Math.pow(first.radius, 2) - Math.pow(second.radius, 2) + Math.pow(second.centerX, 2) - Math.pow(first.centerX, 2) + Math.pow(second.centerY, 2) - Math.pow(first.centerY, 2)) / (2.0 * (second.centerY - first.centerY));
			quadratic = Math.pow(slope, 2) + 1;
			linear = 2.0 * (intercept * slope - second.centerX - second.centerY * slope);
			constant = Math.pow(second.centerX, 2) + Math.pow(second.centerY, 2) + Math.pow(intercept, 2) - intercept * 2.0 * second.centerY - Math.pow(second.radius, 2);
			discriminant = Math.pow(linear, 2) - 4 * quadratic * constant;
			if (!(discriminant >= 0))          //If there are no intersections
				return false;
			double x1 = (-linear + Math.sqrt(discriminant)) / (2.0 * quadratic);
			double y1 = slope * x1 + intercept;
			double x2 = (-linear - Math.sqrt(discriminant)) / (2.0 * quadratic);
			double y2 = slope * x2 + intercept;
			IntersectionPoint p;
			if(discriminant > 0)
			{
				p = new IntersectionPoint(x1, y1, x2, y2, first, second);
				p.type = 2;
			}
			else
			{
				p = new IntersectionPoint(x1, y1, 0, 0, first, second);
				p.type = 1;
			}
			intersections.add(p);
			return true;
		}
		else if(first.centerY == second.centerY)            //The centres share the same Y, so the common chord is the vertical line through x
		{
			// With equal centre Y the chord is vertical, so x is solved first and then a quadratic
			// in y.
			x = (-1.0 * (Math.pow(first.centerX, 2) - Math.pow(second.centerX, 2) - Math.pow(first.radius, 2) + Math.pow(second.radius, 2))) / (-2.0 * first.centerX + 2.0 * second.centerX);
			constant = Math.pow(x, 2) + Math.pow(first.centerX, 2) - 2.0 * first.centerX * x + Math.pow(first.centerY, 2) - Math.pow(first.radius, 2);
			discriminant = Math.pow(-2.0 * first.centerY, 2) - 4 * (constant);
			if (discriminant >= 0)          //If the circles intersect
			{
				double y1 = (-1.0 * -2.0 * first.centerY + Math.sqrt(discriminant)) / 2.0;
				double y2 = (-1.0 * -2.0 * first.centerY - Math.sqrt(discriminant)) / 2.0;
				IntersectionPoint p;

				if(discriminant > 0)
				{
					p = new IntersectionPoint(x, y1, x, y2, first, second);
					p.type = 2;
				}
				else
				{
					p = new IntersectionPoint(x, y1, 0, 0, first, second);
					p.type = 1;
				}
				intersections.add(p);
				return true;
			}
		}
		return false;
	}

	//Estimates a location from the four strongest readings of the best floor by fitting a point to the circles between them
	boolean estimateLocation(List<List<BeaconReading>> zoneReadings)
	{
		double refined[];
		double sumLon = 0.0;
		double sumLat = 0.0;
		int numPoints = 0;
		boolean locationFound = false;
		double x, y;

		circles.clear();
		updateInterval = 5;
		if(zoneReadings.size() == 0)
			return false;

		//For every 4 combinations of indexes
		for(List<Integer> indexes : quadIndices)
		{
			// Requires at least four readings in the chosen group; with fewer, nothing is added
			// and no location is found.
			if(zoneReadings.get(bestIndex).size() >= indexes.size() && zoneReadings.get(bestIndex).size() >= indexes.get(3) + 1)
			{
				//Get the pixel coordinates of the readings
				double c1Long = zoneReadings.get(bestIndex).get(indexes.get(0)).pixelX;
				double c1Lat = zoneReadings.get(bestIndex).get(indexes.get(0)).pixelY;
				double c2Long = zoneReadings.get(bestIndex).get(indexes.get(1)).pixelX;
				double c2Lat = zoneReadings.get(bestIndex).get(indexes.get(1)).pixelY;
				double c3Long = zoneReadings.get(bestIndex).get(indexes.get(2)).pixelX;
				double c3Lat = zoneReadings.get(bestIndex).get(indexes.get(2)).pixelY;
				double c4Long = zoneReadings.get(bestIndex).get(indexes.get(3)).pixelX;
				double c4Lat = zoneReadings.get(bestIndex).get(indexes.get(3)).pixelY;

				double c1Rssi = zoneReadings.get(bestIndex).get(indexes.get(0)).getRssi();
				double c2Rssi = zoneReadings.get(bestIndex).get(indexes.get(1)).getRssi();
				double c3Rssi = zoneReadings.get(bestIndex).get(indexes.get(2)).getRssi();
				double c4Rssi = zoneReadings.get(bestIndex).get(indexes.get(3)).getRssi();

				//Build a circle for every pair of readings
				RangeCircle c12 = new RangeCircle(c1Long, c1Lat, c2Long, c2Lat, c1Rssi, c2Rssi);
				RangeCircle c23 = new RangeCircle(c2Long, c2Lat, c3Long, c3Lat, c2Rssi, c3Rssi);
				RangeCircle c34 = new RangeCircle(c3Long, c3Lat, c4Long, c4Lat, c3Rssi, c4Rssi);
				RangeCircle c41 = new RangeCircle(c4Long, c4Lat, c1Long, c1Lat, c4Rssi, c1Rssi);
				RangeCircle c13 = new RangeCircle(c1Long, c1Lat, c3Long, c3Lat, c1Rssi, c3Rssi);
				RangeCircle c24 = new RangeCircle(c2Long, c2Lat, c4Long, c4Lat, c2Rssi, c4Rssi);

				circles.add(c12);
				circles.add(c23);
				circles.add(c34);
				circles.add(c41);
				circles.add(c13);
				circles.add(c24);

				//Set the initial position to be the average of the points
				x = 0;
				y = 0;
				x += c1Long;
				y += c1Lat;
				x += c2Long;
				y += c2Lat;
				x += c3Long;
				y += c3Lat;
				x += c4Long;
				y += c4Lat;
				x = x / 4;
				y = y / 4;
				int i = 0;

				//Keep refining the position until the gradients change sign, become small, or 500 steps have passed
				while(true)
				{
					refined = refinePosition(x, y, circles);
					// Stops when both axes are bracketing a minimum, when all four gradients are
					// under 0.02, or after about 500 steps.
					if((refined[2] * refined[3] <= 0 && refined[4] * refined[5] <= 0) || (Math.abs(refined[2]) < 0.02 && Math.abs(refined[3]) < 0.02 && Math.abs(refined[4]) < 0.02 && Math.abs(refined[5]) < 0.02) || i > 500)
					{
						x = MercatorProjection.pixelXToLongitude(x, 22);
						y = MercatorProjection.pixelYToLatitude(y, 22);
						// Results outside valid longitude and latitude ranges are dropped rather
						// than averaged in.
						if(Math.abs(x) < 180 && Math.abs(y) < 90)
						{
							locationFound = true;
							numPoints++;
							sumLon += x;
							sumLat += y;
						}
						break;
					}
					x = refined[0];
					y = refined[1];
					i++;
				}
			}
		}

		//Without a usable point the last estimate stays as it is
		if(numPoints == 0)
			return false;
		locationManager.longitude = sumLon / numPoints;
		locationManager.latitude = sumLat / numPoints;
		if(!initialized)
		{
			smoothedLon = locationManager.longitude;
			smoothedLat = locationManager.latitude;
		}

		//When the estimate moved shortly after the last motion update, derive a heading from the previous to the new estimate
		if(smoothedLon != locationManager.longitude && smoothedLat != locationManager.latitude)
		{
			// A heading is only taken from the move when motion was seen within the last 1500 ms;
			// such updates then use interval 25 instead of 5.
			if(System.currentTimeMillis() - locationManager.motionTracker.lastMotionTime < 1500)
			{
				locationManager.headingTracker.heading = bearing(smoothedLon, smoothedLat, locationManager.longitude, locationManager.latitude);
				updateInterval = 25;
			}
			smoothedLon = locationManager.longitude;
			smoothedLat = locationManager.latitude;
		}

		//Hand the estimate to the location filter; the first estimate initializes it
		if(!initialized)
		{
			locationManager.locationFilter.initialize(locationManager.latitude, locationManager.longitude);
			initialized = true;
		}
		else
			locationManager.locationFilter.update(System.currentTimeMillis(), locationManager.latitude, locationManager.longitude, updateInterval);

		return locationFound;
	}

	//Groups the readings of known beacons by floor, each group ordered by descending calibrated signal level
	List<List<BeaconReading>> groupScanResults(List<List<ScanResult>> scans)
	{
		List<List<BeaconReading>> zoneReadings = new ArrayList<>();
		List<Beacon> beacons = new ArrayList<>();
		int beaconIndex;

		//Collect the known beacons seen in the scans, once per BSSID and SSID
		for(List<ScanResult> scan : scans)
			for(ScanResult result : scan)
			{
				long bssid = BeaconReading.parseBssid(result.BSSID);
				Beacon probe = new Beacon();
				probe.bssid = bssid;
				beaconIndex = Collections.binarySearch(locationManager.beaconStore.beacons, probe, new Beacon.BssidComparator());
				if(beaconIndex >= 0)
				{
					boolean found = false;
					// A beacon is kept once per BSSID and SSID pair even if it shows up in several
					// scans.
					for(Beacon known : beacons)
						if(known.bssid == bssid && known.ssid.equals(result.SSID))
						{
							found = true;
							break;
						}
					if(!found)
					beacons.add(locationManager.beaconStore.beacons.get(beaconIndex));
				}
			}

		//Average the signal level of each beacon over the scans
		for(Beacon known : beacons)
		{
			beaconIndex = Collections.binarySearch(locationManager.beaconStore.beacons, known, new Beacon.BssidComparator());
			double score = 0;
			int count = 0;
			for(List<ScanResult> scan : scans)
				for(ScanResult result : scan)
				{
					long bssid = BeaconReading.parseBssid(result.BSSID);
					if(known.ssid.equals(result.SSID) && known.bssid == bssid)
					{
						//Use only the first matching reading of each scan
						score += result.level;
						count++;
						break;
					}
				}
			if(count != 0)
			{
				BeaconReading reading = new BeaconReading(locationManager.beaconStore.beacons.get(beaconIndex));
				// Calibration shifts each beacon so its reference reading maps to -30 dB; e.g. a
				// level of -70 with a reference of -45 becomes -55.
				double calibration = -30 - reading.beacon.referenceRssi;
				reading.calibratedRssi = (score / count) + calibration;
				boolean noGroupYet = true;
				for(List<BeaconReading> l : zoneReadings)
				{
					if(l.size() == 0)
						continue;
					if(reading.beacon.floor.id == l.get(0).beacon.floor.id)
					{
						// DistanceComparator never returns 0, so the search always comes back
						// negative and -index - 1 is the insertion point that keeps the list
						// strongest first.
						int index = Collections.binarySearch(l, reading, new DistanceComparator());
						l.add(-index - 1, reading);
						noGroupYet = false;
						break;
					}
				}

				// No group exists for this floor yet, so a new one is started.
				if(noGroupYet)
				{
					List<BeaconReading> list = new ArrayList<>();
					list.add(reading);
					zoneReadings.add(list);
				}
			}
		}

		return zoneReadings;
	}

	//Updates WiFi readings with new values
	void updateReadings(List<ScanResult> results)
	{
		for(ScanResult result : results)
		{
			long bssid = BeaconReading.parseBssid(result.BSSID);
			//Checks if the beacon has been seen previously and is in the list - if so, updates the object
			Beacon key = new Beacon();
			key.bssid = bssid;
			key.ssid = result.SSID;
			BeaconReading probe = new BeaconReading(key);
			int index = Collections.binarySearch(readings, probe, new BeaconReading.BssidComparator());
			if(index >= 0)
			{
				// Readings here are calibrated so a beacon's reference maps to -40 dB, unlike the
				// -30 used in groupScanResults.
				double calibrated = result.level + (-40 - readings.get(index).beacon.referenceRssi);
				readings.get(index).addRssi(calibrated);
			}
			else
			{
				//If the beacon has not been seen yet, adds it when it is a known beacon
				int beaconIndex = Collections.binarySearch(locationManager.beaconStore.beacons, key, new Beacon.BssidComparator());
				if(beaconIndex >= 0)
				{
					double calibrated = result.level + (-40 - locationManager.beaconStore.beacons.get(beaconIndex).referenceRssi);
					BeaconReading reading = new BeaconReading(locationManager.beaconStore.beacons.get(beaconIndex));
					reading.addRssi(calibrated);
					readings.add(-index - 1, reading);
				}
			}
		}
	}

	class IntersectionPoint
	{
		double lon1;
		double lat1;
		double lon2;
		double lat2;
		RangeCircle circleA;
		RangeCircle circleB;
		byte type = 0;

		IntersectionPoint(double x1, double y1, double x2, double y2, RangeCircle circleA, RangeCircle circleB)
		{
			lon1 = MercatorProjection.pixelXToLongitude(x1, 22);
			lat1 = MercatorProjection.pixelYToLatitude(y1, 22);
			lon2 = MercatorProjection.pixelXToLongitude(x2, 22);
			lat2 = MercatorProjection.pixelYToLatitude(y2, 22);
			this.circleA = circleA;
			this.circleB = circleB;
		}
	}

	//Orders readings by descending calibrated signal level
	class DistanceComparator implements Comparator<BeaconReading>
	{
		@Override
		public int compare(BeaconReading o1, BeaconReading o2)
		{
			return o1.calibratedRssi > o2.calibratedRssi ? -1 : 1;
		}
	}

	//Orders readings by descending signal level
	static class ScoreDescComparator implements Comparator<BeaconReading>
	{
		@Override
		public int compare(BeaconReading o1, BeaconReading o2)
		{
			return o1.getRssi() > o2.getRssi() ? -1 : 1;
		}
	}

	//Circle of points whose distances to two beacons have the ratio given by their RSSI difference
	class RangeCircle
	{
		double[] rssis = new double[2];
		double dist;
		double rssiDiff;
		float exponent = 0.5f;
		/**
		 * The exponent of 0.5 makes the ratio 10^(rssiDiff / 5), so every 5 dB of difference is a
		 * tenfold distance ratio; e.g. rssiDiff 3 gives a ratio of about 4.
		 */
		double centerX;
		double centerY;
		double radius;
		double ratio;

		/**
		 * Builds the circle of points P where |P - beacon2| / |P - beacon1| = sqrt(ratio); the
		 * centre lies on the line through both beacons, outside the weaker one.
		 */
		RangeCircle(double x1, double y1, double x2, double y2, double rssi1, double rssi2)
		{
			rssis[0] = rssi1;
			rssis[1] = rssi2;
			rssiDiff = rssi1 - rssi2;
			dist = Math.sqrt(Math.pow(x1 - x2, 2) + Math.pow(y1 - y2, 2));
			ratio = Math.pow(10, rssiDiff / (10 * exponent));

			//Corner case for rssiDiff = 0: a ratio of 1 would divide by zero below, so a ratio just above 1
			//gives a very large circle close to the perpendicular bisector of the two beacons
			if(ratio == 1)
				ratio = 1.001;

			// Worked example: beacon1 at (0,0), beacon2 at (10,0), ratio 4 gives centre x = (10 -
			// 0) / (1 - 4) = -3.33 and radius = 2 / 3 * 10 = 6.67.
			centerX = (x2 - ratio * x1) / (1 - ratio);
			centerY = (y2 - ratio * y1) / (1 - ratio);
			// The abs keeps the radius positive whichever beacon is stronger, since 1 - ratio is
			// negative when ratio > 1.
			radius = Math.abs((Math.sqrt(ratio) / (1 - ratio)) * dist);
		}

		/**
		 * Distance from (x, y) to the nearest point on the circumference; zero on the circle
		 * itself.
		 */
		double residual(double x, double y)
		{
			return (Math.abs(Math.sqrt((x - centerX) * (x - centerX) + (y - centerY) * (y - centerY)) - radius));
		}
	}
}
