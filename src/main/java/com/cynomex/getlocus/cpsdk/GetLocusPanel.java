/*
 * Runs a diagnostic screen that reports whether the device is ready to receive ads, as plain text
 * lines. onCreate builds the views and registers preference listeners. onStart then takes one of
 * two paths. If the launching intent has extra type "adcheck", it shows the report at once.
 * Otherwise it passes the intent's data URI to handleUri, and finishes if there is none. handleUri
 * sends a QRCODE request and checks a time-limited token before calling showStatus, which collects
 * values into a map, records problems in the envOk and problems fields, and renders them through
 * formatEntries.
 */
package com.cynomex.getlocus.cpsdk;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.cynomex.getlocus.cpsdk.lbs.LbsHelper;
import com.cynomex.getlocus.cpsdk.old.util.DebugLog;
import com.cynomex.getlocus.cpsdk.payload.Payload;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.Gson;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Diagnostic panel that shows whether the SDK's ad-receiving environment is working.
 */
public class GetLocusPanel extends AppCompatActivity
        implements SharedPreferences.OnSharedPreferenceChangeListener {
    private TextView messageView;
    private ImageView imageView;
    /**
     * Reset to true at the start of each showStatus run and set to false by any failed check; it
     * decides which toast ends the report.
     */
    private Boolean envOk = true;
    /**
     * Keys describe each problem and values are always empty, so only the key set is ever shown,
     * joined with commas.
     */
    private Map<String,String>  problems;
    private Gson gson;
    private ActionBar actionBar;
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run first, because messageView only exists once createLayout has built it.
        setContentView(createLayout());
        actionBar = getSupportActionBar();
        actionBar.show();

        registerListeners();
        // problems is still null here, so updateSubtitle creates an empty map before reading it.
        updateSubtitle();

        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#ff6600")));
    }

    protected void onResume(){
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Invalidating before and after Payload.clearAll makes the menu be prepared again once
        // stored payloads are gone.
        supportInvalidateOptionsMenu();//强制更新menu
        Payload.clearAll(this);
        refreshOptionsMenu();

        Intent testintent = getIntent();
        try{
            // Switching on a null String throws NullPointerException, so an intent with no extras
            // or no "type" lands in the empty catch and falls through to the URI path.
            switch (testintent.getExtras().getString("type")) {
                case "adcheck":
                    Payload.clearAll(this);
                    refreshOptionsMenu();
                    showStatus();
                    // Returning skips the URI check below, so the activity stays open instead of
                    // reaching finish().
                    return;
            }
        }catch (Exception e){

        }



        Uri uri = getIntent().getData();
        if (uri != null) {
            handleUri(uri);
        }else{
            // With neither the adcheck extra nor a data URI there is nothing to show, so the
            // screen closes.
            finish();
        }
    }


    private void handleUri(Uri uri){
        // A URI without a cmd parameter closes the screen, and so does any cmd other than
        // "adcheck".
        if(uri.getQueryParameter("cmd") != null) {
            String cmdkey = uri.getQueryParameter("cmd");
            // Defaults to empty so requestBean.payload is only overridden when the URI actually
            // carried a payload.
            String payload = "";
            if(uri.getQueryParameter("payload") != null) {
                payload = uri.getQueryParameter("payload");
            }
            switch (cmdkey) {
                case "adcheck":
                    actionBar = getSupportActionBar();
                    actionBar.show();
                    try {
                        String token = "";

                        CpPrefs.setValue("KEY_DB_SECURITY", "false");

                        // The plaintext is a fixed prefix, a colon and the current time in
                        // milliseconds, the same shape the incoming token is parsed for further
                        // down.
                        token = CheckinpassUtil.CpEncrypt("checkinpass:" + System.currentTimeMillis());
                        LbsHelper.RequestBean requestBean = LbsHelper.getRequestBean(this, "QRCODE", LbsHelper.getTTLBean().device_str, LbsHelper.getTTLBean());
                        if(!payload.equals("")) {
                            requestBean.payload = payload;
                        }

                        String faketrackurladpushurl = "cynomex://"+   CpPrefs.getValue("KEY_APP_PACKAGENAME") + ":8888/ad?cmd=adcheck&token="+token;
                        // The QRCODE request is sent before the incoming token is examined, so it
                        // happens whether or not that token is valid; any exception here is only
                        // logged.
                        GetLocusReceiverService.doURLRequest(this,"", CpPrefs.getValue("KEY_CPAPI_LOG_GENERAL")+ "/qrcode", "doURLRequest", "QRCODE", "ACTION_URL_RESPONSE", faketrackurladpushurl, requestBean );
                        DebugLog.log("qrcode:"+faketrackurladpushurl);

                    }catch (Exception e){
                        DebugLog.log("qrcodeError:"+e.getMessage());
                    }
                    String error = "";

                    if(uri.getQueryParameter("token") != null) {
                        error = "";
                        // With KEY_TOKEN_DURATION empty, ttl stays 0 and a token passes only if
                        // its embedded time is later than now.
                        long ttl = 0L;
                        Boolean pass = false;
                        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US);
                        String originaltimes = "";
                        String tokendatetime = dateFormat.getDateTimeInstance().format(System.currentTimeMillis());
                        if (!LbsHelper.getPrefKeyValue("KEY_TOKEN_DURATION").equals("")) {
                            ttl = Long.valueOf(CpPrefs.getValue("KEY_TOKEN_DURATION"));
                        }


                        try {

                                if (uri.getQueryParameter("token") != null && !uri.getQueryParameter("token").equals("")) {
                                    // CpDecryptAES signals failure with the string "decodeError";
                                    // in that case the method returns with only a short error text
                                    // on screen.
                                    if(CheckinpassUtil.CpDecryptAES(uri.getQueryParameter("token").trim()).equals("decodeError")){
                                        String mssage = "Token已逾時或不正確 請重新取得 Token 再試試，造成您的不便請見諒";
                                        pass = false;
                                        Map<String, String> payload2 = new HashMap<>();
                                        payload2.put("訊息", mssage);
                                        messageView.setText("ohoh 發生錯誤了");
                                        return;
                                    }else{
                                        // The decrypted text is split on ':' and the second part
                                        // is read as milliseconds. For "prefix:1000" with ttl
                                        // 1800000, the token passes while the current time is
                                        // below 1801000. A missing or non-numeric part throws and
                                        // is handled by the catch below.
                                        originaltimes = Long.valueOf(CheckinpassUtil.CpDecryptAES(uri.getQueryParameter("token").trim()).split(":")[1])+"";
                                        if(System.currentTimeMillis() < Long.valueOf(originaltimes) + ttl){
                                            pass = true;
                                            tokendatetime = dateFormat.getDateTimeInstance().format(Long.valueOf(originaltimes) + ttl);
                                        }else{
                                            error = "頁面 Token 逾時，請重新申請（每次Token只能保存30分鐘喔）";
                                            pass = false;
                                            tokendatetime = dateFormat.getDateTimeInstance().format(Long.valueOf(originaltimes) + ttl);
                                        }
                                    }
                                }

                        }catch(Exception e){
                            error = "Token已逾時或不正確 請重新取得 Token 再試試，造成您的不便請見諒";
                            pass = false;
                        }

                        // An empty token parameter skips the checks, leaving pass false and error
                        // empty, so the failure branch shows an entry with no message.
                        if (pass) {
                            String mssage = "頁面有效訪問期限至 " + dateFormat.getDateTimeInstance().format(Long.valueOf(originaltimes) + ttl);
                            Map<String, String> payload2 = new HashMap<>();
                            payload2.put("訊息", mssage);
                            messageView.setTextSize(25);
                            messageView.setText("取得權限");
                            // showStatus then sets its own text size and replaces this text with
                            // the full report.
                            showStatus();
                        } else {
                            actionBar = getSupportActionBar();
                            // Hiding the action bar also hides its menu, so a user without a valid
                            // token cannot reach the test actions.
                            actionBar.hide();
                            Map<String, String> errors = new HashMap<>();
                            errors.put("錯誤訊息",error);
                            messageView.setTextSize(25);
                            messageView.setText(formatEntries(errors));
                        }
                    }else{
                        String mssage = "查看此頁面您需要管理者[Token]權限或\n回上頁離開頁面";
                        actionBar = getSupportActionBar();
                        actionBar.hide();
                        Map<String, String> payload2 = new HashMap<>();
                        payload2.put("訊息", mssage);
                        messageView.setTextSize(25);
                        messageView.setText(formatEntries(payload2));
                    }


                    break;
                default:
                    finish();
                    break;

            }
        }else{
            finish();
        }
    }

    private void showStatus() {

        // Results are rebuilt on every call, so repeated refreshes never keep problems that have
        // since been resolved.
        gson = new Gson();

        Map<String ,String> istatus = new HashMap<>();
        problems = new HashMap<>();
        envOk = true;
        // CpPrefs is initialised before any CpPrefs.getValue call further down in this method.
        CpPrefs.init(getApplicationContext(),"3.9.6");
        String service_status = "未啟用";
        // Whether the service runs is judged by its fully qualified class name, so renaming or
        // moving that class changes the result.
        if(CheckinpassUtil.hasCurrentServiceRunning(this,"com.cynomex.getlocus.cpsdk.GetLocusReceiverService")){
            service_status = "正常運作";
        }else{
            envOk = false;
            problems.put("背景服務未啟用(請點選右上角重啟廣告服務)","");
        }
        istatus.put("背景服務",service_status);
        istatus.put("靠點推播",LbsHelper.getPrefKeyValue("KEY_APP_LBIVERSION"));

        String pushtoken = "未取得";
        if(CheckinpassUtil.getPushToken() != null ){
            pushtoken = CheckinpassUtil.getPushToken();
        }else{
            envOk = false;
            problems.put("未取得推播金鑰","");
        }
        istatus.put("推播金鑰",pushtoken);

        String mac = "未取得";
        if(!LbsHelper.getPrefKeyValue("KEY_WiFi_MAC").equals("")) {
            mac = LbsHelper.getPrefKeyValue("KEY_WiFi_MAC");
        }

        // Brand, model and MAC are joined with " | "; the MAC shows a placeholder when the
        // preference is empty.
        istatus.put("裝置名稱",  LbsHelper.getPrefKeyValue("KEY_DEVICE_BRAND")+" | "+
                                 LbsHelper.getPrefKeyValue("KEY_DEVICE_MODEL")+" | "+
                                 mac +
                                 " ");
        String adid = "未取得";
        if(!LbsHelper.getPrefKeyValue("KEY_APP_ADID").equals("")) {
            adid = LbsHelper.getPrefKeyValue("KEY_APP_ADID");
        }else{
            envOk = false;
            problems.put("未取得廣告金鑰","");
        }


        istatus.put("廣告金鑰", adid);

        String gpslevel = "未知";
        // getLacProfileBean may return null. Gson then produces "null", the JSONObject constructor
        // throws JSONException, and the location-status entry is skipped.
        LbsHelper.GpsLacBean gpsLacBean = LbsHelper.getLacProfileBean(this);
        if(gpsLacBean != null && gpsLacBean.gpslevel != null && !gpsLacBean.gpslevel.equals("")){
            gpslevel = gpsLacBean.gpslevel;
        }
        try {

            JSONObject jsonObject = new JSONObject(gson.toJson(gpsLacBean));
            Map<String ,String> localmap = new HashMap<>();
            for (String key : toIterable(jsonObject.keys())) {
                // Latitude and longitude are left out, so the report never shows raw coordinates.
                if (!key.equals("lon") && !key.equals("lat")) {
                    localmap.put(key, jsonObject.getString(key));
                }
            }
            istatus.put("定位狀態", formatTagged(localmap));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Levels 3 to 5 count as poor positioning; any other value, including the default, does
        // not set envOk to false.
        if(gpslevel.equals("3") || gpslevel.equals("4") || gpslevel.equals("5") ){
            gpslevel += "( 定位效果不佳 )";
            envOk = false;
            problems.put("(定位效果不佳)請開關畫面重新定位","");
        }

        istatus.put("定位等級", gpslevel);


        String csi = "";
        String rs = "";
        // The cell-signal entry is added only when this preference is non-empty.
        if(!LbsHelper.getPrefKeyValue("KEY_LATEST_CELL_SIGNAL").equals("")) {
            csi = LbsHelper.getPrefKeyValue("KEY_LATEST_CELL_SIGNAL");
        }
        String ts ="未知";

        // An empty type asks about any connection; a second call with "wifi" only refines the
        // label and cannot add a problem.
        if( LbsHelper.hasInternetConnection(this,"") ) {
            ts = "有網路";
            if(LbsHelper.hasInternetConnection(this,"wifi")){
                ts = "有網路( 目前連上WiFi )";
            }
        }else{
            ts = "沒網路";
            envOk = false;
            problems.put("沒網路","");
        }

        /**
         * 網路狀態
         */
        istatus.put("網路狀態", ts );

        String packname = CpPrefs.getValue("KEY_APP_PACKAGENAME");
        // The app's label replaces the package name only when the icon list has an entry keyed by
        // that package.
        if( CheckinpassUtil.getAppIconList(this,CpPrefs.getValue("KEY_APP_PACKAGENAME")) != null){
            Map<String ,LbsHelper.AppIconBean> apps = CheckinpassUtil.getAppIconList(this,CpPrefs.getValue("KEY_APP_PACKAGENAME"));
            if(apps != null && apps.get(CpPrefs.getValue("KEY_APP_PACKAGENAME")) != null){
                packname = apps.get(CpPrefs.getValue("KEY_APP_PACKAGENAME")).label;
            }
        }
        if(!csi.equals("")) {
            istatus.put("電信訊號", csi);
        }
        istatus.put("應用程式",packname);

        messageView.setTextSize(15);
        // istatus is a HashMap, so entries appear in hash order, not in the order they were added.
        messageView.setText(formatEntries(istatus));


        if(envOk) {
            Toast.makeText(this,"接收廣告環境正常，請透過右上角選單測試廣告接收",Toast.LENGTH_LONG).show();
        }else{
            // Only the problem keys are shown, joined with commas, because every value stored in
            // problems is empty.
            if(problems.keySet().size()>0) {
                Toast.makeText(this, TextUtils.join(",", problems.keySet()), Toast.LENGTH_LONG).show();
            }else{
                Toast.makeText(this,"頁面更新完成",Toast.LENGTH_LONG).show();
            }
        }

    }

    private FrameLayout createLayout() {
        // Both children are centred. messageView is added last, so FrameLayout draws it above
        // imageView.
        final FrameLayout layout = new FrameLayout(this);
        layout.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));

        imageView = new ImageView(this);
        imageView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        layout.addView(imageView);

        messageView = new TextView(this);
        messageView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        layout.addView(messageView);

        return layout;
    }

    private void registerListeners() {
        // Both registrations pass this activity as the listener, so preference changes reach
        // onSharedPreferenceChanged.
        Payload.registerListener(this, this);
        GetLocusReceiver.registerPrefListener(this,this);
    }

    private void unregisterListeners() {
        // Exceptions are ignored so that onDestroy always reaches super.onDestroy().
        try{
            Payload.unregisterListener(this, this);
        }catch (Exception e){
        }
    }

    private void updateSubtitle() {

        // The subtitle starts as the instance ID token. Whichever setSubtitle call runs last
        // decides what stays shown.
        String subtitle = FirebaseInstanceId.getInstance().getToken();
            if(problems == null){
                problems = new HashMap<>();
            }
            if(!problems.keySet().equals("")){
                getSupportActionBar().setSubtitle(TextUtils.join(",",problems.keySet()));
            }else{
                subtitle ="恭喜!接收廣告環境正常，請透過右上角選單測試廣告接收";
            }

        getSupportActionBar().setSubtitle(subtitle);
    }


    @Override
    protected void onDestroy() {
        unregisterListeners();
        super.onDestroy();
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        // The numeric ids are what onPrepareOptionsMenu and onOptionsItemSelected match against.
        menu.add(Menu.NONE, 1, Menu.NONE, "重啟廣告服務");
        menu.add(Menu.NONE, 4, Menu.NONE, "重新整理頁面");
        menu.add(Menu.NONE, 2, Menu.NONE, "刪除所有訊息");
        menu.add(Menu.NONE, 5, Menu.NONE, "BANNER廣告測試");
        menu.add(Menu.NONE, 6, Menu.NONE, "LBS廣告測試");
        return true;
    }
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        String token = FirebaseInstanceId.getInstance().getToken();
        // The restart item is visible only while a non-empty instance ID token exists;
        // refreshOptionsMenu re-runs this check.
        if (!TextUtils.isEmpty(token)) {
            menu.findItem(1).setVisible(true);
        } else {
            menu.findItem(1).setVisible(false);
        }
        return super.onPrepareOptionsMenu(menu);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == 1){
            /**
             * 重啟廣告服務  ( GetLocusReceiverService )
             */
            Bundle actionBundle = new Bundle();
            // The bundle tags the start request with its origin before it goes to
            // GetLocusIntentService with action "start_service".
            actionBundle.putString("action", "GetLocusPanel onStart");
            Intent intent = new Intent(this, GetLocusIntentService.class);
            intent.setAction("start_service");
            intent.putExtra("actionBundle", actionBundle);
            startService(intent);

            // The restart time is recorded, and a global restart broadcast follows, alongside the
            // direct service start.
            CheckinpassUtil.setTs("KEY_TIMESTAMP_SERVICERESTART","[SERVICE_TTL_CHECK]");

            Bundle extrasBundle = new Bundle();
            extrasBundle.putString("data", "GetLocusPanel");
            CheckinpassUtil.SendCPBroadcast(getApplicationContext(), "ACTION_GLOBAL_RESTART_SERVICE", extrasBundle);

            // The restart is asynchronous, so the user is told to refresh manually later rather
            // than the report being rebuilt now.
            Toast.makeText(this," 10秒後~請點選右上角【重新整理頁面】 ",Toast.LENGTH_LONG).show();

            return true;
        }else if(item.getItemId() == 2){
            // Items 2 and 4 do the same thing: clear stored payloads, refresh the menu and rebuild
            // the report.
            Payload.clearAll(this);
            refreshOptionsMenu();
            showStatus();
            return true;
        }else if(item.getItemId() == 4){
            Payload.clearAll(this);
            refreshOptionsMenu();
            showStatus();
            return true;
        }else if(item.getItemId() == 3){
            return true;
        }else if(item.getItemId() == 5){
            // A fixed banner test message is handed to the same push handler as real pushes, with
            // type "noti_test".
            FcmReceiver.getInstance(getApplicationContext()).handleUrlPush("noti_test","{\n" +
                    "    \"token\": \"YOUR_TEST_TOKEN\",\n" +
                    "    \"type\": \"noti_test\",\n" +
                    "    \"data\": {\n" +
                    "        \"type\": \"banner\",\n" +
                    "        \"iconpkg\": \"\",\n" +
                    "        \"img\": \"http://i.imgur.com/aDujRXR.png\",\n" +
                    "        \"link\": \"https://promo.example/campaign/\",\n" +
                    "        \"posi\": \"righttop\"\n" +
                    "    }\n" +
                    "}",getApplicationContext());
            Toast.makeText(getApplicationContext(), "觸發 BANNER 測試廣告", Toast.LENGTH_LONG).show();
            return true;
        }else if(item.getItemId() == 6){

            LbsHelper.GpsLacBean gpsLacBean = LbsHelper.getLacProfileBean(getApplicationContext());
            int minute = CheckinpassUtil.getCurrentTimeField(Calendar.MINUTE);
            // The test is scheduled one minute ahead, but never past 59. At 10:58 the minute
            // becomes 59; at 10:59 it stays 59, which is the current minute.
            if(minute < 59) {
                ++minute;
            }
            // The mock LBS message uses fixed coordinates and the chosen minute, not the device
            // position shown in the toast.
            String msg = DemoApp.mockjson_lbscheck("台北101","25.0339031","121.5623158",minute+"");

            FcmReceiver.getInstance(getApplicationContext()).handleUrlPush("noti_test",msg,getApplicationContext());
            Toast.makeText(getApplicationContext(), "當前位置 "+(gpsLacBean != null ? gpsLacBean.gps : null)+"\n預計在 "+CheckinpassUtil.getCurrentTimeField(Calendar.HOUR_OF_DAY)+":"+minute+" 觸發LBS廣告", Toast.LENGTH_LONG).show();
            return true;
        }else{
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Each entry becomes " [ key ] value" plus a newline. For example {"a":"b"} gives " [ a ]
     * b\n", and an empty map gives "".
     */
    private String formatEntries(Map<String,String> map) {
        String ret = "";
        for (Object o : map.keySet()) {
            ret +=  " [ " + o + " ] " + map.get(o) + "\n";
        }
        return ret;
    }

    /**
     * Each entry starts on a new indented line as "<key>value", so the whole block nests under one
     * report entry.
     */
    private String formatTagged(Map<String,String> map) {
        String ret = "";
        for (Object o : map.keySet()) {
            ret +=  "\n   <" + o + ">" + map.get(o) ;
        }
        return ret;
    }

    /**
     * The Iterable returns the same iterator every time, so it can be walked only once; a second
     * loop sees nothing.
     */
    private static <T> Iterable<T> toIterable(final Iterator<T> iterator) {
        return new Iterable<T>() {
            @Override
            public Iterator<T> iterator() {
                return iterator;
            }
        };
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Removing a key makes contains false, so only writes to a key trigger a refresh.
        if (sharedPreferences.contains(key)) {
            refreshOptionsMenu();
        }
    }
    void refreshOptionsMenu() {
        // Invalidating makes the framework call onPrepareOptionsMenu again, which updates the
        // restart item's visibility.
        supportInvalidateOptionsMenu();
    }

}
