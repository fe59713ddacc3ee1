/*
 * Connects to the server's websocket and hands each event to callbacks given at construction.
 * Every text frame is parsed from JSON into a WaypointMessage and passed to onMessage, a close
 * reports only its reason string, and errors pass the exception through unchanged.
 */
package top.alnorel.wpmc;

import com.google.gson.Gson;

import java.net.URI;
import java.util.function.Consumer;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

public class WaypointWSClient extends WebSocketClient {
    private final Consumer<WaypointMessage> onMessage;
    private final Consumer<Exception> onError;
    private final Consumer<String> onClose;
    private final Gson gson = new Gson();

    WaypointWSClient(URI serverUri, Consumer<WaypointMessage> onMessage, Consumer<Exception> onError, Consumer<String> onClose) {
        super(serverUri);
        this.onMessage = onMessage;
        this.onError = onError;
        this.onClose = onClose;
    }

    @Override
    public void onOpen(ServerHandshake handShake) {}

    @Override
    public void onMessage(String message) {
        // Malformed JSON makes Gson throw here, so onMessage is not called for that frame.
        WaypointMessage msg = gson.fromJson(message, WaypointMessage.class);
        onMessage.accept(msg);
    }

    @Override
    public void onClose(int code, String reason, boolean remote) {
        this.onClose.accept(reason);
    }

    @Override
    public void onError(Exception ex) {
        this.onError.accept(ex);
    }
}
