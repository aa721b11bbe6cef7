package requests;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A JSON POST: the URL, the body object (serialized with Gson) and extra headers.
 */
public class RegistrationConfig {
    private final String url;
    private final Object body;
    private final Map<String, String> headers = new LinkedHashMap<>();

    public RegistrationConfig(String url, Object body) {
        this.url = url;
        this.body = body;
    }

    public RegistrationConfig addHeader(String name, String value) {
        headers.put(name, value);
        return this;
    }

    public String getUrl() {
        return url;
    }

    public Object getBody() {
        return body;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }
}
