package de.syralio.assist.io.net.rpc.utils;

import de.syralio.assist.io.net.rpc.result.ReceiverImpl;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Representative class for configuration template. Contains position and receiver ID data
 * jointly with pixel positions.
 */
@Deprecated
public class Template implements Comparable<Template> {

    protected String receiverID;
    protected double x;
    protected double y;
    protected double z;
    protected int px;
    protected int py;

    /**
     * receiverID stays null until it is set, so compareTo on such a template throws
     * NullPointerException.
     */
    public Template() {
    }

    public int getPx() {
        return px;
    }

    public int getPy() {
        return py;
    }

    public String getReceiverID() {
        return receiverID;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public void setPx(int px) {
        this.px = px;
    }

    public void setPy(int py) {
        this.py = py;
    }

    public void setReceiverID(String receiverID) {
        this.receiverID = receiverID;
    }

    public void setX(double x) {
        this.x = x;
    }

    public void setY(double y) {
        this.y = y;
    }

    public void setZ(double z) {
        this.z = z;
    }

    /**
     * Constructor for creating a template from a JSON file.
     *
     * @param obj contains the JSON data of the template.
     */
    public Template(JSONObject obj) throws JSONException {
        getTemplateFromJSON(obj);
    }

    /**
     * px and py stay 0; only the ID and the location's coordinates are copied from the receiver.
     */
    public Template(ReceiverImpl receiver) {
        this.receiverID = receiver.getReceiverID();
        this.x = receiver.getLocation().getX();
        this.y = receiver.getLocation().getY();
        this.z = receiver.getLocation().getZ();
    }

    /**
     * Orders by receiver ID only; coordinates and pixel positions are ignored.
     */
    @Override
    public int compareTo(Template template) {
        return getReceiverID().compareTo(template.getReceiverID());
    }

    /**
     * Obtain template data from JSON file.
     *
     * @param obj contains the JSON data of the template.
     */
    public void getTemplateFromJSON(JSONObject obj) throws JSONException {
        // All four keys are required; px and py are left untouched.
        this.receiverID = obj.getString("receiverID");
        this.x = obj.getDouble("x");
        this.y = obj.getDouble("y");
        this.z = obj.getDouble("z");
    }

    /**
     * Create the template JSON object.
     *
     * @return template data as JSON object.
     */
    public JSONObject toJSON() throws JSONException {
        // px and py are not written, so a round trip through toJSON and Template(JSONObject) loses
        // them.
        JSONObject object = new JSONObject();
        object.put("receiverID", receiverID);
        object.put("x", x);
        object.put("y", y);
        object.put("z", z);
        return object;
    }

    @Override
    public String toString() {
        return getReceiverID();
    }

}
