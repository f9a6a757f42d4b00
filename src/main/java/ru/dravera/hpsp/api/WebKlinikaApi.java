/*
 * Builds and sends requests to the clinic web API and parses their JSON replies. Each request is
 * an inner subclass of ApiRequest that puts its values into two maps: one whose entries are
 * covered by the hash and one whose entries are not. For GET, buildUri adds both maps to the
 * shared base address as query parameters. For POST, buildBody puts them into a JSON body instead.
 * Requests that need authorization also carry the sid and a CRC32 hash from generateHash; the
 * token and sid come from SharedPreferences written by saveAccessTokenAndSid. Construct a
 * WebKlinikaApi before any request runs, because the constructor sets the static base address and
 * inner requests need an enclosing instance.
 */
package ru.dravera.hpsp.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;

import org.json.JSONException;
import org.json.JSONObject;

import ru.dravera.hpsp.LocaleManager;
import ru.dravera.hpsp.model.Course;
import ru.dravera.hpsp.model.CoursesGroup;
import ru.dravera.hpsp.model.WebclinicServerException;

public class WebKlinikaApi {
    /**
     * Sent as the "api" value in every request's hashed map, so it also feeds every authorization
     * hash.
     */
    public int getApiVersion() {
        return ApiParameters.API_VERSION;
    }

    /**
     * Sent unhashed as the "con" parameter of every request.
     */
    public String getConType(){
        return ApiParameters.CON_TYPE;
    }

