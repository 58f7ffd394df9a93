/*
 * Builds the dealer API's requests, runs them and turns their responses into objects or plain
 * results. Each public method forms a URL from baseUrl, a controller and an action, then sends it
 * through send (with the bearer token) or run (without) and reads it with readResponse or get.
 * Only a 200 with a body counts as success; anything else, exceptions included, becomes null,
 * false, -1 or an empty list, so callers never see the HTTP error itself. The token lives in
 * accessToken and is replaced by authenticate and refreshToken.
 */
package com.evrolin.api;

import android.app.Activity;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.SparseArray;

import com.allevex.android.evrolin.EvroLinApplication;
import com.allevex.android.evrolin.R;
import com.evrolin.api.decodedvin.dom.BodyStyle;
import com.evrolin.api.decodedvin.dom.EngineCylinder;
import com.evrolin.api.decodedvin.dom.FuelType;
import com.evrolin.api.decodedvin.dom.JSONVehicleDetail;
import com.evrolin.api.decodedvin.dom.Model;
import com.evrolin.api.decodedvin.dom.Transmission;
import com.evrolin.api.decodedvin.dom.VehiclePackage;
import com.evrolin.api.dom.AccessToken;
import com.evrolin.api.dom.DealerProfile;
import com.evrolin.api.dom.InventoryVehicle;
import com.evrolin.api.dom.Lead;
import com.evrolin.api.dom.Lot;
import com.evrolin.api.dom.VehicleDetail;
import com.evrolin.api.dom.VehicleImage;
import com.evrolin.database.LocalCache;
import com.evrolin.database.TableNames;
import com.evrolin.imaging.upload.ImageUploader;
import com.evrolin.parser.DecodedVinParser;
import com.evrolin.parser.FeatureGroupParser;
import com.evrolin.parser.MakeModelParser;
import com.evrolin.parser.NestedMakeModelParser;
import com.evrolin.tasks.HttpRequestTask;
import com.evrolin.tasks.SignedHttpRequestTask;
import com.evrolin.tasks.dom.HttpUriRequestTaskParameters;
import com.evrolin.tasks.dom.InventoryParameters;
import com.evrolin.utilities.IoUtil;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * The dealer API. Every call blocks until its response. Signed calls run as SignedHttpRequestTask
 * (bearer token, one refresh on 401); sign-in, refresh and the version check as HttpRequestTask.
 * Both go to the thread pool, so a call made from another AsyncTask cannot wait on itself.
 */
public class Client {
    /**
     * One parser shared by all calls, for JSON in both directions.
     */
    private static final Gson gson = new Gson();
    /**
     * Size of the file read buffer and of each upload write, which sets how often upload progress
     * is reported.
     */
    private static final int UPLOAD_CHUNK = 8192;

    /**
     * Read by send on every call, so a new token takes effect on the next request.
     */
    public AccessToken accessToken = new AccessToken();

    public Client() {
    }

    /**
     * Restores a stored session without contacting the server.
     */
    public Client(String access, String refresh) {
        accessToken.access_token = access;
        accessToken.refresh_token = refresh;
    }

    /**
     * "Success" once signed in; otherwise the server's error_description (a refused sign-in is a
     * 200 carrying an OAuth error, as only 200 responses keep a body), else a generic message.
     */
    public String authenticate(String username, String password) {
        // Unsigned form post to the token endpoint with the password grant.
        ClientResponse response = requestToken(new BasicNameValuePair("grant_type", "password"),
                new BasicNameValuePair("username", username), new BasicNameValuePair("password", password));
        AccessToken token = readToken(response);
        // A token counts only when it carries an access_token.
        if (token != null) {
            accessToken = token;
            // Stored so a later session can be restored.
            EvroLinApplication.getInst().storeAuthCredentials(token);
            return "Success";
        }
        if (isOk(response)) {
            try {
                // A body with no error_description throws here and falls through to the generic
                // message.
                return gson.fromJson(response.content, JsonObject.class).get("error_description").getAsString();
            } catch (Exception e) {
                EvroLinApplication.handleException("Client", e);
            }
        }
        return EvroLinApplication.getInst().getString(R.string.General_Error_InvalidLogin);
    }

