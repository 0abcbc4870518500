import org.n52.security.support.net.client.HTTPClientFactory;
import org.n52.security.support.net.client.HTTPResponse;
import org.n52.security.support.net.client.apache.ApacheHTTPClientFactory;
import org.n52.security.support.net.client.jdk.JDKHTTPClientFactory;

/**
 * GETs a URL as a String and prints the status and the body, or the error.
 * Usage: java -cp "target/classes:target/dependency/*" examples/Fetch.java jdk|apache URL
 */
public class Fetch {

    public static void main(String[] args) {
        HTTPClientFactory factory = "apache".equals(args[0]) ? new ApacheHTTPClientFactory() : new JDKHTTPClientFactory();
        HTTPResponse<String> response = factory.create(args[1]).get().prepare(String.class).start();
        System.out.println("status: " + response.getStatus());
        if (response.getError() != null) {
            System.out.println("error: " + response.getError());
        } else {
            System.out.println(response.getContent());
        }
    }
}
