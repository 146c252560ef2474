/*
 * Runs share actions for Unity. showShareList shows a five-item list dialog on the UI thread and
 * reports the choice, or a cancellation, back to the PlatformMessageReceiver object. The public
 * shareVia methods each take UnityPlayer.currentActivity and delegate to a private overload that
 * builds and starts an intent. The LINE and Facebook paths look up a matching send activity
 * through generateSendIntent. When the target package has none, they open its store details page
 * instead.
 */
package com.mellelia.jackpot.social.invitation;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;

import com.mellelia.jackpot.Log;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.util.List;

@SuppressWarnings("unused")
public class SocialInvitation {
    /**
     * List Item Index.
     */
    private static final int LIST_ITEM_FACEBOOK = 0;
    /**
     * Each index is the position of its text in the items array built in showShareList, so the
     * dialog's which value maps straight to a case. For example, tapping the second row gives
     * which = 1, which shows twitterButtonText even though that text is the second parameter.
     */
    private static final int LIST_ITEM_TWITTER = 1;
    private static final int LIST_ITEM_LINE = 2;
    private static final int LIST_ITEM_EMAIL = 3;
    private static final int LIST_ITEM_OTHER = 4;

    /**
     * These package names are compared with ActivityInfo.packageName in generateSendIntent. When a
     * package has no matching send activity, its name is appended to the store details URI.
     */
    private static final String FACEBOOK_PACKAGE_NAME = "com.facebook.katana";
    private static final String LINE_PACKAGE_NAME = "jp.naver.line.android";

    /**
     * The text is appended only after Uri.encode, so spaces or ampersands in the message cannot
     * end the text query parameter early.
     */
    private static final String TWITTER_TWEET_URI = "https://twitter.com/intent/tweet?text=";

    private static final String PLAY_STORE_DETAILS_URI = "market://details?id=";

