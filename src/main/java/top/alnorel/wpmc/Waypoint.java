/*
 * A plain mutable waypoint whose identifier joins name and coordinates, e.g. home@10,64,-5.
 */
package top.alnorel.wpmc;

public class Waypoint {
    public String name;
    public String color;
    public boolean available;
    public int x;
    public int y;
    public int z;

    /**
     * Names this waypoint to the server.
     */
    public String identifier() {
        return name + "@" + x + "," + y + "," + z;
    }
}
