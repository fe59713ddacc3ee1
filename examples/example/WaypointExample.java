/*
 * An example of the library. Arguments: baseUri authKey.
 */
package example;

import java.util.List;
import top.alnorel.wpmc.Waypoint;
import top.alnorel.wpmc.WaypointManager;
import top.alnorel.wpmc.WaypointWSClient;

public class WaypointExample {
    public static void main(String[] args) throws Exception {
        // The manager takes the auth key first and the base URI second, so the two command-line
        // arguments are passed in the reverse of their order on the command line.
        WaypointManager manager = new WaypointManager(args[1], args[0]);
        // The three callbacks print each push, each error and the close reason; m.waypoint is
        // null-checked because a delete push carries no waypoint.
        WaypointWSClient client = manager.newWsClient(
                m -> System.out.println("push: type " + m.type + ", dimension " + m.dim + ", " + m.identifier
                        + ", waypoint " + (m.waypoint == null ? null : m.waypoint.name)),
                e -> System.out.println("error: " + e),
                reason -> System.out.println("closed: " + reason));
        client.connectBlocking();
        Waypoint home = waypoint("home", 10, 64, -5);
        Waypoint portal = waypoint("portal", 2, 70, 3);
        System.out.println("create home: " + manager.createWaypoint(0, home));
        System.out.println("create portal: " + manager.createWaypoint(-1, portal));
        List<String> dimensions = manager.listDimensions();
        System.out.println("dimensions: " + dimensions);
        for (String dim : dimensions) {
            // Dimensions come back as strings such as "0" and "-1", so each is parsed to the int
            // that listWaypoints takes; a non-numeric name would throw NumberFormatException here.
            for (Waypoint wp : manager.listWaypoints(Integer.parseInt(dim))) {
                System.out.println("dimension " + dim + ": " + wp.identifier());
            }
        }
        // The old waypoint picks the stored one by name and coordinates, home@10,64,-5, so it must
        // still match what was created.
        System.out.println("patch home: " + manager.patchWaypoint(0, home, waypoint("base", 10, 64, -5)));
        System.out.println("delete portal: " + manager.deleteWaypoint(-1, portal));
        // The pause gives the pushes for the changes above time to reach the client before it is
        // closed.
        Thread.sleep(1000);
        client.closeBlocking();
    }

    private static Waypoint waypoint(String name, int x, int y, int z) {
        Waypoint wp = new Waypoint();
        wp.name = name;
        wp.color = "#ff8800";
        wp.available = true;
        wp.x = x;
        wp.y = y;
        wp.z = z;
        return wp;
    }
}