    /**
     * ソーシャルメディア共有用のリストダイアログを出す.
     *
     * @param title              リストダイアログタイトル
     * @param twitterButtonText  Twitterボタンテキスト
     * @param facebookButtonText facebookボタンテキスト
     * @param lineButtonText     LINEボタンテキスト
     * @param emailButtonText    Emailボタンテキスト
     * @param otherButtonText    その他ボタンテキスト
     */
    public static void showShareList(@NonNull final String title, @NonNull final String twitterButtonText,
                                     @NonNull final String facebookButtonText, @NonNull final String lineButtonText,
                                     @NonNull final String emailButtonText, @NonNull final String otherButtonText) {
        Log.d("Invitation.showShareList(" + title + ", " + twitterButtonText + ", " + facebookButtonText + ", " + lineButtonText + ", " + emailButtonText + ", " + otherButtonText + ")");

        // The activity is captured once, before posting, so the dialog is built on the activity
        // that was current when showShareList was called.
        final Activity currentActivity = UnityPlayer.currentActivity;
        currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The themed wrapper gives the dialog the light Holo dialog look, whatever theme
                // the Unity activity uses.
                AlertDialog.Builder builder = new AlertDialog.Builder(
                        new ContextThemeWrapper(currentActivity, android.R.style.Theme_Holo_Light_Dialog));
                // setItems makes a plain list with no buttons. A tap dismisses the dialog and
                // calls onClick with the row index.
                builder.setTitle(title)
                        .setItems(
                                new String[]{facebookButtonText, twitterButtonText, lineButtonText, emailButtonText, otherButtonText},
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Only the name of the chosen channel reaches Unity, with
                                        // an empty parameter; no share intent is started here.
                                        switch (which) {
                                            case LIST_ITEM_FACEBOOK:
                                                sendPlatformMessage("SocialInvitationShareViaFacebook");
                                                break;
                                            case LIST_ITEM_TWITTER:
                                                sendPlatformMessage("SocialInvitationShareViaTwitter");
                                                break;
                                            case LIST_ITEM_LINE:
                                                sendPlatformMessage("SocialInvitationShareViaLine");
                                                break;
                                            case LIST_ITEM_EMAIL:
                                                sendPlatformMessage("SocialInvitationShareViaEmail");
                                                break;
                                            case LIST_ITEM_OTHER:
                                                sendPlatformMessage("SocialInvitationShareViaOther");
                                                break;

                                            default:
                                                break;
                                        }

                                    }
                                })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            // Back press or a touch outside the dialog fires this listener. An
                            // item tap dismisses the dialog without going through onCancel, so a
                            // tap never also sends SocialInvitationCancel.
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                sendPlatformMessage("SocialInvitationCancel");
                            }
                        })
                        .create().show();
            }
        });
    }

    /**
     * Twitter共有画面を呼び出し投稿.
     *
     * @param text つぶやき投稿テキスト
     */
    public static void shareViaTwitter(@NonNull final String text) {
        final Activity unityActivity = UnityPlayer.currentActivity;
        shareViaTwitter(text, unityActivity);
    }

    private static void shareViaTwitter(@NonNull final String text, @NonNull final Activity activity) {
        // Opens the web tweet intent with ACTION_VIEW, so any browser or app that handles the URL
        // can take it. For example, "Hi you" becomes text=Hi%20you.
        String tweetUrl = TWITTER_TWEET_URI + Uri.encode(text);

        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(tweetUrl));
        // Nothing catches an ActivityNotFoundException here, so it reaches the caller if no app
        // handles the URL.
        activity.startActivity(intent);
    }

    /**
     * Line共有画面を呼び出し投稿.
     *
     * @param text 投稿テキスト
     */
    public static void shareViaLine(@NonNull final String text) {
        final Activity unityActivity = UnityPlayer.currentActivity;
        shareViaLine(text, unityActivity);
    }

    private static void shareViaLine(@NonNull final String text, @NonNull final Activity activity) {
        try {
            // generateSendIntent throws NotFoundException when LINE_PACKAGE_NAME has no
            // ACTION_SEND text/plain activity, which moves control to the store fallback below.
            final Intent intent = generateSendIntent(LINE_PACKAGE_NAME, "text/plain", activity);

            // NEW_TASK starts the target in its own task. CLEAR_TOP removes any activities above
            // an existing instance of it in that task.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra(Intent.EXTRA_TEXT, text);

            activity.startActivity(intent);
        } catch (NotFoundException e) {
            // This path runs both when the package is not installed and when it is installed but
            // cannot receive shared text; either way the store page opens.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(PLAY_STORE_DETAILS_URI + LINE_PACKAGE_NAME));
            activity.startActivity(intent);
        }
    }

    /**
     * Facebook共有画面を呼び出し投稿.
     *
     * @param invitationUrl 招待URL
     */
    public static void shareViaFacebook(@NonNull final String invitationUrl) {
        final Activity unityActivity = UnityPlayer.currentActivity;
        shareViaFacebook(invitationUrl, unityActivity);
    }

    private static void shareViaFacebook(@NonNull final String invitationUrl, @NonNull final Activity activity) {
        try {
            // Unlike shareViaLine, no launch flags are set here, and only the invitation URL is
            // sent as the text extra.
            final Intent intent = generateSendIntent(FACEBOOK_PACKAGE_NAME, "text/plain", activity);
            intent.putExtra(Intent.EXTRA_TEXT, invitationUrl);

            activity.startActivity(intent);
        } catch (NotFoundException e) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(PLAY_STORE_DETAILS_URI + FACEBOOK_PACKAGE_NAME));
            activity.startActivity(intent);
        }
    }

    /**
     * Email共有画面を呼び出し投稿.
     *
     * @param message   本文
     * @param title     タイトル
     * @param imagePath 添付画像パス
     */
    public static void shareViaEmail(@NonNull final String message, @NonNull final String title, @NonNull String imagePath) {
        final Activity unityActivity = UnityPlayer.currentActivity;
        shareViaEmail(message, title, imagePath, unityActivity);
    }

    /**
     * When imagePath is empty the mail is sent without an attachment.
     */
    private static void shareViaEmail(@NonNull final String message, @NonNull final String title, @Nullable final String imagePath, @NonNull final Activity activity) {
        Log.d("SocialInvitation.shareViaEmail(" + message + ", " + title + ", " + imagePath + ", activity)");

	    Intent mailApp = new Intent();
	    mailApp.setAction(Intent.ACTION_SEND);
	    // The message/rfc822 type limits the candidates to apps that declare this MIME type,
	    // typically mail clients, rather than every text handler.
	    mailApp.setType("message/rfc822");
	    mailApp.putExtra(Intent.EXTRA_SUBJECT, title);
	    mailApp.putExtra(Intent.EXTRA_TEXT, message);

        if (!TextUtils.isEmpty(imagePath)) {
            final File file = new File(imagePath);
            Uri uri = null;

            android.util.Log.d("SyLog", "SdkInt = " + Build.VERSION.SDK_INT);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                //Android N未満
                android.util.Log.d("SyLog", "Android < 7.0");
                uri = Uri.fromFile(file);
            }  else {
                //Android N以上
                android.util.Log.d("SyLog", "Android >= 7.0");
                final Context context = activity.getApplicationContext();
                // The authority is the package name plus ".fileprovider". It must equal the
                // authority of a declared FileProvider, and the file must lie under one of that
                // provider's configured paths, or getUriForFile throws IllegalArgumentException.
                final String AppPackageName = context.getApplicationInfo().packageName;
                uri = FileProvider.getUriForFile(context,
                                                 AppPackageName + ".fileprovider",
                                                 file);
                android.util.Log.d("SyLog", "AppPackageName = " + AppPackageName);
                android.util.Log.d("SyLog", "FileProvider.getUriForFile() End");
            }

            // ACTION_SEND takes a single attachment, so the URI is set as one stream extra rather
            // than a list.
            mailApp.putExtra(Intent.EXTRA_STREAM, uri);
        }

	    // The intent is started directly, without Intent.createChooser, so the system resolver
	    // picks a mail app or asks the user to pick one.
	    activity.startActivity(mailApp);
    }

    /**
     * 施設招待コード投稿用の汎用アプリ選択UI.
     *
     * @param invitationUrl 施設招待コードURL
     */
    public static void shareViaOther(@NonNull final String invitationUrl) {
        final Activity unityActivity = UnityPlayer.currentActivity;
        shareViaOther(invitationUrl, unityActivity);
    }

    /**
     * This is an implicit text/plain send with no package set, so the system offers every app that
     * accepts shared text.
     */
    private static void shareViaOther(@NonNull final String invitationUrl, @NonNull final Activity activity) {
    	Intent intent = new Intent();
    	intent.setAction(Intent.ACTION_SEND);
    	intent.setType("text/plain");
    	intent.putExtra(Intent.EXTRA_TEXT, invitationUrl);
    	activity.startActivity(intent);
    }

    /**
     * Builds an explicit ACTION_SEND intent for one package. It queries every activity that
     * accepts the given type, takes the first whose package matches, and sets that activity as the
     * component. It throws NotFoundException when none matches, including when the package is not
     * installed.
     */
    @NonNull
    private static Intent generateSendIntent(@NonNull final String packageName, @NonNull final String type, @NonNull final Activity activity) throws NotFoundException {
        String className = null;

        final PackageManager packageManager = activity.getPackageManager();
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(type);
        // MATCH_DEFAULT_ONLY keeps only activities in the DEFAULT category, the ones startActivity
        // could launch for this implicit intent.
        final List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        for (ResolveInfo res : list) {
            final ActivityInfo activityinfo = res.activityInfo;
            // The first match wins. If the package has several send activities, the order returned
            // by PackageManager decides which one is used.
            if (activityinfo.packageName.equals(packageName)) {
                className = activityinfo.name;
                break;
            }
        }

        if (className == null) {
            throw new NotFoundException("package name: " + packageName + ", type: " + type);
        }

        final ComponentName componentName = new ComponentName(packageName, className);
        // The type set above stays on the returned intent, so callers only add extras and flags.
        return intent.setComponent(componentName);
    }

    private static void sendPlatformMessage(final String methodName) {
        sendPlatformMessage(methodName, "");
    }

    /**
     * Every message goes to the Unity object named PlatformMessageReceiver. methodName selects the
     * method and parameter is its single string argument.
     */
    private static void sendPlatformMessage(final String methodName, final String parameter) {
        UnityPlayer.UnitySendMessage("PlatformMessageReceiver", methodName, parameter);
    }
}
