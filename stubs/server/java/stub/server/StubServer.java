// Stand-in for the app's back-end (www.appserver.example), written from the app's calls
// (ApiClient and its callers). This file: the HTTPS transport (JDK HttpsServer on the loopback
// address), starting and stopping it, and what a test reads (the SMS code a phone would get).
package stub.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.concurrent.Executors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StubServer {
    public static final String HOST = "www.appserver.example";
    private final HttpsServer server;
    private final Api api;

    private StubServer(HttpsServer server, Api api) {
        this.server = server;
        this.api = api;
    }

    /** Key store from -Dstub.keystore (default target/stub-keystore.p12), its password from
     *  -Dstub.keystore.password (default stubpass, as make-cert.sh writes it). Port 0 picks a free one. */
    public static StubServer start(int port) throws IOException, GeneralSecurityException {
        return start(port, System.getProperty("stub.keystore", "target/stub-keystore.p12"),
                System.getProperty("stub.keystore.password", "stubpass"));
    }

    public static StubServer start(int port, String keystore, String password) throws IOException, GeneralSecurityException {
        char[] pw = password.toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) { ks.load(in, pw); }
        // The JDK's own TLS, whatever provider a test framework has put first.
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        kmf.init(ks, pw);
        SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer s = HttpsServer.create(new InetSocketAddress(InetAddress.getByName(HOST), port), 0); // where the hosts file points the name
        s.setHttpsConfigurator(new HttpsConfigurator(ssl));
        int p = s.getAddress().getPort();
        Api api = new Api("https://" + HOST + (p == 443 ? "" : ":" + p));
        s.createContext("/", x -> serve(api, x));
        s.setExecutor(Executors.newCachedThreadPool(job -> { Thread t = new Thread(job, "stub-server"); t.setDaemon(true); return t; }));
        s.start();
        return new StubServer(s, api);
    }

    static void serve(Api api, HttpExchange x) throws IOException {
        try {
            URI u = x.getRequestURI();
            Api.Res r = api.handle(x.getRequestMethod(), u.getRawPath(), u.getRawQuery(),
                    new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), x.getRequestHeaders().getFirst("X-AUTH-TOKEN"));
            byte[] b = bytes(r);
            x.getResponseHeaders().set("Content-Type", r.type);
            if (r.location != null) x.getResponseHeaders().set("Location", r.location);
            x.sendResponseHeaders(r.status, b.length == 0 ? -1 : b.length);
            x.getResponseBody().write(b);
        } finally {
            x.close();
        }
    }

    static byte[] bytes(Api.Res r) {
        return r.body instanceof byte[] ? (byte[]) r.body
                : (r.body instanceof String ? (String) r.body : J.write(r.body)).getBytes(StandardCharsets.UTF_8);
    }

    public void stop() { server.stop(0); }

    public int port() { return server.getAddress().getPort(); }

    /** The server's state; lock it (synchronized (data())) while changing it from a test. */
    public Api data() { return api; }

    /** The code in the last SMS the server would have sent to tel, or null. */
    public String smsCode(String tel) {
        synchronized (api) {
            J s = api.sms.get(tel);
            return s == null ? null : s.s("code");
        }
    }

    /** One request handled in-process (e.g. the shop reader's POST /reader/touch); returns the reply body. */
    public String call(String method, String pathAndQuery, String body) {
        int q = pathAndQuery.indexOf('?');
        return new String(bytes(api.handle(method, q < 0 ? pathAndQuery : pathAndQuery.substring(0, q),
                q < 0 ? null : pathAndQuery.substring(q + 1), body, null)), StandardCharsets.UTF_8);
    }

    /** Starts on args[0] (default 443) and blocks. */
    public static void main(String[] args) throws Exception {
        StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 443);
        System.out.println("Stub back-end listening: https://" + HOST + ":" + s.port() + "/");
        Thread.currentThread().join();
    }
}
