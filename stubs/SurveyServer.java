/*
 * Stand-in for the survey server (CommonAppConfig.HOST + AppHttpConsts.URL_UPDATE_TEMP), which
 * can't be had here. At the survey path it takes the GET's query parameters and the multipart
 * POST's form fields, prints each set of answers it received, and answers 200 with them, one
 * name=value a line. Run: java stubs/SurveyServer.java [port]   (default 8080, on localhost)
 */
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Binds one HttpServer to localhost and handles a single path. Each request's decoded query
 * parameters, then its multipart fields, go into one insertion-ordered map, where a field replaces
 * a query parameter of the same name, before the map is printed and echoed.
 */
public class SurveyServer {
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/staging/i3D_CMS_v12/plugin/survey/mobile.php", exchange -> {
            Map<String, String> answers = new LinkedHashMap<>();
            String query = exchange.getRequestURI().getRawQuery();
            for (String pair : query == null ? new String[0] : query.split("&")) {
                String[] nameValue = pair.split("=", 2);
                answers.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8),
                        nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
            }
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("multipart/form-data")) {
                String boundary = "--" + type.substring(type.indexOf("boundary=") + 9);
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                for (String part : body.split(Pattern.quote(boundary))) {
                    int name = part.indexOf("name=\""), value = part.indexOf("\r\n\r\n");
                    if (name >= 0 && value >= 0) {
                        answers.put(part.substring(name + 6, part.indexOf('"', name + 6)),
                                part.substring(value + 4, part.length() - 2));
                    }
                }
            }
            System.out.println(exchange.getRequestMethod() + " " + answers);
            StringBuilder reply = new StringBuilder();
            answers.forEach((name, value) -> reply.append(name).append('=').append(value).append('\n'));
            byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        System.out.println("Survey server on http://localhost:" + port);
    }
}