    public boolean refreshToken() {
        // Uses the current refresh_token; on failure accessToken is left as it was.
        AccessToken token = readToken(requestToken(new BasicNameValuePair("grant_type", "refresh_token"),
                new BasicNameValuePair("refresh_token", accessToken.refresh_token)));
        if (token == null) {
            return false;
        }
        accessToken = token;
        EvroLinApplication.getInst().updateStoredAccessToken(token);
        return true;
    }

    public boolean isAuthenticated() {
        // Only checks that a token is held, not that the server still accepts it.
        return !TextUtils.isEmpty(accessToken.access_token);
    }

    /**
     * True when the server's Android version is newer than the installed versionCode.
     */
    public boolean getLatestAppVersion(Activity activity) {
        // Unsigned GET; the body is expected to be a bare version code.
        ClientResponse response = run(new HttpRequestTask(), new HttpGet(url(Urls.Controller_Application, Urls.Application_Version)));
        if (isOk(response)) {
            try {
                int installed = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
                // For a body of 42 with a trailing newline and an installed versionCode of 41 this
                // is true; a body that is not a number throws and gives false.
                return Integer.parseInt(response.content.trim()) > installed;
            } catch (Exception e) {
                EvroLinApplication.handleException("Client", e);
            }
        }
        return false;
    }

    public DealerProfile getDealerProfile() {
        return read(url(Urls.Controller_Dealer, Urls.Dealer_Profile), DealerProfile.class);
    }

    public void PushRegistration(String regId) {
        JsonObject body = new JsonObject();
        body.addProperty("RegistrationId", regId);
        // The same URL that url() would build; the response is ignored.
        send(post(baseUrl() + Urls.Controller_Push + "/" + Urls.Push_Android, body.toString()));
    }

    /**
     * Fills the picker tables through the local cache; initialLoaded is set once every list came.
     */
    public void loadInitialData() {
        LocalCache cache = EvroLinApplication.getInst().getLocalDatabase().temporaryCache;
        // Makes and models both come from this one response.
        String makeModels = get(url(Urls.Controller_List, Urls.List_MakeModels));
        MakeModelParser makes = makeModels == null ? null : new MakeModelParser(makeModels);
        String features = get(url(Urls.Controller_List, Urls.List_Features));
        // Index-aligned with tables below: lists[i] is stored under tables[i], so both arrays must
        // keep the same order.
        Object[][] lists = {
                makes == null ? null : makes.getMakes(),
                makes == null ? null : makes.getModels(),
                features == null ? null : new FeatureGroupParser(features).getFeatures(),
                read(url(Urls.Controller_List, Urls.List_FuelTypes), FuelType[].class),
                read(url(Urls.Controller_List, Urls.List_BodyStyles), BodyStyle[].class),
                read(url(Urls.Controller_List, Urls.List_EngineCylinders), EngineCylinder[].class),
                read(url(Urls.Controller_List, Urls.List_Lots), Lot[].class),
                read(url(Urls.Controller_List, Urls.List_Transmissions), Transmission[].class)};
        String[] tables = {TableNames.MAKES, TableNames.MODELS, TableNames.FEATURES, TableNames.FUEL_TYPES,
                TableNames.BODY_STYLES, TableNames.ENGINE_CYLINDERS, TableNames.LOT, TableNames.TRANSMISSIONS};
        boolean loaded = true;
        for (int i = 0; i < tables.length; i++) {
            // A failed list is still passed on, as null.
            cache.storeValues(tables[i], lists[i]);
            // Any single failed list leaves initialLoaded false.
            loaded &= lists[i] != null;
        }
        EvroLinApplication.getInst().initialLoaded = loaded;
    }

    public InventoryVehicle[] getInventory(InventoryParameters parameters) {
        InventoryVehicle[] vehicles = readResponse(send(post(url(Urls.Controller_Dealer, Urls.Dealer_Inventory), gson.toJson(parameters))),
                InventoryVehicle[].class);
        // Never null; a failure gives an empty array.
        return vehicles == null ? new InventoryVehicle[0] : vehicles;
    }

