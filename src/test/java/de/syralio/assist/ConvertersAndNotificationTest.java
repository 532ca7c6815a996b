/*
 * Checks the geographic helpers and the service notification under Robolectric. It moves a point
 * along a bearing and turns local x/y coordinates into latitude and longitude and back, including
 * with a scale and with no origin set. It also checks how long the running-service notification
 * lives.
 */
package de.syralio.assist;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import de.syralio.assist.data.Position;
import de.syralio.assist.io.utils.TelolibNotifications;
import de.syralio.assist.utils.SyralioPositionConverter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ConvertersAndNotificationTest {
    @Test
    public void destinationPointFollowsTheBearing() {
        // 111319.49 m counts as one degree here. Bearing 0 from 48° N moves only the latitude, to
        // 49°, and the returned Position holds latitude in x and longitude in y.
        Position north = new LatLongConverter(48.0, 7.8, 0).destinationPoint(111319.49);
        assertEquals(49.0, north.getX(), 1e-6);
        assertEquals(7.8, north.getY(), 1e-9);
        // Bearing 90 on the equator moves only the longitude, and two such distances add 2°.
        Position east = new LatLongConverter(0, 10, 90).destinationPoint(2 * 111319.49);
        assertEquals(0, east.getX(), 1e-9);
        assertEquals(12.0, east.getY(), 1e-6);
    }

    @Test
    public void positionsGoToLatitudeLongitudeAndBack() {
        SyralioPositionConverter converter = new SyralioPositionConverter(48.0, 7.8);
        double[] northEast = converter.getLatLng(30, 40);
        assertTrue(northEast[0] > 48.0 && northEast[1] > 7.8);
        // back as x (east) then y (north)
        double[] back = converter.getXY(northEast[0], northEast[1]);
        assertEquals(30, back[0], 0.2);
        assertEquals(40, back[1], 0.2);
        double[] north = converter.getLatLng(0, 100);
        back = converter.getXYAll(java.util.Collections.singletonList(north)).get(0);
        assertEquals(0, back[0], 0.2);
        assertEquals(100, back[1], 0.2);
        // setScale returns the converter and keeps the scale for later calls. At scale 2, (15, 20)
        // lands on the same latitude as (30, 40) did at scale 1, and the getXY that follows reads
        // in that scaled frame.
        double[] scaled = converter.setScale(2).getLatLng(15, 20);
        assertEquals(northEast[0], scaled[0], 1e-12);
        // and back in the scaled frame
        back = converter.getXY(scaled[0], scaled[1]);
        assertEquals(15, back[0], 0.1);
        assertEquals(20, back[1], 0.1);
        try {
            // Without an origin, the converter refuses with ExceptionInInitializerError and this
            // exact message.
            new SyralioPositionConverter().getLatLng(1, 1);
            throw new AssertionError("an unset origin must be refused");
        } catch (ExceptionInInitializerError refused) {
            assertEquals("Origin is not set", refused.getMessage());
        }
    }

    @Test
    public void serviceNotificationOpensTheClientAndEndsWithIt() {
        Application application = RuntimeEnvironment.getApplication();
        NotificationManager manager = (NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE);
        // Constructing it with true posts the notification at once, with this title and a content
        // intent that opens the given activity class.
        TelolibNotifications notifications = new TelolibNotifications(Activity.class, application, true);
        Notification shown = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("ASSIST locating service running", shadowOf(shown).getContentTitle().toString());
        assertEquals(Activity.class.getName(), shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
        notifications.updateIcon(de.syralio.assist.R.drawable.notification_icon);
        // updateIcon replaces the notification rather than adding a second one.
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
        // Destroying an activity removes every notification.
        Robolectric.buildActivity(Activity.class).setup().destroy();
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
    }
}
