/*
 * Starts a local HTTP server on a free loopback port and checks what HttpUtils.getHttpResult
 * returns for plain, conditional and authenticated requests. The server's handler decides the
 * status code from the request path and headers, and the test uses a direct proxy selector. The
 * server is stopped even when an assertion fails.
 */
package octopus.utils;

import static org.junit.jupiter.api.Assertions.*;

import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.nio.charset.StandardCharsets;
import java.util.Date;

import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

class HttpUtilsTest {

    @Test
    void getReturnsNameTypeLengthBodyAndCode() throws Exception {
        // Port 0 lets the system choose a free port, which is read back when the base URL is
        // built.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            // /missing gives 404. Any If-modified-since header gives 304. A /secure path gives 401
            // unless the Authorization header carries the value that the u/p request below
            // produces. Everything else gives 200 with the body "hello".
            int code = ex.getRequestURI().getPath().equals("/missing") ? 404
                    : ex.getRequestHeaders().containsKey("If-modified-since") ? 304
                    : ex.getRequestURI().getPath().startsWith("/secure") && !"Basic dTpw".equals(auth) ? 401 : 200;
            byte[] body = "hello".getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().add("Content-Type", "text/plain");
            ex.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"r\"");
            // Passing -1 tells HttpExchange that no body follows, so the 304 reply writes nothing.
            ex.sendResponseHeaders(code, code == 304 ? -1 : body.length);
            if (code != 304) {
                ex.getResponseBody().write(body);
            }
            ex.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        // ProxySelector.of(null) selects a direct connection, so proxy settings cannot get between
        // the client and the loopback server.
        ProxySelector direct = ProxySelector.of(null);
        try {
            // The name is taken from the last path segment, and the query string is ignored.
            HttpUtils.HttpResult res = HttpUtils.getHttpResult(base + "/files/report.txt?x=1", direct);
            assertEquals("report.txt", res.getName());
            assertEquals("text/plain", res.getMimeType());
            assertEquals(5, res.getContentLength());
            assertEquals(200, res.getCode());
            assertEquals("hello", Utils.readInputStreamProper(res.getInputStream(), StandardCharsets.UTF_8));
            // Slashes inside the query do not change the name either.
            res = HttpUtils.getHttpResult(base + "/files/report.txt?dir=a/b", direct);
            assertEquals("report.txt", res.getName());
            res.getInputStream().close();

            // Passing a date adds the conditional header, and the handler answers it with 304.
            // That result carries no stream.
            res = HttpUtils.getHttpResult(base + "/files/report.txt", direct, new Date());
            assertEquals(304, res.getCode());
            assertNull(res.getInputStream());
            assertEquals(404, HttpUtils.getHttpResult(base + "/missing", direct).getCode());

            // A failed login is returned as code 401 rather than thrown.
            assertEquals(401, HttpUtils.getHttpResult(base + "/secure/a", "u", "", direct).getCode());
            res = HttpUtils.getHttpResult(base + "/secure/a", "u", "p", direct);
            assertEquals(200, res.getCode());
            res.getInputStream().close();
        } finally {
            server.stop(0);
        }
    }
}
