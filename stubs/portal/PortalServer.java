// Stand-in for the parking portal that MPSRestClient calls, which can't be had here. It serves only
// the paths the app calls, computing every reply from its state, which loads from portal-data.json
// beside this file. Tests and runs start it in-process on 127.0.0.1 and point the app at it with
// the mps.base.url system property.
package portal;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PortalServer {
    public static final String DATA_FILE = "stubs/portal/portal-data.json";

    private final HttpServer server;
    private final JSONObject data;
    private final Map<String, JSONObject> users_by_token = new HashMap<String, JSONObject>();
    private final SecureRandom random = new SecureRandom();

    private PortalServer(int port) throws IOException, JSONException {
        data = new JSONObject(new String(Files.readAllBytes(Paths.get(DATA_FILE)), StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
    }

    public static PortalServer start(int port) throws IOException, JSONException {
        PortalServer portal = new PortalServer(port);
        portal.server.start();
        return portal;
    }

    public void stop() {
        server.stop(0);
    }

    /** A reply: its HTTP status and JSON body. */
    private static class Reply {
        final int status;
        final String body;

        Reply(int status, Object body) {
            this.status = status;
            this.body = body.toString();
        }
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            reply = route(exchange.getRequestURI().getPath().replaceAll("^/+|/+$", ""),
                    parseForm(exchange.getRequestURI().getRawQuery()), body);
        } catch (Exception ex) {
            reply = error(400, "error", "Bad request: " + ex.getMessage());
        }
        byte[] bytes = reply.body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(reply.status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private Reply route(String path, Map<String, String> query, String body) throws JSONException {
        if (path.equals("api/user/login")) {
            return login(parseForm(body));
        }
        JSONObject user = users_by_token.get(query.get("token"));
        if (user == null) {
            return error(401, "error", "Invalid token, please log in again.");
        }
        String[] part = path.split("/");
        switch (path.replaceAll("^(api/[^/]+/[^/]+).*", "$1")) {
            case "api/user/getCurrentUserDetail":
                return new Reply(200, new JSONObject().put("data", new JSONObject().put("user_credit", money(credit(user)))));
            case "api/op/getOpCompoundRate":
                return new Reply(200, new JSONObject().put("opCompoundRate", data.getString("op_compound_rate")));
            case "api/helpers/getOpPayableDate":
            case "api/helpers/getOpCompoundPayableDate":
            case "api/helpers/getCompoundPayableDate":
                return new Reply(200, payableDates(data.getJSONObject("payable_days").getInt(part[2])));
            case "api/helpers/getOpRates":
                return new Reply(200, data.getJSONArray("op_rates"));
            case "api/helpers/getOffenceArticles":
                return new Reply(200, data.getJSONArray("offence_articles"));
            case "api/pa/getCompound":
                return new Reply(200, page(compoundsOf(part[3]), Integer.parseInt(query.get("paginate")), query.get("page")));
            case "api/cart/multiCheckout":
                return multiCheckout(user, new JSONObject(body).getJSONArray("compoundlist"));
            case "api/cart/checkoutPonOpen":
                return openCheckout(user, new JSONObject(body).getJSONArray("compoundList"), "pa_no", "pa_amount", null,
                        "Open compound payment: ");
            case "api/cart/checkoutOpOpen":
                return openCheckout(user, new JSONObject(body).getJSONArray("opList"), "op_no", "op_amount", "op_gst",
                        "Over parking payment: ");
            case "api/account/getTransaction":
                return new Reply(200, page(transactionsOf(user, part[3]), Integer.parseInt(part[4]), query.get("page")));
            default:
                return error(404, "error", "Not found: " + path);
        }
    }

    private Reply login(Map<String, String> form) throws JSONException {
        JSONArray users = data.getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            JSONObject user = users.getJSONObject(i);
            if (user.getString("email").equalsIgnoreCase(form.getOrDefault("email", ""))
                    && user.getString("password").equals(form.get("password"))) {
                String token = new BigInteger(130, random).toString(32);
                users_by_token.put(token, user);
                return new Reply(200, new JSONObject().put("token", token));
            }
        }
        return error(401, "error", "Invalid email or password.");
    }

    /** Pays the listed compounds of the search screen from the credit, all or none. */
    private Reply multiCheckout(JSONObject user, JSONArray selected) throws JSONException {
        if (selected.length() == 0) {
            return error(422, "message", "No compound selected.");
        }
        BigDecimal total = BigDecimal.ZERO;
        List<String> numbers = new ArrayList<String>();
        for (int i = 0; i < selected.length(); i++) {
            JSONObject wanted = selected.getJSONObject(i);
            JSONObject compound = findCompound(wanted.getString("vehicle_no"), wanted.getString("compound_no"));
            if (compound == null) {
                return error(404, "message", "Compound " + wanted.getString("compound_no") + " is not payable.");
            }
            total = total.add(new BigDecimal(compound.getString("compound_amount")));
            numbers.add(wanted.getString("compound_no"));
        }
        if (total.compareTo(credit(user)) > 0) {
            return error(422, "message", "Insufficient credit.");
        }
        for (int i = 0; i < selected.length(); i++) {
            JSONObject wanted = selected.getJSONObject(i);
            JSONArray list = compoundsOf(wanted.getString("vehicle_no"));
            list.remove(indexOf(list, wanted.getString("compound_no")));
        }
        pay(user, total, "Compound payment: " + String.join(", ", numbers));
        return new Reply(200, new JSONObject().put("success", "Payment of RM " + money(total) + " successful."));
    }

    /** Pays notices entered by hand on the open payment screen: the sum of their amounts. */
    private Reply openCheckout(JSONObject user, JSONArray notices, String number_key, String amount_key,
                               String gst_key, String description) throws JSONException {
        BigDecimal total = BigDecimal.ZERO;
        List<String> numbers = new ArrayList<String>();
        for (int i = 0; i < notices.length(); i++) {
            JSONObject notice = notices.getJSONObject(i);
            total = total.add(new BigDecimal(notice.getString(amount_key)));
            if (gst_key != null) {
                total = total.add(new BigDecimal(notice.getString(gst_key)));
            }
            numbers.add(notice.getString(number_key));
        }
        if (total.compareTo(credit(user)) > 0) {
            return error(422, "error", "Insufficient credit.");
        }
        pay(user, total, description + String.join(", ", numbers));
        return new Reply(200, new JSONObject().put("success", "Payment of RM " + money(total) + " successful."));
    }

    private void pay(JSONObject user, BigDecimal total, String description) throws JSONException {
        user.put("credit", money(credit(user).subtract(total)));
        JSONArray transactions = user.getJSONArray("transactions");
        int id = 0;
        for (int i = 0; i < transactions.length(); i++) {
            id = Math.max(id, transactions.getJSONObject(i).getInt("id"));
        }
        transactions.put(new JSONObject()
                .put("id", id + 1)
                .put("date", LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")))
                .put("description", description)
                .put("amount", money(total))
                .put("type", "payment"));
    }

    /** The user's transactions of one kind ("all" for both), newest first. */
    private JSONArray transactionsOf(JSONObject user, String kind) throws JSONException {
        JSONArray all = user.getJSONArray("transactions");
        List<JSONObject> picked = new ArrayList<JSONObject>();
        for (int i = 0; i < all.length(); i++) {
            JSONObject transaction = all.getJSONObject(i);
            if (kind.equals("all") || kind.equals(transaction.getString("type"))) {
                picked.add(transaction);
            }
        }
        picked.sort((a, b) -> {
            int by_date = b.optString("date").compareTo(a.optString("date"));
            return by_date != 0 ? by_date : Integer.compare(b.optInt("id"), a.optInt("id"));
        });
        return new JSONArray(picked);
    }

    /** Page "page" (the first when absent) of "per_page" items, with its pagination meta. */
    private static JSONObject page(JSONArray items, int per_page, String page) throws JSONException {
        int current = page == null ? 1 : Integer.parseInt(page);
        JSONArray slice = new JSONArray();
        for (int i = (current - 1) * per_page; i < Math.min(items.length(), current * per_page); i++) {
            slice.put(items.get(i));
        }
        JSONObject pagination = new JSONObject()
                .put("total", items.length())
                .put("current_page", current)
                .put("total_pages", (items.length() + per_page - 1) / per_page);
        return new JSONObject().put("data", slice).put("meta", new JSONObject().put("pagination", pagination));
    }

    /** The dates on which a notice can still be paid: today and the days before it. */
    private static JSONArray payableDates(int days) {
        JSONArray dates = new JSONArray();
        for (int i = 0; i < days; i++) {
            dates.put(LocalDate.now().minusDays(i).toString());
        }
        return dates;
    }

    /** The vehicle's unpaid compounds; an unknown vehicle has none. */
    private JSONArray compoundsOf(String vehicle) throws JSONException {
        JSONArray list = data.getJSONObject("compounds").optJSONArray(vehicle.toUpperCase());
        return list == null ? new JSONArray() : list;
    }

    private JSONObject findCompound(String vehicle, String compound_no) throws JSONException {
        JSONArray list = compoundsOf(vehicle);
        int index = indexOf(list, compound_no);
        return index < 0 ? null : list.getJSONObject(index);
    }

    private static int indexOf(JSONArray list, String compound_no) throws JSONException {
        for (int i = 0; i < list.length(); i++) {
            if (list.getJSONObject(i).getString("compound_no").equals(compound_no)) {
                return i;
            }
        }
        return -1;
    }

    private static BigDecimal credit(JSONObject user) throws JSONException {
        return new BigDecimal(user.getString("credit"));
    }

    private static String money(BigDecimal amount) {
        return amount.setScale(2, RoundingMode.HALF_UP).toPlainString();
    }

    private static Reply error(int status, String key, String message) {
        try {
            return new Reply(status, new JSONObject().put(key, message));
        } catch (JSONException ex) {
            throw new IllegalStateException(ex);
        }
    }

    private static Map<String, String> parseForm(String text) {
        Map<String, String> fields = new HashMap<String, String>();
        if (text == null || text.isEmpty()) {
            return fields;
        }
        for (String pair : text.split("&")) {
            String[] kv = pair.split("=", 2);
            fields.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return fields;
    }
}
