// Stands in for OpenWeatherMap (api.openweathermap.org/data/2.5/weather and /data/2.5/forecast/hourly by lat/lon):
// the nearest place of stubs/data/weather.csv within 200 km, its metric values varying with the hour of day, sunrise
// and sunset computed for the date; farther away "city not found" (cod 404 in an HTTP 200 body, which the app reads).
package standin;

import java.io.IOException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;

/**
 * Values come from a fixed table of places and change only with the hour of day, whereas
 * OpenWeatherMap reports measured and forecast data for any coordinate; farther than 200 km from
 * every listed place the answer is "city not found".
 */
final class Weather implements Http.Service {

    static final ZoneId ZONE = ZoneId.of("Europe/Vienna");

    static final class Place {
        String name;
        double lat, lon, temp, wind, deg, humidity, pressure;
        int id;
        String description;

        /** {temperature °C, wind m/s, wind direction, humidity %} at a time: warmest at 15:00 local time. */
        double[] at(Instant t) {
            double h = ZonedDateTime.ofInstant(t, ZONE).getHour();
            double day = Math.sin(2 * Math.PI * (h - 9) / 24);
            return new double[]{Math.round((temp + 4 * day) * 100) / 100.0, Math.round(wind * (1 + 0.25 * day) * 100) / 100.0,
                    Math.round((deg + 15 * day + 360) % 360), Math.max(5, Math.min(100, Math.round(humidity - 12 * day)))};
        }

        /** Sunrise and sunset (epoch seconds) on a date, from the solar declination and the equation of time. */
        long[] sun(LocalDate date) {
            int n = date.getDayOfYear();
            double decl = Math.toRadians(-23.44 * Math.cos(2 * Math.PI / 365 * (n + 10)));
            double phi = Math.toRadians(lat), b = 2 * Math.PI * (n - 81) / 364;
            double cos = (Math.sin(Math.toRadians(-0.833)) - Math.sin(phi) * Math.sin(decl)) / (Math.cos(phi) * Math.cos(decl));
            double half = Math.toDegrees(Math.acos(Math.max(-1, Math.min(1, cos)))) / 15;
            double noon = 12 - lon / 15 - (9.87 * Math.sin(2 * b) - 7.53 * Math.cos(b) - 1.5 * Math.sin(b)) / 60;
            long midnight = date.atStartOfDay(ZoneOffset.UTC).toEpochSecond();
            return new long[]{midnight + Math.round((noon - half) * 3600), midnight + Math.round((noon + half) * 3600)};
        }
    }

    final List<Place> places = new ArrayList<>();

    Weather() throws IOException {
        for (String[] row : Http.csv("weather.csv")) {
            Place p = new Place();
            p.name = row[0].trim();
            p.lat = Http.d(row[1]);
            p.lon = Http.d(row[2]);
            p.temp = Http.d(row[3]);
            p.id = Integer.parseInt(row[4].trim());
            p.description = row[5].trim();
            p.wind = Http.d(row[6]);
            p.deg = Http.d(row[7]);
            p.humidity = Http.d(row[8]);
            p.pressure = Http.d(row[9]);
            places.add(p);
        }
    }

