package top.alnorel.wpmc;

/**
 * A waypoint, as the server's JSON gives it.
 */
public class Waypoint {
    public String name;
    public String color;
    public boolean available;
    public int x;
    public int y;
    public int z;

    /**
     * The string that names this waypoint to the server, made from its name and position.
     */
    public String identifier() {
        return name + "@" + x + "," + y + "," + z;
    }
}
