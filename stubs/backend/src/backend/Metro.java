// Stand-in back end: the metro network from data/network.json, with trip estimates, nearest station and train times computed from it.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;

/**
 * Loads stations and lines from a network JSON object and gives each line cumulative minutes per
 * stop, using great-circle distance, a fixed speed and a dwell time. Stations and lines link both
 * ways, and each stop code maps to its station. Train times come from each line's first and last
 * train shifted by the stop's offset, with the headway giving the next departures; offset reverses
 * the cumulative minutes for direction 2, so offsets [0, 4, 9] become [9, 5, 0]. trip runs
 * Dijkstra over station/line pairs: riding to a neighbouring stop costs its minutes and switching
 * line at a station costs the transfer minutes. It then rebuilds the legs from the predecessor
 * chain and takes the fare from the first distance band that covers the total kilometres.
 */
final class Metro {
    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    static final DateTimeFormatter HM = DateTimeFormatter.ofPattern("HH:mm");

    static final class Station {
        int id;
        String name, en, letter, map;
        double lat, lng;
        final List<Line> lines = new ArrayList<>();
    }

    static final class Line {
        int id, headway;
        String name;
        LocalTime first, last;
        final List<Station> stops = new ArrayList<>();
        final List<String> codes = new ArrayList<>();
        int[] offsets; // minutes from the first stop, Flag 1 direction
    }

    final Map<Integer, Station> stations = new LinkedHashMap<>();
    final List<Line> lines = new ArrayList<>();
    final Map<String, Station> byCode = new LinkedHashMap<>();
    final JsonObject net;
    final double speed;
    final int dwell, transfer;

    Metro(JsonObject net) {
        this.net = net;
        speed = net.get("speedKmh").getAsDouble();
        dwell = net.get("dwellMinutes").getAsInt();
        transfer = net.get("transferMinutes").getAsInt();
        for (JsonElement e : net.getAsJsonArray("stations")) {
            JsonObject o = e.getAsJsonObject();
            Station s = new Station();
            s.id = o.get("Id").getAsInt();
            s.name = Json.string(o, "Name");
            s.en = Json.string(o, "En");
            s.letter = Json.string(o, "Letter");
            s.map = o.has("Map") ? Json.string(o, "Map") : "";
            s.lat = o.get("Lat").getAsDouble();
            s.lng = o.get("Lng").getAsDouble();
            stations.put(s.id, s);
        }
        for (JsonElement e : net.getAsJsonArray("lines")) {
            JsonObject o = e.getAsJsonObject();
            Line l = new Line();
            l.id = o.get("Id").getAsInt();
            l.name = Json.string(o, "Name");
            l.headway = o.get("Headway").getAsInt();
            l.first = LocalTime.parse(Json.string(o, "First"));
            l.last = LocalTime.parse(Json.string(o, "Last"));
            for (JsonElement stop : o.getAsJsonArray("Stops")) {
                Station s = stations.get(stop.getAsJsonArray().get(1).getAsInt());
                String code = stop.getAsJsonArray().get(0).getAsString();
                l.stops.add(s);
                l.codes.add(code);
                s.lines.add(l);
                byCode.put(code, s);
            }
            l.offsets = new int[l.stops.size()];
            for (int i = 1; i < l.offsets.length; i++)
                l.offsets[i] = l.offsets[i - 1] + minutes(l.stops.get(i - 1), l.stops.get(i));
            lines.add(l);
        }
    }

    static double km(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371 * 2 * Math.asin(Math.sqrt(h));
    }

    static double km(Station a, Station b) {
        return km(a.lat, a.lng, b.lat, b.lng);
    }

    int minutes(Station a, Station b) {
        return (int) Math.round(km(a, b) / speed * 60) + dwell;
    }

    Station nearest(double lat, double lng) {
        Station best = null;
        for (Station s : stations.values())
            if (best == null || km(lat, lng, s.lat, s.lng) < km(lat, lng, best.lat, best.lng)) best = s;
        return best;
    }

    String lineIds(Station s) {
        StringBuilder b = new StringBuilder();
        for (Line l : s.lines) b.append(b.length() > 0 ? "," : "").append(l.id);
        return b.toString();
    }

    /** Minutes from the line's departure terminus to stop index i in direction flag (1 = list order, 2 = reverse). */
    static int offset(Line l, int i, int flag) {
        return flag == 1 ? l.offsets[i] : l.offsets[l.offsets.length - 1] - l.offsets[i];
    }

    static LocalTime plus(LocalTime t, int minutes) {
        return t.plusMinutes(minutes);
    }

    /** The station object of /Api/Stations/{id} and /Nearest. */
    JsonObject station(Station s) {
        JsonArray times = new JsonArray();
        for (Line l : s.lines) {
            int i = l.stops.indexOf(s);
            for (int flag = 1; flag <= 2; flag++) {
                if (flag == 1 ? i == l.stops.size() - 1 : i == 0) continue;
                int off = offset(l, i, flag);
                Station end = flag == 1 ? l.stops.get(l.stops.size() - 1) : l.stops.get(0);
                times.add(Json.object("StationId", s.id, "LineId", l.id, "Flag", flag,
                        "FirstTime", plus(l.first, off).format(HM), "LastTime", plus(l.last, off).format(HM),
                        "EndStationName", end.name));
            }
        }
        return Json.object("Id", s.id, "StationName", s.name, "StationEnglishName", s.en, "LineIds", lineIds(s),
                "Latitude", s.lat, "Longitude", s.lng, "StationMapImageUrl", s.map, "StationTimes", times);
    }

