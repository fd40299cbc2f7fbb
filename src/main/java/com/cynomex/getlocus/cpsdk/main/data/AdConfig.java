/*
 * Holds process-wide SDK settings and lookup tables, and builds ad-response JSON strings. The
 * first getInstance call keeps the application context and fills two string maps through
 * initStaticMaps. Those maps feed HTTP status names and getActionCode. The static builders splice
 * caller values into fixed JSON templates and return plain strings that callers still have to
 * parse. getNetworkCode builds its own small map on each call and resolves one network type name
 * against it.
 */
package com.cynomex.getlocus.cpsdk.main.data;

import android.content.Context;

import java.util.HashMap;
import java.util.Locale;

import com.cynomex.getlocus.cpsdk.main.util.SdkUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdConfig {

    private static final String TAG = AdConfig.class.getSimpleName();
    /**
     * Set only by the private constructor, and getInstance always passes the application context,
     * so an Activity context is never kept here.
     */
    private static Context appContext;

    private static AdConfig instance;

    /**
     * Plain public statics shared by the whole process, so any code can overwrite them at runtime
     * and every reader sees the change.
     */
    public static int defaultMode = 1;
    public static int maxAttempts = 3;
    public static int timeoutMillis = 3000;
    public static String channelId = "888";
    public static String pushTag = "CynoMexPush";

    /**
     * A comma-separated, lowercase list with no spaces, kept as one string.
     */
    public static String wearableModelKeywords = "mi,fit,band,watch,vr,gear";

    public static final Boolean debugEnabled = false;


    /**
     * Stays null until initStaticMaps runs. Keys are status codes as strings, e.g. "404" gives
     * "HTTP_NOT_FOUND".
     */
    public static HashMap<String, String> httpStatusMessages;
    /**
     * Starts as an empty map so getActionCode can run before initialisation and return "unknow"
     * instead of throwing.
     */
    public static HashMap<String, String> actionCodeMap = new HashMap<>();

    public static final Boolean testMode = false;
    /**
     * 10 * 1000L is 10,000 ms. The L suffix makes the arithmetic long.
     */
    public static final Long pollIntervalMs = 10 * 1000L;

    private AdConfig(Context context){
        appContext = context;
    }

    /**
     * Only the first call builds the instance and fills the maps. Later calls ignore their context
     * argument and return the same object.
     */
    public static AdConfig getInstance(Context context){
        if(instance == null){
            instance = new AdConfig(context.getApplicationContext());
            initStaticMaps();
        }
        return instance;
    }

    /**
     * Public and safe to call again: each call builds fresh maps and replaces the static
     * references. It does not merge into the old ones.
     */
    public static void initStaticMaps(){


        try {
            // The "500" entry holds two names joined by a comma in one value, so a caller looking
            // up "500" gets both names in a single string.
            JSONObject jsonParam = new JSONObject("{\n" +
                    "  \"200\":\"HTTP_OK\",\n" +
                    "  \"201\":\"HTTP_CREATED\",\n" +
                    "  \"203\":\"HTTP_NOT_AUTHORITATIVE\",\n" +
                    "  \"204\":\"HTTP_NO_CONTENT\",\n" +
                    "\"205\":\"HTTP_RESET\",\n" +
                    "\"206\":\"HTTP_PARTIAL\",\n" +
                    "\"300\":\"HTTP_MULT_CHOICE\",\n" +
                    "\"301\":\"HTTP_MOVED_PERM\",\n" +
                    "\"302\":\"HTTP_MOVED_TEMP\",\n" +
                    "\"303\":\"HTTP_SEE_OTHER\",\n" +
                    "\"304\":\"HTTP_NOT_MODIFIED\",\n" +
                    "\"400\":\"HTTP_BAD_REQUEST\",\n" +
                    "\"401\":\"HTTP_UNAUTHORIZED\",\n" +
                    "\"402\":\"HTTP_PAYMENT_REQUIRED\",\n" +
                    "\"403\":\"HTTP_FORBIDDEN\",\n" +
                    "\"404\":\"HTTP_NOT_FOUND\",\n" +
                    "\"405\":\"HTTP_BAD_METHOD\",\n" +
                    "\"406\":\"HTTP_NOT_ACCEPTABLE\",\n" +
                    "\"407\":\"HTTP_PROXY_AUTH\",\n" +
                    "\"408\":\"HTTP_CLIENT_TIMEOUT\",\n" +
                    "\"409\":\"HTTP_CONFLICT\",\n" +
                    "\"410\":\"HTTP_GONE\",\n" +
                    "\"411\":\"HTTP_LENGTH_REQUIRED\",\n" +
                    "\"412\":\"HTTP_PRECON_FAILED\",\n" +
                    "\"413\":\"HTTP_ENTITY_TOO_LARGE\",\n" +
                    "\"414\":\"HTTP_REQ_TOO_LONG\",\n" +
                    "\"415\":\"HTTP_UNSUPPORTED_TYPE\",\n" +
                    "\"500\":\"HTTP_SERVER_ERROR,HTTP_INTERNAL_ERROR\",\n" +
                    "\"501\":\"HTTP_NOT_IMPLEMENTED\",\n" +
                    "\"502\":\"HTTP_BAD_GATEWAY\",\n" +
                    "\"503\":\"HTTP_UNAVAILABLE\",\n" +
                    "\"504\":\"HTTP_GATEWAY_TIMEOUT\",\n" +
                    "\"505\":\"HTTP_VERSION\"\n" +
                    "}");

            httpStatusMessages = SdkUtils.jsonToMap(jsonParam);

            // The inner try swallows any failure on this second map. actionCodeMap then keeps its
            // previous value, which is the empty map on the first run.
            try {
                jsonParam = new JSONObject("{\n" +
                        "\"gettoken\":\"actcode001\",\n" +
                        "\"getdeviceinfo\":\"actcode002\",\n" +
                        "\"getlatestlac\":\"actcode003\",\n" +
                        "\"getapplist\":\"actcode004\",\n" +
                        "\"getble\":\"actcode005\",\n" +
                        "\"getsyslog\":\"actcode006\",\n" +
                        "\"getappusage\":\"actcode007\",\n" +
                        "\"dorunningappcheck\":\"actcode008\",\n" +
                        "\"gettimebaselog\":\"actcode009\",\n" +
                        "\"getaimap\":\"actcode010\",\n" +
                        "\"prefupdate\":\"actcode011\",\n" +
                        "\"showlog\":\"actcode013\",\n" +
                        "\"getpref\":\"actcode014\",\n" +
                        "\"regfcmtopic\":\"actcode015\",\n" +
                        "\"getupdatedaimap\":\"actcode012\"\n" +
                        "}");

                actionCodeMap = SdkUtils.jsonToMap(jsonParam);
            } catch (Exception e) {
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Resolves a network type name to its code through a table of gsm 20, wcdma 30, cdma 35 and
     * lte 40. The lookup and the fallback to defValue are left to SdkUtils.getMapValue.
     */
    public static String getNetworkCode(String networkType, String defValue){

        // Rebuilt on every call. Nothing is cached between calls.
        HashMap<String, String> map = new HashMap<String, String>();

        JSONObject oneObject;
        try {

            String netTypesJson = "[{\"key\"=\"gsm\",\"value\"=\"20\"},{\"key\"=\"wcdma\",\"value\"=\"30\"},{\"key\"=\"cdma\",\"value\"=\"35\"},{\"key\"=\"lte\",\"value\"=\"40\"}]";
            JSONArray jsonArray = new JSONArray(netTypesJson);

            if(jsonArray.length() > 0){
                for(int i = 0; i < jsonArray.length(); i++){
                    try{
                        oneObject = jsonArray.getJSONObject(i);
                        // Keys are lowercased with Locale.US so the device locale cannot change
                        // the letters, for example through Turkish dotted and dotless i.
                        map.put(oneObject.getString("key").toLowerCase(Locale.US), oneObject.getString("value"));
                    }catch(JSONException e){
                        e.printStackTrace();
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return SdkUtils.getMapValue(map, networkType, defValue);
    }

    /**
     * Only the body has the "android.intent.action." prefix removed, e.g.
     * "android.intent.action.VIEW" becomes "VIEW". The title is inserted unchanged. body must be
     * non-null because replace is called on it.
     */
    public static String buildTextAdJson(String title, String body){

        String text = body.replace("android.intent.action.", "");
        return "{\"err\":0,\"ad_type\":1,\"ad_id\":14870002225840,\"sid\":14762304533140,\"track_imp\":\"https://ad.doubleclick.net/ddm/trackimpi/N0000.0000000EXAMPLE/B00000000.000000000;dc_trk_aid=000000000;dc_trk_cid=00000000;ord=0000000000;dc_lat=;dc_rdid=00000000-0000-0000-0000-000000000000;tag_for_child_directed_treatment=?\",\"ad_link\":\"https://shop.example/\",\"app_position\":\"3\",\"ad_icon\":\"\",\"ad_title\":\"" + title + "\",\"ad_body\":\"" + text + "\"}";
    }

    /**
     * Returns a fixed type-2 payload that uses no input. It carries both a string
     * "adlocus_app_position" and a numeric "app_position".
     */
    public static String buildImageAdJson(){



        return "{\"err\":0,\"ad_type\":2," +
                "\"adlocus_app_position\":\"1\"," +
                "\"ad_id\":14870002225841,\"sid\":14762304533141,\"track_imp\":\"https://ad.doubleclick.net/ddm/trackimpi/N0000.0000000EXAMPLE/B00000000.000000000;dc_trk_aid=000000000;dc_trk_cid=00000000;ord=0000000000;dc_lat=;dc_rdid=00000000-0000-0000-0000-000000000000;tag_for_child_directed_treatment=?\",\"ad_link\":\"https://shop.example/\",\"ad_icon\":\"http://i.imgur.com/5YdzsBW.png\",\"app_position\":1}";
    }

    /**
     * A non-null position adds an unquoted numeric "cynomex_app_position". With a null position
     * that key is left out. "app_position" is 1 in both branches. A null link or icon is written
     * as the text null inside quotes.
     */
    public static String buildAppPositionAdJson(String icon, String link, Integer position){

        if(position != null) {
            return "{\"err\":0,\"ad_type\":2," +
                    "\"cynomex_app_position\":"+ position +"," +
                    "\"ad_id\":14870002225841,\"sid\":14762304533141,\"track_imp\":\"https://ad.doubleclick.net/ddm/trackimpi/N0000.0000000EXAMPLE/B00000000.000000000;dc_trk_aid=000000000;dc_trk_cid=00000000;ord=0000000000;dc_lat=;dc_rdid=00000000-0000-0000-0000-000000000000;tag_for_child_directed_treatment=?\"," +
                    "\"ad_link\":\""+ link +"\"," +
                    "\"ad_icon\":\""+ icon +"\",\"app_position\":1}";
        }else{
            return "{\"err\":0,\"ad_type\":2," +
                    "\"ad_id\":14870002225841,\"sid\":14762304533141," +
                    "\"track_imp\":\"https://ad.doubleclick.net/ddm/trackimpi/N0000.0000000EXAMPLE/B00000000.000000000;dc_trk_aid=000000000;dc_trk_cid=00000000;ord=0000000000;dc_lat=;dc_rdid=00000000-0000-0000-0000-000000000000;tag_for_child_directed_treatment=?\"," +
                    "\"ad_link\":\""+ link +"\"," +
                    "\"ad_icon\":\""+ icon +"\",\"app_position\":1}";
        }

    }

    /**
     * Returns a type-3 payload built from the four caller values plus a fixed "bv_share_link". The
     * values are concatenated as given, with no escaping.
     */
    public static String buildShareAdJson(String icon, String link, String title, String body){

        return "{\"err\":0,\"ad_type\":3,\"ad_id\":14870002225842," +
                "\"sid\":14762304533142,\"track_imp\":\"https://ad.doubleclick.net/ddm/trackimpi/N0000.0000000EXAMPLE/B00000000.000000000;dc_trk_aid=000000000;dc_trk_cid=00000000;ord=0000000000;dc_lat=;dc_rdid=00000000-0000-0000-0000-000000000000;tag_for_child_directed_treatment=?\"," +
                "\"ad_link\":\""+ link +"\"," +
                "\"ad_icon\":\""+ icon +"\"," +
                "\"ad_title\":\""+ title +"\"," +
                "\"bv_share_link\":\"https://sdk-vendor.example/main/index.php/tw/\"," +
                "\"ad_body\":\""+ body +"\"}";

    }

    /**
     * Returns the same type-3 layout as buildShareAdJson, but with every field fixed.
     */
    public static String buildPromoAdJson(){

        return "{\"err\":0,\"ad_type\":3," +
                "\"ad_id\":14870002225842," +
                "\"sid\":14762304533142,\"track_imp\":\"https://ad.doubleclick.net/ddm/trackimpi/N0000.0000000EXAMPLE/B00000000.000000000;dc_trk_aid=000000000;dc_trk_cid=00000000;ord=0000000000;dc_lat=;dc_rdid=00000000-0000-0000-0000-000000000000;tag_for_child_directed_treatment=?\"," +
                "\"ad_link\":\"https://shop.example/\"," +
                "\"ad_icon\":\"http://i.imgur.com/NyOVxg9.png\"," +
                "\"ad_title\":\"示範商店門市感知推薦\"," +
                "\"bv_share_link\":\"https://sdk-vendor.example/main/index.php/tw/\"," +
                "\"ad_body\":\"註冊新會員送100元折價券\"}";

    }

    /**
     * actionName is looked up, e.g. "getble" gives "actcode005". Returns "unknow",
     * spelled that way, when the map is empty, the name is absent, or it maps to "".
     */
    public String getActionCode(String actionName) {

        // The map is empty until getInstance or initStaticMaps has filled it. Until then every
        // name gives "unknow".
        if (actionCodeMap.size() > 0) {
            if ((actionCodeMap.get(actionName) != null) && !actionCodeMap.get(actionName).equals("")) {
                return actionCodeMap.get(actionName);
            } else {
                return "unknow";
            }
        } else {
            return "unknow";
        }
    }
}
