// Stand-in for SendGrid's v3 mail/send API, for tests: an HTTP server on loopback that checks
// each mail as SendGrid would and keeps it in an outbox in place of delivering it.
package sendgrid;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

public class SendGridStub {

    public record Mail(String to, String from, String replyTo, String subject, String text) {}

    public final List<Mail> outbox = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    public SendGridStub() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/v3/mail/send", this::send);
        server.start();
    }

    public String url(){
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/v3/mail/send";
    }

    public void stop(){
        server.stop(0);
    }

    /**
     * No Authorization header is checked here, whereas SendGrid answers 401 without a valid API
     * key; a body lacking reply_to gets 400 here, though SendGrid accepts it.
     */
    private void send(HttpExchange exchange) throws IOException {
        int status = 400;
        try {
            JSONObject json = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), "UTF-8"));
            Mail mail = new Mail(
                    json.getJSONArray("personalizations").getJSONObject(0).getJSONArray("to").getJSONObject(0).getString("email"),
                    json.getJSONObject("from").getString("email"),
                    json.getJSONObject("reply_to").getString("email"),
                    json.getString("subject"),
                    json.getJSONArray("content").getJSONObject(0).getString("value"));
            if (mail.to().contains("@") && mail.from().contains("@") && !mail.subject().isEmpty() && !mail.text().isEmpty()) {
                outbox.add(mail);
                status = 202;
            }
        } catch (Exception e) {
            // A missing field or a body that is not JSON: SendGrid refuses the mail.
        }
        exchange.sendResponseHeaders(status, 0);
        exchange.close();
    }
}