    public InventoryVehicle getInventoryDetails(long vehicleId) {
        return read(url(Urls.Controller_Dealer, Urls.Dealer_Inventory) + "/" + vehicleId, InventoryVehicle.class);
    }

    public NestedMakeModelParser getDealerMakesModels() {
        String content = get(url(Urls.Controller_Dealer, Urls.Dealer_MakeModelFilterNew));
        return content == null ? null : new NestedMakeModelParser(content);
    }

    public boolean deleteVehicle(long vehicleId) {
        // The vehicle id goes in the path, with no body.
        return isOk(send(post(url(Urls.Controller_Vehicle, Urls.Vehicle_Delete) + "/" + vehicleId, null)));
    }

    public ArrayList<Lead> getLeads(int page, int perPage) {
        // Paging is passed as query parameters.
        Lead[] leads = read(url(Urls.Controller_Leads, Urls.Leads_List) + "?page=" + page + "&perPage=" + perPage, Lead[].class);
        // A new mutable list, empty on failure.
        return leads == null ? new ArrayList<Lead>() : new ArrayList<Lead>(Arrays.asList(leads));
    }

    public void deleteLead(long leadId) {
        send(post(url(Urls.Controller_Leads, Urls.Leads_Delete) + "/" + leadId, null));
    }

    public boolean markAsRead(long leadId, boolean read) {
        // The flag goes into the query string as true or false.
        return isOk(send(post(url(Urls.Controller_Leads, Urls.Leads_MarkAsRead) + "/" + leadId + "?read=" + read, null)));
    }

    public Model[] getModels(int makeId) {
        return read(url(Urls.Controller_List, Urls.List_Models) + "/" + makeId, Model[].class);
    }

    public boolean refreshDates() {
        return isOk(send(post(url(Urls.Controller_Dealer, Urls.Dealer_RefreshDates), null)));
    }

    /**
     * The vehicle with its feature skeleton and selected features; null when it is not found.
     */
    public VehicleDetail getVehicleDetails(long vehicleId) {
        String content = get(url(Urls.Controller_Vehicle, Urls.Vehicle_Details) + "/" + vehicleId);
        if (content != null) {
            try {
                JSONObject details = new JSONObject(content);
                // A missing Vehicle, FeatureGroups or SelectedFeatures key throws and makes the
                // result null.
                VehicleDetail vehicle = gson.fromJson(details.getJSONObject("Vehicle").toString(), JSONVehicleDetail.class).getVehicleDetail();
                FeatureGroupParser features = new FeatureGroupParser(details.getJSONArray("FeatureGroups"));
                SparseArray<String> selected = features.getSelectedFeatures(details.getJSONArray("SelectedFeatures"));
                vehicle.setFeatureSkeleton(features.getFeatures());
                vehicle.setSelectedFeatures(selected);
                // Reset after the feature setters so the loaded vehicle starts with no changes
                // recorded.
                vehicle.setChangesMade(false);
                return vehicle;
            } catch (Exception e) {
                EvroLinApplication.handleException("Client", e);
            }
        }
        return null;
    }

    public DecodedVinParser getVehicleDetails(String vin) {
        // The VIN is URL-encoded into the path; null becomes an empty segment.
        String content = get(url(Urls.Controller_Vehicle, Urls.Vehicle_DecodedVehicleByVin) + "/" + encode(vin));
        return content == null ? null : new DecodedVinParser(content);
    }

    public DecodedVinParser getVehicleDetails(int year, String make, String model, String trim) {
        // Each text part is URL-encoded; a null one is sent as empty.
        String content = get(url(Urls.Controller_Vehicle, Urls.Vehicle_DecodedVehicleByYearMakeModelTrim) + "?year=" + year
                + "&make=" + encode(make) + "&model=" + encode(model) + "&trim=" + encode(trim));
        return content == null ? null : new DecodedVinParser(content);
    }

