/*
 * Stand-in for the holiday data servers the app downloads from (HolidayRepo): the primary holiday
 * API and the holiday-cn mirrors, which this machine cannot reach. It answers on 127.0.0.1 from the
 * year files in a folder (<year>.json or holiday-<year>.json, in the app's HolidayYear format):
 *   /api/holiday/year/<year>  the primary API's format: {"code":0,"holiday":{"MM-dd":{...}}}
 *   any path ending /<year>.json  the mirrors' format: {"year":..,"papers":[..],"days":[..]}
 * A year with no file gets 404, which the app counts as a failed fetch.
 * Run: java stubs/HolidayServer.java <folder> [port]   (port 0 or none: any free port; the first
 * line printed gives the address). The app uses it when started with -Dholiday.api.base=<address>.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HolidayServer {
    static final Pattern PRIMARY = Pattern.compile("^/api/holiday/year/(\\d{4})/?$");
    static final Pattern MIRROR = Pattern.compile("^.*/(\\d{4})\\.json$");
    static final Pattern DAY = Pattern.compile("\\{[^{}]*\\}");
    static Path folder;

    public static void main(String[] args) throws IOException {
        folder = Paths.get(args[0]);
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 0;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", HolidayServer::handle);
        server.start();
        System.out.println("http://127.0.0.1:" + server.getAddress().getPort());
        System.out.flush();
    }

    static void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Matcher p = PRIMARY.matcher(path), m = MIRROR.matcher(path);
        String year = p.matches() ? p.group(1) : m.matches() ? m.group(1) : null;
        String file = year == null ? null : readYear(year);
        String body = file == null ? null : p.matches() ? primary(year, file) : file;
        byte[] bytes = (body == null ? "{\"error\":\"no data\"}" : body).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(body == null ? 404 : 200, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }

    static String readYear(String year) throws IOException {
        for (String name : new String[] {year + ".json", "holiday-" + year + ".json"}) {
            Path f = folder.resolve(name);
            if (Files.isRegularFile(f)) return Files.readString(f);
        }
        return null;
    }

    /** The primary API's answer: each listed day keyed by MM-dd, with its name, date and off flag. */
    static String primary(String year, String file) {
        StringBuilder out = new StringBuilder("{\"code\":0,\"holiday\":{");
        Matcher d = DAY.matcher(file.substring(file.indexOf("\"days\"")));
        boolean first = true;
        while (d.find()) {
            String day = d.group(), date = field(day, "date"), name = field(day, "name");
            boolean off = day.matches("(?s).*\"isOffDay\"\\s*:\\s*true.*");
            if (date == null || !date.startsWith(year + "-")) continue;
            out.append(first ? "" : ",").append('"').append(date.substring(5)).append("\":{\"holiday\":")
                .append(off).append(",\"name\":\"").append(name).append("\",\"date\":\"").append(date).append("\"}");
            first = false;
        }
        return out.append("}}").toString();
    }

    static String field(String obj, String key) {
        Matcher f = Pattern.compile("\"" + key + "\"\\s*:\\s*\"([^\"]*)\"").matcher(obj);
        return f.find() ? f.group(1) : null;
    }
}
