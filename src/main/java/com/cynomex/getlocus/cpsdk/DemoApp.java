/*
 * Builds test push and ad payloads as JSON text and can replay one through FcmReceiver as if it
 * had arrived as a push. The static mockjson_* methods share no state: each one concatenates a
 * fixed template with the caller's arguments and returns the string, so arguments must need no
 * JSON escaping for the result to parse. The ad templates differ mainly in ad_type: 1 for the
 * basic and normal ads, 2 for banners and 3 for big views. The remaining two templates describe
 * location tasks. The one instance only carries showad, which checks a payload and then hands it
 * on.
 */
package com.cynomex.getlocus.cpsdk;

import android.content.Context;
import android.widget.Toast;

import org.json.JSONObject;

public class DemoApp {
    /**
     * Created on the first getInstance call and returned by every later call. The class keeps no
     * other state.
     */
    private static DemoApp INSTANCE;

    public static DemoApp getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new DemoApp();
        }

        return INSTANCE;
    }

    private DemoApp() {
    }


    /**
     * Builds an ad_type 1 payload whose ad_title is s_action_id and whose ad_body is s_act after
     * the intent-action prefix is removed. The ids, tracking URL, link, icon and position are
     * fixed.
     */
    public static String mockjson_ad_basic(String s_action_id,String s_act) {

        // replace removes every occurrence and not only a leading one, so
        // "android.intent.action.SCREEN_ON" becomes "SCREEN_ON". A null s_act throws
        // NullPointerException here, before any JSON is built.
        s_act= s_act.replace("android.intent.action.","");

        String str = "";
        str = "{" +
                "\"err\":0," +
                "\"ad_type\":1," +
                "\"ad_id\":14870002225840," +
                "\"sid\":14762304533140," +

                "\"track_imp\":\"https://ad.doubleclick" +
                ".net/ddm/trackimpi/N7116.2475107HYXENTW/B10260077.138059953;dc_trk_aid=310431595;dc_trk_cid=74293948;ord=1487038281;dc_lat=;dc_rdid=96bd03b6-defc-4203-83d3-dc1c730801f7;tag_for_child_directed_treatment=?\"," +

                "\"ad_link\":\"https://shop.example/\"," +

                "\"app_position\":\"3\"," +

                //---- Image No:1 ---//
                "\"ad_icon\":\"http://i.imgur.com/fKahPPb.png\"," +

                "\"ad_title\":\"" + s_action_id + "\"," +
                "\"ad_body\":\""+s_act+"\"" +
                "}";
        return str;
    }

    /**
     * Uses the same ad_type 1 fields as mockjson_ad_basic, but with a fixed redirect ad_link, icon
     * and title. The argument fills only ad_body.
     */
    public static String mockjson_ad_normal(String s_action_id) {
        String str = "";
        str = "{" +
                "\"err\":0," +
                "\"ad_type\":1," +
                "\"ad_id\":14870002225840," +
                "\"sid\":14762304533140," +

                "\"track_imp\":\"https://ad.doubleclick.net/ddm/trackimpi/N7116.2475107HYXENTW/B10260077.138059953;dc_trk_aid=310431595;dc_trk_cid=74293948;ord=1487038281;dc_lat=;dc_rdid=96bd03b6-defc-4203-83d3-dc1c730801f7;tag_for_child_directed_treatment=?\"," +


                //Android App FeaturePage
                "\"ad_link\":\"http://dev-api" +
                ".example/dev/redirect/14870002225842/and/df49542e6521086181de88d9a866809a05785566/3735ed33648be31ea505d2e72b6a5acbbb501611208614bc43f64b159f9f019a83de5f71b0f6ec32/14870008595083/native/0\"," +


                //---- Image No:1 ---//
                "\"ad_icon\":\"http://s3-ap-northeast-1.amazonaws.com/demo-ad-pics/camp/5083234dfc6348e20117065f957327b4862ed4971486971388.jpg\"," +

                "\"ad_title\":\"Poku\"," +
                "\"ad_body\":\""+s_action_id+"\"" +
                "}";
        return str;
    }


    /**
     * Builds an ad_type 2 (banner) payload. Here cynomex_app_position is a quoted string, while
     * the _cus variant writes it as a bare number.
     */
    public static String mockjson_ad_banner() {

        // This payload carries its position under adlocus_app_position as the quoted string "1".
        // It has no title or body, unlike the ad_type 1 payloads.
        String str = "";
        str = "{" +
                "\"err\":0," +
                "\"ad_type\":2," +
                "\"adlocus_app_position\":\"1\"," +
                "\"ad_id\":14870002225841," +
                "\"sid\":14762304533141," +

                "\"track_imp\":\"https://ad.doubleclick" +
                ".net/ddm/trackimpi/N7116.2475107HYXENTW/B10260077.138059953;dc_trk_aid=310431595;dc_trk_cid=74293948;ord=1487038281;dc_lat=;dc_rdid=96bd03b6-defc-4203-83d3-dc1c730801f7;tag_for_child_directed_treatment=?\"," +


                "\"ad_link\":\"https://shop.example/\"," +


                //---- Image No:1 ---//
                "\"ad_icon\":\"http://i.imgur.com/5YdzsBW.png\"," +

                "\"app_position\":1}";
        return str;
    }

    /**
     * Builds a banner payload with the caller's icon and link. app_pos is written unquoted into
     * cynomex_app_position, and app_position stays 1 in both branches.
     */
    public static String mockjson_ad_banner_cus(String s_url,String s_link,Integer app_pos) {
        String str = "";
        // A null app_pos selects the second branch, which omits the position key. app_pos = 2
        // gives "cynomex_app_position":2, written without quotes.
        if(app_pos != null){
            str = "{" +
                    "\"err\":0," +
                    "\"ad_type\":2," +
                    "\"cynomex_app_position\":"+app_pos+"," +

                    "\"ad_id\":14870002225841," +
                    "\"sid\":14762304533141," +   

                    "\"track_imp\":\"https://ad.doubleclick" +
                    ".net/ddm/trackimpi/N7116.2475107HYXENTW/B10260077.138059953;dc_trk_aid=310431595;dc_trk_cid=74293948;ord=1487038281;dc_lat=;dc_rdid=96bd03b6-defc-4203-83d3-dc1c730801f7;tag_for_child_directed_treatment=?\"," +
                    

                    "\"ad_link\":\""+s_link+"\"," +



                    //---- Image No:1 ---//
                    "\"ad_icon\":\""+s_url+"\"," +

                    "\"app_position\":1}";
        }else{
            // This is the same payload without the cynomex_app_position key.
            str = "{" +
                    "\"err\":0," +
                    "\"ad_type\":2," +

                    "\"ad_id\":14870002225841," +
                    "\"sid\":14762304533141," +   

                    "\"track_imp\":\"https://ad.doubleclick" +
                    ".net/ddm/trackimpi/N7116.2475107HYXENTW/B10260077.138059953;dc_trk_aid=310431595;dc_trk_cid=74293948;ord=1487038281;dc_lat=;dc_rdid=96bd03b6-defc-4203-83d3-dc1c730801f7;tag_for_child_directed_treatment=?\"," +
                    

                    "\"ad_link\":\""+s_link+"\"," +



                    //---- Image No:1 ---//
                    "\"ad_icon\":\""+s_url+"\"," +

                    "\"app_position\":1}";
        }
        return str;
    }

    /**
     * Uses the same ad_type 3 shape as mockjson_ad_bigview, with the caller's link, icon, title
     * and body put in verbatim. The ids and bv_share_link stay fixed.
     */
    public static String mockjson_ad_bigview_cus(String s_url,String s_link,String title,String body) {
        String str = "";
            str = "{" +
                    "\"err\":0," +
                    "\"ad_type\":3," +

                    "\"ad_id\":14870002225842," +
                    "\"sid\":14762304533142," +
                    

                    "\"track_imp\":\"https://ad.doubleclick" +
                    ".net/ddm/trackimpi/N7116.2475107HYXENTW/B10260077.138059953;dc_trk_aid=310431595;dc_trk_cid=74293948;ord=1487038281;dc_lat=;dc_rdid=96bd03b6-defc-4203-83d3-dc1c730801f7;tag_for_child_directed_treatment=?\"," +
                    

                    "\"ad_link\":\""+s_link+"\"," +


                    "\"ad_icon\":\""+s_url+"\"," +

                    "\"ad_title\":\""+title+"\"," +
                    "\"bv_share_link\":\"https://share.example/main/index.php/tw/\"," +
                    "\"ad_body\":\""+body+"\"" +
                    "}";

        return str;
    }

    /**
     * Builds a fixed ad_type 3 big-view payload with its own ids, icon, title and body and a share
     * link under bv_share_link.
     */
    public static String mockjson_ad_bigview() {

        String str = "";
        str = "{" +
                "\"err\":0," +
                "\"ad_type\":3," +

                "\"ad_id\":14870002225842," +
                "\"sid\":14762304533142," +   

                "\"track_imp\":\"https://ad.doubleclick" +
                ".net/ddm/trackimpi/N7116.2475107HYXENTW/B10260077.138059953;dc_trk_aid=310431595;dc_trk_cid=74293948;ord=1487038281;dc_lat=;dc_rdid=96bd03b6-defc-4203-83d3-dc1c730801f7;tag_for_child_directed_treatment=?\"," +
                

                "\"ad_link\":\"https://shop.example/\"," +


                //---- Image No:1 ---//
                "\"ad_icon\":\"http://i.imgur.com/NyOVxg9.png\"," +

                "\"ad_title\":\"示範商店門市感知推薦\"," +
                "\"bv_share_link\":\"https://share.example/main/index.php/tw/\"," +
                "\"ad_body\":\"註冊新會員送100元折價券\"" +
                "}";

        return str;
    }

    /**
     * Wraps a single location task in a push envelope of type "noti_test". The task sits under
     * mockjs.pt, and data holds the notification's minutes, image and link.
     */
    public static String mockjson_lbscheck(String place,String lat,String lon,String minutes) {

        String str = "";
        // minutes, lon, place and lat are all written as quoted strings, even the numeric ones.
        // The single llr entry uses radius "200000". begin_ts and end_ts are fixed, 86400 seconds
        // apart. This payload has a top-level "data" object, so it passes the check in showad.
        str =  "{\n"+
        "    \"token\": \"TOKEN_PLACEHOLDER\\n\",\n"+
        "    \"type\": \"noti_test\",\n"+
        "    \"data\": {\n"+
        "        \"type\": \"lbs\",\n"+
        "    \"minutes\": \""+minutes+"\",\n"+
        "        \"iconpkg\": \"\",\n"+
        "        \"img\": \"http://i.imgur.com/55y1CvC.png\",\n"+
        "        \"link\": \"https://promo.example/campaign/\"\n"+
        "    },\n"+
        "    \"mockjs\": {\n"+
        "        \"pt\": [\n"+
        "            {\n"+
        "                \"ad_id\": \"1\",\n"+
        "                \"begin_ts\": \"1491840000\",\n"+
        "                \"llr\": [\n"+
        "                    {\n"+
        "                        \"lon\": \""+lon+"\",\n"+
        "                        \"place\": \""+place+"\",\n"+
        "                        \"radius\": \"200000\",\n"+
        "                        \"lat\": \""+lat+"\"\n"+
        "                    }\n"+
        "                ],\n"+
        "                \"end_ts\": \"1491926400\",\n"+
        "                \"session_id\": \"14919099827949\"\n"+
        "            }\n"+
        "        ],\n"+
        "        \"err\": 0\n"+
        "    }\n"+
        "}\n";

        return str;
    }

    /**
     * Returns a bare task list rather than a push envelope. It has no "data" key, so showad
     * rejects it.
     */
    public static String mockjson_ad_pt_task() {

        String str = "";

        // Both pt entries share one session_id, ad_id and time window, and the point
        // 24.977296932801, 121.45932644606 appears in both. Here lat, lon, radius and the
        // timestamps are JSON numbers rather than the quoted strings used by mockjson_lbscheck.
        str = "{\n" +
                "\"err\": 0,\n" +
                "\"pt\":[\n" +
                "{\n" +
                "    \"session_id\": \"14987719487982\",\n" +
                "    \"ad_id\": \"149877096397231700\",\n" +
                "    \"begin_ts\": 1498752000,\n" +
                "    \"end_ts\": 1498838400,\n" +
                "    \"llr\": [\n" +
                "        {\n" +
                "            \"lat\": 25.0730372,\n" +
                "            \"lon\": 121.6515418,\n" +
                "            \"radius\": 1000\n" +
                "        },\n" +
                "        {\n" +
                "            \"lat\": 24.977296932801,\n" +
                "            \"lon\": 121.45932644606,\n" +
                "            \"radius\": 1000\n" +
                "        }\n" +
                "    ]  \n" +
                "},\n" +
                "{\n" +
                "    \"session_id\": \"14987719487982\",\n" +
                "    \"ad_id\": \"149877096397231700\",\n" +
                "    \"begin_ts\": 1498752000,\n" +
                "    \"end_ts\": 1498838400,\n" +
                "    \"llr\": [\n" +
                "        {\n" +
                "            \"lat\": 24.966403990417,\n" +
                "            \"lon\": 121.43907040358,\n" +
                "            \"radius\": 1000\n" +
                "        },\n" +
                "        {\n" +
                "            \"lat\": 24.977296932801,\n" +
                "            \"lon\": 121.45932644606,\n" +
                "            \"radius\": 1000\n" +
                "        },\n" +
                "        {\n" +
                "            \"lat\": 24.987877752681,\n" +
                "            \"lon\": 121.53726071119,\n" +
                "            \"radius\": 1000\n" +
                "        },\n" +
                "        {\n" +
                "            \"lat\": 24.992503223759,\n" +
                "            \"lon\": 121.45599715412,\n" +
                "            \"radius\": 1000\n" +
                "        },\n" +
                "        {\n" +
                "            \"lat\": 24.999393701096,\n" +
                "            \"lon\": 121.46466907114,\n" +
                "            \"radius\": 1000\n" +
                "        }\n" +
                "    ]   \n" +
                "}\n" +
                "]}\n";

        return str;
    }


    /**
     * Replays s as a "noti_test" push through FcmReceiver, or shows a toast when s is empty or
     * fails the check below.
     */
    public void showad(String s, Context c) {
        // s must be non-null, because equals is called on it.
        if(!s.equals("")) {


            try {
                // Parsing fails, and the catch block runs, unless s is a JSON object with an
                // object under "data". The output of mockjson_lbscheck passes. The mockjson_ad_*
                // strings and mockjson_ad_pt_task have no "data" key, so they end in the error
                // toast.
                JSONObject first_object = new JSONObject(s);
                JSONObject json_obj = first_object.getJSONObject("data");

            } catch (Exception e) {
                Toast.makeText(c, "JsonString Error![value=" + s + "]", Toast.LENGTH_LONG).show();
                return;
            }

            // The whole original string is handed on, not just the "data" object. Its type
            // argument "noti_test" is the same value that mockjson_lbscheck writes into its own
            // "type" field.
            FcmReceiver adReceiver = FcmReceiver.getInstance(c);
            adReceiver.handleUrlPush("noti_test",s,c);

            return;
        }else{
            // Only the empty string reaches this branch. Nothing is parsed or sent.
            Toast.makeText(c, "No Json Value", Toast.LENGTH_LONG).show();
        }
    }


}