    /** Next trains at a station, per line and direction, from first/last train and headway. */
    JsonArray schedule(Station s, LocalDateTime now) {
        JsonArray out = new JsonArray();
        for (Line l : s.lines) {
            int i = l.stops.indexOf(s);
            for (int flag = 1; flag <= 2; flag++) {
                if (flag == 1 ? i == l.stops.size() - 1 : i == 0) continue;
                int off = offset(l, i, flag);
                List<String> next = new ArrayList<>();
                LocalDate day = now.toLocalDate();
                for (LocalDateTime t = day.atTime(l.first).plusMinutes(off); !t.isAfter(day.atTime(l.last).plusMinutes(off)) && next.size() < 3;
                     t = t.plusMinutes(l.headway))
                    if (!t.isBefore(now)) next.add(t.format(TIME));
                JsonArray runs = new JsonArray();
                for (String t : next) runs.add(Json.object("IntimeStr", t));
                out.add(Json.object("LineId", l.id, "Flag", flag, "StationStatus", next.isEmpty() ? "2" : "1",
                        "StationRunTimes", next.isEmpty() ? null : runs));
            }
        }
        return out;
    }

    static final class Trip {
        int stops, minutes, changes, price;
        double km;
        final List<String> changeNames = new ArrayList<>();
        final List<Leg> legs = new ArrayList<>();
    }

    static final class Leg {
        Line line;
        Station from, to;
        int stops, minutes;

        /** 1 when riding in the line's list order, else 2. */
        int flag() {
            return line.stops.indexOf(to) > line.stops.indexOf(from) ? 1 : 2;
        }
    }

    /** Fastest path between two stations over (station, line) nodes; a change of line costs transferMinutes. */
    Trip trip(Station from, Station to) {
        Map<String, Integer> dist = new HashMap<>();
        Map<String, String> prev = new HashMap<>();
        PriorityQueue<Object[]> queue = new PriorityQueue<>((a, b) -> (Integer) a[0] - (Integer) b[0]);
        for (Line l : from.lines) {
            dist.put(from.id + "/" + l.id, 0);
            queue.add(new Object[]{0, from, l});
        }
        String goal = null;
        while (!queue.isEmpty()) {
            Object[] q = queue.poll();
            int d = (Integer) q[0];
            Station s = (Station) q[1];
            Line l = (Line) q[2];
            String key = s.id + "/" + l.id;
            if (d > dist.get(key)) continue;
            if (s == to) {
                goal = key;
                break;
            }
            List<Object[]> next = new ArrayList<>();
            int i = l.stops.indexOf(s);
            if (i > 0) next.add(new Object[]{d + minutes(s, l.stops.get(i - 1)), l.stops.get(i - 1), l});
            if (i < l.stops.size() - 1) next.add(new Object[]{d + minutes(s, l.stops.get(i + 1)), l.stops.get(i + 1), l});
            for (Line other : s.lines) if (other != l) next.add(new Object[]{d + transfer, s, other});
            for (Object[] n : next) {
                String k = ((Station) n[1]).id + "/" + ((Line) n[2]).id;
                if (!dist.containsKey(k) || (Integer) n[0] < dist.get(k)) {
                    dist.put(k, (Integer) n[0]);
                    prev.put(k, key);
                    queue.add(n);
                }
            }
        }
        Trip t = new Trip();
        t.minutes = dist.get(goal);
        List<String> nodes = new ArrayList<>();
        for (String k = goal; k != null; k = prev.get(k)) nodes.add(0, k);
        Leg leg = null;
        for (int i = 1; i < nodes.size(); i++) {
            Station a = stations.get(Integer.valueOf(nodes.get(i - 1).split("/")[0])), b = stations.get(Integer.valueOf(nodes.get(i).split("/")[0]));
            if (a == b) {
                t.changes++;
                t.changeNames.add(a.name);
                leg = null;
                continue;
            }
            if (leg == null) {
                leg = new Leg();
                for (Line l : lines) if (l.id == Integer.parseInt(nodes.get(i).split("/")[1])) leg.line = l;
                leg.from = a;
                t.legs.add(leg);
            }
            leg.to = b;
            leg.stops++;
            leg.minutes += minutes(a, b);
            t.stops++;
            t.km += km(a, b);
        }
        for (JsonElement f : net.getAsJsonArray("fares")) {
            JsonArray band = f.getAsJsonArray();
            if (t.km <= band.get(0).getAsDouble()) {
                t.price = band.get(1).getAsInt();
                break;
            }
        }
        return t;
    }

    JsonArray list(String name) {
        return net.getAsJsonArray(name);
    }

    JsonObject find(String list, String id) {
        for (JsonElement e : net.getAsJsonArray(list))
            if (Json.string(e.getAsJsonObject(), "Id").equals(id)) return e.getAsJsonObject();
        return null;
    }

    static List<String> strings(JsonArray a) {
        List<String> out = new ArrayList<>();
        for (JsonElement e : a) out.add(e.getAsString());
        return out;
    }
}
