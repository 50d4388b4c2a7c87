/*
 * Turns Grafana JSON data source requests into server data, and server data back into Grafana's
 * JSON shapes. extractTarget flattens each query target into a string map that carries the shared
 * time range. processGetPerfData groups performance rows fetched through MapAgentJSON into named
 * series. getServices matches the user's active and closed events against service dashboards and
 * writes a one-table answer straight to the response. The class keeps no state, so one instance
 * can serve any number of calls.
 */
package com.britevio.server.jetty;

import com.britevio.server.ServerEngine;
import com.britevio.server.ext.EventIterator;
import com.britevio.server.services.ServiceDashBoard;
import com.britevio.server.services.ServiceDashboardFactory;
import com.britevio.shared.SEventFwd;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.sql.SQLException;
import java.time.Instant;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Answers in the form a Grafana JSON data source expects: time series as
 * [{"target": name, "datapoints": [[value, time ms], ...]}] and tables as
 * [{"type": "table", "columns": [...], "rows": [...]}].
 */
public class GrafanaJson {

    public GrafanaJson() {
    }

    /**
     * Reads a Grafana query body {"range": {"from", "to"}, "targets": [...]}. Each target gives one
     * map of its plain fields (taken from its "data" or "payload" object when it has one, e.g. id,
     * perfClass, metrics, objects), with "from" and "to" of the range in ms; "id" is "" when not
     * given.
     */
    public void extractTarget(HttpServletRequest request, List<Map<String, String>> targetList) throws IOException {
        // The whole body must be a JSON object; any other body makes getAsJsonObject throw before
        // targetList is touched.
        JsonObject body = JsonParser.parseReader(request.getReader()).getAsJsonObject();
        String from = null;
        String to = null;
        // The range is read once and copied into every target map, so all targets of one query
        // share the same from and to.
        if (body.has("range") && body.get("range").isJsonObject()) {
            JsonObject range = body.getAsJsonObject("range");
            from = toMillis(range.get("from"));
            to = toMillis(range.get("to"));
        }
        // Without a targets array nothing is added, and targetList stays as the caller passed it.
        if (!body.has("targets")) {
            return;
        }
        for (JsonElement el : body.getAsJsonArray("targets")) {
            JsonObject target = el.getAsJsonObject();
            // Fields come from exactly one object: "data" wins over "payload", and the target
            // itself is used only when neither of them is an object.
            JsonObject fields = target;
            if (target.has("data") && target.get("data").isJsonObject()) {
                fields = target.getAsJsonObject("data");
            } else if (target.has("payload") && target.get("payload").isJsonObject()) {
                fields = target.getAsJsonObject("payload");
            }
            Map<String, String> map = new HashMap<>();
            for (Map.Entry<String, JsonElement> en : fields.entrySet()) {
                // Only primitives are kept, so nested objects, arrays and JSON null are dropped;
                // numbers and booleans become their string form, e.g. true becomes "true".
                if (en.getValue().isJsonPrimitive()) {
                    map.put(en.getKey(), en.getValue().getAsString());
                }
            }
            map.putIfAbsent("id", "");
            // Range values are put after the target's own fields, so they overwrite any "from" or
            // "to" the target carried.
            if (from != null) {
                map.put("from", from);
            }
            if (to != null) {
                map.put("to", to);
            }
            targetList.add(map);
        }
    }

    // Grafana sends ISO-8601 instants; numbers are taken as ms
    private static String toMillis(JsonElement el) {
        // A missing or non-primitive value gives null, which leaves from and to out of the target
        // maps.
        if (el == null || !el.isJsonPrimitive()) {
            return null;
        }
        String s = el.getAsString();
        try {
            // When the text is not an ISO-8601 instant the parse throws and the text is returned
            // unchanged, so a plain "5000" stays "5000".
            return "" + Instant.parse(s).toEpochMilli();
        } catch (Exception e) {
            return s;
        }
    }

