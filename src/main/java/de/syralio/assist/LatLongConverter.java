/*
 * Computes the point reached by moving a distance on a sphere of the equatorial radius, starting
 * from a reference latitude, longitude and bearing in degrees. The reference values and the result
 * object are static. Each new converter therefore replaces the reference for every instance, and
 * destinationPoint returns the same PositionImpl on each call, overwriting its earlier values.
 */
package de.syralio.assist;

import de.syralio.assist.data.Position;
import de.syralio.assist.io.net.rpc.result.PositionImpl;

public class LatLongConverter {
    public static final double EQUATORIAL_RADIUS = 6378137.0d;
    private static double REFERENCE_LATITUDE;
    private static double REFERENCE_LONGITUDE;
    private static double REFERENCE_ROTATION;
    private static PositionImpl position;

    public LatLongConverter(double latitude, double longitude, double rotation) {
        REFERENCE_LATITUDE = latitude;
        REFERENCE_LONGITUDE = longitude;
        REFERENCE_ROTATION = rotation;
        position = new PositionImpl(0.0d, 0.0d, 0.0d);
    }

    // Point reached from the reference position after the given distance along the reference bearing.
    public Position destinationPoint(double distance) {
        double bearing = Math.toRadians(REFERENCE_ROTATION);
        // Angular distance in radians: for example, a distance of 6378137 metres gives 1 radian.
        double angularDistance = distance / EQUATORIAL_RADIUS;
        double latitude = Math.toRadians(REFERENCE_LATITUDE);
        double longitude = Math.toRadians(REFERENCE_LONGITUDE);
        double destinationLatitude = Math.asin((Math.sin(latitude) * Math.cos(angularDistance)) + ((Math.cos(latitude) * Math.sin(angularDistance)) * Math.cos(bearing)));
        double destinationLongitude = longitude + Math.atan2((Math.sin(bearing) * Math.sin(angularDistance)) * Math.cos(latitude), Math.cos(angularDistance) - (Math.sin(latitude) * Math.sin(destinationLatitude)));
        // X holds the latitude and Y the longitude, both in degrees; the longitude is not wrapped
        // back into -180..180.
        position.setX(Math.toDegrees(destinationLatitude));
        position.setY(Math.toDegrees(destinationLongitude));
        return position;
    }
}
