/*
 * Stand-in for the JSON-RPC client library's protocol versions (see org.a.a.b).
 */
package org.a.a.e;

public enum a {
    VERSION_2("2.0");

    public final String text;

    a(String text) {
        this.text = text;
    }
}
