/*
 * Tests how RPC result objects behave when they are parsed, hashed, compared and read back from a
 * Parcel. The cases are a ping with only a status, two receivers with the same name and
 * coordinates, and the ordering of positions by distance, then time. A helper builds the positions
 * and leaves the time unset when it is given null.
 */
package de.syralio.assist.io.net.rpc;

import android.os.Parcel;

import de.syralio.assist.Configuration;
import de.syralio.assist.data.Position;
import de.syralio.assist.io.net.rpc.result.PositionImpl;
import de.syralio.assist.io.net.rpc.result.ReceiverImpl;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class RpcResultsTest {
    /**
     * Places the position at x with y and z zero, and sets a time only when one is given.
     */
    private static PositionImpl position(double x, Double time) {
        PositionImpl position = new PositionImpl(x, 0, 0);
        if (time != null) {
            position.setTime(time);
        }
        return position;
    }

    @Test
    public void statusOnlyPingWithoutStatusListenerGivesNoPing() throws Exception {
        // This PingRpc has no status listener, so a ping carrying only a status yields null.
        PingRpc ping = new PingRpc(new Configuration("http://localhost/"), 1, "cookie", RuntimeEnvironment.getApplication());
        assertNull(ping.parsePing(new JSONObject().put("status", 2)));
    }

    @Test
    public void equalReceiversAreOneInASet() throws Exception {
        JSONObject at = new JSONObject().put("x", 1).put("y", 2).put("z", 3);
        // Same name and same coordinates must give equal hashes and equals, so the set keeps one
        // receiver.
        assertEquals(1, new HashSet<>(Arrays.asList(new ReceiverImpl("r1", at), new ReceiverImpl("r1", at))).size());
    }

    @Test
    public void positionsOrderByDistanceThenTime() throws Exception {
        // two without a time are equal, both ways
        PositionImpl a = position(2, null), b = position(2, null);
        assertEquals(0, a.compareTo(b));
        assertEquals(0, b.compareTo(a));
        // lengths 0.7 apart in a chain keep their order
        List<PositionImpl> chain = Arrays.asList(position(1.4, 1.0), position(0.7, 1.0), position(0.0, 1.0));
        // List.sort(null) sorts by compareTo. 0.0 must end first and 0.7 second, and the first
        // compares as less than the third when compared directly.
        chain.sort(null);
        assertEquals(0.0, chain.get(0).getX(), 0);
        assertEquals(0.7, chain.get(1).getX(), 0);
        assertTrue(chain.get(0).compareTo(chain.get(2)) < 0);
        // at equal distances the earlier time comes first, and equal times are equal
        assertTrue(position(1, 1.2).compareTo(position(1, 1.7)) < 0);
        // The parcel is filled in the order DevicePosition.CREATOR reads it: the position's own
        // fields, then two strings, an int, a long and three doubles. setDataPosition(0) rewinds
        // before the read.
        Parcel parcel = Parcel.obtain();
        position(1, 5.0).writeToParcel(parcel, 0);
        parcel.writeString("user");
        parcel.writeString("cell");
        parcel.writeInt(1);
        parcel.writeLong(1);
        for (int i = 0; i < 3; i++) {
            parcel.writeDouble(0);
        }
        parcel.setDataPosition(0);
        Position device = DevicePosition.CREATOR.createFromParcel(parcel);
        // The device read back must compare as equal to a position at x 3 with the same time, 5.0.
        assertEquals(0, device.compareTo(position(3, 5.0)));
    }
}
