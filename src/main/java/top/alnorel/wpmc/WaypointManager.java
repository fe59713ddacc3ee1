/*
 * Talks to a waypoint server over HTTP. Every method builds its URL by adding a slash to baseUri
 * if it is missing, then a fixed suffix such as dimension/3. Reads use a plain URLConnection with
 * Gson and rethrow any failure as a RuntimeException. Writes share one Apache HttpClient, send
 * authKey in a Waypoint-Auth header and count only status 200 as success. newWsClient opens the
 * push channel on the same base.
 */
package top.alnorel.wpmc;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpPatch;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.HttpClientUtils;
import org.apache.http.config.ConnectionConfig;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;

public class WaypointManager {
    /**
     * Sent verbatim as the Waypoint-Auth header on create, delete and patch; the two list methods
     * send no auth.
     */
    private final String authKey;
    private final String baseUri;
    private final Gson gson = new Gson();
    /**
     * One client is reused for every POST, DELETE and PATCH, so each response must be closed to
     * free its connection.
     */
    private final HttpClient client = HttpClients.custom().setDefaultConnectionConfig(ConnectionConfig.custom().setCharset(StandardCharsets.UTF_8).build()).build();

    public WaypointManager(String authKey, String baseUri) {
        this.authKey = authKey;
        this.baseUri = baseUri;
    }

    public WaypointWSClient newWsClient(Consumer<WaypointMessage> onMessage, Consumer<Exception> onError, Consumer<String> onClose) throws URISyntaxException {
        String path = baseUri;
        if(!path.endsWith("/")) {
            path += "/";
        }
        URI uri = new URI(path + "ws");
        if(uri.getScheme().startsWith("http")) {
            uri = new URI(path.replaceFirst("http", "ws") + "ws");
        }
        return new WaypointWSClient(uri, onMessage, onError, onClose);
    }

    public List<String> listDimensions() {
        try {
            String path = this.baseUri;
            if (!path.endsWith("/")) {
                path += "/";
            }
            URL url = new URL(path + "dimension");
            URLConnection connection = url.openConnection();
            // Only connecting is limited to five seconds; no read timeout is set here.
            connection.setConnectTimeout(5000);
            // An error status (400 or above) makes getInputStream throw, which surfaces as the
            // RuntimeException below.
            byte[] data = Utils.readAllBytes(connection.getInputStream());
            String body = new String(data, StandardCharsets.UTF_8);
            return gson.fromJson(body, new TypeToken<List<String>>() {
            }.getType());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public List<Waypoint> listWaypoints(int dim) {
        try {
            String path = this.baseUri;
            if (!path.endsWith("/")) {
                path += "/";
            }
            URL url = new URL(path + "dimension/" + dim);
            URLConnection connection = url.openConnection();
            connection.setConnectTimeout(5000);
            byte[] data = Utils.readAllBytes(connection.getInputStream());
            String body = new String(data, StandardCharsets.UTF_8);
            // Without the TypeToken's captured generic type, Gson would fill the list with maps
            // instead of Waypoint objects.
            return gson.fromJson(body, new TypeToken<List<Waypoint>>() {
            }.getType());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public boolean createWaypoint(int dim, Waypoint wp) {
        String path = this.baseUri;
        if (!path.endsWith("/")) {
            path += "/";
        }
        HttpPost postMethod = new HttpPost(path + "dimension/" + dim);
        List<NameValuePair> params = new ArrayList<>();
        // Sent as a UTF-8 url-encoded form, e.g.
        // name=Home&color=...&available=true&x=10&y=64&z=-20; available is spelled out as true or
        // false.
        params.add(new BasicNameValuePair("name", wp.name));
        params.add(new BasicNameValuePair("color", wp.color));
        params.add(new BasicNameValuePair("available", wp.available ? "true" : "false"));
        params.add(new BasicNameValuePair("x", Integer.toString(wp.x)));
        params.add(new BasicNameValuePair("y", Integer.toString(wp.y)));
        params.add(new BasicNameValuePair("z", Integer.toString(wp.z)));
        postMethod.addHeader("Waypoint-Auth", authKey);
        try {
            postMethod.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
            HttpResponse response = client.execute(postMethod);
            int code = response.getStatusLine().getStatusCode();
            // The status is read before closing, so the pooled connection is released whether or
            // not the call succeeded.
            HttpClientUtils.closeQuietly(response);
            return code == 200;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    public boolean deleteWaypoint(int dim, Waypoint wp) {
        String path = this.baseUri;
        if (!path.endsWith("/")) {
            path += "/";
        }
        HttpDelete deleteMethod = new HttpDelete(path + "dimension/" + dim);
        deleteMethod.addHeader("Waypoint-Auth", authKey);
        // The waypoint to remove is named only by this header, taken from wp.identifier(); no body
        // is sent.
        deleteMethod.addHeader("Waypoint-Identifier", wp.identifier());
        try {
            HttpResponse response = client.execute(deleteMethod);
            int code = response.getStatusLine().getStatusCode();
            HttpClientUtils.closeQuietly(response);
            return code == 200;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    public boolean patchWaypoint(int dim, Waypoint from, Waypoint to) {
        String path = this.baseUri;
        if (!path.endsWith("/")) {
            path += "/";
        }
        HttpPatch patchMethod = new HttpPatch(path + "dimension/" + dim);
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("name", to.name));
        params.add(new BasicNameValuePair("color", to.color));
        params.add(new BasicNameValuePair("available", to.available ? "true" : "false"));
        params.add(new BasicNameValuePair("x", Integer.toString(to.x)));
        params.add(new BasicNameValuePair("y", Integer.toString(to.y)));
        params.add(new BasicNameValuePair("z", Integer.toString(to.z)));
        patchMethod.addHeader("Waypoint-Auth", authKey);
        // from selects the stored waypoint by its identifier, while the form carries every field
        // of to, so the server receives the full new state rather than a diff.
        patchMethod.addHeader("Waypoint-Identifier", from.identifier());
        try {
            patchMethod.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
            HttpResponse response = client.execute(patchMethod);
            int code = response.getStatusLine().getStatusCode();
            HttpClientUtils.closeQuietly(response);
            return code == 200;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }
}
