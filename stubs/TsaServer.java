// Stand-in RFC 3161 time-stamp server (see README.md): answers HTTP POSTs of time-stamp queries on
// 127.0.0.1:PORT by running `openssl ts -reply -config CONF`. Usage: java TsaServer.java PORT CONF
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetSocketAddress;

public class TsaServer {
    public static void main(String[] a) throws Exception {
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(a[0])), 0);
        s.createContext("/", x -> {
            Process p = new ProcessBuilder("openssl", "ts", "-reply", "-config", a[1], "-queryfile",
                    "/dev/stdin").redirectError(ProcessBuilder.Redirect.DISCARD).start();
            try (OutputStream in = p.getOutputStream()) {
                x.getRequestBody().transferTo(in);
            }
            byte[] r = p.getInputStream().readAllBytes();
            x.getResponseHeaders().set("Content-Type", "application/timestamp-reply");
            x.sendResponseHeaders(p.onExit().join().exitValue() == 0 ? 200 : 400, r.length);
            x.getResponseBody().write(r);
            x.close();
        });
        s.start();
    }
}
