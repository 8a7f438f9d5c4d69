/*
 * Tracks and requests the Android post-notifications permission, using a counter kept in private
 * shared preferences to limit how often the system prompt is shown. The respectful pair prompts
 * only when the counter is zero and no rationale is due, and raises the counter before requesting.
 * AskForNotificationsPermission prompts on the first two tries, then sends the user to the app's
 * notification settings. The Can* methods repeat these checks without side effects, so callers can
 * decide whether to show their own UI first.
 */
package com.quavavex;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;

import com.safedk.android.utils.Logger;

public class NativeNotifications {

    /**
     * The getter and setter share this key and file name, so renaming either makes every stored
     * count read as the default of 0.
     */
    private static String PreferenceName = "post_notifications_asked_count";
    private static String PreferencesFileName = "pf_native_notifications";

    public static void SetPostNotificationsPermissionAskedCount(Context context, int count){

        SharedPreferences preferences = context.getSharedPreferences(PreferencesFileName, Context.MODE_PRIVATE);

        // apply() updates the in-memory value at once and writes to disk in the background, so an
        // immediate read already sees the new count.
        preferences.edit()
                .putInt(PreferenceName, count)
                .apply();

    }

    public static int GetPostNotificationsPermissionAskedCount(Context context){

        SharedPreferences preferences = context.getSharedPreferences(PreferencesFileName, Context.MODE_PRIVATE);
        // A missing entry reads as 0, which every caller treats as never asked.
        return preferences.getInt(PreferenceName, 0);
    }



    public static boolean AreNotificationsEnabled(Context context){

        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }



    /**
     * Makes the same four checks as AskForNotificationsPermissionRespectfully and returns true
     * only when that method would show the prompt.
     */
    public static boolean CanAskForNotificationsPermissionRespectfully(Activity activity, Context context){

        if(!IsPostNotificationsPermissionRequired()){
            return false;
        }

        if(IsPostNotificationsPermissionGranted(context)){
            return false;
        }

        int askedCount = GetPostNotificationsPermissionAskedCount(context);
        // Both ask methods raise the same counter, so a request made by either one blocks this
        // path.
        if(askedCount > 0){
            return false;
        }

        // This is true after an earlier denial where the user did not choose never to be asked
        // again, and in that case the method stays silent.
        boolean shouldShowRationale = activity.shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS);
        if(shouldShowRationale){
            return false;
        }

        return true;
    }


    public static void AskForNotificationsPermissionRespectfully(Activity activity, Context context){

        if(!IsPostNotificationsPermissionRequired()){
            return;
        }

        if(IsPostNotificationsPermissionGranted(context)){
            return;
        }

        int askedCount = GetPostNotificationsPermissionAskedCount(context);
        if(askedCount > 0){
            return;
        }

        boolean shouldShowRationale = activity.shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS);
        if(shouldShowRationale){
            return;
        }

        // The count is saved before requesting, so a second call made before the result arrives
        // already sees 1 and returns.
        SetPostNotificationsPermissionAskedCount(context, askedCount + 1);
        ActivityCompat.requestPermissions(activity,
                new String[] { Manifest.permission.POST_NOTIFICATIONS },
                1);
    }



    public static boolean CanAskForNotificationsPermission(Context context){

        if(IsPostNotificationsPermissionRequired()){

            if(!IsPostNotificationsPermissionGranted(context)){
                return true;
            }
        }

        // With the permission granted, the answer comes from whether notifications are switched on
        // for the app.
        return !AreNotificationsEnabled(context);
    }


    public static void AskForNotificationsPermission(Activity activity){

        Context context = activity.getApplicationContext();

        if(IsPostNotificationsPermissionRequired() && !IsPostNotificationsPermissionGranted(context)){

            int askedCount = GetPostNotificationsPermissionAskedCount(context);
            // Counts 0 and 1 request the permission and become 1 and 2. From 2 on, the settings
            // screen opens instead.
            if(askedCount > 1){
                OpenNotificationsSettings(activity, context);
            }else{
                ActivityCompat.requestPermissions(activity,
                        new String[] { Manifest.permission.POST_NOTIFICATIONS },
                        1);

                SetPostNotificationsPermissionAskedCount(context, askedCount + 1);
            }
        }
        else{
            // The permission is granted but notifications are turned off, which only the settings
            // screen can change.
            if(!AreNotificationsEnabled(context)){
                OpenNotificationsSettings(activity, context);
            }
        }
    }



    public static boolean IsPostNotificationsPermissionGranted(Context context){

        int permissionCheck = ActivityCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS);

        return permissionCheck == PackageManager.PERMISSION_GRANTED;
    }


    private static void OpenNotificationsSettings(Activity activity, Context context){

        Intent settingIntent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);

        settingIntent.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
        settingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        safedk_Activity_startActivity(activity, settingIntent);
    }

    public static boolean IsPostNotificationsPermissionRequired(){
        return true;
    }

    /**
     * Logs the call and returns early on a null intent, otherwise starts the activity with it.
     */
    public static void safedk_Activity_startActivity(Activity activity, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        activity.startActivity(intent);
    }
}
