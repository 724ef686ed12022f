/*
 * Builds a felt-shaking report as a JSON string and sends it to an Amazon SQS queue on a
 * background AsyncTask, then tells the caller through a callback whether the send produced a
 * result. init reads the queue URL and a Cognito identity pool id from the application's manifest
 * meta-data and builds the SQS client. submitFeltReport serializes the report and hands the queue
 * URL and body to ReportSubmissionTask, whose result picks the callback method. Every instance
 * shares one UTC formatter guarded by its lock.
 */
package nz.org.minolin.quake.network;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import com.amazonaws.AmazonClientException;
import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.sqs.AmazonSQSClient;
import com.amazonaws.services.sqs.model.SendMessageRequest;
import com.amazonaws.services.sqs.model.SendMessageResult;
import com.urbanairship.UAirship;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import nz.org.minolin.quake.App;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Felt Report
 */
public class FeltReporter {

    private static final String TAG = FeltReporter.class.getSimpleName();
    private static FeltReporter instance;
    private static TimeZone utcTimeZone = TimeZone.getTimeZone("UTC");
    /**
     * The pattern writes a literal Z and is set to UTC in the static block, so a moment at
     * 14:05:09 UTC renders its time part as T14:05:09Z whatever the device zone.
     */
    private static final DateFormat isoDateFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.UK);

    static {
        isoDateFormatter.setTimeZone(utcTimeZone);
    }

    /**
     * Both client fields are written only in init and stay null when the package meta-data cannot
     * be read.
     */
    private AmazonSQSClient sqsClient;
    private String sqsQueueUrl;

    /**
     * Region of the SQS endpoint; the Cognito credentials in init use a different region.
     */
    public static final Regions region = Regions.AP_SOUTHEAST_2;

    public interface FeltReportSubmissionCallback {
        void reportSubmitted();

        void reportSubmissionFailed();
    }

    public FeltReporter() {
        init();
    }

    private String getDeviceId() {
        return Settings.Secure.getString(App.getInstance().getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Builds the body from the current UTC time, the location's coordinates, the MMI value, an
     * empty comment, a fixed quality of reported and the device id; returns null if JSONObject
     * throws.
     */
    private String getImpactReport(int mmi, Location location) {
        try {
            JSONObject feltJSON = new JSONObject();
            // SimpleDateFormat keeps mutable state and is not thread-safe, so each use of the
            // shared formatter holds its lock.
            synchronized (isoDateFormatter) {
                feltJSON.put("Time", isoDateFormatter.format(new java.util.Date()));
            }
            feltJSON.put("Longitude", location.getLongitude());
            feltJSON.put("Latitude", location.getLatitude());
            feltJSON.put("MMI", mmi);
            feltJSON.put("Comment", "");
            feltJSON.put("Quality", "reported");
            String deviceId = getDeviceId();
            // A null ANDROID_ID is sent as an empty string so the Source key is always present.
            feltJSON.put("Source", deviceId != null ? deviceId : "");

            return feltJSON.toString();
        } catch (JSONException e) {
            Log.e(TAG, "error " + e);
            return null;
        }
    }

    /**
     * Returns the existing reporter without locking; otherwise creates it under a class lock,
     * re-checking so two racing callers end up with one instance.
     */
    public static FeltReporter getInstance() {
        if (instance != null) {
            return instance;
        } else {
            synchronized (FeltReporter.class) {
                if (instance == null) {
                    instance = new FeltReporter();
                }
            }
            return instance;
        }
    }

    /**
     * Reads the meta-data of the package named by UAirship.getPackageName(); if that package is
     * not found, the error is logged and the client fields remain unset.
     */
    private void init() {

        try {
            Context context = App.getInstance().getApplicationContext();
            Bundle metaData = context.getPackageManager()
                    .getApplicationInfo(UAirship.getPackageName(), PackageManager.GET_META_DATA).metaData;

            sqsQueueUrl = metaData.getString("sqsQueueUrl");
            String identityPoolId = metaData.getString("awsIdentityPoolId");

            // Initialize the AWS Cognito credentials provider
            CognitoCachingCredentialsProvider credentialsProvider = new CognitoCachingCredentialsProvider(
                context, // context
                identityPoolId, // Identity Pool ID
                Regions.US_EAST_1 // Region
            );
            sqsClient = new AmazonSQSClient(credentialsProvider);
            sqsClient.setRegion(Region.getRegion(region));
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "SQS queue not set up - reports won't be sent.");
        }
    }

    public void submitFeltReport(int mmi, Location location, FeltReportSubmissionCallback feltReportCallback) {
        String feltReport = getImpactReport(mmi, location);
        Log.i(TAG, "##1 submitFeltReport " + feltReport);
        // The queue URL and the report travel to the task as its two varargs, in this order,
        // matching what doInBackground checks.
        new ReportSubmissionTask(feltReportCallback).execute(sqsQueueUrl, feltReport);
        Log.i(TAG, "##2 submitFeltReport ");
    }

    private class ReportSubmissionTask extends AsyncTask<String, Integer, SendMessageResult> {

        private FeltReportSubmissionCallback mCallback;

        public ReportSubmissionTask(FeltReportSubmissionCallback feltReportCallback) {
            super();
            setCallback(feltReportCallback);
        }

        private void setCallback(FeltReportSubmissionCallback callback) {
            mCallback = callback;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // A cancelled task reports failure, since AsyncTask does not run onPostExecute after
            // cancellation.
            mCallback.reportSubmissionFailed();
        }

        @Override
        protected SendMessageResult doInBackground(String... params) {
            SendMessageResult result = null;
            try {
                // Expects the queue url and the message body
                if (!isCancelled() && params != null && params.length == 2) {
                    SendMessageRequest sendMessageRequest = new SendMessageRequest(params[0], params[1]);
                    result = sqsClient.sendMessage(sendMessageRequest);

                }
                return result;
            } catch (AmazonClientException ex) {
                Log.e(TAG, "SQS queue malconfigured. Report cannot be sent.");
                result = null;
            }
            return result;

        }

        @Override
        protected void onPostExecute(SendMessageResult result) {
            if (result != null) {
                mCallback.reportSubmitted();
            } else {
                mCallback.reportSubmissionFailed();
            }
        }
    }
}
