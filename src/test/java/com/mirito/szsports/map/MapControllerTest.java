/*
 * Checks MapController's marker and camera by reading its private fields, since the MapView
 * renders nothing. The controller is one shared instance, so bind releases it, resets rotation and
 * binds a fresh MapView before each test. The three points are 0.001 degree apart, so a test can
 * move along a parallel and then due north.
 */
package com.mirito.szsports.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.model.LatLng;
import com.baidu.trace.model.SortType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

/** The map draws nothing, so the test reads the controller's marker and camera. */
@RunWith(RobolectricTestRunner.class)
public class MapControllerTest {

    /**
     * getInstance gives both tests the same object, which is why bind resets it.
     */
    private final MapController map = MapController.getInstance();
    private final LatLng start = new LatLng(31.300, 120.600);
    private final LatLng east = new LatLng(31.300, 120.601);
    private final LatLng northOfEast = new LatLng(31.301, 120.601);

    @Before
    public void bind() {
        map.release();
        // Reset by hand along with release, so each test starts from the same heading value.
        map.rotation = -1;
        map.bindMapView(new MapView(RuntimeEnvironment.getApplication()));
    }

    private Marker marker() {
        return ReflectionHelpers.getField(map, "currentMarker");
    }

    private static void assertAt(LatLng expected, LatLng actual) {
        // 1e-9 degree allows only floating-point error, far below the 0.001 spacing of the points.
        assertEquals(expected.latitude, actual.latitude, 1e-9);
        assertEquals(expected.longitude, actual.longitude, 1e-9);
    }

    @Test
    public void theMarkerFollowsEachFixAlongAParallelAndTurnsFromTheLastOne() throws Exception {
        map.moveMarker(start);
        map.moveMarker(start);
        // The move along the parallel runs on a daemon thread joined for at most 5 s, so a move
        // that never ends fails the assertion and does not hang the run.
        Thread move = new Thread(() -> map.moveMarker(east));
        move.setDaemon(true);
        move.start();
        move.join(5000);
        assertFalse("a move along a parallel ends", move.isAlive());
        assertAt(east, marker().getPosition());
        map.moveMarker(northOfEast);
        assertAt(northOfEast, marker().getPosition());
        // From east to northOfEast only latitude grows, so the heading is due north, 0 degrees.
        assertEquals("heading north from the previous fix", 0, marker().getRotate(), 0);
    }

    @Test
    public void aNewestFirstTraceMarksAndShowsItsFirstPoint() {
        // With SortType.desc the list starts at the newest point, northOfEast, and both the marker
        // and the camera target must go there.
        map.drawTrace(Arrays.asList(northOfEast, east, start), SortType.desc, northOfEast, false);
        assertAt(northOfEast, marker().getPosition());
        assertEquals(0, marker().getRotate(), 0);
        assertAt(northOfEast, ((MapStatus) ReflectionHelpers.getField(map, "mapStatus")).target);
    }
}
