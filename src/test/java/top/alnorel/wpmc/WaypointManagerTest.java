/*
 * JUnit 4 tests of the waypoint client against an in-process server started afresh for each test
 * with the key "secret", so no waypoints carry over between tests. Each test makes changes through
 * WaypointManager and reads them back through listWaypoints or listDimensions. Waypoints are
 * compared field by field through their Gson JSON. The WebSocket test collects pushes and close
 * reasons in blocking queues that the client's callbacks fill. Other tests cover a wrong key, an
 * unknown identifier, an unreachable server and how the WebSocket URI is built from the base URI.
 */
package top.alnorel.wpmc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import io.javalin.Javalin;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import waypointserver.WaypointServer;

public class WaypointManagerTest {
    private Javalin server;
    private WaypointManager manager;

    @Before
    public void startServer() {
        // Port 0 lets the server take any free port; server.port() then reports the one it chose.
        server = WaypointServer.start(0, "secret");
        manager = new WaypointManager("secret", "http://localhost:" + server.port());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private static Waypoint waypoint(String name, int x, int y, int z) {
        Waypoint wp = new Waypoint();
        wp.name = name;
        wp.color = "#00ff00";
        wp.available = true;
        wp.x = x;
        wp.y = y;
        wp.z = z;
        return wp;
    }

    /**
     * Comparing the Gson output checks every serialized field at once, since Waypoint defines no
     * equals.
     */
    private static void assertSameFields(Waypoint expected, Waypoint actual) {
        assertEquals(new Gson().toJson(expected), new Gson().toJson(actual));
    }

    /**
     * Fails unless the list holds exactly one waypoint, then returns that waypoint.
     */
    private static Waypoint only(List<Waypoint> waypoints) {
        assertEquals(1, waypoints.size());
        return waypoints.get(0);
    }

    /**
     * Gives a one-line form such as "<type> -1 a@1,2,3 b", with null when the push carries no
     * waypoint.
     */
    private static String describe(WaypointMessage message) {
        return message.type + " " + message.dim + " " + message.identifier + " " + (message.waypoint == null ? null : message.waypoint.name);
    }

    @Test
    public void listDimensionsNamesTheDimensionsThatHoldWaypoints() {
        manager.createWaypoint(0, waypoint("home", 1, 64, 2));
        manager.createWaypoint(-1, waypoint("portal", 8, 70, 8));
        // The dimensions are compared as sets, so the order in which they are listed does not
        // matter.
        assertEquals(new HashSet<>(Arrays.asList("0", "-1")), new HashSet<>(manager.listDimensions()));
    }

    @Test
    public void listWaypointsGivesOnlyThatDimensionsWaypoints() {
        // A dimension with no waypoints gives an empty list rather than an error.
        assertTrue(manager.listWaypoints(3).isEmpty());
        manager.createWaypoint(3, waypoint("a", 1, 2, 3));
        manager.createWaypoint(4, waypoint("b", 4, 5, 6));
        assertEquals("a", only(manager.listWaypoints(3)).name);
    }

    @Test
    public void createWaypointStoresEveryField() {
        // The non-ASCII character in the name checks that text survives the round trip unchanged.
        Waypoint wp = waypoint("home 家", -10, 64, 25);
        assertTrue(manager.createWaypoint(0, wp));
        assertSameFields(wp, only(manager.listWaypoints(0)));
    }

    @Test
    public void deleteWaypointRemovesTheIdentifiedWaypoint() {
        manager.createWaypoint(0, waypoint("a 家", 1, 2, 3));
        manager.createWaypoint(0, waypoint("b", 1, 2, 3));
        // The delete is given a fresh object with equal fields, so the waypoint is matched by name
        // and coordinates, not by reference.
        assertTrue(manager.deleteWaypoint(0, waypoint("a 家", 1, 2, 3)));
        assertEquals("b", only(manager.listWaypoints(0)).name);
    }

    @Test
    public void patchWaypointPutsEveryFieldOfToInPlace() {
        Waypoint from = waypoint("a 家", 1, 2, 3);
        manager.createWaypoint(0, from);
        Waypoint to = waypoint("b 路", 4, 5, 6);
        to.color = "#0000ff";
        to.available = false;
        assertTrue(manager.patchWaypoint(0, from, to));
        assertSameFields(to, only(manager.listWaypoints(0)));
    }

    @Test(timeout = 20000)
    public void wsClientDecodesEachPushAndReportsTheClose() throws Exception {
        BlockingQueue<WaypointMessage> messages = new LinkedBlockingQueue<>();
        BlockingQueue<String> closes = new LinkedBlockingQueue<>();
        WaypointWSClient client = manager.newWsClient(messages::add, e -> { }, closes::add);
        assertTrue(client.connectBlocking(5, TimeUnit.SECONDS));
        Waypoint from = waypoint("a", 1, 2, 3);
        Waypoint to = waypoint("b", 4, 5, 6);
        WaypointMessage created;
        // Creates are repeated until a push arrives, because a create made before the server
        // registers the client produces no push; every retry stores another copy of the waypoint.
        do { // the server may add the client late
            manager.createWaypoint(-1, from);
        } while ((created = messages.poll(200, TimeUnit.MILLISECONDS)) == null);
        manager.patchWaypoint(-1, from, to);
        manager.deleteWaypoint(-1, to);
        assertEquals(WaypointMessage.PUSH_TYPE_CREATE + " -1 a@1,2,3 a", describe(created));
        // A patch push carries the old identifier, a@1,2,3, together with the new waypoint.
        assertEquals(WaypointMessage.PUSH_TYPE_PATCH + " -1 a@1,2,3 b", describe(messages.poll(5, TimeUnit.SECONDS)));
        // A delete push carries the removed identifier and no waypoint, which describe prints as
        // null.
        assertEquals(WaypointMessage.PUSH_TYPE_DELETE + " -1 b@4,5,6 null", describe(messages.poll(5, TimeUnit.SECONDS)));
        client.closeBlocking();
        // Closing must report some close reason within five seconds.
        assertNotNull(closes.poll(5, TimeUnit.SECONDS));
    }

    @Test
    public void aWrongAuthKeyFailsAndChangesNothing() {
        Waypoint wp = waypoint("a", 1, 2, 3);
        manager.createWaypoint(0, wp);
        // Same server, wrong key: every change must return false, and the listing made with the
        // right key must still show the original waypoint unchanged.
        WaypointManager intruder = new WaypointManager("wrong", "http://localhost:" + server.port());
        assertFalse(intruder.createWaypoint(0, waypoint("b", 1, 2, 3)));
        assertFalse(intruder.patchWaypoint(0, wp, waypoint("c", 1, 2, 3)));
        assertFalse(intruder.deleteWaypoint(0, wp));
        assertSameFields(wp, only(manager.listWaypoints(0)));
    }

    @Test
    public void deleteOrPatchOfAnUnknownWaypointFails() {
        manager.createWaypoint(0, waypoint("a", 1, 2, 3));
        // This differs only in z, so its identifier a@1,2,4 matches nothing that is stored.
        Waypoint elsewhere = waypoint("a", 1, 2, 4);
        assertFalse(manager.deleteWaypoint(0, elsewhere));
        assertFalse(manager.patchWaypoint(0, elsewhere, waypoint("b", 1, 2, 3)));
    }

    @Test
    public void withNoServerListingThrowsAndTheWsClientReportsAnError() throws Exception {
        int port;
        // Binding port 0 and closing the socket at once yields a port that is most likely unused,
        // so nothing answers on it.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        WaypointManager unreachable = new WaypointManager("secret", "http://localhost:" + port);
        // Listing against an unreachable server raises a RuntimeException rather than returning an
        // empty list.
        assertThrows(RuntimeException.class, unreachable::listDimensions);
        BlockingQueue<Exception> errors = new LinkedBlockingQueue<>();
        WaypointWSClient client = unreachable.newWsClient(m -> { }, errors::add, r -> { });
        // The failed connect returns false and must also report an exception to the error
        // callback.
        assertFalse(client.connectBlocking(5, TimeUnit.SECONDS));
        assertNotNull(errors.poll(5, TimeUnit.SECONDS));
    }

    private static String wsUri(String base) throws Exception {
        // Builds a client only to read its URI; the client never connects.
        return new WaypointManager("secret", base).newWsClient(m -> { }, e -> { }, r -> { }).getURI().toString();
    }

    @Test
    public void anHttpOrHttpsBaseGivesAWsOrWssUriEndingInWs() throws Exception {
        // http maps to ws and https to wss, and /ws is appended after any path the base already
        // has.
        assertEquals("ws://example.org/ws", wsUri("http://example.org"));
        assertEquals("wss://example.org/https/ws", wsUri("https://example.org/https"));
    }
}
