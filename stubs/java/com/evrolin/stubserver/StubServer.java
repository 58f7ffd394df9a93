/*
 * Every request runs on a daemon pool thread and reads its whole body. It is then routed while the
 * server's lock is held, the same lock the public test hooks take, so test setup and requests
 * never interleave. route answers the token, image and version paths first and checks the Bearer
 * token for every /api path. It then dispatches on the method plus the second and third path
 * segments. All state lives in maps and counters that reset rebuilds from the seed text read once
 * in the constructor, and any RuntimeException while parsing or routing becomes an empty 400.
 */
package com.evrolin.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

/**
 * Stand-in for the dealer API server that com.evrolin.api.Client talks to: a JDK
 * com.sun.net.httpserver server on 127.0.0.1 and a free port, its in-memory state seeded from
 * stubserver/data.json (a resource). No android.* classes: it runs inside Robolectric tests and
 * alone (main prints the base URL).
 *
 * Paths are the app's Urls: /OAuth2/Token (form; a refused grant is a 200 with an OAuth error body,
 * since the app keeps bodies of 200 responses only), /api/Application/GetAndroidVersion (open),
 * the /api/Dealer, /api/Vehicle, /api/List and /api/Leads actions (Bearer token, else 401; an
 * id or key is the next path segment), and the stored images under /images/{vehicle}/[thumbs/].
 */
public class StubServer {
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
    /** The app's save keys (VehicleDetail.toJson) and the detail keys (JSONVehicleDetail) they are kept under. */
    private static final String[] SAVE_KEYS = {
            "vin", "VIN", "price", "Price", "mileage", "Mileage", "modelYear", "Year", "modelYearId", "ModelYearId",
            "dcMakeId", "MakeId", "make", "Make", "dcModelId", "ModelId", "model", "Model", "bodyStyleId", "BodyStyleId",
            "bodyStyle", "BodyStyle", "dcTransmissionId", "TransmissionId", "transmission", "Transmission",
            "exteriorColor", "ExteriorColor", "interiorColor", "InteriorColor", "stockNumber", "StockNum",
            "description", "Description", "featureIds", "FeatureIds", "dcFuelTypeId", "FuelTypeId", "fuelType", "FuelType",
            "specialPrice", "SpecialPrice", "isSpecial", "WebsiteSpecial", "lotId", "LotId", "condition", "Condition",
            "conditionId", "ConditionId", "sold", "Sold", "displayVehicle", "DisplayVehicle", "engineCylinder", "Engine",
            "dcEngineCylinderId", "EngineCylinderId", "engineDescription", "EngineText", "mpgCity", "MPGCity",
            "mpgHighway", "MPGHighway", "PriceWholesale", "WholesaleCost", "dealerCost", "DealerCost",
            "dcPackageId", "PackageId", "package", "Trim", "driveTrainId", "DriveTrainId",
            "engineAspirationId", "EngineAspirationId", "engineSizeId", "EngineSizeId", "TonnageId", "TonnageId"};
    private static final String[] LISTING_KEYS = {"VehicleId", "Year", "Make", "Model", "Trim", "Description", "Mileage",
            "StockNum", "Price", "Sold", "ViewCount", "DateAdded", "Condition"};
    private static final String INVALID_LOGIN = "The user name or password is incorrect.";
    private static final String YEAR_CODES = "ABCDEFGHJKLMNPRSTVWXY123456789";

    private final HttpServer http;
    private final ExecutorService executor;
    private final String seed;

    private JsonObject data;
    private final Map<Long, JsonObject> vehicles = new LinkedHashMap<>();
    private final Map<Long, JsonObject> leads = new LinkedHashMap<>();
    private final Map<Long, Image> images = new LinkedHashMap<>();
    private final Map<String, Long> accessTokens = new HashMap<>();
    private final Map<String, Long> refreshTokens = new HashMap<>();
    private final List<String> pushRegistrations = new ArrayList<>();
    private int latestAppVersion;
    private long nextVehicleId;
    private long nextImageId;

    private static class Image {
        long id;
        long vehicleId;
        int order;
        byte[] bytes;
        byte[] thumb;
        String ext;
    }

    private static class Response {
        final int status;
        final byte[] body;
        final String type;

        Response(int status, byte[] body, String type) {
            this.status = status;
            this.body = body;
            this.type = type;
        }
    }

