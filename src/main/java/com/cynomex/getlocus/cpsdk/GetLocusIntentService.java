/*
 * An IntentService that handles its intents one at a time on a worker thread, so the blocking
 * OkHttp call and the interceptor's sleeps never touch the main thread. "start_service" is the
 * operation behind CpAlarmHandler's keep-alive alarm. "doURLRequest" reads a Serializable
 * ActionCallBean under "bean" inside the "actionBundle" extra.
 */
package com.cynomex.getlocus.cpsdk;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;

import com.cynomex.getlocus.cpsdk.lbs.LbsHelper;
import com.cynomex.getlocus.cpsdk.old.util.DebugLog;
import com.google.gson.Gson;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Background work handed over by intent: "start_service" (re)starts GetLocusReceiverService,
 * "doURLRequest" posts an ActionCallBean's bean to its URL and broadcasts the answer.
 */
public class GetLocusIntentService extends IntentService {

    public GetLocusIntentService() {
        super("GetLocusIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The platform may hand over a null intent. Null and unknown actions are ignored.
        if (intent == null || intent.getAction() == null)
            return;
        Bundle actionBundle = intent.getBundleExtra("actionBundle");
        switch (intent.getAction()) {
            case "start_service":
                // Logs the bundle's "action", such as "ALARM SERVICE ALIVE" from the keep-alive
                // alarm.
                DebugLog.log("start_service:" + (actionBundle != null ? actionBundle.getString("action") : ""));
                startService(new Intent(this, GetLocusReceiverService.class));
                break;
            case "doURLRequest":
                // A missing bundle or bean is ignored without any answer broadcast.
                if (actionBundle != null && actionBundle.getSerializable("bean") != null)
                    doURLRequest((LbsHelper.ActionCallBean) actionBundle.getSerializable("bean"));
                break;
        }
    }

    private void doURLRequest(LbsHelper.ActionCallBean callBean) {
        LbsHelper.HttpResponseBean responseBean = new LbsHelper.HttpResponseBean();
        responseBean.url = callBean.url;
        responseBean.msg = callBean.msg;
        // Builds a new client for each request, with the retry interceptor added.
        OkHttpClient client = new OkHttpClient.Builder().addInterceptor(CheckinpassUtil.getMyInterceptor()).build();
        RequestBody body = RequestBody.create(MediaType.parse("application/json;charset=utf-8"), new Gson().toJson(callBean.bean));
        Request request = new Request.Builder().url(callBean.url).post(body).build();
        // Any status, 4xx included, is passed on as received. Network or URL failures give code -1
        // with the exception's message, which may be null, as the body.
        try (Response response = client.newCall(request).execute()) {
            responseBean.code = response.code();
            responseBean.body = response.body() != null ? response.body().string() : "";
        } catch (Exception e) {
            responseBean.code = -1;
            responseBean.body = e.getMessage();
        }
        // Receivers filter on BroadcastReceiver_Action, such as ACTION_URL_RESPONSE for
        // GetLocusReceiver. Bean_Action travels as the "action" extra, which GetLocusReceiver uses
        // as its log tag.
        Intent answer = new Intent(callBean.BroadcastReceiver_Action).setPackage(getPackageName());
        answer.putExtra("action", callBean.Bean_Action);
        answer.putExtra("bean", responseBean);
        sendBroadcast(answer);
    }
}