    /**
     * Returns silently on a null context, so nothing is stored. apply() updates the in-memory
     * preferences at once and writes to disk later, so getAccessToken and getSid see the new
     * values right away.
     */
    public static void saveAccessTokenAndSid(Context context, String accessToken, String sid){
        if(context == null){
            return;
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        prefs.edit().putString("access_token", accessToken)
                .putString("sid", sid).apply();

        Log.d(LOG_TAG, "Saved access_token, sid");
    }

    /**
     * Unlike saveAccessTokenAndSid, this does not check the context for null before using it.
     */
    public static void removeAuthTokenAndSid(Context context){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit()
                .remove("access_token")
                .remove("sid")
                .apply();

        Log.d(LOG_TAG, "Removed access_token, sid");
    }

    /**
     * Reads the default preferences through this instance's context. It returns null until
     * saveAccessTokenAndSid has stored a token.
     */
    public String getAccessToken(){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getString("access_token", null);
    }

    public String getSid(){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getString("sid", null);
    }

    /**
     * Reflects whichever WebKlinikaApi was constructed last, because defaultUri is static.
     */
    public String getBasicUrl(){
        return defaultUri.toString();
    }

    private static final String LOG_TAG = "WebKlinikaApi";

    private final Context context;

    /**
     * Static and shared by all instances and their requests. Each constructor call rebuilds it, so
     * the most recent construction decides where every request goes.
     */
    private static Uri defaultUri;

    // region CONSTRUCTORS AND OVERRIDES

    public WebKlinikaApi(Context context){
        super();
        this.context = context;

        // https on every API level: up to API level 25 (Android 7.1.2) too, since the session id,
        // hash and access token must not cross the network in plain text
        if (android.os.Build.VERSION.SDK_INT <= 25) {
            defaultUri = new Uri.Builder()
                    .scheme(ApiParameters.DEFAULT_HTTPS_SCHEME)
                    .authority(ApiParameters.DOMAIN_NAME)
                    .path(ApiParameters.URL_PATH)
                    .build();
        }
        else {
            defaultUri = new Uri.Builder()
                    .scheme(ApiParameters.DEFAULT_HTTPS_SCHEME)
                    .authority(ApiParameters.DOMAIN_NAME)
                    .path(ApiParameters.URL_PATH)
                    .build();
        }

        // The system property hpsp.api.url points the app at another server, such as the course
        // server stand-in in stubs/server; without it the address above is used.
        String apiUrl = System.getProperty("hpsp.api.url");
        // Checked on every construction; when set, it replaces the built address entirely,
        // including scheme, host and path.
        if (apiUrl != null) {
            defaultUri = Uri.parse(apiUrl);
        }
    }

    // endregion CONSTRUCTORS AND OVERRIDES

    // region HASH

    /**
     * Generates and returns a hash. All hashed params are collected from {@link ApiRequest#getHashedParameters() getHashedParameters} method.
     * The whole hash generation routine can be represented as following:<br>
     * <p><ul>
     * <li>Collect all parameters from {@link ApiRequest#getHashedParameters() ApiRequest.getHashedParameters} and append the access token and the sid.</li>
     * <li>Sort the parameters by name (key).</li>
     * <li>Extract query part from the previously formed Uri.</li>
     * <li>Compute and return CRC32 checksum for the query.</li>
     * </ul></p>
     *
     * @param apiRequest Api request, containing hashed parameters and required authorization
     *
     * @return a computed hash value
     */
    private long generateHash(ApiRequest apiRequest){
        // 1. Collect all parameters from ApiRequest and append access token and sid
        List<Map.Entry<String, String>> paramsList = new LinkedList<>(apiRequest.getHashedParameters().entrySet());

        // The token and sid are read from preferences at hash time. They therefore enter the hash
        // even though a GET URL only carries the sid.
        Map<String, String> additionalParams = new HashMap<>(2);
        additionalParams.put("access_token", getAccessToken());
        additionalParams.put("sid", getSid());
        paramsList.addAll(additionalParams.entrySet());
        additionalParams.clear();

        // 2. Sort the parameters by name.
        Collections.sort(paramsList, new Comparator<Map.Entry<String, String>>() {
            @Override
            public int compare(Map.Entry<String, String> o1, Map.Entry<String, String> o2) {
                // Plain String.compareTo order, so keys are compared by character code. Example
                // for a UserInfoRequest: access_token, api, sid, because 'c' sorts before 'p' in
                // the second letter.
                return o1.getKey().compareTo(o2.getKey());
            }
        });

        // 3. Append all params to the Uri
        Uri.Builder builder = defaultUri.buildUpon();
        // Only the hashed map plus token and sid are appended here. op, locale and con never
        // affect the hash.
        for(Map.Entry<String, String> entry : paramsList){
            builder.appendQueryParameter(entry.getKey(), entry.getValue());
        }
        paramsList.clear();

        // 4. Extract query part from the built uri
        String query = builder.build().getQuery();
        Log.d(LOG_TAG, "Query from hash parameters built");

        // 5. Compute and return CRC32 hash
        CRC32 checksum = new CRC32();
        // Uri.getQuery returns the decoded query, for example "access_token=T&api=1&sid=S". It
        // cannot be null here because at least the token and sid entries were appended. getBytes
        // uses the platform default charset.
        checksum.update(query.getBytes());
        long hash = checksum.getValue();
        Log.d(LOG_TAG, "Hash value: " + String.valueOf(hash));

        return hash;
    }

    // endregion HASH

    // region API PARAMETERS

    public static abstract class ApiParameters {
        /**
         * Private, yet reachable from the enclosing class and all its nested classes, which is how
         * the constructor and getters read them.
         */
        private static final String DEFAULT_HTTP_SCHEME = "http";
        private static final String DEFAULT_HTTPS_SCHEME = "https";
        private static final String DOMAIN_NAME = "dravera.ru";
        private static final String URL_PATH = "/";
        private static final String CON_TYPE = "api";
        private static final String DEFAULT_CHARSET = "UTF-8";
        private static final int API_VERSION = 1;
    }

    // endregion API PARAMETERS

    // region API REQUESTS

    public static abstract class Operations {
        /**
         * Values of the "op" parameter that choose the server operation for each request class.
         */
        public static final String LOGOUT = "logout";

        public static final String USER_INFO = "user_info";
        public static final String FIRMWARE = "firmware";

        public static final String HEALTH = "setresearchdata";

        public static final String COMMON_COURSES = "commoncourses";
        public static final String COURSES = "courses";
        public static final String COURSESGROUPS = "groups";
        public static final String NONGROUPCOURSES = "nongroupcourses";
        public static final String COURSE = "course";

        public static final String INDEX = "index";
    }

    /**
     * Top-level keys read from JSON responses by the getCourses, getCoursesGroups and
     * getNoGroupCoursesIds methods.
     */
    public static abstract class JsonObjectFields {
        public static final String NONGROUPCOURSES = "nongroupcourses";
        public static final String COMMON_COURSES = "commoncourses";
        public static final String COURSES = "courses";
        public static final String COURSESGROUPS = "groups";

        public static final String COURSE = "course";
        public static final String PROGRAMS = "programs";
        public static final String PROGRAM_CONTENTS = "program_contents";

        /**
         * Nested key sets name fields inside response objects; they hold constants only.
         */
        public abstract class UserInfoResponse {
            public static final String SUBSCRIPTION_IS_ACTIVE = "subscription_is_active";
            public static final String SUBSCRIPTION_END = "subscription_end";
        }

        public abstract class FirmwareResponse {
            public static final String UPDATE_NEEDED = "update_needed";
            public static final String URL = "url";
            public static final String CHECKSUM = "checksum";
        }

        public abstract class ProgramContent {
            public static final String FREQUENCY = "freq";
            public static final String DURATION = "dur";
        }

        public abstract class Program {
            public static final String ID = "program_id";
            public static final String TITLE = "title";
            public static final String DESCRIPTION = "description";
            public static final String PRIORITY = "order";
        }

        public abstract class Course {
            public static final String ID = "id";

            /**
             * Public course id
             */
            public static final String PUBLIC_ID = "public_id";

            public static final String TITLE = "title";
            public static final String DESCRIPTION = "description";
            public static final String SOURCE = "source";

            public static final String AUTHOR_NAME = "author_name";
        }
    }

    /**
     * Inner, non-static class, so each request uses its enclosing WebKlinikaApi's context, API
     * version and connection type when its constructor runs.
     */
    public abstract class ApiRequest {
        protected static final String LOG_TAG = "ApiRequest";

        private final String CHARSET = "UTF-8";
        /**
         * Sent only as the User-Agent header of POST requests; GET requests do not set it.
         */
        private final String USER_AGENT = String.format("WebKlinika(%s)", "1.5.08");

        /**
         * HttpURLConnection.GET method
         */
        public static final String REQUEST_METHOD_GET = "GET";

        /**
         * HttpURLConnection.POST method
         */
        public static final String REQUEST_METHOD_POST = "POST";

        /**
         * Subclasses declare their own Parameters extending this one, so inside them Parameters.X
         * resolves to both shared and request-specific names.
         */
        public abstract class Parameters {
            public static final String API = "api";
            public static final String CON = "con";

            public static final String LOCALE = "locale";

            public static final String HASH = "hash";
            public static final String OPERATION = "op";

            // Hash related parameters
            public static final String ACCESS_TOKEN = "access_token";
            public static final String SID = "sid";
        }

        /**
         * LinkedHashMaps keep insertion order, so GET URLs list hashed entries first (api, then
         * subclass values), then op, locale and con.
         */
        private Map<String, String> parameters;
        private Map<String, String> hashedParameters;
        private boolean isAuthorizationRequired;
        private String operation;
        private String requestMethod;
        /**
         * Used as both the connect and the read timeout, in milliseconds.
         */
        private int connectionTimeoutMill = 5000;

        protected ApiRequest(String operation, boolean isAuthorizationRequired){
            this(operation, isAuthorizationRequired, REQUEST_METHOD_GET);
        }

        /**
         * Every request starts with api in the hashed map and op, locale and con in the plain map.
         * Subclasses add their own entries after this runs.
         */
        protected ApiRequest(String operation, boolean isAuthorizationRequired, String requestMethod){
            this.isAuthorizationRequired = isAuthorizationRequired;
            this.operation = operation;
            this.requestMethod = requestMethod;

            hashedParameters = new LinkedHashMap<>(1);
            hashedParameters.put(Parameters.API, String.valueOf(getApiVersion()));

            parameters = new LinkedHashMap<>(2);
            parameters.put(Parameters.OPERATION, operation);
            // The locale is read once, at construction, so a language change afterwards does not
            // affect this request.
            parameters.put(Parameters.LOCALE, LocaleManager.getInstance().getCurrentLanguage(context));
            parameters.put(Parameters.CON, getConType());
        }

        /**
         * Returns parameters to be hashed
         */
        public Map<String, String> getHashedParameters() {
            return hashedParameters;
        }

        /**
         * Returns parameters not to be hashed
         */
        public Map<String, String> getParameters() {
            return parameters;
        }

        public boolean isAuthorizationRequired() {
            return isAuthorizationRequired;
        }

        public String getOperation() {
            return operation;
        }

        /**
         * Keeps the field and the "op" entry in step. put on the existing key keeps its position
         * in the LinkedHashMap, so URL order does not change.
         */
        protected void setOperation(String operation){
            this.operation = operation;
            this.parameters.put(Parameters.OPERATION, operation);
        }

        public String getRequestMethod() {
            return requestMethod;
        }

        /**
         * The sid and hash go last, after both maps. The access token itself is never placed in
         * the URL; it is only covered by the hash.
         */
        public Uri buildUri(WebKlinikaApi api) {
            Log.d(WebKlinikaApi.LOG_TAG, "Start building url for '" + this.getOperation() + "' request");

            Uri.Builder uriBuilder = defaultUri.buildUpon();

            Map<String, String> hashedParameters = this.getHashedParameters();
            for(Map.Entry<String, String> entry: hashedParameters.entrySet()){
                uriBuilder.appendQueryParameter(entry.getKey(), String.valueOf(entry.getValue()));
                Log.d(WebKlinikaApi.LOG_TAG, "Appended hashed parameter->value: " + entry.getKey() + " -> " + entry.getValue());
            }

            Map<String, String> parameters = this.getParameters();
            for(Map.Entry<String, String> entry: parameters.entrySet()){
                uriBuilder.appendQueryParameter(entry.getKey(), String.valueOf(entry.getValue()));
                Log.d(WebKlinikaApi.LOG_TAG, "Appended parameter->value: " + entry.getKey() + " -> " + entry.getValue());
            }

            if(isAuthorizationRequired()){
                Log.d(WebKlinikaApi.LOG_TAG, "Request '" + this.getOperation() + "' requires authorization");
                // The hash is computed from this request's hashed map at the moment the URL is
                // built, so any setter called later would require a rebuild.
                String hash = String.valueOf(api.generateHash(this));

                uriBuilder.appendQueryParameter(Parameters.SID, api.getSid());
                Log.d(WebKlinikaApi.LOG_TAG, "Appended sid: " + api.getSid());

                uriBuilder.appendQueryParameter(Parameters.HASH, hash);
                Log.d(WebKlinikaApi.LOG_TAG, "Appended hash: " + hash);
            }

            Uri uri = uriBuilder.build();
            Log.d(WebKlinikaApi.LOG_TAG, "Resulting '" + this.getOperation() + "' request url: " + uri.toString());
            return uri;
        }

        /**
         * A body that is not valid JSON is logged in full and the original JSONException is
         * rethrown unchanged.
         */
        public JSONObject getJSONResponseObject(WebKlinikaApi api) throws JSONException, IOException, WebclinicServerException {
            String stringResponse = this.getResponse(api);

            JSONObject responseObject;
            try {
                responseObject = new JSONObject(stringResponse);
            }
            catch (JSONException e) {
                Log.e(LOG_TAG, "Error parsing response string: " + stringResponse);
                throw e;
            }

            return responseObject;
        }

        /**
         * Sends a request built with buildUri and returns the body as one string. readLine drops
         * line breaks, so a multi-line reply is joined without them.
         */
        public String getResponse(WebKlinikaApi api) throws IOException, WebclinicServerException {
            Uri uri = this.buildUri(api);
            
            // openConnection does not connect yet; the request is sent when getInputStream is
            // first called inside the loop.
            HttpURLConnection connection = (HttpURLConnection) (new URL(uri.toString())).openConnection();
            connection.setRequestMethod(this.getRequestMethod());
            connection.setConnectTimeout(connectionTimeoutMill);
            connection.setReadTimeout(connectionTimeoutMill);

            BufferedInputStream bufferedInputStream = null;
            int tries = 0;

            while (true){
                try{
                    bufferedInputStream = new BufferedInputStream(connection.getInputStream());
                }
                catch (IOException e) {
                    // Only an exception of exactly this class counts as a server reply, not a
                    // subclass. A non-200 code is turned into WebclinicServerException carrying
                    // that code; for 200, the original exception is rethrown.
                    if(e.getClass() == FileNotFoundException.class){
                        int returnCode = connection.getResponseCode();
                        connection.disconnect();

                        if(returnCode != HttpURLConnection.HTTP_OK){
                            throw new WebclinicServerException(returnCode);
                        }

                        throw e;
                    }

                    connection.disconnect();

                    // Any other IOException is retried. The failure that brings tries up to
                    // Settings.ioErrorLimit is rethrown to the caller.
                    tries++;
                    if(tries >= Settings.ioErrorLimit) {
                        throw e;
                    }
                }

                // Reached only after a successful getInputStream, since every failing path either
                // throws or leaves the stream null.
                if(bufferedInputStream != null){
                    break;
                }
            }

            StringBuilder stringBuilder = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(bufferedInputStream, "UTF-8"))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    Log.d(WebKlinikaApi.LOG_TAG, "Response line: " + line);
                    stringBuilder.append(line);
                }
            } finally {
                // Runs whether reading succeeds or fails, so the connection is released in both
                // cases.
                connection.disconnect();
            }

