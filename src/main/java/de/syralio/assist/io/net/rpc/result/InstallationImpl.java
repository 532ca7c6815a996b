/*
 * Reads an installation description out of a result object: a name, an origin latitude and
 * longitude, an optional camera perspective, and optional map parameters with origin, scale,
 * rotation and file URL. Everything is parsed once in the constructor. Any JSON or null failure is
 * printed and stops parsing, so fields filled up to that point are kept and the rest stay at their
 * defaults. MapParams and CameraPerspective are inner classes with chainable setters and public
 * fields.
 */
package de.syralio.assist.io.net.rpc.result;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class InstallationImpl {

    private String name;
    private double lat, lng;

    private MapParams mapParams;
    private CameraPerspective camera;

    /**
     * A null result, or one without "installation", gives an object whose name is null, whose
     * coordinates are 0.0, and whose camera and map params are null.
     */
    public InstallationImpl(JSONObject result){
        // Installation-Infos
        if ((result != null) && (result.has("installation"))) {
            try {
                JSONObject installation = result.getJSONObject("installation");
                if (installation.has("name")) {
                    setName(installation.getString("name"));
                    Log.v(getClass().getSimpleName(), "System in " + getName());
                }
                // Both lat and lng must be present before either is set, so an origin with only
                // one coordinate leaves both at 0.0.
                if (installation.has("origin") && installation.getJSONObject("origin").has("lat") && installation.getJSONObject("origin").has("lng"))
                    try {
                        setLat(installation.getJSONObject("origin").getDouble("lat"));
                        setLng(installation.getJSONObject("origin").getDouble("lng"));
                    } catch (NumberFormatException nFE) {
                        Log.v(getClass().getSimpleName(), nFE.getLocalizedMessage());
                    }
                // Unlike the origin, zoom and bearing are required once "camera" exists; a missing
                // one throws, and the camera object stays assigned with only the values set before
                // the failure.
                if (installation.has("camera")) {
                    JSONObject cam = installation.getJSONObject("camera");
                    camera = new CameraPerspective();
                    camera.setZoom(cam.getDouble("zoom"));
                    camera.setBearing(cam.getDouble("bearing"));
                    if (cam.has("origin")) {
                        JSONObject o = cam.getJSONObject("origin");
                        // The camera origin needs both coordinates; a missing one aborts all
                        // remaining parsing, including the map block.
                        camera.setOrigin(o.getDouble("lat"), o.getDouble("lng"));
                    }
                }
                if (installation.has("map")){
                    JSONObject mapParams = installation.getJSONObject("map");
                    // The field is assigned before its parts are read, so a failure inside the map
                    // block still leaves a partly filled MapParams.
                    this.mapParams = new MapParams();

                    // Map's origin
                    if (mapParams.has("origin")) {
                        JSONObject coords = mapParams.getJSONObject("origin");
                        this.mapParams.setOrigin(coords.getDouble("lat"), coords.getDouble("lng"));
                    }

                    // Scale
                    if (mapParams.has("scale")){
                        JSONObject size = mapParams.getJSONObject("scale");
                        this.mapParams.setScaleWidth(size.getDouble("width"));
                        this.mapParams.setScaleHeight(size.getDouble("height"));
                    }

                    // Rotation
                    if (mapParams.has("rotation"))
                        this.mapParams.setRotation(mapParams.getDouble("rotation"));

                    // File URL, lower-cased
                    if (mapParams.has("URL")) {
                        this.mapParams.setFileURL(mapParams.getString("URL").toLowerCase());
                    }

                }
            } catch (JSONException | NullPointerException je){
                je.printStackTrace();
            }
        }
    }

    public CameraPerspective getCameraPerspective(){
        return camera;
    }

    public double getLatitude(){
        return lat;
    }

    public double getLongitude(){
        return lng;
    }

    public MapParams getMapParams(){
        return mapParams;
    }

    public String getName(){
        return name;
    }

    public void setLat(double lat){
        this.lat = lat;
    }

    public void setLng(double lng){
        this.lng = lng;
    }

    public void setName(String name){
        this.name = name;
    }

    /**
     * Non-static inner class, so instances are created through an InstallationImpl; each setter
     * returns this for chaining.
     */
    public class MapParams{
        public double lat, lng, scaleWidth, scaleHeight, rotation;
        public String fileURL;

        public MapParams setFileURL(String fileURL){
            this.fileURL = fileURL;
            return this;
        }

        public MapParams setOrigin(double lat, double lng){
            this.lat = lat;
            this.lng = lng;
            return this;
        }

        public MapParams setRotation(double rotation){
            this.rotation = rotation;
            return this;
        }

        public MapParams setScaleWidth(double scaleWidth){
            this.scaleWidth = scaleWidth;
            return this;
        }

        public MapParams setScaleHeight(double scaleHeight){
            this.scaleHeight = scaleHeight;
            return this;
        }
    }

    /**
     * Zoom, bearing and origin stay 0.0 when left unset.
     */
    public class CameraPerspective{
        public double lat, lng, zoom, bearing;

        public CameraPerspective setBearing(double degrees){
            this.bearing = degrees;
            return this;
        }

        public CameraPerspective setOrigin(double lat, double lng){
            this.lat = lat;
            this.lng = lng;
            return this;
        }

        public CameraPerspective setZoom(double zoom){
            this.zoom = zoom;
            return this;
        }
    }
}
