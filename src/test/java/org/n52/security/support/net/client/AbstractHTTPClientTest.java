/*
 * Behaviour tests that each client implementation inherits, run against a local server started
 * once for the class. The server records method, URI, headers and body of every request in static
 * fields and overwrites them on each one, so every assertion on them checks only the latest
 * request, and tests must not send requests in parallel. testHttps and requestThroughProxy start
 * their own extra servers with the same handler and stop them in finally blocks.
 */
package org.n52.security.support.net.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.security.KeyStore;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.n52.security.support.net.client.adapter.AbstractHTTPClientFactory;
import org.n52.security.support.net.client.adapter.ConnectionParameter;
import org.n52.security.support.net.client.content.ContentProviderRegistry;
import org.n52.security.support.net.client.ssl.SSLContextFactory;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * What a client does, run against a local server through the factory a subclass supplies. The
 * server answers every path with BODY in ISO-8859-1 and records the last request; "/missing" gives
 * 404, "/redirect" 302 to "/echo", "/slow" waits 2 s, "/gzip" sends the body gzipped.
 */
public abstract class AbstractHTTPClientTest {

    /**
     * "ü" and "ß" are non-ASCII, so the body shows whether the client decodes it with the charset
     * the server names.
     */
    private static final String BODY = "Grüße";

    private static HttpServer s_server;

    private static String s_endpoint;

    /**
     * Volatile because the handler writes these on server pool threads while tests read them on
     * the JUnit thread.
     */
    private static volatile String s_method, s_uri, s_body;

    private static volatile Headers s_header;

    /**
     * Supplies the implementation under test; tests that change factory settings do so on the
     * instance this call returns.
     */
    protected abstract AbstractHTTPClientFactory createFactory();