            return stringBuilder.toString();
        }

        /**
         * Posts to the bare base address with no query string; every parameter travels in the JSON
         * body built by buildBody.
         */
        public String postRequest(WebKlinikaApi api) throws IOException, WebclinicServerException, JSONException {
            if(this.getRequestMethod() != REQUEST_METHOD_POST){
                throw new IOException("Wrong request method");
            }

            /* Starting to build a POST request */
            URL url = new URL(defaultUri.toString());
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod(this.getRequestMethod());
            connection.setConnectTimeout(connectionTimeoutMill);
            connection.setReadTimeout(connectionTimeoutMill);
            connection.setDoInput(true);  
            // Host, Connection and User-Agent are set only on POST; getResponse relies on the
            // connection's defaults.
            connection.setRequestProperty("Host", url.getHost());
            connection.setRequestProperty("Connection", "Keep-Alive");
            connection.setRequestProperty("User-Agent", USER_AGENT);

            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            
            String bodyData = this.buildBody(api);
            byte[] postDataBytes = bodyData.getBytes("UTF-8");
            // The length counts UTF-8 bytes, not characters. For example, a body containing one
            // "é" is one byte longer than its character count.
            connection.setRequestProperty("Content-Length", String.valueOf(postDataBytes.length));
            
            // A write failure disconnects before rethrowing, so no half-sent connection is left
            // open.
            try (OutputStream os = connection.getOutputStream()) {
                os.write(postDataBytes);
                os.flush();
            } catch (IOException e) {
                connection.disconnect();
                throw e;
            }

            /* Continue with receiving a response */
            BufferedInputStream bufferedInputStream = null;
            int tries = 0;

            // Same response handling as getResponse: exactly FileNotFoundException becomes a
            // WebclinicServerException for non-200 codes, and other IO errors are retried up to
            // Settings.ioErrorLimit.
            while (true){
                try{
                    bufferedInputStream = new BufferedInputStream(connection.getInputStream());
                }
                catch (IOException e) {
                    if(e.getClass() == FileNotFoundException.class){
                        int returnCode = connection.getResponseCode();
                        connection.disconnect();

                        if(returnCode != HttpURLConnection.HTTP_OK){
                            throw new WebclinicServerException(returnCode);
                        }

                        throw e;
                    }

                    connection.disconnect();

                    tries++;
                    if(tries >= Settings.ioErrorLimit) {
                        throw e;
                    }
                }

                if(bufferedInputStream != null){
                    break;
                }
            }

            StringBuilder stringBuilder = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(bufferedInputStream, "UTF-8"))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    Log.d(WebKlinikaApi.LOG_TAG, "Response line: " + line);
                    stringBuilder.append(line);
                }
            } finally {
                connection.disconnect();
            }

            return stringBuilder.toString();
        }

        /**
         * Builds the POST body. Unlike buildUri, it carries the access token in plain form next to
         * the sid and hash.
         */
        public String buildBody(WebKlinikaApi api) throws JSONException {

            JSONObject jsonObject = new JSONObject();


            for(Map.Entry<String, String> entry: getHashedParameters().entrySet()){
                jsonObject.put(entry.getKey(), String.valueOf(entry.getValue()));
            }

            Map<String, String> parameters = getParameters();
            // JSONObject.put replaces an existing key, so a plain parameter with the same name as
            // a hashed one wins in the body.
            for(Map.Entry<String, String> entry: parameters.entrySet()){
                jsonObject.put(entry.getKey(), String.valueOf(entry.getValue()));
            }

            if(isAuthorizationRequired()){
                String hash = String.valueOf(api.generateHash(this));
                // String.valueOf turns a missing sid into the text "null". A null token passed to
                // put instead removes the access_token key from the body.
                jsonObject.put("sid", String.valueOf(api.getSid()));

                jsonObject.put(Parameters.ACCESS_TOKEN, api.getAccessToken());

                jsonObject.put("hash", hash);
            }


            return jsonObject.toString();
        }

        public int getConnectionTimeoutMill(){
            return this.connectionTimeoutMill;
        }

        /**
         * Zero passes the check and means no timeout for HttpURLConnection. It must be set before
         * getResponse or postRequest opens the connection.
         */
        public void setConnectionTimeoutMill(int connectionTimeoutMill) throws IllegalArgumentException{
            if(connectionTimeoutMill < 0){
                throw new IllegalArgumentException();
            }
            this.connectionTimeoutMill = connectionTimeoutMill;
        }
    }

    /**
     * Needs no authorization, so no sid or hash is added. device_id is sent unhashed.
     */
    public class IndexRequest extends ApiRequest {
        public IndexRequest(String deviceId){
            super(Operations.INDEX, false);

            getParameters().put(Parameters.DEVICE_ID, deviceId);
        }

        public abstract class Parameters extends ApiRequest.Parameters {
            public static final String DEVICE_ID = "device_id";
        }
    }

    /**
     * The constructor is private, so only code inside WebKlinikaApi can create this request.
     */
    public class LogoutRequest extends ApiRequest {

        private LogoutRequest(){
            super(Operations.LOGOUT, true);
        }

    }

    public class UserInfoRequest extends ApiRequest {
        public UserInfoRequest(){
            super(Operations.USER_INFO, true, REQUEST_METHOD_GET);
        }
    }

    public class FirmwareRequest extends ApiRequest {
        /**
         * POST request. The version is in the hashed map, so it appears in the body and is covered
         * by the hash.
         */
        public FirmwareRequest(String firmwareVersion){
            super(Operations.FIRMWARE, true, REQUEST_METHOD_POST);

            setFirmwareVersion(firmwareVersion);
        }

        public void setFirmwareVersion(String firmwareVersion){
            // Replaces any earlier version, since the key stays the same.
            getHashedParameters().put(Parameters.VERSION, firmwareVersion);
        }

        public abstract class Parameters extends ApiRequest.Parameters{
            public static final String VERSION = "version";
        }
    }

    public class PostHealthDataRequest extends ApiRequest {
        /**
         * Defaults to zero pulse and oximetry, with the current time in epoch milliseconds as the
         * research date.
         */
        public PostHealthDataRequest(){
            super(Operations.HEALTH, true, REQUEST_METHOD_POST);

            setHeartRate(0);
            setOximetry(0);
            setResearchDate(new Date().getTime());
        }

        public PostHealthDataRequest(float heartRate, float oximetry, long researchDate){
            super(Operations.HEALTH, true, REQUEST_METHOD_POST);

            setHeartRate(heartRate);
            setOximetry(oximetry);
            setResearchDate(researchDate);
        }

        public void setHeartRate(float heartRate){
            // Float text form, for example 72f becomes "72.0". That exact string is what gets
            // hashed and posted.
            getHashedParameters().put(Parameters.PULSE, String.valueOf(heartRate));
        }

        public void setOximetry(float oximetry){
            getHashedParameters().put(Parameters.OXIMETRY, String.valueOf(oximetry));
        }

        public void setResearchDate(long date){
            getHashedParameters().put(Parameters.DATE, String.valueOf(date));
        }

        public abstract class Parameters extends ApiRequest.Parameters{
            public static final String PULSE = "pulse";
            public static final String OXIMETRY = "oximetry";
            public static final String DATE = "research_date";
        }
    }

    public class CoursesRequest extends ApiRequest {
        /**
         * Built through an anonymous TypeToken subclass so Gson keeps the List element type that
         * erasure would lose.
         */
        protected final Type courseCollectionType = new TypeToken<List<Course>>() {}.getType();

        private int offset;
        private int limit;

        /**
         * With no offset or limit, neither key is sent, and the getters return 0.
         */
        public CoursesRequest(){
            super(Operations.COURSES, true);
        }

        public CoursesRequest(int offset, int limit){
            super(Operations.COURSES, true);
            setOffset(offset);
            setLimit(limit);
        }
        
        public int getOffset() {
            return offset;
        }

        /**
         * Values above zero are stored and sent. Zero or negative stores 0 and removes the key, so
         * setOffset(-5) leaves getOffset at 0 and no offset in the request.
         */
        public void setOffset(int offset) {
            if(offset > 0){
                this.offset = offset;
                getHashedParameters().put(Parameters.OFFSET, String.valueOf(offset));
            }
            else{
                this.offset = 0;
                getHashedParameters().remove(Parameters.OFFSET);
            }
        }

        public int getLimit() {
            return limit;
        }

        public void setLimit(int limit) {
            if(limit > 0){
                this.limit = limit;
                getHashedParameters().put(Parameters.LIMIT, String.valueOf(limit));
            }
            else{
                this.limit = 0;
                getHashedParameters().remove(Parameters.LIMIT);
            }
        }

        /**
         * getString fails with JSONException when the "courses" key is missing. Each parsed course
         * is marked DEFINED and given withoutGroup 0.
         */
        public List<Course> getCourses(WebKlinikaApi api, Gson gson) throws IOException, JSONException, JsonParseException, WebclinicServerException {
            JSONObject responseObject = getJSONResponseObject(api);

            List<Course> courses = gson.fromJson(responseObject.getString(JsonObjectFields.COURSES), courseCollectionType);

            for(Course course : courses) {
                course.setType(Course.Type.DEFINED);
                course.setWithoutGroup(0L);
            }

            return  courses;
        }

        public abstract class Parameters extends ApiRequest.Parameters{
            public static final String OFFSET = "offset";
            public static final String LIMIT = "limit";
        }
    }

    /**
     * Reuses offset and limit from CoursesRequest; only the operation and the response key differ.
     */
    public class CommonCoursesRequest extends CoursesRequest {

        public CommonCoursesRequest(){
            super();
            // Must run after super, which has already put "courses" as the operation.
            setOperation(Operations.COMMON_COURSES);
        }

        public CommonCoursesRequest(int offset, int limit){
            super(offset, limit);
            setOperation(Operations.COMMON_COURSES);
        }

        @Override
        public List<Course> getCourses(WebKlinikaApi api, Gson gson) throws IOException, JSONException, JsonParseException, WebclinicServerException {
            JSONObject responseObject = getJSONResponseObject(api);

            // Reads "commoncourses" and marks courses COMMON, leaving withoutGroup as Gson parsed
            // it.
            List<Course> courses = gson.fromJson(responseObject.getString(JsonObjectFields.COMMON_COURSES), courseCollectionType);

            for(Course course : courses){
                course.setType(Course.Type.COMMON);
            }

            return  courses;
        }
    }

    /**
     * Uses the same offset and limit rules as CoursesRequest: positive values are sent and hashed,
     * and anything else removes the key.
     */
    public class CoursesGroupsRequest extends ApiRequest {
        protected final Type groupCollectionType = new TypeToken<List<CoursesGroup>>() {}.getType();

        private int offset;
        private int limit;

        public CoursesGroupsRequest(){
            super(Operations.COURSESGROUPS, true);
        }

        public CoursesGroupsRequest(int offset, int limit){
            super(Operations.COURSESGROUPS, true);
            setOffset(offset);
            setLimit(limit);
        }

        public int getOffset() {
            return offset;
        }

        public void setOffset(int offset) {
            if(offset > 0){
                this.offset = offset;
                getHashedParameters().put(Parameters.OFFSET, String.valueOf(offset));
            }
            else{
                this.offset = 0;
                getHashedParameters().remove(Parameters.OFFSET);
            }
        }

        public int getLimit() {
            return limit;
        }

        public void setLimit(int limit) {
            if(limit > 0){
                this.limit = limit;
                getHashedParameters().put(Parameters.LIMIT, String.valueOf(limit));
            }
            else{
                this.limit = 0;
                getHashedParameters().remove(Parameters.LIMIT);
            }
        }

        /**
         * Returns the parsed groups without changing them; a missing "groups" key raises
         * JSONException.
         */
        public List<CoursesGroup> getCoursesGroups(WebKlinikaApi api, Gson gson) throws IOException, JSONException, JsonParseException, WebclinicServerException {
            JSONObject responseObject = getJSONResponseObject(api);

            return gson.fromJson(responseObject.getString(JsonObjectFields.COURSESGROUPS), groupCollectionType);
        }

        public abstract class Parameters extends ApiRequest.Parameters{
            public static final String OFFSET = "offset";
            public static final String LIMIT = "limit";
        }
    }

    /**
     * Same offset and limit rules as CoursesRequest, but the reply is a list of ids rather than
     * objects.
     */
    public class NonGroupCoursesRequest extends ApiRequest {
        protected final Type idCollectionType = new TypeToken<List<Long>>() {}.getType();

        private int offset;
        private int limit;

        public NonGroupCoursesRequest(){
            super(Operations.NONGROUPCOURSES, true);
        }

        public NonGroupCoursesRequest(int offset, int limit){
            super(Operations.NONGROUPCOURSES, true);
            setOffset(offset);
            setLimit(limit);
        }

        public int getOffset() {
            return offset;
        }

        public void setOffset(int offset) {
            if(offset > 0){
                this.offset = offset;
                getHashedParameters().put(Parameters.OFFSET, String.valueOf(offset));
            }
            else{
                this.offset = 0;
                getHashedParameters().remove(Parameters.OFFSET);
            }
        }

        public int getLimit() {
            return limit;
        }

        public void setLimit(int limit) {
            if(limit > 0){
                this.limit = limit;
                getHashedParameters().put(Parameters.LIMIT, String.valueOf(limit));
            }
            else{
                this.limit = 0;
                getHashedParameters().remove(Parameters.LIMIT);
            }
        }

        /**
         * Parses the "nongroupcourses" array into Long ids with idCollectionType.
         */
        public List<Long> getNoGroupCoursesIds(WebKlinikaApi api, Gson gson) throws IOException, JSONException, JsonParseException, WebclinicServerException {
            JSONObject responseObject = getJSONResponseObject(api);

            return gson.fromJson(responseObject.getString(JsonObjectFields.NONGROUPCOURSES), idCollectionType);
        }

        public abstract class Parameters extends ApiRequest.Parameters{
            public static final String OFFSET = "offset";
            public static final String LIMIT = "limit";
        }
    }

    public class CourseRequest extends ApiRequest {
        public CourseRequest(long id){
            super(Operations.COURSE, true);
            // The id is hashed, so a GET URL carries it and the hash covers it.
            getHashedParameters().put(Parameters.ID, String.valueOf(id));
        }

        public abstract class Parameters extends ApiRequest.Parameters{
            private static final String ID = "id";
        }
    }

    // endregion API REQUESTS
}
