package cloud.tellevel.race.net;

import okhttp3.OkHttpClient;
import okhttp3.WebSocket;

/** Builds a RaceClient whose real OkHttp socket a test can cancel to cut its own connection. */
public final class SocketTap {
    private final OkHttpClient http = new OkHttpClient();
    public WebSocket last;

    public RaceClient client(String url, RaceClient.Listener l) {
        return new RaceClient(url, l, true, (rq, wl) -> last = http.newWebSocket(rq, wl));
    }
}
