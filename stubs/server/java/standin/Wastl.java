// Stands in for the WASTL incident info screen (infoscreen.florian10.info/ows/infoscreen/einsatz.ashx for current,
// historic.ashx for past incidents): a token not approved in stubs/data/wastl.csv is "waiting", an approved one
// gets its incidents ("data"). Times in the file are minutes before now.
package standin;

import java.io.IOException;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.List;

final class Wastl implements Http.Service {

    private static final String[] FIELDS = {"EinsatzID", "Status", "Alarmstufe", "Meldebild", "Nummer1", "Plz", "Strasse",
            "Ort", "Abschnitt", "Objekt", "Bemerkung", "EinsatzErzeugt", "Melder", "MelderTelefon", "EinsatzNummer"};
    private static final String[] DISPO = {"Name", "IsEigenalarmiert", "DispoTime", "AlarmTime", "AusTime", "EinTime"};

    private final List<String[]> rows;

    Wastl() throws IOException {
        rows = Http.csv("wastl.csv");
    }

    @Override
    public Http.Response handle(Http.Request r) {
        boolean past = r.path.equals("/ows/infoscreen/historic.ashx");
        if (!past && !r.path.equals("/ows/infoscreen/einsatz.ashx")) return Http.text(404, "text/plain", "Not found");
        String token = r.param("token") == null ? "" : r.param("token").trim();
        boolean approved = false;
        StringBuilder data = new StringBuilder();
        // Times in the rows are minutes relative to the current minute, so the same incidents
        // always look recent, unlike the real screen, which reports fixed alarm times.
        ZonedDateTime now = ZonedDateTime.now(Weather.ZONE).truncatedTo(ChronoUnit.MINUTES);
        for (String[] row : rows) {
            if (!row[0].trim().equals(token)) continue;
            approved = true;
            if (!row[1].trim().equals(past ? "past" : "current")) continue;
            data.append(data.length() == 0 ? "" : ",").append('{');
            for (int i = 0; i < FIELDS.length; i++) {
                String v = row[i + 2].trim();
                data.append(i == 0 ? "" : ",").append(Http.q(FIELDS[i])).append(':').append(Http.q(i == 11 ? time(now, v) : v));
            }
            data.append(",\"Dispositionen\":[");
            String[] dispos = row.length > 17 && !row[17].trim().isEmpty() ? row[17].trim().split("\\|") : new String[0];
            for (int d = 0; d < dispos.length; d++) {
                String[] f = dispos[d].split(",", -1);
                data.append(d == 0 ? "{" : ",{");
                for (int i = 0; i < DISPO.length; i++) {
                    String v = i < f.length ? f[i].trim() : "";
                    data.append(i == 0 ? "" : ",").append(Http.q(DISPO[i])).append(':').append(Http.q(i >= 2 ? time(now, v) : v));
                }
                data.append('}');
            }
            data.append("]}");
        }
        if (!approved) return Http.json(200, "{\"CurrentState\":\"waiting\",\"Token\":" + Http.q(token) + "}");
        return Http.json(200, "{\"CurrentState\":\"data\",\"Token\":" + Http.q(token) + ",\"EinsatzData\":[" + data + "]}");
    }

    /** "-25" is 25 minutes before now, as local time like 2026-12-17T10:15:00; anything else stays. */
    private static String time(ZonedDateTime now, String v) {
        return v.matches("-?\\d+") ? DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss").format(now.plusMinutes(Long.parseLong(v)).toLocalDateTime()) : v;
    }
}