    @Override
    public Http.Response handle(Http.Request r) {
        boolean forecast = r.path.equals("/data/2.5/forecast/hourly");
        if (!forecast && !r.path.equals("/data/2.5/weather")) return Http.json(404, "{\"cod\":\"404\",\"message\":\"Internal error\"}");
        // Any non-empty appid passes here, while OpenWeatherMap answers with this 401 only for
        // keys it does not know.
        if (r.param("appid") == null || r.param("appid").isEmpty()) {
            return Http.json(401, "{\"cod\":401, \"message\": \"Invalid API key. Please see https://openweathermap.org/faq#error401 for more info.\"}");
        }
        double lat, lon;
        try {
            lat = Http.d(r.param("lat"));
            lon = Http.d(r.param("lon"));
        } catch (RuntimeException e) {
            return Http.json(400, "{\"cod\":\"400\",\"message\":\"wrong latitude\"}");
        }
        Place place = null;
        for (Place p : places) {
            if (Http.dist(lat, lon, p.lat, p.lon) <= 200000 && (place == null
                    || Http.dist(lat, lon, p.lat, p.lon) < Http.dist(lat, lon, place.lat, place.lon))) {
                place = p;
            }
        }
        if (place == null) return Http.json(200, "{\"cod\":\"404\",\"message\":\"city not found\"}");
        Instant now = Instant.now().truncatedTo(ChronoUnit.SECONDS);
        long[] sun = place.sun(LocalDate.now(ZoneOffset.UTC));
        int offset = ZONE.getRules().getOffset(now).getTotalSeconds();
        // City ids are derived from the place's position in the table, so they do not match
        // OpenWeatherMap's own city ids.
        int cityId = 2760000 + places.indexOf(place);
        String coord = "\"coord\":{\"lat\":" + place.lat + ",\"lon\":" + place.lon + "}";
        if (!forecast) {
            return Http.json(200, "{" + coord + ",\"weather\":[" + weather(place, now, sun) + "],\"base\":\"stations\",\"main\":"
                    + main(place, place.at(now)) + ",\"visibility\":10000,\"wind\":" + wind(place.at(now))
                    + ",\"clouds\":{\"all\":" + clouds(place.id) + "},\"dt\":" + now.getEpochSecond()
                    + ",\"sys\":{\"country\":\"AT\",\"sunrise\":" + sun[0] + ",\"sunset\":" + sun[1] + "},\"timezone\":" + offset
                    + ",\"id\":" + cityId + ",\"name\":" + Http.q(place.name) + ",\"cod\":200}");
        }
        StringBuilder list = new StringBuilder();
        DateTimeFormatter text = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneOffset.UTC);
        Instant hour = now.truncatedTo(ChronoUnit.HOURS);
        // Each of the 24 hours keeps the place's one condition id, cloud cover and rain
        // probability (0.8 below id 700, else 0), unlike the real forecast, whose conditions
        // change from hour to hour; only temperature, wind, humidity and day or night vary.
        for (int i = 1; i <= 24; i++) {
            Instant t = hour.plus(i, ChronoUnit.HOURS);
            long[] s = place.sun(t.atZone(ZoneOffset.UTC).toLocalDate());
            boolean day = t.getEpochSecond() >= s[0] && t.getEpochSecond() < s[1];
            list.append(i == 1 ? "" : ",").append("{\"dt\":").append(t.getEpochSecond()).append(",\"main\":").append(main(place, place.at(t)))
                    .append(",\"weather\":[").append(weather(place, t, s)).append("],\"clouds\":{\"all\":").append(clouds(place.id))
                    .append("},\"wind\":").append(wind(place.at(t))).append(",\"visibility\":10000,\"pop\":")
                    .append(place.id < 700 ? "0.8" : "0").append(",\"sys\":{\"pod\":\"").append(day ? "d" : "n")
                    .append("\"},\"dt_txt\":\"").append(text.format(t)).append("\"}");
        }
        return Http.json(200, "{\"cod\":\"200\",\"message\":0,\"cnt\":24,\"list\":[" + list + "],\"city\":{\"id\":" + cityId
                + ",\"name\":" + Http.q(place.name) + "," + coord + ",\"country\":\"AT\",\"timezone\":" + offset
                + ",\"sunrise\":" + sun[0] + ",\"sunset\":" + sun[1] + "}}");
    }

    private static String main(Place p, double[] v) {
        double t = Math.round(v[0] * 100) / 100.0;
        return "{\"temp\":" + t + ",\"feels_like\":" + Math.round((t - v[1] / 2) * 100) / 100.0 + ",\"temp_min\":" + t
                + ",\"temp_max\":" + t + ",\"pressure\":" + Http.num(p.pressure) + ",\"humidity\":" + Http.num(v[3]) + "}";
    }

    private static String wind(double[] v) {
        return "{\"speed\":" + Http.num(v[1]) + ",\"deg\":" + Http.num(v[2]) + ",\"gust\":" + Http.num(Math.round(v[1] * 150) / 100.0) + "}";
    }

    private static String weather(Place p, Instant t, long[] sun) {
        int id = p.id;
        String main, icon;
        if (id < 300) main = "Thunderstorm";
        else if (id < 500) main = "Drizzle";
        else if (id < 600) main = "Rain";
        else if (id < 700) main = "Snow";
        else if (id == 741) main = "Fog";
        else if (id < 800) main = "Mist";
        else if (id == 800) main = "Clear";
        else main = "Clouds";
        if (id < 300) icon = "11";
        else if (id < 500 || (id >= 520 && id < 600)) icon = "09";
        else if (id == 511 || (id >= 600 && id < 700)) icon = "13";
        else if (id < 600) icon = "10";
        else if (id < 800) icon = "50";
        else if (id == 800) icon = "01";
        else if (id == 801) icon = "02";
        else if (id == 802) icon = "03";
        else icon = "04";
        boolean day = t.getEpochSecond() >= sun[0] && t.getEpochSecond() < sun[1];
        return "{\"id\":" + id + ",\"main\":\"" + main + "\",\"description\":" + Http.q(p.description)
                + ",\"icon\":\"" + icon + (day ? "d" : "n") + "\"}";
    }

    private static int clouds(int id) {
        if (id == 800) return 0;
        else if (id == 801) return 20;
        else if (id == 802) return 40;
        else if (id > 802) return 90;
        else return 75;
    }
}
