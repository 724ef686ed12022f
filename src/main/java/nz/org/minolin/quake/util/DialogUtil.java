package nz.org.minolin.quake.util;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentActivity;

import nz.org.minolin.quake.App;
import nz.org.minolin.quake.R;

public class DialogUtil {

    public static void showDialogForLocation(final Context context) {

        String dialogTitle = context.getResources().getString(R.string.location_services_disabled);
        String dialogBody = context.getResources().getString(R.string.location_services_access);

        OnClickListener onOkListener = new OnClickListener() {

            @Override
            public void onClick(View v) {
                // open the location settings
                context.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
            }
        };

        showCustomDialog(context, dialogBody, dialogTitle, context.getString(R.string.ok), context.getString(R.string.cancel), onOkListener, null);
    }

    public static void showDialogForUpdate(final Context context) {
        OnClickListener onOkListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(String.format("market://details?id=%s", context.getPackageName()))));
                } catch (ActivityNotFoundException e) {
                    // Google Play app is not installed, open the store link in a browser
                    String appStoreLink = "https://play.google.com/store/apps/details?id=" + context.getPackageName();
                    viewInBrowser(context, appStoreLink);
                    Log.e("DialogUtil", "## error opening update activity " + e);

                }
            }
        };
        showCustomDialog(context, context.getResources().getString(R.string.version_update), null, context.getString(R.string.yes), context.getString(R.string.no), onOkListener, null);
    }

    public static void showCustomDialog(Context context, String dialogBody, String altTitle, String positiveTitle, String negativeTitle, final OnClickListener onOkListener, OnClickListener onCancelListener) {
        final Dialog dialog = new Dialog(context);
        dialog.setContentView(R.layout.custom_alert_dialog);

        TextView dialogText = (TextView) dialog.findViewById(R.id.dialog_text);
        dialogText.setText(dialogBody);
        final TextView dialogTitle = (TextView) dialog.findViewById(R.id.dialog_title);
        final View altTitleView = dialog.findViewById(R.id.dialog_title_alt);
        if (altTitle != null) {
            dialogTitle.setText(altTitle);
            altTitleView.setVisibility(View.GONE);
        } else {
            dialogTitle.setVisibility(View.GONE);
            altTitleView.setVisibility(View.VISIBLE);
        }

        Button dialogOk = (Button) dialog.findViewById(R.id.dialog_ok);
        if (positiveTitle != null) {
            dialogOk.setText(positiveTitle);
            dialogOk.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onOkListener != null)
                        onOkListener.onClick(v);
                    dialog.dismiss();
                }
            });
        } else {
            dialogOk.setVisibility(View.GONE);
        }

        Button dialogCancel = (Button) dialog.findViewById(R.id.dialog_cancel);
        if (negativeTitle != null) {
            dialogCancel.setText(negativeTitle);

            dialogCancel.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onCancelListener != null)
                        onCancelListener.onClick(v);
                    dialog.dismiss();
                }
            });
        } else {
            dialogCancel.setVisibility(View.GONE);
        }
        dialog.show();
    }

    public static void viewInBrowser(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(intent);
        }
    }

    public static void showShareButton(FragmentActivity activity, final String title, final String link) {
        ConstraintLayout shareButton = (ConstraintLayout) activity.findViewById(R.id.share_button_layout);
        shareButton.setBackgroundResource(0);
        shareButton.setVisibility(View.VISIBLE);
        shareButton.bringToFront();
        shareButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                showSharePopup(activity, title, link);
            }
        });
    }

    private static void showSharePopup(FragmentActivity activity, final String title, String link) {
        Intent i = new Intent(Intent.ACTION_SEND);
        String body = String.format("%s: %s", title, link);
        i.setType("text/plain");
        i.putExtra(Intent.EXTRA_TITLE, title);
        i.putExtra(Intent.EXTRA_TEXT, body);
        i.putExtra(Intent.EXTRA_SUBJECT, "MinoLin News: " + title);
        activity.startActivity(Intent.createChooser(i, "Share to"));
    }

    public static void showDialogForView(final FragmentActivity activity, int layoutId) {
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog_round_corner);
        dialog.setContentView(layoutId);
        View closeButton = dialog.findViewById(R.id.close);
        closeButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    public static void showInfoButton(FragmentActivity activity, final String info) {
        ImageButton layoutInfoButton = (ImageButton) activity.findViewById(R.id.infoButton);
        layoutInfoButton.setImageResource(R.drawable.icon_info);
        layoutInfoButton.setBackgroundResource(0);
        layoutInfoButton.setVisibility(View.VISIBLE);
        layoutInfoButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                showInfoPopup(activity, info);
            }
        });
    }

    private static void showInfoPopup(FragmentActivity activity, String info) {
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog_round_corner);
        dialog.setContentView(R.layout.felt_report_info_popup);

        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int width = (int) (metrics.widthPixels * 0.80f);
        if (width > 1000) {
            width = 1000;
        }
        LinearLayout layout = (LinearLayout) dialog.findViewById(R.id.info_pop_view);
        FrameLayout.LayoutParams params = (android.widget.FrameLayout.LayoutParams) layout.getLayoutParams();
        params.width = width;
        layout.setLayoutParams(params);
        TextView textView = (TextView) dialog.findViewById(R.id.info_text);
        textView.setText(Html.fromHtml(info));
        View closeButton = dialog.findViewById(R.id.close);
        closeButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    public static void showReviewPopup(final Context targetActivity) {
        if (App.getInstance().checkRunningUITest()){
            return;
        }

        Context context = targetActivity;
        final Dialog dialog = new Dialog(context);
        dialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog_round_corner);
        dialog.setContentView(R.layout.review_popup);

        //set the close button
        View closeButton = dialog.findViewById(R.id.review_popup_cancel_button);
        closeButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        View reviewButton = dialog.findViewById(R.id.review_popup_review_button);
        reviewButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                final String appName = context.getPackageName();
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appName));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                            Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                            Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                    context.startActivity(intent);
                } catch (android.content.ActivityNotFoundException anfe) {
                    context.startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id=" + appName)));
                } finally {
                    dialog.dismiss();
                }
            }
        });

        dialog.show();
    }
}
