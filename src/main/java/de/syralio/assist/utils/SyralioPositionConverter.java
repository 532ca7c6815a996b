package de.syralio.assist.utils;

import android.location.Location;
import android.util.Log;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

/**
 * Converts between a local metric frame around an origin and latitude/longitude, treating the
 * earth as a sphere with the equatorial radius.
 */
public class SyralioPositionConverter {
	private double originLatitude, originLongitude, latitude, longitude, distance, latInRadians;
	private double sinCosProduct;
	private double angle;
	private boolean initialized = false;
	/**
	 * Shared by every getLatLng call; a returned array is overwritten by the next call.
	 */
	private double[] result = new double[2];
	private double scale = 1;
	private Location origin = new Location("SyralioProvider");
	private Location position = new Location("SyralioProvider");
	
	private static final double EQUATORIAL_RADIUS = 6378137;
	private static final double piHalf = Math.PI / 2;

	public SyralioPositionConverter(){
	
	}

	public SyralioPositionConverter(double originLatitude, double originLongitude){
		setOrigin(originLatitude, originLongitude);
	}

	private double[] travel(double latitude, double longitude){
		// Reads the distance and angle set by getLatLng and turns distance into an angle in place,
		// so it must run only once per getLatLng call.
		latInRadians = Math.toRadians(latitude);
		/* Angular distance */
		distance /= EQUATORIAL_RADIUS;

		sinCosProduct = Math.sin(distance) * Math.cos(latInRadians);

		// Destination point on a sphere, computed from the start point, the angular distance and
		// the bearing.
		this.latitude = Math.asin(
			Math.sin(latInRadians) * Math.cos(distance) +
			sinCosProduct * Math.cos(angle)
		);

		this.longitude = Math.toRadians(longitude) + Math.atan2(
			Math.sin(angle) * sinCosProduct,
			Math.cos(distance) - Math.sin(latInRadians) * Math.sin(this.latitude)
		);

		result[0] = Math.toDegrees(this.latitude);
		result[1] = Math.toDegrees(this.longitude);

		return result;
	}

	/**
	 * Takes position relative to the origin and calculates
	 * the Latitude and Longitude for it. Uses the most recent origin properties.
	 * 
	 * @param x				X position in Syralio frame (in Meters)
	 * @param y				Y position in Syralio frame (in Meters)
	 * @return				Value of latitude and longitude in degrees
	 */
	public double[] getLatLng(double x, double y){
		return getLatLng(
			x, y, originLatitude, originLongitude
		);
	}

	/**	Calculates the Latitude and Longitude for a given origin
	 * and position relative to this origin.
	 *
	 * @param x				X position in Syralio frame (in Meters)
	 * @param y				Y position in Syralio frame (in Meters)
	 * @param originLat		Latitude of Syralio frame source (in Degrees)
	 * @param originLng		Longitude of Syralio frame source (in Degrees)
	 * @return				Value of latitude and longitude in degrees
	 */
	public double[] getLatLng(
		double x, double y,
		double originLat, double originLng
	){

		// Thrown even when the origin is passed explicitly.
		if(!initialized){
			throw new ExceptionInInitializerError("Origin is not set");
		}

		x *= scale;
		y *= scale;

		distance = Math.sqrt(x * x + y * y);                        /* To polar coordinates */
		// Bearing clockwise from north, with y pointing north and x east: (0, 1) gives 0 and (1,
		// 0) gives pi/2.
		angle = Math.atan2(y, -x) - piHalf; /* Calculating angle */

		/* Returns value as latitude, longitude array in degrees */
		return travel(originLat, originLng);
	}

	/**
	 * Convert Lat Lng in X-Y position of Syralio frame.
	 * @param latitude   Latitude of the point to convert.
	 * @param longitude  Longitude of the point to convert.
	 * @return double[]  x,y (in meters)
	 */
	public double[] getXY(double latitude, double longitude){
		double[] result = new double[2];

		/* Relative distance and bearing between the two positions */
		origin.setAccuracy(0.001f);
		origin.setBearing(0);
		// Before setOrigin, both origin fields are 0.
		origin.setLatitude(originLatitude);
		origin.setLongitude(originLongitude);
		position.setAccuracy(0.001f);
		position.setBearing(0);
		position.setLatitude(latitude);
		position.setLongitude(longitude);

		double realDistance = origin.distanceTo(position);
		// The bearing is in degrees. result[0] gets the sine part (x, east) and result[1] the cosine
		// part (y, north).
		double bearing = origin.bearingTo(position);
		/* Cos Rads */
		double phi = realDistance * Math.cos(Math.toRadians(bearing));
		/* Sin Rads */
		double theta = realDistance * Math.sin(Math.toRadians(bearing));

		/* Round to 3 digits after the comma */
		BigDecimal a = new BigDecimal(phi).setScale(3, RoundingMode.HALF_UP);
		// Both values are rounded half up, e.g. 12.34567 becomes 12.346.
		BigDecimal b = new BigDecimal(theta).setScale(3, RoundingMode.HALF_UP);

		result[0] = b.doubleValue();
		result[1] = a.doubleValue();

		Log.v(this.getClass().getSimpleName(), "Position: " + result[0] + " " + result[1]);

		// Scale is undone after rounding and logging, so the log shows meters; getLatLng multiplies
		// by it.
		result[0] /= scale;
		result[1] /= scale;

		return result;
	}

	public List<double[]> getXYAll(List<double[]> positions){
		ArrayList<double[]> result = new ArrayList<>(positions.size());
		for (double[] position : positions) {
			result.add(getXY(position[0], position[1]));
		}
		return result;
	}

	public boolean isInitialized(){
		return initialized;
	}

	public SyralioPositionConverter setOrigin(double latitude, double longitude){
		originLatitude = latitude;
		originLongitude = longitude;

		initialized = true;

		return this;
	}

	public SyralioPositionConverter setScale(double scale){
		// e.g. 0.5 is replaced by 1.0 and an error is logged.
		if(scale < 1.0){
			Log.e(this.getClass().getSimpleName(), "ERROR, scale can not be smaller than 1.0");
			scale = 1.0;
		}

		this.scale = scale;

		return this;
	}
}