    private StubServer() throws IOException {
        try (InputStream in = StubServer.class.getResourceAsStream("/stubserver/data.json")) {
            seed = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        reset();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        executor = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "StubServer");
            thread.setDaemon(true);
            return thread;
        });
        http.setExecutor(executor);
        http.createContext("/", this::handle);
        http.start();
    }

    /** A new server, seeded, on 127.0.0.1 and a free port. */
    public static StubServer start() {
        try {
            return new StubServer();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void main(String[] args) {
        System.out.println(start().baseUrl());
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    /** Back to the seeded state: data, images, no tokens, no push registrations. */
    public synchronized void reset() {
        data = JsonParser.parseString(seed).getAsJsonObject();
        latestAppVersion = data.get("latestAppVersion").getAsInt();
        vehicles.clear();
        leads.clear();
        images.clear();
        accessTokens.clear();
        refreshTokens.clear();
        pushRegistrations.clear();
        nextVehicleId = 1;
        nextImageId = 1;
        for (JsonElement element : data.getAsJsonArray("vehicles")) {
            JsonObject source = element.getAsJsonObject();
            JsonObject vehicle = new JsonObject();
            long id = source.get("vehicleId").getAsLong();
            vehicle.addProperty("VehicleId", id);
            vehicle.add("DateAdded", source.get("dateAdded"));
            vehicle.add("ViewCount", source.get("viewCount"));
            save(vehicle, source);
            vehicles.put(id, vehicle);
            nextVehicleId = Math.max(nextVehicleId, id + 1);
            for (JsonElement colour : source.getAsJsonArray("images")) {
                addImage(id, png(colour.getAsString()));
            }
        }
        for (JsonElement element : data.getAsJsonArray("leads")) {
            JsonObject lead = element.getAsJsonObject().deepCopy();
            JsonObject vehicle = vehicles.get(lead.get("VehicleId").getAsLong());
            if (vehicle != null) {
                lead.addProperty("Vehicle", str(vehicle, "Year") + " " + str(vehicle, "Make") + " " + str(vehicle, "Model"));
                lead.add("StockNum", vehicle.get("StockNum"));
            }
            leads.put(lead.get("LeadId").getAsLong(), lead);
        }
    }

    /** Sets the Android version the server reports. */
    public synchronized void setAndroidVersion(int version) {
        latestAppVersion = version;
    }

    /** The error_description a wrong user name or password gets. */
    public String invalidLoginMessage() {
        return INVALID_LOGIN;
    }

    /** Every vehicle's id and DateAdded, as "101=2024-01-01T08:15:00, ...". */
    public synchronized String inventoryDates() {
        StringBuilder dates = new StringBuilder();
        for (JsonObject vehicle : vehicles.values()) {
            dates.append(dates.length() == 0 ? "" : ", ").append(str(vehicle, "VehicleId")).append('=').append(str(vehicle, "DateAdded"));
        }
        return dates.toString();
    }

    /** Makes every access token issued so far stale (requests with it get 401). */
    public synchronized void expireAccessTokens() {
        accessTokens.replaceAll((token, expiry) -> 0L);
    }

    /** Makes every refresh token issued so far stale. */
    public synchronized void expireRefreshTokens() {
        refreshTokens.replaceAll((token, expiry) -> 0L);
    }

    /** One field of a stored vehicle, such as "EngineSizeId", as the server holds it. */
    public synchronized String vehicleField(long id, String key) {
        return str(vehicles.get(id), key);
    }

    /** Every push registration id received, in order. */
    public synchronized List<String> pushRegistrations() {
        return new ArrayList<>(pushRegistrations);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Response response;
        try {
            byte[] body = exchange.getRequestBody().readAllBytes();
            synchronized (this) {
                response = route(exchange.getRequestMethod(), exchange.getRequestURI(),
                        exchange.getRequestHeaders().getFirst("Authorization"), body);
            }
        } catch (RuntimeException e) {
            response = status(400);
        }
        if (response.type != null) {
            exchange.getResponseHeaders().set("Content-Type", response.type);
        }
        exchange.sendResponseHeaders(response.status, response.body.length == 0 ? -1 : response.body.length);
        if (response.body.length > 0) {
            exchange.getResponseBody().write(response.body);
        }
        exchange.close();
    }

    private Response route(String method, URI uri, String authorization, byte[] body) {
        String path = uri.getPath();
        Map<String, String> query = form(uri.getRawQuery());
        String[] parts = path.substring(1).split("/");
        if (method.equals("POST") && path.equals("/OAuth2/Token")) {
            return token(form(new String(body, StandardCharsets.UTF_8)));
        }
        if (method.equals("GET") && parts[0].equals("images")) {
            return image(parts);
        }
        if (method.equals("GET") && path.equals("/api/Application/GetAndroidVersion")) {
            return ok(new JsonPrimitive(latestAppVersion));
        }
        if (parts.length < 3 || !parts[0].equals("api")) {
            return status(404);
        }
        Long expiry = authorization != null && authorization.startsWith("Bearer ") ? accessTokens.get(authorization.substring(7)) : null;
        if (expiry == null || expiry < System.currentTimeMillis()) {
            return status(401);
        }
        String arg = parts.length > 3 ? parts[3] : null;
        JsonObject vehicle = parts[1].equals("Vehicle") && Arrays.asList("Details", "Images", "UploadImage", "ReorderImages").contains(parts[2])
                ? vehicles.get(Long.parseLong(arg)) : null;
        switch (method + " " + parts[1] + "/" + parts[2]) {
            case "GET Dealer/Profile":
                return ok(data.getAsJsonObject("dealer").get("profile"));
            case "POST Dealer/Inventory":
                return ok(inventory(json(body)));
            case "GET Dealer/Inventory":
                JsonObject listed = vehicles.get(Long.parseLong(arg));
                return listed == null ? status(404) : ok(listing(listed));
            case "GET Dealer/MakeModelFilterNew":
                return ok(dealerMakesModels());
            case "POST Dealer/RefreshDates":
                String now = DATE.format(LocalDateTime.now());
                for (JsonObject each : vehicles.values()) {
                    if (!each.get("Sold").getAsBoolean()) {
                        each.addProperty("DateAdded", now);
                    }
                }
                return ok(new JsonPrimitive(true));
            case "POST Dealer/Push":
                if (!path.equals("/api/Dealer/Push/Register/Android")) {
                    return status(404);
                }
                String regId = json(body).get("RegistrationId").getAsString();
                pushRegistrations.add(regId);
                return ok(new JsonPrimitive(true));
            case "POST Vehicle/Delete":
                if (vehicles.remove(Long.parseLong(arg)) == null) {
                    return status(404);
                }
                images.values().removeIf(image -> image.vehicleId == Long.parseLong(arg));
                return ok(new JsonPrimitive(true));
            case "GET Vehicle/Details":
                return vehicle == null ? status(404) : ok(details(vehicle));
            case "POST Vehicle/Save":
                return ok(new JsonPrimitive(insert(json(body))));
            case "POST Vehicle/Update":
                JsonObject changes = json(body);
                JsonObject updated = changes.has("vehicleId") ? vehicles.get(changes.get("vehicleId").getAsLong()) : null;
                if (updated == null) {
                    return status(404);
                }
                save(updated, changes);
                return ok(new JsonPrimitive(true));
            case "GET Vehicle/Images":
                return vehicle == null ? status(404) : ok(imagesOf(vehicle.get("VehicleId").getAsLong()));
            case "POST Vehicle/UploadImage":
                if (vehicle == null || body.length == 0) {
                    return status(vehicle == null ? 404 : 400);
                }
                return ok(imageJson(addImage(vehicle.get("VehicleId").getAsLong(), body)));
            case "POST Vehicle/DeleteImage":
                return images.remove(Long.parseLong(arg)) == null ? status(404) : ok(new JsonPrimitive(true));
            case "POST Vehicle/ReorderImages":
                if (vehicle == null) {
                    return status(404);
                }
                reorder(vehicle.get("VehicleId").getAsLong(), JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonArray());
                return ok(new JsonPrimitive(true));
            case "GET Vehicle/DecodedVehicleByVin":
                return orNotFound(decodeVin(arg));
            case "GET Vehicle/DecodedVehicleByYearMakeModelTrim":
                return orNotFound(decode(Integer.parseInt(query.get("year")), query.get("make"), query.get("model"), query.get("trim")));
            case "GET List/MakeModels":
                return ok(data.get("makes"));
            case "GET List/Features":
                return ok(data.get("featureGroups"));
            case "GET List/FuelTypes":
            case "GET List/BodyStyles":
            case "GET List/EngineCylinders":
            case "GET List/Lots":
            case "GET List/Transmissions":
                return ok(data.get(Character.toLowerCase(parts[2].charAt(0)) + parts[2].substring(1)));
            case "GET List/Models":
                return orNotFound(models(Integer.parseInt(arg)));
            case "GET List/Packages":
                return ok(packages(Integer.parseInt(query.get("year")), Integer.parseInt(query.get("makeId")), Integer.parseInt(query.get("modelId"))));
            case "GET Leads/List":
                return ok(leads(Integer.parseInt(query.getOrDefault("page", "1")), Integer.parseInt(query.getOrDefault("perPage", "20"))));
            case "POST Leads/Delete":
                return leads.remove(Long.parseLong(arg)) == null ? status(404) : ok(new JsonPrimitive(true));
            case "POST Leads/MarkAsRead":
                JsonObject lead = leads.get(Long.parseLong(arg));
                if (lead == null) {
                    return status(404);
                }
                lead.addProperty("IsRead", Boolean.parseBoolean(query.get("read")));
                return ok(new JsonPrimitive(true));
            default:
                return status(404);
        }
    }

    // --- tokens

    private Response token(Map<String, String> form) {
        JsonObject dealer = data.getAsJsonObject("dealer");
        String grant = form.getOrDefault("grant_type", "");
        if (grant.equals("password")) {
            if (str(dealer, "username").equals(form.get("username")) && str(dealer, "password").equals(form.get("password"))) {
                return ok(issueTokens(null));
            }
            return oauthError("invalid_grant", INVALID_LOGIN);
        }
        if (grant.equals("refresh_token")) {
            Long expiry = refreshTokens.get(form.getOrDefault("refresh_token", ""));
            if (expiry != null && expiry > System.currentTimeMillis()) {
                return ok(issueTokens(form.get("refresh_token")));
            }
            return oauthError("invalid_grant", "The refresh token is invalid or has expired.");
        }
        return oauthError("unsupported_grant_type", "The grant type is not supported.");
    }

    /** A new access token; a new refresh token too unless one is being used. */
    private JsonObject issueTokens(String refresh) {
        JsonObject dealer = data.getAsJsonObject("dealer");
        long now = System.currentTimeMillis();
        int seconds = dealer.get("accessTokenSeconds").getAsInt();
        String access = UUID.randomUUID().toString();
        accessTokens.put(access, now + seconds * 1000L);
        if (refresh == null) {
            refresh = UUID.randomUUID().toString();
            refreshTokens.put(refresh, now + dealer.get("refreshTokenSeconds").getAsLong() * 1000L);
        }
        JsonObject token = new JsonObject();
        token.addProperty("access_token", access);
        token.addProperty("token_type", "bearer");
        token.addProperty("expires_in", seconds);
        token.addProperty("refresh_token", refresh);
        return token;
    }

    private static Response oauthError(String error, String description) {
        JsonObject body = new JsonObject();
        body.addProperty("error", error);
        body.addProperty("error_description", description);
        return ok(body);
    }

    // --- vehicles

    /** Copies the save keys present in changes onto the vehicle, then fills names from ids. */
    private void save(JsonObject vehicle, JsonObject changes) {
        for (int i = 0; i < SAVE_KEYS.length; i += 2) {
            if (changes.has(SAVE_KEYS[i])) {
                vehicle.add(SAVE_KEYS[i + 1], changes.get(SAVE_KEYS[i]));
            }
        }
        String condition = str(vehicle, "Condition");
        if (!condition.isEmpty()) {
            vehicle.addProperty("Condition", condition.substring(0, 1).toUpperCase());
        }
        JsonArray models = new JsonArray();
        for (JsonElement make : data.getAsJsonArray("makes")) {
            models.addAll(make.getAsJsonObject().getAsJsonArray("models"));
        }
        fillName(vehicle, "Make", "MakeId", data.getAsJsonArray("makes"));
        fillName(vehicle, "Model", "ModelId", models);
        fillName(vehicle, "BodyStyle", "BodyStyleId", data.getAsJsonArray("bodyStyles"));
        fillName(vehicle, "FuelType", "FuelTypeId", data.getAsJsonArray("fuelTypes"));
        fillName(vehicle, "Transmission", "TransmissionId", data.getAsJsonArray("transmissions"));
        fillName(vehicle, "Engine", "EngineCylinderId", data.getAsJsonArray("engineCylinders"));
    }

    private static void fillName(JsonObject vehicle, String nameKey, String idKey, JsonArray list) {
        if (vehicle.has(idKey) && str(vehicle, nameKey).isEmpty()) {
            JsonObject item = byId(list, vehicle.get(idKey).getAsInt());
            if (item != null) {
                vehicle.add(nameKey, item.get("name"));
            }
        }
    }

    private long insert(JsonObject changes) {
        JsonObject vehicle = new JsonObject();
        long id = nextVehicleId++;
        vehicle.addProperty("VehicleId", id);
        vehicle.addProperty("DateAdded", DATE.format(LocalDateTime.now()));
        vehicle.addProperty("ViewCount", 0);
        vehicle.addProperty("Sold", false);
        save(vehicle, changes);
        vehicles.put(id, vehicle);
        return id;
    }

    private JsonObject listing(JsonObject vehicle) {
        JsonObject item = new JsonObject();
        for (String key : LISTING_KEYS) {
            if (vehicle.has(key)) {
                item.add(key, vehicle.get(key));
            }
        }
        JsonArray pictures = imagesOf(vehicle.get("VehicleId").getAsLong());
        item.add("ImageURL", pictures.size() == 0 ? new JsonPrimitive("") : pictures.get(0).getAsJsonObject().get("ImageUrl"));
        return item;
    }

    /** One page of the inventory, filtered, searched and sorted by InventoryParameters. */
    private JsonArray inventory(JsonObject parameters) {
        String search = str(parameters, "searchString").toLowerCase();
        String condition = str(parameters, "condition");
        String availability = str(parameters, "availability");
        int year = parameters.has("year") ? parameters.get("year").getAsInt() : -1;
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject vehicle : vehicles.values()) {
            String text = (str(vehicle, "Year") + " " + str(vehicle, "Make") + " " + str(vehicle, "Model") + " " + str(vehicle, "Trim")
                    + " " + str(vehicle, "StockNum") + " " + str(vehicle, "VIN")).toLowerCase();
            if (text.contains(search) && matches(parameters, "make", vehicle, "Make") && matches(parameters, "model", vehicle, "Model")
                    && matches(parameters, "packageName", vehicle, "Trim") && (year <= 0 || year == vehicle.get("Year").getAsInt())
                    && (condition.isEmpty() || str(vehicle, "Condition").equalsIgnoreCase(condition.substring(0, 1)))
                    && (availability.isEmpty() || Boolean.parseBoolean(availability) == vehicle.get("Sold").getAsBoolean())) {
                found.add(vehicle);
            }
        }
        String orderBy = parameters.has("orderBy") ? parameters.get("orderBy").getAsString() : "DateAdded";
        Comparator<JsonObject> order = Comparator.comparing(vehicle -> vehicle.get(orderBy),
                Comparator.nullsFirst((a, b) -> a.getAsJsonPrimitive().isNumber()
                        ? Double.compare(a.getAsDouble(), b.getAsDouble()) : a.getAsString().compareToIgnoreCase(b.getAsString())));
        if (!parameters.has("descending") || parameters.get("descending").getAsBoolean()) {
            order = order.reversed();
        }
        found.sort(order.thenComparing(vehicle -> vehicle.get("VehicleId").getAsLong()));
        JsonArray page = new JsonArray();
        for (JsonObject vehicle : page(found, parameters.get("page").getAsInt(), parameters.get("perPage").getAsInt())) {
            page.add(listing(vehicle));
        }
        return page;
    }

    private static boolean matches(JsonObject parameters, String parameter, JsonObject vehicle, String key) {
        String wanted = str(parameters, parameter);
        return wanted.isEmpty() || wanted.equalsIgnoreCase(str(vehicle, key));
    }

    /** The makes and models in the dealer's inventory. */
    private JsonArray dealerMakesModels() {
        Map<String, JsonObject> makes = new TreeMap<>();
        for (JsonObject vehicle : vehicles.values()) {
            if (!vehicle.has("MakeId") || !vehicle.has("ModelId")) {
                continue;
            }
            JsonObject make = makes.computeIfAbsent(str(vehicle, "Make"), name -> {
                JsonObject created = new JsonObject();
                created.add("identifier", vehicle.get("MakeId"));
                created.addProperty("name", name);
                created.add("models", new JsonArray());
                return created;
            });
            JsonArray models = make.getAsJsonArray("models");
            if (byId(models, vehicle.get("ModelId").getAsInt()) == null) {
                JsonObject model = new JsonObject();
                model.add("identifier", vehicle.get("ModelId"));
                model.add("name", vehicle.get("Model"));
                models.add(model);
            }
        }
        JsonArray result = new JsonArray();
        makes.values().forEach(result::add);
        return result;
    }

    /** The vehicle, the dealer's feature groups and the vehicle's selected features. */
    private JsonObject details(JsonObject vehicle) {
        JsonArray selected = new JsonArray();
        for (String id : str(vehicle, "FeatureIds").split("\\|")) {
            for (JsonElement group : data.getAsJsonArray("featureGroups")) {
                JsonObject feature = id.isEmpty() ? null : byId(group.getAsJsonObject().getAsJsonArray("features"), Integer.parseInt(id));
                if (feature != null) {
                    selected.add(feature);
                }
            }
        }
        JsonObject details = new JsonObject();
        details.add("Vehicle", vehicle);
        details.add("FeatureGroups", data.get("featureGroups"));
        details.add("SelectedFeatures", selected);
        return details;
    }

    // --- images

    private Image addImage(long vehicleId, byte[] bytes) {
        Image image = new Image();
        image.id = nextImageId++;
        image.vehicleId = vehicleId;
        image.order = sortedImages(vehicleId).size();
        image.bytes = bytes;
        image.thumb = bytes.clone();
        image.ext = bytes.length > 3 && bytes[1] == 'P' && bytes[2] == 'N' && bytes[3] == 'G' ? "png" : "jpg";
        images.put(image.id, image);
        return image;
    }

    private List<Image> sortedImages(long vehicleId) {
        List<Image> list = new ArrayList<>();
        for (Image image : images.values()) {
            if (image.vehicleId == vehicleId) {
                list.add(image);
            }
        }
        list.sort(Comparator.comparingInt(image -> image.order));
        return list;
    }

    private JsonArray imagesOf(long vehicleId) {
        JsonArray result = new JsonArray();
        for (Image image : sortedImages(vehicleId)) {
            result.add(imageJson(image));
        }
        return result;
    }

    private JsonObject imageJson(Image image) {
        JsonObject json = new JsonObject();
        json.addProperty("ImageId", image.id);
        json.addProperty("Order", image.order);
        json.addProperty("VehicleId", image.vehicleId);
        json.addProperty("ImageUrl", baseUrl() + "/images/" + image.vehicleId + "/" + image.id + "." + image.ext);
        return json;
    }

    /** The listed ids first, in their order, then the vehicle's other images. */
    private void reorder(long vehicleId, JsonArray ids) {
        List<Image> rest = sortedImages(vehicleId);
        int order = 0;
        for (JsonElement id : ids) {
            Image image = images.get(id.getAsLong());
            if (image != null && image.vehicleId == vehicleId && rest.remove(image)) {
                image.order = order++;
            }
        }
        for (Image image : rest) {
            image.order = order++;
        }
    }

    /** GET /images/{vehicleId}/{imageId}.{ext} or /images/{vehicleId}/thumbs/{imageId}.{ext}. */
    private Response image(String[] parts) {
        boolean thumb = parts.length == 4 && parts[2].equals("thumbs");
        if (parts.length != 3 && !thumb) {
            return status(404);
        }
        String file = parts[parts.length - 1];
        Image image = images.get(Long.parseLong(file.substring(0, file.indexOf('.'))));
        if (image == null || image.vehicleId != Long.parseLong(parts[1])) {
            return status(404);
        }
        return new Response(200, thumb ? image.thumb : image.bytes, "image/" + (image.ext.equals("png") ? "png" : "jpeg"));
    }

    private static byte[] png(String rgb) {
        BufferedImage image = new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 4; x++) {
            for (int y = 0; y < 3; y++) {
                image.setRGB(x, y, Integer.parseInt(rgb, 16));
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    // --- decoding and reference lists

    /** Decodes by the VIN patterns (matched on the first characters, '*' for any) and the 10th character's model year. */
    private JsonObject decodeVin(String vin) {
        vin = vin.toUpperCase();
        int code = vin.length() == 17 ? YEAR_CODES.indexOf(vin.charAt(9)) : -1;
        if (code < 0) {
            return null;
        }
        int year = 1980 + code;
        while (year + 30 <= LocalDateTime.now().getYear() + 1) {
            year += 30;
        }
        Map<Integer, JsonArray> packages = new LinkedHashMap<>();
        JsonArray patterns = new JsonArray();
        for (JsonElement element : data.getAsJsonArray("vinPatterns")) {
            JsonObject pattern = element.getAsJsonObject();
            String text = str(pattern, "pattern");
            boolean match = true;
            for (int i = 0; i < text.length(); i++) {
                match &= text.charAt(i) == '*' || text.charAt(i) == vin.charAt(i);
            }
            JsonObject found = byId(data.getAsJsonArray("packages"), pattern.has("package") ? pattern.get("package").getAsInt() : 0);
            if (match && found != null && found.getAsJsonArray("years").contains(new JsonPrimitive(year))) {
                packages.computeIfAbsent(pattern.get("model").getAsInt(), model -> new JsonArray()).add(expand(found));
                patterns.add(text);
            } else if (match && !pattern.has("package")) {
                // The pattern names the model alone, with none of its trims.
                packages.computeIfAbsent(pattern.get("model").getAsInt(), model -> new JsonArray());
                patterns.add(text);
            }
        }
        JsonObject decoded = decoded(year, packages);
        if (decoded != null) {
            decoded.addProperty("vin", vin);
            decoded.add("vinPatterns", patterns);
        }
        return decoded;
    }

    /** Decodes by year and the names of make, model and trim. */
    private JsonObject decode(int year, String makeName, String modelName, String trim) {
        Map<Integer, JsonArray> packages = new LinkedHashMap<>();
        for (JsonElement make : data.getAsJsonArray("makes")) {
            for (JsonElement model : make.getAsJsonObject().getAsJsonArray("models")) {
                if (str(make.getAsJsonObject(), "name").equalsIgnoreCase(makeName) && str(model.getAsJsonObject(), "name").equalsIgnoreCase(modelName)) {
                    int modelId = model.getAsJsonObject().get("identifier").getAsInt();
                    for (JsonElement found : packagesOf(year, modelId)) {
                        if (str(found.getAsJsonObject(), "name").equalsIgnoreCase(trim)) {
                            packages.computeIfAbsent(modelId, id -> new JsonArray()).add(found);
                        }
                    }
                }
            }
        }
        return decoded(year, packages);
    }

    /** The decoded shape DecodedVinParser reads: make, model year, models (with packages when known), body styles. */
    private JsonObject decoded(int year, Map<Integer, JsonArray> packages) {
        if (packages.isEmpty()) {
            return null;
        }
        JsonObject result = new JsonObject();
        JsonArray models = new JsonArray();
        JsonArray bodyStyles = new JsonArray();
        for (Map.Entry<Integer, JsonArray> entry : packages.entrySet()) {
            for (JsonElement make : data.getAsJsonArray("makes")) {
                JsonObject model = byId(make.getAsJsonObject().getAsJsonArray("models"), entry.getKey());
                if (model != null) {
                    result.add("make", reference(make.getAsJsonObject()));
                    JsonObject decodedModel = reference(model);
                    if (entry.getValue().size() > 0) {
                        decodedModel.add("packages", entry.getValue());
                    }
                    models.add(decodedModel);
                    for (JsonElement style : model.getAsJsonArray("bodyStyles")) {
                        JsonObject bodyStyle = byId(data.getAsJsonArray("bodyStyles"), style.getAsInt());
                        if (!bodyStyles.contains(bodyStyle)) {
                            bodyStyles.add(bodyStyle);
                        }
                    }
                }
            }
        }
        JsonObject modelYear = new JsonObject();
        modelYear.addProperty("identifier", year);
        modelYear.addProperty("year", String.valueOf(year));
        result.add("modelYear", modelYear);
        result.add("models", models);
        result.add("bodyStyles", bodyStyles);
        return result;
    }

    /** A package as VehiclePackage reads it: fuel types, transmissions and feature groups spelled out. */
    private JsonObject expand(JsonObject found) {
        JsonObject result = found.deepCopy();
        for (String key : new String[] {"fuelTypes", "transmissions"}) {
            JsonArray items = new JsonArray();
            for (JsonElement id : found.getAsJsonArray(key)) {
                items.add(byId(data.getAsJsonArray(key), id.getAsInt()));
            }
            result.add(key, items);
        }
        JsonArray groups = data.getAsJsonArray("featureGroups").deepCopy();
        for (JsonElement group : groups) {
            for (JsonElement feature : group.getAsJsonObject().getAsJsonArray("features")) {
                feature.getAsJsonObject().addProperty("isStandard",
                        found.getAsJsonArray("standard").contains(feature.getAsJsonObject().get("identifier")));
            }
        }
        result.add("featureGroups", groups);
        result.remove("model");
        result.remove("years");
        result.remove("standard");
        return result;
    }

    private JsonArray packagesOf(int year, int modelId) {
        JsonArray result = new JsonArray();
        for (JsonElement element : data.getAsJsonArray("packages")) {
            JsonObject found = element.getAsJsonObject();
            if (found.get("model").getAsInt() == modelId && found.getAsJsonArray("years").contains(new JsonPrimitive(year))) {
                result.add(expand(found));
            }
        }
        return result;
    }

    private JsonArray packages(int year, int makeId, int modelId) {
        JsonObject make = byId(data.getAsJsonArray("makes"), makeId);
        return make == null || byId(make.getAsJsonArray("models"), modelId) == null ? new JsonArray() : packagesOf(year, modelId);
    }

    private JsonArray models(int makeId) {
        JsonObject make = byId(data.getAsJsonArray("makes"), makeId);
        if (make == null) {
            return null;
        }
        JsonArray result = new JsonArray();
        for (JsonElement element : make.getAsJsonArray("models")) {
            JsonObject model = reference(element.getAsJsonObject());
            model.addProperty("makeIdentifier", makeId);
            model.add("makeName", make.get("name"));
            result.add(model);
        }
        return result;
    }

    // --- leads

    /** Newest first, one page. */
    private JsonArray leads(int pageNumber, int perPage) {
        List<JsonObject> sorted = new ArrayList<>(leads.values());
        sorted.sort(Comparator.comparing((JsonObject lead) -> str(lead, "DateEntered")).thenComparing(lead -> lead.get("LeadId").getAsLong()).reversed());
        JsonArray result = new JsonArray();
        page(sorted, pageNumber, perPage).forEach(result::add);
        return result;
    }

    // --- helpers

    private static <T> List<T> page(List<T> list, int page, int perPage) {
        int from = Math.max(page - 1, 0) * perPage;
        return from >= list.size() ? new ArrayList<>() : list.subList(from, Math.min(from + perPage, list.size()));
    }

    private static JsonObject byId(JsonArray list, int id) {
        for (JsonElement element : list) {
            if (element.getAsJsonObject().get("identifier").getAsInt() == id) {
                return element.getAsJsonObject();
            }
        }
        return null;
    }

    private static JsonObject reference(JsonObject item) {
        JsonObject result = new JsonObject();
        result.add("identifier", item.get("identifier"));
        result.add("name", item.get("name"));
        return result;
    }

    private static String str(JsonObject object, String key) {
        JsonElement element = object.get(key);
        return element == null || element.isJsonNull() ? "" : element.getAsString();
    }

    private static JsonObject json(byte[] body) {
        return JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
    }

    private static Map<String, String> form(String encoded) {
        Map<String, String> values = new HashMap<>();
        if (encoded != null && !encoded.isEmpty()) {
            for (String pair : encoded.split("&")) {
                int split = pair.indexOf('=');
                values.put(URLDecoder.decode(split < 0 ? pair : pair.substring(0, split), StandardCharsets.UTF_8),
                        split < 0 ? "" : URLDecoder.decode(pair.substring(split + 1), StandardCharsets.UTF_8));
            }
        }
        return values;
    }

    private static Response ok(JsonElement body) {
        return new Response(200, body.toString().getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
    }

    private static Response orNotFound(JsonElement body) {
        return body == null ? status(404) : ok(body);
    }

    private static Response status(int status) {
        return new Response(status, new byte[0], null);
    }
}
