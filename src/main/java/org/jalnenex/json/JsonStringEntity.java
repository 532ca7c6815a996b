package org.jalnenex.json;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;

/**
 * Wrapper class around StringEntity that always reports a JSON content type.
 *
 * @see StringEntity
 */
class JsonStringEntity extends StringEntity {

    /**
     * Create a new StringEntity with JSON content type and utf-8 charset
     */
    public JsonStringEntity(JSONObject jsonObject) throws UnsupportedEncodingException {
        this(jsonObject, "UTF-8", "identity");
    }

    /**
     * Create a new StringEntity with JSON content type and custom charset
     */
    public JsonStringEntity(JSONObject jsonObject, String charset, String contentEncoding)
            throws UnsupportedEncodingException {
        super(jsonObject.toString(), charset);
        // Sets the Content-Encoding header from the given value.
        setContentEncoding(contentEncoding);
    }

    /**
     * Overwrite property content type
     *
     * @return header object <code>Content-Type</code>
     */
    @Override
    public Header getContentType() {
        // Ignores the type set by the constructor, so the header never carries a charset
        // parameter.
        return new BasicHeader("Content-Type", "application/json");
    }
}