    @BeforeClass
    public static void startServer() throws IOException {
        // Port 0 lets the system choose a free port, so the endpoint is built from the port
        // actually bound.
        s_server = start(HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0));
        s_endpoint = "http://127.0.0.1:" + s_server.getAddress().getPort();
    }

    @AfterClass
    public static void stopServer() {
        s_server.stop(0);
    }

    @Test
    public void testGet() {
        // The expected URI keeps the existing a=1, then adds p before q because KvPCollection
        // orders names, and form-encodes "a b&c" to "a+b%26c".
        HTTPResponse<String> response = createFactory().create(s_endpoint + "/echo?a=1").get()
                .parameter("q", "a b&c").parameter("p", "2").header("X-Test", "yes").prepare(String.class).start();
        assertEquals(200, response.getStatus().getCode());
        assertEquals(BODY, response.getContent());
        assertEquals("GET", s_method);
        assertEquals("/echo?a=1&p=2&q=a+b%26c", s_uri);
        assertEquals("yes", s_header.getFirst("X-Test"));
    }

    @Test
    public void testMethods() {
        HTTPClient client = createFactory().create(s_endpoint);
        // A HEAD response has no body, so only the status is checked.
        assertEquals(200, client.head("echo").prepare(String.class).start().getStatus().getCode());
        assertEquals("HEAD", s_method);
        client.options("echo").prepare(String.class).start();
        assertEquals("OPTIONS", s_method);
        client.delete("echo").prepare(String.class).start();
        assertEquals("DELETE", s_method);
        // The segments "a" and "b" join under the endpoint with single slashes, giving "/a/b".
        client.get("a", "b").prepare(String.class).start();
        assertEquals("/a/b", s_uri);
    }

    @Test
    public void testPostAndPut() {
        HTTPClient client = createFactory().create(s_endpoint);
        // Runs each case with chunking off and on; Transfer-Encoding must be "chunked" only when
        // chunking is allowed.
        for (boolean chunking : new boolean[] { false, true }) {
            client.post("echo").content("post ä").prepare(String.class).allowChunking(chunking).start();
            assertEquals("POST", s_method);
            // The handler decodes request bodies as UTF-8, so this match shows that the added
            // default charset was used for writing.
            assertEquals("post ä", s_body);
            assertEquals("text/plain;charset=UTF-8", s_header.getFirst("Content-Type"));
            assertEquals(chunking ? "chunked" : null, s_header.getFirst("Transfer-Encoding"));
            client.put("echo").content("put ä").prepare(String.class).allowChunking(chunking).start();
            assertEquals("PUT", s_method);
            assertEquals("put ä", s_body);
            assertEquals("text/plain;charset=UTF-8", s_header.getFirst("Content-Type"));
        }
    }

    @Test
    public void testStartAsync() throws Exception {
        HTTPPreparedRequest<String> request = createFactory().create(s_endpoint).get("echo").prepare(String.class);
        // The 10-second bound makes a stuck future fail the test instead of hanging it.
        assertEquals(BODY, request.startAsync().get(10, TimeUnit.SECONDS).getContent());
    }

    @Test
    public void testErrorResponses() throws IOException {
        HTTPClient client = createFactory().create(s_endpoint);
        HTTPResponse<String> response = client.get("missing").prepare(String.class).start();
        assertTrue(response.isError());
        assertEquals(404, response.getStatus().getCode());
        // For an error status with a body, the body is kept in an HTTPException instead of in the
        // content.
        assertEquals(BODY, ((HTTPException)response.getError()).getContent());

        response = client.head("missing").prepare(String.class).start();
        assertTrue(response.isError());
        assertEquals(404, response.getStatus().getCode());
        // A HEAD 404 has no body, so no error object is set; isError still holds because of the
        // status.
        assertNull(response.getError());

        // Binding a socket and closing it again gives a port that most likely has no listener, so
        // the connection fails and the response gets REQUEST_FAILED with an error.
        ServerSocket socket = new ServerSocket(0, 1, s_server.getAddress().getAddress());
        socket.close();
        response = createFactory().create("http://127.0.0.1:" + socket.getLocalPort()).get().prepare(String.class).start();
        assertSame(HTTPCode.REQUEST_FAILED, response.getStatus());
        assertNotNull(response.getError());
    }

    @Test
    public void testConnectionSettings() {
        AbstractHTTPClientFactory factory = createFactory();
        HTTPClient client = factory.create(s_endpoint);
        // Redirects are followed by default, so "/redirect" ends at "/echo" and returns BODY.
        assertEquals(BODY, client.get("redirect").prepare(String.class).start().getContent());
        // With content encoding on, the gzipped body arrives decoded and the Content-Encoding
        // header is removed.
        HTTPResponse<String> response = client.get("gzip").prepare(String.class).useContentEncoding(true).start();
        assertEquals(BODY, response.getContent());
        assertNull(response.getHeader().get("Content-Encoding"));
        assertEquals(302, client.get("redirect").prepare(String.class).followRedirects(false).start().getStatus().getCode());

        // factory settings survive client defaults, client values that differ win
        ConnectionParameter factoryParameter = new ConnectionParameter();
        factoryParameter.setFollowRedirects(false);
        factoryParameter.setReadTimeoutInSec(60);
        factory.setConnectionParameter(factoryParameter);
        HTTPConnectionParameter clientParameter = new HTTPConnectionParameter();
        clientParameter.setReadTimeoutInSec(1);
        client = factory.create(s_endpoint, clientParameter);
        // The client parameter leaves followRedirects at its default of true, yet 302 comes back,
        // so the factory's false is kept.
        assertEquals(302, client.get("redirect").prepare(String.class).start().getStatus().getCode());
        // The client's 1-second read timeout replaces the factory's 60, so the 2-second "/slow"
        // response fails.
        assertSame(HTTPCode.REQUEST_FAILED, client.get("slow").prepare(String.class).start().getStatus());
    }

    @Test
    public void testHttps() throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        // The same password opens the test keystore and its private key.
        keyStore.load(getClass().getResourceAsStream("/localhost.p12"), password);
        KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagerFactory.init(keyStore, password);
        SSLContext serverContext = SSLContext.getInstance("TLS");
        serverContext.init(keyManagerFactory.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(serverContext));
        start(server);
        try {
            // the certificate is made for localhost, so the verifier decides on 127.0.0.1
            String url = "https://127.0.0.1:" + server.getAddress().getPort() + "/echo";
            HostnameVerifier accept = (host, session) -> true;
            HTTPResponse<String> response = createFactory().create(url).get().prepare(String.class)
                    .sslContext(new SSLContextFactory().createTrustAnyServerSSLContext()).sslHostnameVerifier(accept).start();
            assertEquals(200, response.getStatus().getCode());
            assertEquals(BODY, response.getContent());
            // With no SSL settings the handshake is expected to fail, and the failure is returned
            // as an error response instead of being thrown.
            assertTrue(createFactory().create(url).get().prepare(String.class).start().isError());
            HostnameVerifier refuse = (host, session) -> false;
            // Trusting every certificate is not enough when the verifier refuses the host.
            assertTrue(createFactory().create(url).get().prepare(String.class)
                    .sslContext(new SSLContextFactory().createTrustAnyServerSSLContext()).sslHostnameVerifier(refuse).start().isError());
            // without a trust manager the default trust store decides, here one that holds the server's certificate
            System.setProperty("javax.net.ssl.trustStore", new File(getClass().getResource("/localhost.p12").toURI()).getPath());
            System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
            try {
                SSLContext clientContext = new SSLContextFactory().createSSLContext(keyManagerFactory.getKeyManagers()[0], null);
                assertEquals(BODY, createFactory().create(url).get().prepare(String.class)
                        .sslContext(clientContext).sslHostnameVerifier(accept).start().getContent());
            } finally {
                // Clearing both properties keeps the trust store from affecting later tests.
                System.clearProperty("javax.net.ssl.trustStore");
                System.clearProperty("javax.net.ssl.trustStorePassword");
            }
        } finally {
            server.stop(0);
        }
    }

    /**
     * Returns the request URI that the local server saw when the request was sent with a proxy set
     * to a second local server.
     */
    protected String requestThroughProxy() throws IOException {
        HttpServer proxy = start(HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0));
        try {
            HTTPConnectionParameter parameter = new HTTPConnectionParameter();
            parameter.setProxy("127.0.0.1:" + proxy.getAddress().getPort());
            assertEquals(BODY, createFactory().create(s_endpoint, parameter).get("echo").prepare(String.class).start().getContent());
            return s_uri;
        } finally {
            proxy.stop(0);
        }
    }

    protected String getEndpoint() {
        return s_endpoint;
    }

    @Test
    public void testContentResolver() {
        AbstractHTTPClientFactory factory = createFactory();
        try {
            // Integer has no reader, so prepare throws and the message names the class.
            factory.create(s_endpoint).get().prepare(Integer.class);
            fail();
        } catch (IllegalArgumentException e) {
            assertTrue(e.getMessage().contains(Integer.class.getName()));
        }
        // an empty registry has no provider for String either
        factory.setContentTransformerResolver(new ContentProviderRegistry());
        try {
            // resolveProviders was not called, so no provider is registered, not even for String.
            factory.create(s_endpoint).get().prepare(String.class);
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    private static <S extends HttpServer> S start(S server) {
        // A single context at "/" handles every path.
        server.createContext("/", exchange -> handle(exchange));
        // A cached pool lets other requests be served while "/slow" sleeps.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return server;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        // These are recorded before the response is sent, so they are set by the time the client's
        // start returns.
        s_method = exchange.getRequestMethod();
        s_uri = exchange.getRequestURI().toString();
        s_header = exchange.getRequestHeaders();
        s_body = new String(readAll(exchange.getRequestBody()), "UTF-8");
        String path = exchange.getRequestURI().getPath();
        // In ISO-8859-1 each character is one byte, so BODY is 5 bytes here against 7 in UTF-8.
        byte[] body = BODY.getBytes("ISO-8859-1");
        int status = 200;
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=ISO-8859-1");
        if (path.equals("/missing")) {
            status = 404;
        } else if (path.equals("/redirect")) {
            status = 302;
            exchange.getResponseHeaders().set("Location", "/echo");
        } else if (path.equals("/slow")) {
            try {
                // Two seconds is longer than the 1-second read timeout used in
                // testConnectionSettings.
                Thread.sleep(2000);
            } catch (InterruptedException ignore) {
            }
        } else if (path.equals("/gzip")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            GZIPOutputStream gzip = new GZIPOutputStream(out);
            gzip.write(body);
            // Closing the gzip stream writes its trailer, which must happen before the bytes are
            // taken.
            gzip.close();
            body = out.toByteArray();
            exchange.getResponseHeaders().set("Content-Encoding", "gzip");
        }
        if ("HEAD".equals(s_method)) {
            // Length -1 tells HttpExchange that no body follows; all other methods, error statuses
            // included, get BODY with a fixed length.
            exchange.sendResponseHeaders(status, -1);
        } else {
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
        }
        // Closing the exchange ends the response so the client stops waiting.
        exchange.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }
}