    public VehiclePackage[] getPackages(int year, int makeId, int modelId) {
        VehiclePackage[] packages = read(url(Urls.Controller_List, Urls.List_Packages) + "?year=" + year + "&makeId=" + makeId
                + "&modelId=" + modelId, VehiclePackage[].class);
        // An empty list is turned into null, so callers only need the null check.
        return packages == null || packages.length == 0 ? null : packages;
    }

    /**
     * The new vehicle's id, or -1.
     */
    public long insertVehicle(VehicleDetail vehicle, boolean quickAdd) {
        try {
            // The response body is read as a bare number.
            Long id = readResponse(send(post(url(Urls.Controller_Vehicle, Urls.Vehicle_Save) + "?quickAdd=" + quickAdd,
                    vehicle.toJson().toString())), Long.class);
            return id == null ? -1 : id;
        } catch (Exception e) {
            EvroLinApplication.handleException("Client", e);
            return -1;
        }
    }

    public boolean updateVehicle(VehicleDetail vehicle) {
        try {
            return isOk(send(post(url(Urls.Controller_Vehicle, Urls.Vehicle_Update), vehicle.toJson().toString())));
        } catch (Exception e) {
            EvroLinApplication.handleException("Client", e);
            return false;
        }
    }

    public List<VehicleImage> getVehicleImages(long vehicleId) {
        VehicleImage[] images = read(url(Urls.Controller_Vehicle, Urls.Vehicle_Images) + "/" + vehicleId, VehicleImage[].class);
        return images == null ? new ArrayList<VehicleImage>() : new ArrayList<VehicleImage>(Arrays.asList(images));
    }

    /**
     * The new image's id; 0 or less on failure.
     */
    public long uploadImage(long vehicleId, String path) {
        // No listener, so no progress reports and no way to cancel.
        return upload(vehicleId, null, path, null);
    }

    /**
     * Reports progress from 0 to 100 (a false answer cancels), then onComplete once with the new
     * image id.
     */
    public void uploadImage(long vehicleId, String tag, String uri, ImageUploader.ProgressListener listener) {
        // listener is called unconditionally below, so it must not be null here.
        long imageId = upload(vehicleId, tag, uri, listener);
        // Called on failure and cancel too, with the -1 id and false.
        listener.onComplete(vehicleId, tag, uri, imageId, imageId > 0);
    }

    public void deleteImage(long imageId) {
        send(post(url(Urls.Controller_Vehicle, Urls.Vehicle_DeleteImage) + "/" + imageId, null));
    }

    public void reorderImages(long vehicleId, List<Long> order) {
        // Sent as a JSON array of ids, e.g. [5, 7].
        send(post(url(Urls.Controller_Vehicle, Urls.Vehicle_ReorderImages) + "/" + vehicleId, gson.toJson(order)));
    }

    private long upload(final long vehicleId, final String tag, final String uri, final ImageUploader.ProgressListener listener) {
        // The whole file is held in memory before sending.
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        InputStream in = null;
        try {
            in = new FileInputStream(uri);
            byte[] buffer = new byte[UPLOAD_CHUNK];
            for (int read; (read = in.read(buffer)) > 0; ) {
                data.write(buffer, 0, read);
            }
        } catch (IOException e) {
            EvroLinApplication.handleException("Client", e);
            // A file that cannot be read fails before any progress is reported.
            return -1;
        } finally {
            IoUtil.close(in);
        }
        // The 0% report comes before the request is built, so a cancel here sends nothing.
        if (listener != null && !listener.onProgressChanged(vehicleId, tag, uri, 0)) {
            return -1;
        }
        HttpPost request = new HttpPost(url(Urls.Controller_Vehicle, Urls.Vehicle_UploadImage) + "/" + vehicleId);
        final byte[] bytes = data.toByteArray();
        request.setEntity(new ByteArrayEntity(bytes) {
            // Written in chunks so that progress is reported as the bytes go out.
            @Override
            public void writeTo(OutputStream out) throws IOException {
                // For 20000 bytes the writes are 8192, 8192 and 3616, reporting 40.96, 81.92 and
                // 100; an empty file writes nothing after the 0% report, so the division is never
                // reached.
                for (int sent = 0; sent < bytes.length; ) {
                    int length = Math.min(UPLOAD_CHUNK, bytes.length - sent);
                    out.write(bytes, sent, length);
                    sent += length;
                    if (listener != null && !listener.onProgressChanged(vehicleId, tag, uri, sent * 100f / bytes.length)) {
                        // Aborts writing the body partway.
                        throw new IOException("Upload cancelled");
                    }
                }
            }
        });
        VehicleImage image = readResponse(send(request), VehicleImage.class);
        // -1 unless the response is a 200 that parses to a VehicleImage.
        return image == null ? -1 : image.ImageId;
    }