    /**
     * One time series per combination of the object (key) values; value null where the metric
     * is empty.
     */
    public JsonArray processGetPerfData(String user, String agentID, String className, String metric,
                                        Map<String, String> objects, Long from, Long to) throws SQLException {
        List<Map<String, Object>> rows = new MapAgentJSON().getPerfData(className, user, metric, agentID, objects, from, to);
        // The TreeMap keeps the series sorted by name in the result.
        Map<String, JsonArray> series = new TreeMap<>();
        if (rows != null) {
            for (Map<String, Object> row : rows) {
                // The series name is the metric followed by the row's value of each object key, in
                // the iteration order of objects; with metric "cpu" and objects {host}, a row with
                // host "a" goes into series "cpu a".
                StringBuilder name = new StringBuilder(metric);
                for (String key : objects.keySet()) {
                    name.append(' ').append(row.get(key));
                }
                Object time = row.get("_TIME");
                // Rows without a numeric _TIME cannot be placed on the time axis and are skipped.
                if (!(time instanceof Number)) {
                    continue;
                }
                Object value = row.get(metric);
                JsonArray point = new JsonArray();
                // Each point is [value, time] in that order; a non-numeric value becomes JSON
                // null, so the time is still sent.
                point.add(value instanceof Number ? new JsonPrimitive((Number) value) : JsonNull.INSTANCE);
                point.add(new JsonPrimitive((Number) time));
                series.computeIfAbsent(name.toString(), k -> new JsonArray()).add(point);
            }
        }
        JsonArray result = new JsonArray();
        for (Map.Entry<String, JsonArray> en : series.entrySet()) {
            JsonObject obj = new JsonObject();
            obj.addProperty("target", en.getKey());
            obj.add("datapoints", en.getValue());
            result.add(obj);
        }
        return result;
    }

    /**
     * The service dashboards of the user (from its file when services is null) as a table with
     * the highest severity per event type.
     */
    public void getServices(HttpServletResponse response, String user, List<ServiceDashBoard> services) {
        // Services given by the caller are used as passed; only null falls back to loading the
        // user's service file.
        if (services == null) {
            services = new ServiceDashboardFactory().loadLocalFile(MapAgentJSON.getServiceFile(user));
        }
        List<SEventFwd> active = new LinkedList<>();
        // The EventIterator is given the user, so the events the dashboards see depend on that
        // user.
        EventIterator it = new EventIterator(ServerEngine.getInstance().getEventsRouter().getEventOperations().getActiveAndInsertedAsClosedIterator(),
                ServerEngine.getInstance().getForwardManager(), user);
        while (it.hasNext()) {
            active.add(it.next());
        }
        for (ServiceDashBoard ssd : services) {
            // Every dashboard must process the events before sorting and before the max values are
            // read below, since those values come from this step.
            ssd.processActiveOrClosed(active);
        }
        // Sorted by ServiceDashBoard's own ordering, which becomes the row order of the table.
        Collections.sort(services);

        JsonArray columns = new JsonArray();
        // Each pair is a column title and its Grafana type; the row cells below must keep this
        // order.
        String[][] cols = {{"Service", "string"}, {"Description", "string"}, {"Availability", "number"}, {"KPI", "number"}, {"Other", "number"}};
        for (String[] c : cols) {
            JsonObject col = new JsonObject();
            col.addProperty("text", c[0]);
            col.addProperty("type", c[1]);
            columns.add(col);
        }
        JsonArray rows = new JsonArray();
        for (ServiceDashBoard ssd : services) {
            JsonArray row = new JsonArray();
            row.add(ssd.getName());
            row.add(ssd.getDescription());
            row.add(ssd.getMaxAV());
            row.add(ssd.getMaxKPI());
            row.add(ssd.getMaxOther());
            rows.add(row);
        }
        JsonObject table = new JsonObject();
        table.addProperty("type", "table");
        table.add("columns", columns);
        table.add("rows", rows);
        JsonArray result = new JsonArray();
        result.add(table);
        new MapAgentJSON().sendJSONResponse(response, result.toString());
    }
}
