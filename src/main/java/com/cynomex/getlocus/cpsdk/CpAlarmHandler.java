/*
 * getInstance builds the handler once on the application context and sets the keep-alive alarm
 * right away; renewTodayAlarm sets it again daily. LBA tasks arrive through GetLocusReceiver's
 * ACTION_FCM_LBA. Type "lba" schedules a task through setLbaTask, whose alarm broadcasts
 * ACTION_FCM_LBA back with TYPE_RUN, and runLbaTask then checks the clock before acting.
 */
package com.cynomex.getlocus.cpsdk;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.cynomex.getlocus.cpsdk.lbs.LbsHelper;
import com.google.gson.Gson;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;

/**
 * The SDK's alarms: one that starts the service again every KEY_Alarm_ServiceAliveRepeater ms, and
 * one per LBA task that runs it on its schedule.
 */
public class CpAlarmHandler {

    /**
     * Marks broadcasts fired by a task's alarm, as opposed to "lba" requests that schedule a task.
     */
    static final String TYPE_RUN = "lba_run";

    private static CpAlarmHandler instance;
    private final Context context;

    private CpAlarmHandler(Context context) {
        this.context = context;
    }

    public static CpAlarmHandler getInstance(Context context) {
        if (instance == null) {
            // Keeps the application context so that the singleton never holds an Activity.
            instance = new CpAlarmHandler(context.getApplicationContext());
            instance.setServiceAliveRepeater();
        }
        return instance;
    }

    private AlarmManager alarmManager() {
        return (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }

    public void setServiceAliveRepeater() {
        // 900000 ms is 15 minutes, kept when the setting is unset or not a number.
        long interval = 900000L;
        try {
            interval = Long.parseLong(LbsHelper.getPrefKeyValue("KEY_Alarm_ServiceAliveRepeater"));
        } catch (NumberFormatException e) {
            // keep the default
        }
        Bundle actionBundle = new Bundle();
        actionBundle.putString("action", "ALARM SERVICE ALIVE");
        Intent intent = new Intent(context, GetLocusIntentService.class).setAction("start_service");
        intent.putExtra("actionBundle", actionBundle);
        // Request code 0 with FLAG_UPDATE_CURRENT gives the same PendingIntent on every call, so a
        // new setRepeating replaces the earlier alarm instead of adding one. The first firing
        // comes one interval from now.
        PendingIntent operation = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        alarmManager().setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + interval, interval, operation);
    }

    /** Sets the task's repeating alarm from its start time and keeps it in KEY_ALARM_LBATASKLIST. */
    public void setLbaTask(CheckinpassUtil.LbaTaskBean bean) {
        long start;
        try {
            // Parsed in the device's time zone. An unparsable start time returns without setting
            // an alarm or storing the task.
            start = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US).parse(bean.starttime).getTime();
        } catch (ParseException e) {
            return;
        }
        Intent intent = new Intent("ACTION_FCM_LBA").setPackage(context.getPackageName());
        intent.putExtra("type", TYPE_RUN);
        intent.putExtra("bean", bean);
        // The id becomes the request code, so one alarm exists per id. A non-numeric id throws
        // NumberFormatException.
        PendingIntent operation = PendingIntent.getBroadcast(context, Integer.parseInt(bean.id), intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        int type = "wakeup".equals(bean.alarmtype) ? AlarmManager.RTC_WAKEUP : AlarmManager.RTC;
        // A start time already in the past makes the alarm fire at once, then every interval.
        alarmManager().setRepeating(type, start, Long.parseLong(bean.interval), operation);
        CpPrefs.setValue("KEY_ALARM_LBATASKLIST", new Gson().toJson(bean));
    }

    /**
     * Runs a task when now falls on one of its weekdays and hours and within its minute range: the
     * last known location goes to KEY_LATEST_GPS_LAC, the run to KEY_TIMESTAMP_ALARM_LBA.
     */
    public void runLbaTask(CheckinpassUtil.LbaTaskBean bean) {
        Calendar now = Calendar.getInstance();
        String[] minutes = bean.minutes.split(",");
        int minute = now.get(Calendar.MINUTE);
        // Example: weekdays "2,3,4,5,6" (Monday to Friday, Sunday being 1), hours "9,18" and
        // minutes "0,30" let the task run from 9:00 to 9:30 and from 18:00 to 18:30 on weekdays.
        // Matching is by exact text, so the hour "09" never matches 9.
        if (!Arrays.asList(bean.weekdays.split(",")).contains(now.get(Calendar.DAY_OF_WEEK) + "")
                || !Arrays.asList(bean.hours.split(",")).contains(now.get(Calendar.HOUR_OF_DAY) + "")
                || minute < Integer.parseInt(minutes[0]) || minute > Integer.parseInt(minutes[minutes.length - 1]))
            return;
        LbsHelper.GpsLacBean lac = LbsHelper.getLacProfileBean(context);
        // Without a location the previous KEY_LATEST_GPS_LAC stays as it was, but the run is still
        // timestamped.
        if (lac != null)
            CpPrefs.setValue("KEY_LATEST_GPS_LAC", new Gson().toJson(lac));
        CheckinpassUtil.setTs("KEY_TIMESTAMP_ALARM_LBA", bean.id + " " + bean.name);
    }
}