    private static String baseUrl() {
        // A non-empty system property overrides the built-in debug and live addresses.
        String url = System.getProperty("evrolin.api.url");
        if (!TextUtils.isEmpty(url)) {
            return url;
        }
        return EvroLinApplication.isDebugging ? Urls.DEBUG_BASE_URL : Urls.LIVE_BASE_URL;
    }

    private static String url(String controller, String action) {
        // For controller C and action A this is baseUrl() + C + "/" + A, with no separator added
        // before C.
        return baseUrl() + controller + "/" + action;
    }

    private static String encode(String value) {
        try {
            // A null value becomes an empty string.
            return URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (IOException e) {
            // UTF-8 is always supported in Java, so this fallback is not expected to run.
            return "";
        }
    }

    private static HttpPost post(String url, String json) {
        HttpPost request = new HttpPost(url);
        // A null body sends the post with no entity.
        if (json != null) {
            request.setEntity(new StringEntity(json, ContentType.APPLICATION_JSON));
        }
        return request;
    }

    private ClientResponse requestToken(NameValuePair... fields) {
        // Controller and action are joined with no separator here, unlike url().
        HttpPost request = new HttpPost(baseUrl() + Urls.Controller_OAuth + Urls.OAuth_Token);
        try {
            request.setEntity(new UrlEncodedFormEntity(Arrays.asList(fields), "UTF-8"));
        } catch (IOException e) {
            // If the form cannot be encoded, the post still goes out without a body.
            EvroLinApplication.handleException("Client", e);
        }
        // Unsigned: no Authorization header is set.
        return run(new HttpRequestTask(), request);
    }

    private static AccessToken readToken(ClientResponse response) {
        AccessToken token = readResponse(response, AccessToken.class);
        // A 200 without an access_token, such as an OAuth error body, gives null.
        return token == null || TextUtils.isEmpty(token.access_token) ? null : token;
    }

    /** A signed request. */
    private ClientResponse send(HttpUriRequest request) {
        // setHeader replaces any earlier Authorization header rather than adding a second one.
        request.setHeader("Authorization", "Bearer " + accessToken.access_token);
        return run(new SignedHttpRequestTask(), request);
    }

    private ClientResponse run(HttpRequestTask task, HttpUriRequest request) {
        HttpUriRequestTaskParameters params = new HttpUriRequestTaskParameters();
        params.request = request;
        params.client = this;
        try {
            // Blocks the calling thread until the task is done and returns the task's response.
            return task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params).get();
        } catch (Exception e) {
            // Interruption or a failure inside the task gives null, which every reader treats as
            // failure.
            EvroLinApplication.handleException("Client", e);
            return null;
        }
    }

    private String get(String url) {
        ClientResponse response = send(new HttpGet(url));
        // null unless the status is 200 with content.
        return isOk(response) ? response.content : null;
    }

    private <T> T read(String url, Class<T> type) {
        return readResponse(send(new HttpGet(url)), type);
    }

    private static <T> T readResponse(ClientResponse response, Class<T> type) {
        if (isOk(response)) {
            try {
                return gson.fromJson(response.content, type);
            } catch (Exception e) {
                EvroLinApplication.handleException("Client", e);
            }
        }
        return null;
    }

    private static boolean isOk(ClientResponse response) {
        // Only status 200 counts; any other code, even another 2xx, is treated as a failure.
        return response != null && response.resourceResponse != null && response.resourceResponse.getStatusCode() == HttpStatus.SC_OK
                && response.content != null;
    }
}
