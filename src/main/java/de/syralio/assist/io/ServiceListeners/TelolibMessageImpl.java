/*
 * Mutable TelolibMessage whose setters return the same instance so calls can be chained. Until
 * they are set, the text is empty, the type UNDEFINED, the code -1 and the JSON payload null.
 * toString joins all four with spaces.
 */
package de.syralio.assist.io.ServiceListeners;

import org.json.JSONObject;

public class TelolibMessageImpl implements TelolibMessage {

	private String msg = "";
	private MessageType messageType = MessageType.UNDEFINED;
	private int code = -1;

	private JSONObject jsonObject = null;

	@Override
	public JSONObject getJSONObject() {
		return this.jsonObject;
	}

	@Override
	public String getMessage() {
		return this.msg;
	}

	@Override
	public int getMessageCode() {
		return this.code;
	}

	@Override
	public MessageType getMessageType() {
		return this.messageType;
	}

	/**
	 * Sets type and code together, but returns the interface type, so a chain that goes on to
	 * setMessage or setCode needs a cast.
	 */
	public TelolibMessage set(MessageType type, int code) {
		this.messageType = type;
		this.code = code;

		return this;
	}

	/**
	 * builder method code
	 */
	public TelolibMessageImpl setCode(int code) {
		this.code = code;
		return this;
	}

	/**
	 * builder method msg
	 */
	public TelolibMessageImpl setMessage(String msg) {
		this.msg = msg;
		return this;
	}

	/**
	 * Despite the shared name, this overload stores only the JSON payload and leaves the text
	 * unchanged.
	 */
	public TelolibMessageImpl setMessage(JSONObject jsonObject) {
		this.jsonObject = jsonObject;
		return this;
	}

	/**
	 * builder method type
	 */
	public TelolibMessageImpl setType(MessageType type) {
		this.messageType = type;
		return this;
	}

	@Override
	public String toString() {
		return "" + code + " " + messageType + " " + msg + " " + (jsonObject==null?"":jsonObject.toString());
	}
}
