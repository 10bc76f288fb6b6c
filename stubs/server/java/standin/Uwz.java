// Stands in for the weather-warnings web page www.uwz.at: a small HTML page listing, for each place of
// stubs/data/weather.csv, the warnings its current weather calls for (storm, thunderstorm, heavy rain, snow, heat, frost).
package standin;

import java.time.Instant;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

/**
 * Warnings are worked out on each request from each place's condition id and its temperature and
 * wind at the current hour, not taken from issued warnings as on the real page.
 */
final class Uwz implements Http.Service {

    private final Weather weather;

    Uwz(Weather weather) {
        this.weather = weather;
    }

    @Override
    public Http.Response handle(Http.Request r) {
        if (!r.path.equals("/") && !r.path.startsWith("/index")) return Http.text(404, "text/html", "<html><body>Seite nicht gefunden</body></html>");
        Instant now = Instant.now();
        StringBuilder rows = new StringBuilder();
        for (Weather.Place p : weather.places) {
            double[] v = p.at(now);
            StringBuilder w = new StringBuilder();
            if (v[1] >= 20) w.append(level(3, "Orkanböen")); else if (v[1] >= 12) w.append(level(2, "Sturm"));
            else if (v[1] >= 9) w.append(level(1, "Wind"));
            if (p.id >= 200 && p.id < 300) w.append(level(p.id == 202 || p.id == 212 ? 3 : 2, "Gewitter"));
            if (p.id == 502 || p.id == 503 || p.id == 504 || p.id == 522) w.append(level(2, "Starkregen"));
            if (p.id >= 600 && p.id < 700) w.append(level(p.id == 602 || p.id == 622 ? 2 : 1, "Schneefall"));
            if (p.id == 511) w.append(level(3, "Glatteis"));
            if (v[0] >= 30) w.append(level(v[0] >= 35 ? 3 : 2, "Hitze"));
            if (v[0] <= -10) w.append(level(v[0] <= -20 ? 3 : 2, "Frost"));
            rows.append("<tr><td>").append(Http.xml(p.name)).append("</td><td>")
                    .append(w.length() == 0 ? "<span class=\"w0\">keine Warnung</span>" : w).append("</td></tr>\n");
        }
        String time = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm").format(ZonedDateTime.ofInstant(now, Weather.ZONE));
        return Http.text(200, "text/html", "<!DOCTYPE html>\n<html lang=\"de\"><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width\"><title>UWZ Österreich - Unwetterwarnungen</title>\n"
                + "<style>body{font-family:sans-serif;margin:8px}td{padding:4px;border-bottom:1px solid #ccc}"
                + "span{padding:2px 6px;margin-right:4px;border-radius:3px}.w0{background:#8c8}.w1{background:#fe6}"
                + ".w2{background:#f93}.w3{background:#e33;color:#fff}</style></head><body>\n"
                + "<h1>Unwetterwarnungen Österreich</h1><p>Stand: " + time + "</p>\n<table>\n" + rows + "</table>\n</body></html>\n");
    }

    private static String level(int level, String what) {
        String name;
        if (level == 3) name = "Unwetterwarnung ";
        else if (level == 2) name = "Warnung ";
        else name = "Vorwarnung ";
        return "<span class=\"w" + level + "\">" + name + what + "</span>";
    }
}
