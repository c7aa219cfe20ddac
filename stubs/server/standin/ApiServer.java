/*
 * Stand-in for the app's REST server, which cannot be had here. It runs in-process on the JDK's
 * HTTP server, on a free loopback port under /public/api/, keeps all state in memory and answers
 * the endpoints the app calls with the status codes its callers branch on. Tag groups come from
 * tags.json beside this file. SMS codes are printed to the log and readable through smsCode();
 * payments are never completed by the server itself: only test code calls markPaid().
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class ApiServer {
    public static final String PREFIX = "/public/api/";
    public static final int PAYMENT_PAID = 100;
    public static final int PAYMENT_PENDING = 200;
    public static final int PAGE_SIZE = 10;

    /** Credit a new user starts with, and what each paid action costs. */
    public int startingCredit = 100;
    public int postCost = 0;
    public int docsCost = 10;
    public int goldenCost = 20;
    public int topStickyCost = 30;
    /** The app version that is current; an older one is asked to update. */
    public String latestVersion = "1.0";
    public boolean maintenance = false;

    private final HttpServer http;
    private final String root;
    private final Gson gson = new Gson();
    private final SecureRandom random = new SecureRandom();
    private final JsonObject tags;
    private int nextId = 1;

    private final Map<Integer, JsonObject> users = new LinkedHashMap<>();
    private final Map<Integer, JsonObject> houses = new LinkedHashMap<>();
    private final Map<Integer, JsonObject> leaseholds = new LinkedHashMap<>();
    private final Map<Integer, JsonObject> leases = new LinkedHashMap<>();
    private final Map<Integer, JsonObject> appointments = new LinkedHashMap<>();
    private final Map<Integer, JsonObject> payments = new LinkedHashMap<>();
    private final Map<Integer, JsonObject> bills = new LinkedHashMap<>();
    private final Map<Integer, byte[]> mediaBytes = new HashMap<>();
    private final Map<Integer, String> mediaTypes = new HashMap<>();
    private final Map<String, Integer> tokens = new HashMap<>();
    /** phone key → {code, user id} */
    private final Map<String, String[]> smsCodes = new HashMap<>();
    private final Map<String, Integer> docLinks = new HashMap<>();
    private final Set<Integer> payingAgents = new HashSet<>();
    private final Set<String> promotions = new HashSet<>();
    private final Set<String> docPurchases = new HashSet<>();

    public static ApiServer start() throws IOException {
        return new ApiServer();
    }

    private ApiServer() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        root = "http://127.0.0.1:" + http.getAddress().getPort() + PREFIX;
        File file = new File(System.getProperty("standin.tags", "stubs/server/standin/tags.json"));
        tags = new JsonParser().parse(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
        for (JsonElement e : tags.getAsJsonArray("furniture")) {
            JsonObject tag = e.getAsJsonObject();
            String colour = tag.remove("icon").getAsString();
            tag.add("icon", image(png(Color.decode(colour)), "image/png", "photo"));
        }
        http.createContext("/public/", exchange -> {
            try {
                handle(exchange);
            } catch (Exception e) {
                e.printStackTrace();
                send(exchange, 500, "application/json", "{\"error\":{\"message\":\"server error\"}}".getBytes(StandardCharsets.UTF_8));
            } finally {
                exchange.close();
            }
        });
        http.start();
    }

    public String apiRoot() {
        return root;
    }

    public void stop() {
        http.stop(0);
    }

    /** The last SMS code sent to a phone given as the app sends it ("852,91234567"). */
    public synchronized String smsCode(String phone) {
        String[] entry = smsCodes.get(phoneKey(phone));
        return entry == null ? null : entry[0];
    }

    /** Lets a house offer a report for download. */
    public synchronized void addReport(int houseId) {
        houses.get(houseId).addProperty("has_report", true);
    }

    /**
     * Completes a payment, as only a real gateway could, and applies its effect: a deposit forms the
     * lease, a bill gets its amount and a receipt, bought credit is added to the balance.
     */
    public synchronized void markPaid(int paymentId) {
        JsonObject payment = payments.get(paymentId);
        if (payment.get("status").getAsInt() == PAYMENT_PAID) {
            return;
        }
        payment.addProperty("status", PAYMENT_PAID);
        String purpose = payment.get("_purpose").getAsString();
        int target = payment.get("_target").getAsInt();
        JsonObject payer = users.get(payment.get("_user").getAsInt());
        if (purpose.equals("score")) {
            payer.addProperty("score_balance", payer.get("score_balance").getAsInt() + payment.get("_amount").getAsInt());
        } else if (purpose.equals("bill")) {
            JsonObject bill = bills.get(target);
            bill.addProperty("amount", payment.get("_amount").getAsInt());
            bill.add("receipt", image(png(Color.ORANGE), "image/png", "photo"));
        } else {
            JsonObject appointment = appointments.get(target);
            JsonObject lease = new JsonObject();
            lease.addProperty("id", nextId++);
            lease.addProperty("user_id", payer.get("id").getAsInt());
            lease.addProperty("leasehold_id", appointment.get("_leasehold").getAsInt());
            lease.addProperty("start_date", today());
            lease.addProperty("created_at", today());
            leases.put(lease.get("id").getAsInt(), lease);
            leaseholds.get(appointment.get("_leasehold").getAsInt()).addProperty("_lease", lease.get("id").getAsInt());
            appointment.addProperty("status", 300);
        }
    }

    /// Requests
    //////////////////////////////////////////////////////////////////////////

    private static class Part {
        String name;
        String filename;
        byte[] data;
    }

    private static class Req {
        String method;
        String path;
        Map<String, String> query = new HashMap<>();
        Map<String, String> form = new HashMap<>();
        JsonObject json = new JsonObject();
        List<Part> parts = new ArrayList<>();
        JsonObject user;
    }

    private static class Answer extends RuntimeException {
        final int code;
        final JsonObject body;

        Answer(int code, JsonObject body) {
            super(null, null, false, false);
            this.code = code;
            this.body = body;
        }
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        Req req = new Req();
        req.method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath();
        req.query = parseForm(ex.getRequestURI().getRawQuery());
        byte[] body = readAll(ex.getRequestBody());
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("application/json") && body.length > 0) {
            req.json = new JsonParser().parse(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
        } else if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
            req.form = parseForm(new String(body, StandardCharsets.UTF_8));
        } else if (type != null && type.startsWith("multipart/")) {
            req.parts = parseMultipart(body, type);
        }
        String userId = ex.getRequestHeaders().getFirst("User");
        Integer tokenUser = tokens.get(ex.getRequestHeaders().getFirst("Token"));
        if (tokenUser != null && String.valueOf(tokenUser).equals(userId)) {
            req.user = users.get(tokenUser);
        }

        if (!path.startsWith(PREFIX)) {
            html(ex, 200, forgetPage("", ""));
            return;
        }
        req.path = path.substring(PREFIX.length());
        if (servePage(ex, req)) {
            return;
        }
        try {
            JsonObject reply = api(req);
            json(ex, reply.has("_code") ? reply.remove("_code").getAsInt() : 200, reply);
        } catch (Answer answer) {
            json(ex, answer.code, answer.body);
        }
    }

    private JsonObject api(Req req) {
        String p = req.path;
        String m = req.method;
        Matcher id;
        if (m.equals("POST") && p.equals("meta/app/version")) return version(req);
        if (m.equals("GET") && p.startsWith("tag/group/")) return tagGroup(p.substring("tag/group/".length()));
        if (m.equals("POST") && p.equals("verify/send")) return sendSms(req);
        if (m.equals("POST") && p.equals("verify/confirm")) return confirmSms(req);
        if (m.equals("POST") && p.equals("login")) return login(req);
        if (m.equals("POST") && p.equals("login/facebook")) return loginFacebook(req);
        if (m.equals("POST") && p.equals("connect/facebook")) return connect(req.json.has("access_token") ? req.json.get("access_token").getAsString() : null, "_facebook");
        if (m.equals("POST") && p.equals("connect/wechat")) return connect(req.form.get("code"), "_wechat");
        if (m.equals("GET") && p.equals("search")) return search(req);
        if (m.equals("GET") && (id = match("house/(\\d+)", p)) != null) return wrap(houseOut(house(id)));
        if (m.equals("GET") && (id = match("leasehold/(\\d+)", p)) != null) return wrap(leaseholdOut(leasehold(id), true));

        if (req.user == null) {
            throw new Answer(401, error("login required"));
        }
        if (m.equals("POST") && p.equals("verify/set_password")) return setPassword(req);
        if (m.equals("GET") && p.equals("my/profile")) return wrap(userOut(req.user));
        if (m.equals("POST") && p.equals("my/profile/media")) return profileMedia(req);
        if (m.equals("POST") && (id = match("register/(company_owner|individual_owner|agent|student)", p)) != null) return register(req, id.group(1));
        if (m.equals("POST") && p.equals("house")) return saveHouse(req, null);
        if (m.equals("PUT") && (id = match("house/(\\d+)", p)) != null) return saveHouse(req, house(id));
        if (m.equals("POST") && (id = match("house/(\\d+)/media", p)) != null) return houseMedia(req, house(id));
        if (m.equals("GET") && p.equals("lessee/leasehold")) return lesseeLeaseholds(req);
        if (m.equals("GET") && p.equals("lessor/leasehold")) return lessorLeaseholds(req);
        if (m.equals("POST") && (id = match("appointment/(pay_deposit|repair|reserve|contact)", p)) != null) return appointment(req, id.group(1));
        if (m.equals("POST") && (id = match("appointment/(\\d+)/media", p)) != null) return appointmentMedia(req, id);
        if (m.equals("GET") && p.equals("my/appointment")) return myAppointments(req);
        if (m.equals("GET") && (id = match("leasehold/(\\d+)/repair", p)) != null) return repairs(req, leasehold(id));
        if (m.equals("GET") && (id = match("leasehold/(\\d+)/bill", p)) != null) return leaseholdBills(req, leasehold(id));
        if (m.equals("POST") && p.equals("bill")) return saveBill(req, null);
        if (m.equals("POST") && (id = match("bill/(\\d+)", p)) != null) return saveBill(req, found(bills, id));
        if (m.equals("POST") && (id = match("bill/(\\d+)/pay", p)) != null) return payBill(req, found(bills, id));
        if (m.equals("POST") && p.equals("my/action/apply_paying_agent")) return applyPayingAgent(req);
        if (m.equals("POST") && p.equals("my/action/buy_leasehold_docs")) return buyDocs(req);
        if (m.equals("POST") && p.equals("my/action/buy_score")) return wrap(payment(req.user, "score", 0, intOf(req.form.get("amount"))));
        if (m.equals("POST") && p.equals("my/action/promote_leasehold")) return promote(req);
        throw new Answer(404, error("not found"));
    }

    /// Web pages and media, loaded without the API headers
    //////////////////////////////////////////////////////////////////////////
    private boolean servePage(HttpExchange ex, Req req) throws IOException {
        String p = req.path;
        Matcher id;
        if ((id = match("media/(\\d+)", p)) != null && mediaBytes.containsKey(Integer.parseInt(id.group(1)))) {
            int mediaId = Integer.parseInt(id.group(1));
            send(ex, 200, mediaTypes.get(mediaId), mediaBytes.get(mediaId));
        } else if ((id = match("media/(\\d+)/play", p)) != null) {
            html(ex, 200, "<h1>Video</h1><video controls autoplay src=\"" + root + "media/" + id.group(1) + "\" style=\"width:100%\"></video>");
        } else if ((id = match("payment/(\\d+)/pay", p)) != null && payments.containsKey(Integer.parseInt(id.group(1)))) {
            JsonObject payment = payments.get(Integer.parseInt(id.group(1)));
            boolean paid = payment.get("status").getAsInt() == PAYMENT_PAID;
            html(ex, 200, "<h1>Payment " + payment.get("id") + "</h1><p>" + escape(payment.get("_purpose").getAsString())
                    + ": $" + payment.get("_amount") + "</p><p>" + (paid ? "Paid" : "Awaiting payment") + "</p>");
        } else if ((id = match("docs/(\\w+)", p)) != null && docLinks.containsKey(id.group(1))) {
            JsonObject house = houseOut(houses.get(docLinks.get(id.group(1))));
            html(ex, 200, "<h1>Report: " + escape(house.get("title").getAsString()) + "</h1><p>" + escape(addressLine(house))
                    + "</p><p>Gross area " + house.get("gross_area") + ", saleable area " + house.get("area") + "</p>");
        } else if (p.equals("reg_terms")) {
            html(ex, 200, "<h1>Terms and Conditions</h1><p>Listings must describe real homes; payments are made through the payment page.</p>");
        } else if (req.method.equals("POST") && p.equals("password/forget/send")) {
            String phone = req.form.get("phone_no");
            JsonObject user = userByPhone(phone);
            if (user == null) {
                html(ex, 200, forgetPage("Unknown phone number.", ""));
            } else {
                issueCode(phone, user.get("id").getAsInt());
                html(ex, 200, forgetPage("Verification code sent.", phone));
            }
        } else if (req.method.equals("POST") && p.equals("password/forget/reset")) {
            String phone = req.form.get("phone_no");
            String[] entry = smsCodes.get(phoneKey(phone));
            String password = req.form.get("password");
            if (entry == null || !entry[0].equals(req.form.get("code")) || password == null || password.length() < 6) {
                html(ex, 200, forgetPage("Wrong code, or a password shorter than 6.", phone));
            } else {
                smsCodes.remove(phoneKey(phone));
                users.get(Integer.parseInt(entry[1])).addProperty("_password", password);
                html(ex, 200, "<h1>Password changed</h1><p>Go back and log in.</p>");
            }
        } else {
            return false;
        }
        return true;
    }

    private String forgetPage(String message, String phone) {
        return "<h1>Forgot password</h1><p>" + escape(message) + "</p>"
                + "<form method=\"post\" action=\"" + root + "password/forget/send\">Phone (area,number) <input name=\"phone_no\" value=\"" + escape(phone) + "\">"
                + "<button>Send code</button></form>"
                + "<form method=\"post\" action=\"" + root + "password/forget/reset\"><input type=\"hidden\" name=\"phone_no\" value=\"" + escape(phone) + "\">"
                + "Code <input name=\"code\"> New password <input type=\"password\" name=\"password\"><button>Reset</button></form>";
    }

    /// Users and sessions
    //////////////////////////////////////////////////////////////////////////
    private JsonObject version(Req req) {
        String version = str(req.json, "version");
        JsonObject data = new JsonObject();
        data.addProperty("update_required", String.valueOf(version == null || compareVersions(version, latestVersion) < 0));
        data.addProperty("maintenance", String.valueOf(maintenance));
        data.addProperty("appstore", root + "appstore");
        JsonObject reply = new JsonObject();
        reply.add("data", data);
        return reply;
    }

    private static int compareVersions(String a, String b) {
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = (i < x.length ? intOf(x[i]) : 0) - (i < y.length ? intOf(y[i]) : 0);
            if (d != 0) {
                return d;
            }
        }
        return 0;
    }

    /** "852,91234567", "+852 9123 4567" and "85291234567" all give "852,91234567". */
    private static String phoneKey(String phone) {
        if (phone == null) {
            return null;
        }
        if (phone.contains(",")) {
            String[] parts = phone.split(",", 2);
            return parts[0].replaceAll("\\D", "") + "," + parts[1].replaceAll("\\D", "");
        }
        String digits = phone.replaceAll("\\D", "");
        return digits.length() > 8 ? digits.substring(0, digits.length() - 8) + "," + digits.substring(digits.length() - 8) : "852," + digits;
    }

    private JsonObject userByPhone(String phone) {
        String key = phoneKey(phone);
        for (JsonObject user : users.values()) {
            if (key != null && key.equals(str(user, "_phone"))) {
                return user;
            }
        }
        return null;
    }

    private boolean isRegistered(JsonObject user) {
        return user != null && user.has("_verified") && (user.has("_password") || user.has("_facebook") || user.has("_wechat"));
    }

    private JsonObject newUser() {
        JsonObject user = new JsonObject();
        int id = nextId++;
        user.addProperty("id", id);
        user.addProperty("user_id", id);
        user.addProperty("score_balance", startingCredit);
        users.put(id, user);
        return user;
    }

    private void issueCode(String phone, int userId) {
        String code = String.format("%06d", random.nextInt(1000000));
        smsCodes.put(phoneKey(phone), new String[]{code, String.valueOf(userId)});
        System.out.println("[standin] SMS to " + phoneKey(phone) + ": " + code);
    }

    private JsonObject sendSms(Req req) {
        String phone = str(req.json, "phone_no");
        if (phone == null || !phoneKey(phone).matches("\\d+,\\d{4,}")) {
            throw invalid("phone_no", "The phone number is not valid.");
        }
        JsonObject owner = userByPhone(phone);
        JsonObject user;
        int code = 200;
        if (req.json.has("user_id")) {
            user = users.get(req.json.get("user_id").getAsInt());
            if (user == null) {
                throw invalid("user_id", "Unknown user.");
            }
            if (owner != null && owner != user && isRegistered(owner)) {
                throw new Answer(410, error("phone already registered"));
            }
        } else {
            if (isRegistered(owner)) {
                throw new Answer(410, error("phone already registered"));
            }
            user = owner;
            if (user == null) {
                user = newUser();
                user.addProperty("_phone", phoneKey(phone));
                code = 201;
            }
        }
        issueCode(phone, user.get("id").getAsInt());
        JsonObject reply = wrap(userOut(user));
        reply.addProperty("_code", code);
        return reply;
    }

    private JsonObject confirmSms(Req req) {
        String phone = str(req.json, "phone_no");
        String code = str(req.json, "code");
        if (phone == null || code == null) {
            throw invalid(phone == null ? "phone_no" : "code", "This field is required.");
        }
        String[] entry = smsCodes.get(phoneKey(phone));
        if (entry == null) {
            throw new Answer(410, error("no code was sent"));
        }
        if (!entry[0].equals(code)) {
            throw new Answer(400, error("wrong code"));
        }
        smsCodes.remove(phoneKey(phone));
        JsonObject user = users.get(Integer.parseInt(entry[1]));
        for (JsonObject other : users.values()) {
            if (other != user && phoneKey(phone).equals(str(other, "_phone")) && !isRegistered(other)) {
                other.remove("_phone");
            }
        }
        user.addProperty("_phone", phoneKey(phone));
        user.addProperty("_verified", true);
        return wrap(token(user, str(req.json, "device_id")));
    }

    private JsonObject token(JsonObject user, String deviceId) {
        JsonObject token = new JsonObject();
        String value = Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
        tokens.put(value, user.get("id").getAsInt());
        token.addProperty("id", nextId++);
        token.addProperty("access_token", value);
        token.addProperty("user_id", user.get("id").getAsInt());
        if (deviceId != null) {
            token.addProperty("device_id", deviceId);
        }
        return token;
    }

    private JsonObject setPassword(Req req) {
        String password = str(req.json, "password");
        if (!req.user.has("_verified")) {
            throw new Answer(410, error("phone not verified"));
        }
        if (password == null || password.length() < 6) {
            throw invalid("password", "The password must be at least 6 characters.");
        }
        req.user.addProperty("_password", password);
        return wrap(userOut(req.user));
    }

    private JsonObject login(Req req) {
        JsonObject user = userByPhone(str(req.json, "phone_no"));
        String password = str(req.json, "password");
        if (user == null || !user.has("_password") || !user.get("_password").getAsString().equals(password)) {
            throw new Answer(400, error("incorrect phone number or password"));
        }
        return wrap(token(user, str(req.json, "device_id")));
    }

    /** The SDK's token or code is "identity:nonce"; the identity names the person. */
    private static String identity(String key) {
        return key == null ? null : key.split(":", 2)[0];
    }

    private JsonObject userByIdentity(String field, String identity) {
        for (JsonObject user : users.values()) {
            if (identity != null && identity.equals(str(user, field))) {
                return user;
            }
        }
        return null;
    }

    private JsonObject connect(String key, String field) {
        if (key == null || key.length() == 0) {
            throw invalid(field.equals("_facebook") ? "access_token" : "code", "This field is required.");
        }
        JsonObject user = userByIdentity(field, identity(key));
        int code = 200;
        if (user == null) {
            user = newUser();
            user.addProperty(field, identity(key));
            code = 201;
        } else if (user.has("_verified")) {
            if (field.equals("_facebook")) {
                throw new Answer(410, error("already registered"));
            }
            JsonObject out = userOut(user);
            out.addProperty("access_token", token(user, null).get("access_token").getAsString());
            JsonObject reply = wrap(out);
            reply.addProperty("_code", 230);
            return reply;
        }
        JsonObject reply = wrap(userOut(user));
        reply.addProperty("_code", code);
        return reply;
    }

    private JsonObject loginFacebook(Req req) {
        JsonObject user = userByIdentity("_facebook", identity(str(req.json, "access_token")));
        if (user == null || !user.has("_verified")) {
            throw new Answer(400, error("not registered"));
        }
        return wrap(token(user, str(req.json, "device_id")));
    }

    private JsonObject userOut(JsonObject user) {
        JsonObject out = publicCopy(user);
        String phone = str(user, "_phone");
        if (phone != null) {
            out.addProperty("country_code", phone.split(",")[0]);
            out.addProperty("local_number", phone.split(",")[1]);
            out.addProperty("contact_phone_no", phone.replace(",", ""));
        }
        if (!out.has("name_en")) {
            String name = str(user, "name_zh") != null ? str(user, "name_zh") : str(user, "nickname");
            if (name != null) {
                out.addProperty("name_en", name);
            }
        }
        return out;
    }

    private JsonObject profileMedia(Req req) {
        for (Part part : req.parts) {
            if (part.name.equals("avatar")) {
                req.user.add("avatar", image(part.data, sniff(part), "photo"));
            } else if (part.name.equals("docs[]")) {
                JsonArray docs = req.user.has("_docs") ? req.user.getAsJsonArray("_docs") : new JsonArray();
                docs.add(image(part.data, sniff(part), "photo"));
                req.user.add("_docs", docs);
            }
        }
        JsonObject reply = wrap(new JsonObject());
        reply.addProperty("_code", 201);
        return reply;
    }

    private JsonObject register(Req req, String role) {
        String email = str(req.json, "email");
        if (email == null || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            throw invalid("email", "The email address is not valid.");
        }
        for (Map.Entry<String, JsonElement> e : req.json.entrySet()) {
            if (!e.getKey().equals("status") && !e.getKey().equals("id")) {
                req.user.add(e.getKey(), e.getValue());
            }
        }
        req.user.addProperty("role", role);
        return wrap(new JsonObject());
    }

    /// Tags
    //////////////////////////////////////////////////////////////////////////
    private JsonObject tagGroup(String csv) {
        JsonObject data = new JsonObject();
        for (String name : csv.split(",")) {
            data.add(name, tags.has(name) ? tags.get(name) : new JsonArray());
        }
        return wrap(data);
    }

    private JsonObject tag(String group, int id) {
        for (JsonElement e : tags.getAsJsonArray(group)) {
            if (e.getAsJsonObject().get("id").getAsInt() == id) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private JsonArray tagsOf(String group, JsonArray ids) {
        JsonArray out = new JsonArray();
        if (ids != null) {
            for (JsonElement id : ids) {
                JsonObject tag = tag(group, id.getAsInt());
                if (tag != null) {
                    out.add(tag);
                }
            }
        }
        return out;
    }

    /// Houses and leaseholds
    //////////////////////////////////////////////////////////////////////////
    private static final Set<String> HOUSE_SKIP = set("id", "status", "leaseholds", "photos", "videos", "institutions_nearby",
            "furnitures", "face_direction", "is_approved", "has_report", "n_star", "institution_nearby", "address");
    private static final Set<String> LEASEHOLD_SKIP = set("id", "status", "house", "house_id", "lease", "photos", "videos",
            "room_furnitures", "face_direction", "roommate_hometown", "roommate_degree", "is_available", "is_editable",
            "imgUriStrs", "videoUriStr", "title");
    private static final Set<String> ADDRESS_SKIP = set("country", "province", "city", "district", "state", "status");

    private JsonObject saveHouse(Req req, JsonObject house) {
        JsonObject in = req.json;
        JsonObject address = in.has("address") && in.get("address").isJsonObject() ? in.getAsJsonObject("address") : new JsonObject();
        if (str(in, "title") == null || str(in, "title").trim().isEmpty()) {
            throw invalid("title", "The title is required.");
        }
        if (str(in, "type") == null) {
            throw invalid("type", "The type is required.");
        }
        if (str(address, "line1") == null || str(address, "line1").trim().isEmpty()) {
            throw invalid("address.line1", "The address is required.");
        }
        JsonArray sentLeaseholds = in.has("leaseholds") && in.get("leaseholds").isJsonArray() ? in.getAsJsonArray("leaseholds") : new JsonArray();
        if (sentLeaseholds.size() == 0) {
            throw invalid("leaseholds", "At least one room is required.");
        }
        if (house == null) {
            int balance = req.user.get("score_balance").getAsInt();
            if (balance < postCost) {
                throw new Answer(410, error("not enough credit"));
            }
            req.user.addProperty("score_balance", balance - postCost);
            house = new JsonObject();
            house.addProperty("id", nextId++);
            house.addProperty("_owner", req.user.get("id").getAsInt());
            house.addProperty("is_approved", true);
            house.addProperty("has_report", false);
            house.addProperty("n_star", 0);
            house.add("photos", new JsonArray());
            house.add("videos", new JsonArray());
            house.add("_leaseholds", new JsonArray());
            houses.put(house.get("id").getAsInt(), house);
        } else {
            requireOwner(req, house);
            house.add("photos", kept(house.getAsJsonArray("photos"), in.get("photos")));
            house.add("videos", kept(house.getAsJsonArray("videos"), in.get("videos")));
        }
        for (Map.Entry<String, JsonElement> e : in.entrySet()) {
            if (!HOUSE_SKIP.contains(e.getKey())) {
                house.add(e.getKey(), e.getValue());
            }
        }
        JsonObject storedAddress = new JsonObject();
        for (Map.Entry<String, JsonElement> e : address.entrySet()) {
            if (!ADDRESS_SKIP.contains(e.getKey())) {
                storedAddress.add(e.getKey(), e.getValue());
            }
        }
        house.add("address", storedAddress);

        JsonArray ids = new JsonArray();
        Set<Integer> sentIds = new HashSet<>();
        int index = 0;
        for (JsonElement e : sentLeaseholds) {
            JsonObject sent = e.getAsJsonObject();
            JsonObject lh = sent.has("id") ? leaseholds.get(sent.get("id").getAsInt()) : null;
            if (lh == null || lh.get("house_id").getAsInt() != house.get("id").getAsInt()) {
                lh = new JsonObject();
                lh.addProperty("id", nextId++);
                lh.addProperty("house_id", house.get("id").getAsInt());
                lh.add("photos", new JsonArray());
                lh.add("videos", new JsonArray());
                leaseholds.put(lh.get("id").getAsInt(), lh);
            } else if (!lh.has("_lease")) {
                lh.add("photos", kept(lh.getAsJsonArray("photos"), sent.get("photos")));
                lh.add("videos", kept(lh.getAsJsonArray("videos"), sent.get("videos")));
            }
            if (!lh.has("_lease")) {
                for (Map.Entry<String, JsonElement> f : sent.entrySet()) {
                    if (!LEASEHOLD_SKIP.contains(f.getKey())) {
                        lh.add(f.getKey(), f.getValue());
                    }
                }
                fillFromHouse(lh, house, ++index);
            }
            ids.add(lh.get("id").getAsInt());
            sentIds.add(lh.get("id").getAsInt());
        }
        for (JsonElement old : house.getAsJsonArray("_leaseholds")) {
            JsonObject lh = leaseholds.get(old.getAsInt());
            if (!sentIds.contains(old.getAsInt()) && lh != null && !lh.has("_lease")) {
                leaseholds.remove(old.getAsInt());
            } else if (!sentIds.contains(old.getAsInt()) && lh != null) {
                ids.add(old.getAsInt());
            }
        }
        house.add("_leaseholds", ids);
        return wrap(houseOut(house));
    }

    private static void fillFromHouse(JsonObject lh, JsonObject house, int index) {
        String type = house.get("type").getAsString();
        if (str(lh, "type") == null) {
            lh.addProperty("type", type);
        }
        lh.addProperty("title", house.get("title").getAsString() + (type.equals("leasing_house") ? "" : " 房間" + index));
        if (num(lh, "area") == 0 && house.has("area")) lh.add("area", house.get("area"));
        if (num(lh, "face_direction_id") == 0 && house.has("face_direction_id")) lh.add("face_direction_id", house.get("face_direction_id"));
        if (num(lh, "room_capacity") == 0 && house.has("n_capacity")) lh.addProperty("room_capacity", house.get("n_capacity").getAsInt());
        if (!lh.has("pay_monthly") || lh.get("pay_monthly").isJsonNull()) lh.addProperty("pay_monthly", true);
    }

    /** The stored images whose ids the client sent back; the others were removed by the user. */
    private static JsonArray kept(JsonArray stored, JsonElement sent) {
        Set<Integer> ids = new HashSet<>();
        if (sent != null && sent.isJsonArray()) {
            for (JsonElement e : sent.getAsJsonArray()) {
                ids.add(e.getAsJsonObject().get("id").getAsInt());
            }
        }
        JsonArray out = new JsonArray();
        for (JsonElement e : stored) {
            if (ids.contains(e.getAsJsonObject().get("id").getAsInt())) {
                out.add(e);
            }
        }
        return out;
    }

    private void requireOwner(Req req, JsonObject house) {
        if (house.get("_owner").getAsInt() != req.user.get("id").getAsInt()) {
            throw new Answer(403, error("not your house"));
        }
    }

    private JsonObject houseMedia(Req req, JsonObject house) {
        requireOwner(req, house);
        Map<String, Integer> indexToId = new HashMap<>();
        Pattern leaseholdPart = Pattern.compile("leaseholds\\[(\\d+)\\]\\[(id|photos|videos)\\].*");
        for (Part part : req.parts) {
            Matcher m = leaseholdPart.matcher(part.name);
            if (m.matches() && m.group(2).equals("id")) {
                indexToId.put(m.group(1), Integer.parseInt(new String(part.data, StandardCharsets.UTF_8).trim()));
            }
        }
        for (Part part : req.parts) {
            Matcher m = leaseholdPart.matcher(part.name);
            JsonObject target = house;
            String field = part.name.startsWith("videos") ? "videos" : "photos";
            if (m.matches()) {
                if (m.group(2).equals("id") || !indexToId.containsKey(m.group(1))) {
                    continue;
                }
                target = leaseholds.get(indexToId.get(m.group(1)));
                if (target == null || target.get("house_id").getAsInt() != house.get("id").getAsInt()) {
                    throw invalid(part.name, "Unknown room.");
                }
                field = m.group(2);
            } else if (!part.name.equals("photos[]") && !part.name.equals("videos[]")) {
                continue;
            }
            if (field.equals("videos")) {
                JsonArray videos = new JsonArray();
                videos.add(image(part.data, sniff(part), "video"));
                target.add("videos", videos);
            } else {
                target.getAsJsonArray("photos").add(image(part.data, sniff(part), "photo"));
            }
        }
        JsonObject reply = wrap(new JsonObject());
        reply.addProperty("_code", 201);
        return reply;
    }

    private JsonObject addressOut(JsonObject stored) {
        JsonObject address = stored == null ? new JsonObject() : stored.deepCopy();
        for (String line : new String[]{"line1", "line2", "line3", "line4"}) {
            if (!address.has(line) || address.get(line).isJsonNull()) {
                address.addProperty(line, "");
            }
        }
        int countryId = (int) num(address, "country_id");
        int cityId = (int) num(address, "city_id");
        JsonObject country = tag("country", countryId);
        if (country != null) address.add("country", country);
        JsonObject province = tag("province", (int) num(address, "province_id"));
        if (province != null) address.add("province", province);
        JsonObject city = tag("city_hk", cityId) != null ? tag("city_hk", cityId) : tag("city", cityId);
        if (city != null) address.add("city", city);
        JsonObject district = tag("district_hk", (int) num(address, "district_id"));
        if (district != null) address.add("district", district);
        return address;
    }

    private static String addressLine(JsonObject house) {
        JsonObject a = house.getAsJsonObject("address");
        return a.get("line1").getAsString() + a.get("line2").getAsString() + a.get("line3").getAsString() + a.get("line4").getAsString();
    }

    private JsonObject shallowHouse(JsonObject house) {
        JsonObject out = new JsonObject();
        for (String key : new String[]{"id", "title", "type", "n_star", "photos", "is_approved", "has_report"}) {
            if (house.has(key)) out.add(key, house.get(key));
        }
        out.add("address", addressOut(house.getAsJsonObject("address")));
        out.add("leaseholds", new JsonArray());
        out.add("videos", new JsonArray());
        return out;
    }

    private JsonObject houseOut(JsonObject house) {
        JsonObject out = publicCopy(house);
        out.add("address", addressOut(house.getAsJsonObject("address")));
        JsonObject face = tag("face_direction", (int) num(house, "face_direction_id"));
        if (face != null) out.add("face_direction", face);
        out.add("institutions_nearby", tagsOf("institution", arr(house, "institution_nearby_ids")));
        out.add("furnitures", tagsOf("furniture", arr(house, "furnitures_ids")));
        JsonArray list = new JsonArray();
        for (JsonElement id : house.getAsJsonArray("_leaseholds")) {
            list.add(leaseholdOut(leaseholds.get(id.getAsInt()), true));
        }
        out.add("leaseholds", list);
        return out;
    }

    private JsonObject leaseholdOut(JsonObject lh, boolean withHouse) {
        JsonObject out = publicCopy(lh);
        JsonObject house = houses.get(lh.get("house_id").getAsInt());
        JsonObject lease = lh.has("_lease") ? leases.get(lh.get("_lease").getAsInt()) : null;
        if (!out.has("room_furnitures_ids")) out.add("room_furnitures_ids", new JsonArray());
        out.add("room_furnitures", tagsOf("furniture", arr(lh, "room_furnitures_ids")));
        JsonObject face = tag("face_direction", (int) num(lh, "face_direction_id"));
        if (face != null) out.add("face_direction", face);
        out.addProperty("is_available", lease == null);
        out.addProperty("is_editable", lease == null);
        if (lease != null) {
            out.add("lease", lease);
            JsonObject lessee = users.get(lease.get("user_id").getAsInt());
            if (lessee.has("hometown") && lessee.get("hometown").isJsonObject()) {
                out.add("roommate_hometown", addressOut(lessee.getAsJsonObject("hometown")));
            }
            JsonObject degree = tag("degree", intOf(str(lessee, "degree_id")));
            if (degree != null) out.add("roommate_degree", degree);
        }
        if (withHouse) out.add("house", shallowHouse(house));
        return out;
    }

    private JsonObject search(Req req) {
        Map<String, String> q = req.query;
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject house : houses.values()) {
            if (!house.get("is_approved").getAsBoolean()) continue;
            if (q.containsKey("type") && !q.get("type").equals(str(house, "type"))) continue;
            JsonObject address = house.getAsJsonObject("address");
            if (q.containsKey("city_id") && intOf(q.get("city_id")) != (int) num(address, "city_id")) continue;
            if (q.containsKey("district_id") && intOf(q.get("district_id")) != (int) num(address, "district_id")) continue;
            if (q.containsKey("n_room") && intOf(q.get("n_room")) != (int) num(house, "n_room")) continue;
            if (q.containsKey("title") && !str(house, "title").toLowerCase().contains(q.get("title").toLowerCase())) continue;
            if (q.containsKey("institution_nearby_id")) {
                Set<String> wanted = set(q.get("institution_nearby_id").split(","));
                boolean any = false;
                for (JsonElement id : arr(house, "institution_nearby_ids")) {
                    any |= wanted.contains(id.getAsString());
                }
                if (!any) continue;
            }
            for (JsonElement id : house.getAsJsonArray("_leaseholds")) {
                JsonObject lh = leaseholds.get(id.getAsInt());
                double rent = num(lh, "rent");
                int face = (int) (num(lh, "face_direction_id") > 0 ? num(lh, "face_direction_id") : num(house, "face_direction_id"));
                if (lh.has("_lease")) continue;
                if (q.containsKey("face_direction_id") && intOf(q.get("face_direction_id")) != face) continue;
                if (intOf(q.get("rent_ceiling")) > 0 && rent > intOf(q.get("rent_ceiling"))) continue;
                if (intOf(q.get("rent_floor")) > 0 && rent < intOf(q.get("rent_floor"))) continue;
                rows.add(lh);
            }
        }
        String sort = q.containsKey("sort") ? q.get("sort") : "default";
        Comparator<JsonObject> order;
        if (sort.startsWith("rent")) {
            order = Comparator.comparingDouble(lh -> num(lh, "rent"));
        } else if (sort.startsWith("area")) {
            order = Comparator.comparingDouble(lh -> num(lh, "area") > 0 ? num(lh, "area") : num(houses.get(lh.get("house_id").getAsInt()), "area"));
        } else {
            order = Comparator.comparingInt((JsonObject lh) -> promotions.contains(lh.get("id") + ":top_sticky") ? 0 : 1)
                    .thenComparingDouble(lh -> -num(houses.get(lh.get("house_id").getAsInt()), "n_star"))
                    .thenComparingInt(lh -> -lh.get("id").getAsInt());
        }
        if (sort.endsWith("desc")) {
            order = order.reversed();
        }
        rows.sort(order);
        int page = Math.max(1, intOf(q.get("page")));
        JsonArray data = new JsonArray();
        for (int i = (page - 1) * PAGE_SIZE; i < Math.min(rows.size(), page * PAGE_SIZE); i++) {
            data.add(leaseholdOut(rows.get(i), true));
        }
        return list(data);
    }

    private JsonObject lesseeLeaseholds(Req req) {
        JsonArray data = new JsonArray();
        for (JsonObject lh : leaseholds.values()) {
            if (lh.has("_lease") && leases.get(lh.get("_lease").getAsInt()).get("user_id").getAsInt() == req.user.get("id").getAsInt()) {
                data.add(leaseholdOut(lh, true));
            }
        }
        return list(data);
    }

    private JsonObject lessorLeaseholds(Req req) {
        JsonArray data = new JsonArray();
        for (JsonObject house : houses.values()) {
            if (house.get("_owner").getAsInt() == req.user.get("id").getAsInt()) {
                for (JsonElement id : house.getAsJsonArray("_leaseholds")) {
                    data.add(leaseholdOut(leaseholds.get(id.getAsInt()), true));
                }
            }
        }
        return list(data);
    }

    /** The owner of the leasehold's house or its current lessee, else 403. */
    private void requireParty(Req req, JsonObject lh) {
        int me = req.user.get("id").getAsInt();
        boolean lessee = lh.has("_lease") && leases.get(lh.get("_lease").getAsInt()).get("user_id").getAsInt() == me;
        if (!lessee && houses.get(lh.get("house_id").getAsInt()).get("_owner").getAsInt() != me) {
            throw new Answer(403, error("not your leasehold"));
        }
    }

    /// Appointments, payments, bills
    //////////////////////////////////////////////////////////////////////////
    private JsonObject appointment(Req req, String type) {
        JsonObject lh = leaseholds.get((int) num(req.json, "leasehold_id"));
        if (lh == null) {
            throw invalid("leasehold_id", "Unknown leasehold.");
        }
        int me = req.user.get("id").getAsInt();
        if (type.equals("pay_deposit")) {
            for (JsonObject a : appointments.values()) {
                if (a.get("type").getAsString().equals(type) && a.get("_user").getAsInt() == me && a.get("_leasehold").getAsInt() == lh.get("id").getAsInt()) {
                    return wrap(appointmentOut(a));
                }
            }
            if (lh.has("_lease")) {
                throw invalid("leasehold_id", "This leasehold is already leased.");
            }
        }
        if (type.equals("repair")) {
            requireParty(req, lh);
        }
        JsonObject a = new JsonObject();
        a.addProperty("id", nextId++);
        a.addProperty("type", type);
        a.addProperty("status", 100);
        a.addProperty("created_at", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()));
        a.addProperty("_user", me);
        a.addProperty("_leasehold", lh.get("id").getAsInt());
        JsonObject data = req.json.has("data") && req.json.get("data").isJsonObject() ? req.json.getAsJsonObject("data") : new JsonObject();
        for (String key : new String[]{"name", "phone_no", "wechat"}) {
            if (req.json.has(key)) data.add(key, req.json.get(key));
        }
        a.add("data", data);
        a.add("photos", new JsonArray());
        appointments.put(a.get("id").getAsInt(), a);
        if (type.equals("pay_deposit")) {
            int amount = (int) Math.round(Math.max(1, num(lh, "deposit")) * num(lh, "rent"));
            a.addProperty("_payment", payment(req.user, "deposit", a.get("id").getAsInt(), amount).get("id").getAsInt());
        }
        return wrap(appointmentOut(a));
    }

    private JsonObject appointmentOut(JsonObject a) {
        JsonObject out = publicCopy(a);
        out.add("leasehold", leaseholdOut(leaseholds.get(a.get("_leasehold").getAsInt()), true));
        if (a.has("_payment")) {
            out.add("payment", publicCopy(payments.get(a.get("_payment").getAsInt())));
        }
        return out;
    }

    private JsonObject appointmentMedia(Req req, Matcher id) {
        JsonObject a = found(appointments, id);
        if (a.get("_user").getAsInt() != req.user.get("id").getAsInt()) {
            throw new Answer(403, error("not your appointment"));
        }
        for (Part part : req.parts) {
            if (part.name.equals("photos[]")) {
                a.getAsJsonArray("photos").add(image(part.data, sniff(part), "photo"));
            }
        }
        JsonObject reply = wrap(new JsonObject());
        reply.addProperty("_code", 201);
        return reply;
    }

    private JsonObject myAppointments(Req req) {
        JsonArray data = new JsonArray();
        for (JsonObject a : appointments.values()) {
            if (a.get("_user").getAsInt() == req.user.get("id").getAsInt() && !a.get("type").getAsString().equals("repair")) {
                data.add(appointmentOut(a));
            }
        }
        return list(data);
    }

    private JsonObject repairs(Req req, JsonObject lh) {
        requireParty(req, lh);
        JsonArray data = new JsonArray();
        for (JsonObject a : appointments.values()) {
            if (a.get("type").getAsString().equals("repair") && a.get("_leasehold").getAsInt() == lh.get("id").getAsInt()) {
                data.add(appointmentOut(a));
            }
        }
        return list(data);
    }

    private JsonObject payment(JsonObject user, String purpose, int target, int amount) {
        if (amount <= 0) {
            throw invalid("amount", "The amount must be more than 0.");
        }
        JsonObject payment = new JsonObject();
        payment.addProperty("id", nextId++);
        payment.addProperty("status", PAYMENT_PENDING);
        payment.addProperty("_purpose", purpose);
        payment.addProperty("_target", target);
        payment.addProperty("_amount", amount);
        payment.addProperty("_user", user.get("id").getAsInt());
        payments.put(payment.get("id").getAsInt(), payment);
        return publicCopy(payment);
    }

    private static final Set<String> BILL_TYPES = set("water", "electricity", "gas", "rent");

    private JsonObject saveBill(Req req, JsonObject bill) {
        Map<String, String> fields = new HashMap<>();
        Map<String, Part> files = new HashMap<>();
        for (Part part : req.parts) {
            if (part.filename == null) {
                fields.put(part.name, new String(part.data, StandardCharsets.UTF_8).trim());
            } else if (part.data.length > 0) {
                files.put(part.name, part);
            }
        }
        JsonObject lh = leaseholds.get(intOf(fields.get("leasehold_id")));
        if (bill != null) {
            lh = leaseholds.get(bill.get("_leasehold").getAsInt());
        }
        if (lh == null) {
            throw invalid("leasehold_id", "Unknown leasehold.");
        }
        requireParty(req, lh);
        if (!BILL_TYPES.contains(fields.get("type"))) {
            throw invalid("type", "Unknown bill type.");
        }
        int month = intOf(fields.get("bill_month"));
        if (month < 1 || month > 12) {
            throw invalid("bill_month", "The month must be from 1 to 12.");
        }
        int year = intOf(fields.get("bill_year"));
        year = year < 100 ? 2000 + year : year;
        if (bill == null) {
            bill = new JsonObject();
            bill.addProperty("id", nextId++);
            bill.addProperty("amount", 0);
            bill.addProperty("_leasehold", lh.get("id").getAsInt());
            if (lh.has("_lease")) bill.add("lease", leases.get(lh.get("_lease").getAsInt()));
            bills.put(bill.get("id").getAsInt(), bill);
        }
        bill.addProperty("type", fields.get("type"));
        bill.addProperty("bill_year", year);
        bill.addProperty("bill_month", month);
        bill.addProperty("date", String.format("%d-%02d", year, month));
        if (files.containsKey("photo")) bill.add("photo", image(files.get("photo").data, sniff(files.get("photo")), "photo"));
        if (files.containsKey("receipt")) bill.add("receipt", image(files.get("receipt").data, sniff(files.get("receipt")), "photo"));
        JsonObject reply = wrap(publicCopy(bill));
        reply.addProperty("_code", 201);
        return reply;
    }

    private JsonObject leaseholdBills(Req req, JsonObject lh) {
        requireParty(req, lh);
        JsonArray data = new JsonArray();
        for (JsonObject bill : bills.values()) {
            if (bill.get("_leasehold").getAsInt() == lh.get("id").getAsInt()) {
                data.add(publicCopy(bill));
            }
        }
        return list(data);
    }

    private JsonObject payBill(Req req, JsonObject bill) {
        requireParty(req, leaseholds.get(bill.get("_leasehold").getAsInt()));
        return wrap(payment(req.user, "bill", bill.get("id").getAsInt(), intOf(req.form.get("amount"))));
    }

    /// Actions
    //////////////////////////////////////////////////////////////////////////
    private JsonObject applyPayingAgent(Req req) {
        JsonObject data = req.json.has("data") && req.json.get("data").isJsonObject() ? req.json.getAsJsonObject("data") : new JsonObject();
        for (String key : new String[]{"name", "phone_no", "email", "address", "lessor_bank_name", "lessor_bank_account"}) {
            if (str(data, key) == null || str(data, key).trim().isEmpty()) {
                throw invalid(key, "This field is required.");
            }
        }
        if (!payingAgents.add(req.user.get("id").getAsInt())) {
            throw new Answer(409, error("already applied"));
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("_code", 201);
        return reply;
    }

    private boolean charge(JsonObject user, int cost) {
        int balance = user.get("score_balance").getAsInt();
        if (balance < cost) {
            return false;
        }
        user.addProperty("score_balance", balance - cost);
        return true;
    }

    private JsonObject buyDocs(Req req) {
        JsonObject lh = leaseholds.get(intOf(req.form.get("leasehold_id")));
        if (lh == null) {
            throw invalid("leasehold_id", "Unknown leasehold.");
        }
        JsonObject house = houses.get(lh.get("house_id").getAsInt());
        if (!house.get("has_report").getAsBoolean()) {
            throw new Answer(300, error("no report"));
        }
        String purchase = req.user.get("id") + ":" + lh.get("id");
        if (!docPurchases.contains(purchase)) {
            if (!charge(req.user, docsCost)) {
                throw new Answer(400, error("not enough credit"));
            }
            docPurchases.add(purchase);
        }
        String link = Long.toHexString(random.nextLong() & Long.MAX_VALUE);
        docLinks.put(link, house.get("id").getAsInt());
        JsonObject data = new JsonObject();
        data.addProperty("url", root + "docs/" + link);
        JsonObject reply = new JsonObject();
        reply.add("data", data);
        return reply;
    }

    private JsonObject promote(Req req) {
        JsonObject lh = leaseholds.get(intOf(req.form.get("leasehold_id")));
        String type = req.form.get("type");
        if (lh == null || !(set("golden", "top_sticky").contains(type))) {
            throw invalid(lh == null ? "leasehold_id" : "type", "Not valid.");
        }
        JsonObject house = houses.get(lh.get("house_id").getAsInt());
        requireOwner(req, house);
        String key = lh.get("id") + ":" + type;
        if (promotions.contains(key)) {
            throw new Answer(300, error("already promoted"));
        }
        if (!charge(req.user, type.equals("golden") ? goldenCost : topStickyCost)) {
            throw new Answer(400, error("not enough credit"));
        }
        promotions.add(key);
        if (type.equals("golden")) {
            house.addProperty("n_star", Math.min(2, house.get("n_star").getAsInt() + 1));
        }
        return wrap(new JsonObject());
    }

    /// Helpers
    //////////////////////////////////////////////////////////////////////////
    private JsonObject image(byte[] data, String contentType, String type) {
        int id = nextId++;
        mediaBytes.put(id, data);
        mediaTypes.put(id, contentType);
        JsonObject image = new JsonObject();
        image.addProperty("id", id);
        image.addProperty("type", type);
        image.addProperty("url", root + "media/" + id + (type.equals("video") ? "/play" : ""));
        return image;
    }

    private static byte[] png(Color colour) {
        BufferedImage img = new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 32; x++) {
            for (int y = 0; y < 32; y++) {
                img.setRGB(x, y, colour.getRGB());
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    /** The type of an upload, from its first bytes, else from its file name. */
    private static String sniff(Part part) {
        byte[] d = part.data;
        if (d.length > 3 && (d[0] & 0xff) == 0xFF && (d[1] & 0xff) == 0xD8) return "image/jpeg";
        if (d.length > 3 && (d[0] & 0xff) == 0x89 && d[1] == 'P' && d[2] == 'N') return "image/png";
        if (d.length > 3 && d[0] == 'G' && d[1] == 'I' && d[2] == 'F') return "image/gif";
        String name = part.filename == null ? "" : part.filename.toLowerCase();
        if (name.endsWith(".mp4") || (d.length > 8 && d[4] == 'f' && d[5] == 't' && d[6] == 'y' && d[7] == 'p')) return "video/mp4";
        return name.endsWith(".png") ? "image/png" : "image/jpeg";
    }

    private static JsonObject publicCopy(JsonObject o) {
        JsonObject out = new JsonObject();
        for (Map.Entry<String, JsonElement> e : o.entrySet()) {
            if (!e.getKey().startsWith("_") && !e.getValue().isJsonNull()) {
                out.add(e.getKey(), e.getValue().deepCopy());
            }
        }
        return out;
    }

    private static JsonObject wrap(JsonElement data) {
        JsonObject reply = new JsonObject();
        reply.add("data", data);
        return reply;
    }

    private static JsonObject list(JsonArray data) {
        JsonObject reply = wrap(data);
        reply.add("pagination", new JsonObject());
        return reply;
    }

    private static JsonObject error(String message) {
        JsonObject error = new JsonObject();
        JsonObject inner = new JsonObject();
        inner.addProperty("message", message);
        error.add("error", inner);
        return error;
    }

    /** A 422 in the shape the app parses: each field with a non-empty list of messages. */
    private static Answer invalid(String field, String message) {
        JsonObject body = new JsonObject();
        JsonArray messages = new JsonArray();
        messages.add(message);
        body.add(field, messages);
        return new Answer(422, body);
    }

    private JsonObject house(Matcher id) {
        return found(houses, id);
    }

    private JsonObject leasehold(Matcher id) {
        return found(leaseholds, id);
    }

    private static JsonObject found(Map<Integer, JsonObject> map, Matcher id) {
        JsonObject o = map.get(Integer.parseInt(id.group(1)));
        if (o == null) {
            throw new Answer(404, error("not found"));
        }
        return o;
    }

    private static Matcher match(String regex, String path) {
        Matcher m = Pattern.compile(regex).matcher(path);
        return m.matches() ? m : null;
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() || !e.isJsonPrimitive() ? null : e.getAsString();
    }

    private static double num(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        if (e == null || !e.isJsonPrimitive()) return 0;
        try {
            return e.getAsDouble();
        } catch (NumberFormatException ex) {
            return 0;
        }
    }

    private static JsonArray arr(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e != null && e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
    }

    private static int intOf(String s) {
        try {
            return s == null ? 0 : (int) Double.parseDouble(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static Set<String> set(String... values) {
        return new HashSet<>(java.util.Arrays.asList(values));
    }

    private static String today() {
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
    }

    private static String escape(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static Map<String, String> parseForm(String s) {
        Map<String, String> map = new HashMap<>();
        if (s == null || s.isEmpty()) {
            return map;
        }
        try {
            for (String pair : s.split("&")) {
                String[] kv = pair.split("=", 2);
                map.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return map;
    }

    /**
     * Parses multipart bodies leniently: the app's part names carry a filename and a stray quote
     * in the Content-Disposition, so only name="..." and filename="..." are taken.
     */
    private static List<Part> parseMultipart(byte[] body, String contentType) {
        List<Part> parts = new ArrayList<>();
        Matcher b = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType);
        if (!b.find()) {
            return parts;
        }
        byte[] delimiter = ("--" + b.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                break;
            }
            int next = indexOf(body, delimiter, start);
            if (next < 0) {
                break;
            }
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
            Part part = new Part();
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
            Matcher file = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
            part.name = name.find() ? name.group(1) : "";
            part.filename = file.find() ? file.group(1) : null;
            int dataEnd = next - 2;
            part.data = java.util.Arrays.copyOfRange(body, headerEnd + 4, Math.max(headerEnd + 4, dataEnd));
            parts.add(part);
            pos = next;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    private void json(HttpExchange ex, int code, JsonElement body) throws IOException {
        send(ex, code, "application/json; charset=utf-8", gson.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    private void html(HttpExchange ex, int code, String body) throws IOException {
        String page = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\"></head><body>" + body + "</body></html>";
        send(ex, code, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }
}
