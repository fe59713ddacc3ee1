/*
 * A stand-in for the waypoint server, which cannot be had here: waypoints in memory, and a
 * WaypointMessage pushed to each client on /ws per change.
 */
package waypointserver;

import com.google.gson.Gson;
import io.javalin.Javalin;
import io.javalin.http.Context;
import io.javalin.http.ForbiddenResponse;
import io.javalin.http.NotFoundResponse;
import io.javalin.websocket.WsContext;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import top.alnorel.wpmc.Waypoint;
import top.alnorel.wpmc.WaypointMessage;

/**
 * Javalin routes feed synchronized handlers that read and change the per-dimension lists. Reads
 * need no key, while create, delete and patch first compare the Waypoint-Auth header with the
 * start key and answer 403 on mismatch. Delete and patch find their target by the
 * Waypoint-Identifier header, re-decoded as UTF-8, and answer 404 if none matches. Delete drops a
 * dimension once its list empties, and each change goes as JSON to open sockets.
 */
public class WaypointServer {
    private final Gson gson = new Gson();
    private final Map<String, List<Waypoint>> dimensions = new LinkedHashMap<>();
    private final Set<WsContext> clients = ConcurrentHashMap.newKeySet();
    private final String key;

    private WaypointServer(String key) {
        this.key = key;
    }

    public static void main(String[] args) {
        start(Integer.parseInt(args[0]), args[1]);
    }

    public static Javalin start(int port, String key) {
        WaypointServer server = new WaypointServer(key);
        Javalin app = Javalin.create();
        app.ws("/ws", ws -> {
            ws.onConnect(server.clients::add);
            ws.onClose(server.clients::remove);
        });
        app.get("/dimension", server::listDimensions);
        app.get("/dimension/{dim}", server::listWaypoints);
        app.post("/dimension/{dim}", server::create);
        app.delete("/dimension/{dim}", server::delete);
        app.patch("/dimension/{dim}", server::patch);
        return app.start(port);
    }

    private synchronized void listDimensions(Context ctx) {
        ctx.result(gson.toJson(dimensions.keySet()));
    }

    private synchronized void listWaypoints(Context ctx) {
        ctx.result(gson.toJson(waypoints(ctx)));
    }

    private synchronized void create(Context ctx) {
        authorize(ctx);
        Waypoint wp = fromForm(ctx);
        dimensions.computeIfAbsent(ctx.pathParam("dim"), dim -> new ArrayList<>()).add(wp);
        push(WaypointMessage.PUSH_TYPE_CREATE, ctx, wp.identifier(), wp);
    }

    private synchronized void delete(Context ctx) {
        authorize(ctx);
        List<Waypoint> waypoints = waypoints(ctx);
        Waypoint old = waypoints.remove(find(ctx, waypoints));
        if (waypoints.isEmpty()) {
            dimensions.remove(ctx.pathParam("dim"));
        }
        push(WaypointMessage.PUSH_TYPE_DELETE, ctx, old.identifier(), null);
    }

    private synchronized void patch(Context ctx) {
        authorize(ctx);
        List<Waypoint> waypoints = waypoints(ctx);
        int index = find(ctx, waypoints);
        Waypoint wp = fromForm(ctx);
        Waypoint old = waypoints.set(index, wp);
        push(WaypointMessage.PUSH_TYPE_PATCH, ctx, old.identifier(), wp);
    }

    private void authorize(Context ctx) {
        if (!key.equals(ctx.header("Waypoint-Auth"))) {
            throw new ForbiddenResponse();
        }
    }

    private List<Waypoint> waypoints(Context ctx) {
        return dimensions.getOrDefault(ctx.pathParam("dim"), new ArrayList<>());
    }

    private static int find(Context ctx, List<Waypoint> waypoints) {
        String identifier = new String(ctx.header("Waypoint-Identifier").getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
        for (int i = 0; i < waypoints.size(); i++) {
            if (waypoints.get(i).identifier().equals(identifier)) {
                return i;
            }
        }
        throw new NotFoundResponse();
    }

    private static Waypoint fromForm(Context ctx) {
        Waypoint wp = new Waypoint();
        wp.name = ctx.formParam("name");
        wp.color = ctx.formParam("color");
        wp.available = Boolean.parseBoolean(ctx.formParam("available"));
        wp.x = Integer.parseInt(ctx.formParam("x"));
        wp.y = Integer.parseInt(ctx.formParam("y"));
        wp.z = Integer.parseInt(ctx.formParam("z"));
        return wp;
    }

    private void push(int type, Context ctx, String identifier, Waypoint wp) {
        WaypointMessage message = new WaypointMessage();
        message.type = type;
        message.dim = ctx.pathParam("dim");
        message.identifier = identifier;
        message.waypoint = wp;
        String json = gson.toJson(message);
        for (WsContext client : clients) {
            if (client.session.isOpen()) {
                client.send(json);
            }
        }
    }
}
