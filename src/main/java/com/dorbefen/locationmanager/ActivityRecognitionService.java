/*
 * Android IntentService that receives activity-recognition updates from Google Play services and
 * republishes them on the default EventBus. startActivityRecognition requests updates at the
 * TSConfig interval, delivered as a PendingIntent back to this service. stopActivityRecognition
 * removes them with an identically built PendingIntent. onHandleIntent stores each accepted result
 * in a static field read by getLastResult and getLastActivity, then posts it. The service stays
 * registered on EventBus while alive and stops itself on a NoSubscriberEvent.
 */
package com.dorbefen.locationmanager;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.logger.TSLog;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.NoSubscriberEvent;
import org.greenrobot.eventbus.Subscribe;

public class ActivityRecognitionService extends IntentService {
    private static final int REQUEST_CODE = 0;

    // The decrypt calls stay inline: the key depends on the calling class and method.
    public static final String KEY_ACTIVITY_RESULT     = ActivityRecognitionService$ActivityRecognitionService.decrypt(Constants$LocationService.decode(""));
    public static final String KEY_ACTIVITY_TYPE       = ActivityRecognitionService$ActivityRecognitionService.decrypt(Constants$LocationService.decode(""));
    public static final String KEY_ACTIVITY_CONFIDENCE = ActivityRecognitionService$ActivityRecognitionService.decrypt(Constants$LocationService.decode(""));
    public static final String KEY_ACTIVITY_TIMESTAMP  = ActivityRecognitionService$ActivityRecognitionService.decrypt(Constants$LocationService.decode(""));

    public static final String KEY_ACTIVITY_STILL      = ActivityRecognitionService$ActivityRecognitionService.decrypt(Constants$LocationService.decode(""));
    public static final String KEY_ACTIVITY_WALKING    = ActivityRecognitionService$ActivityRecognitionService.decrypt(Constants$LocationService.decode(""));
    public static final String KEY_ACTIVITY_RUNNING    = ActivityRecognitionService$ActivityRecognitionService.decrypt(Constants$LocationService.decode(""));
    public static final String KEY_ACTIVITY_IN_VEHICLE = ActivityRecognitionService$ActivityRecognitionService.decrypt(Constants$LocationService.decode(""));

    private static final String WORKER_THREAD_NAME = ActivityRecognitionService$ActivityRecognitionService.decrypt(Constants$LocationService.decode(""));

    /**
     * Static, so it outlives service instances. It stays null until the first accepted result and
     * keeps the previous value when a result is ignored.
     */
    private static ActivityRecognitionResult lastResult;
    public static ActivityRecognitionResult getLastResult() {
        return lastResult;
    }

    /**
     * Each case picks a literal that goes through decode and then decrypt at the end. Any type not
     * listed, UNKNOWN included, falls to default.
     */
    private String activityTypeToString(int type) {
        String name;
        switch(type) {
            case DetectedActivity.TILTING:
                name = "";
                break;
            case DetectedActivity.IN_VEHICLE:
                name = "";
                break;
            case DetectedActivity.ON_BICYCLE:
                name = "";
                break;
            case DetectedActivity.ON_FOOT:
                name = "";
                break;
            case DetectedActivity.RUNNING:
                name = "";
                break;
            case DetectedActivity.WALKING:
                name = "";
                break;
            case DetectedActivity.STILL:
                name = "";
                break;
            default:
                name = "";
                break;
        }
        return ActivityRecognitionService$ActivityRecognitionService.decrypt(Constants$LocationService.decode(name));
    }

    public static void startActivityRecognition(Context context) {
        PendingIntent intent = createPendingIntent(context);
        // Milliseconds, per the Play services requestActivityUpdates contract, and also appended
        // to the log line.
        long detectionInterval = TSConfig.getInstance(context).getActivityRecognitionInterval();
        TSLog.logger.info(TSLog.on(ActivityRecognitionService$ActivityRecognitionService.decrypt(Constants$LocationService.decode("")) + detectionInterval));
        ActivityRecognition.getClient(context).requestActivityUpdates(detectionInterval, intent);
    }

    public static DetectedActivity getLastActivity() {
        return (lastResult != null) ? lastResult.getMostProbableActivity() : null;
    }

    public static void stopActivityRecognition(Context context) {
        TSLog.logger.info(TSLog.off(ActivityRecognitionService$ActivityRecognitionService.decrypt(Constants$LocationService.decode(""))));
        // Built from the same context, request code and component as in startActivityRecognition.
        ActivityRecognition.getClient(context).removeActivityUpdates(createPendingIntent(context));
    }

    private static PendingIntent createPendingIntent(Context context) {
        // Targets this service, so each update arrives in onHandleIntent on the IntentService
        // worker thread.
        return PendingIntent.getService(
                context,
                REQUEST_CODE,
                new Intent(context, ActivityRecognitionService.class),
                PendingIntent.FLAG_CANCEL_CURRENT
        );
    }

    @Subscribe
    public void onEventMainThread(NoSubscriberEvent event) {
        TSLog.logger.warn(TSLog.warn(ActivityRecognitionService$ActivityRecognitionService.decrypt(Constants$LocationService.decode(""))));
        this.stopSelf();
    }

    public ActivityRecognitionService() {
        // IntentService uses this name for its worker thread.
        super(ActivityRecognitionService$ActivityRecognitionService.decrypt(Constants$LocationService.decode("")));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Registration enables the NoSubscriberEvent handler. onDestroy undoes it before
        // super.onDestroy so the bus drops its reference to the service.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents without a recognition result are ignored.
        if (ActivityRecognitionResult.hasResult(intent)) {
            ActivityRecognitionResult result = ActivityRecognitionResult.extractResult(intent);
            switch(result.getMostProbableActivity().getType()) {
                case DetectedActivity.IN_VEHICLE:
                case DetectedActivity.ON_BICYCLE:
                case DetectedActivity.ON_FOOT:
                case DetectedActivity.RUNNING:
                case DetectedActivity.STILL:
                case DetectedActivity.WALKING:
                    // Only these six types update lastResult and are posted. TILTING, UNKNOWN and
                    // any other type leave both unchanged.
                    lastResult = result;
                    EventBus.getDefault().post(result);
                    break;
                case DetectedActivity.TILTING:
                case DetectedActivity.UNKNOWN:
                default:
                    break;
            }
        }
    }
}
