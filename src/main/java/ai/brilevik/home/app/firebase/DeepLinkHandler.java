/*
 * Turns incoming Firebase Dynamic Links into screen launches for whichever activity last called
 * getInstance. Both handlers resolve that activity's current intent through FirebaseDynamicLinks
 * and read the action query parameter. On a matching action they clear the intent and start the
 * target screen. Login passes username and password extras to LoginActivity, and wellness opens
 * WellnessActivity. Clearing the intent makes a later handle call on the same activity return
 * early instead of acting on the same link twice, and failures are only logged.
 */
package ai.brilevik.home.app.firebase;

import ai.brilevik.home.app.LoginActivity;
import ai.brilevik.home.app.WellnessActivity;
import ai.brilevik.home.app.utils.AppLogger;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;

public class DeepLinkHandler {
    /**
     * Shared by every caller, and the activity field beside it is static too, so the handlers
     * always act on the activity from the most recent getInstance call.
     */
    private static DeepLinkHandler instance = null;
    private static Activity activity = null;
    private DeepLinkHandler() {}

    public static DeepLinkHandler getInstance(Activity activity){
        if( instance == null ) {
            instance=new DeepLinkHandler();
        }

        // Overwritten on every call, even when the instance already exists, so call getInstance
        // with the current activity before each handle call.
        DeepLinkHandler.activity = activity;

        return instance;
    }

    public void handleLoginLink() {
        if (activity.getIntent() == null){
            return;
        }

        FirebaseDynamicLinks.getInstance().getDynamicLink(activity.getIntent())
                .addOnSuccessListener(activity, new OnSuccessListener<PendingDynamicLinkData>() {
                    @Override
                    public void onSuccess(PendingDynamicLinkData pendingDynamicLinkData) {
                        Uri deepLink = null;
                        // The data is null when the intent carries no dynamic link, which leaves
                        // deepLink null and skips everything below.
                        if (pendingDynamicLinkData != null) {
                            // Keep literal '+' characters from being decoded as spaces in query values
                            String linkStr = pendingDynamicLinkData.getLink().toString().replace("+", "%2B");
                            // For a link whose password is p+q, the string becomes password=p%2Bq
                            // and getQueryParameter returns p+q.
                            deepLink = Uri.parse(linkStr);
                        }

                        if (deepLink != null) {
                            String action = deepLink.getQueryParameter("action");
                            String username = deepLink.getQueryParameter("username");
                            String password = deepLink.getQueryParameter("password");

                            // The match ignores case, so action=LOGIN also launches the login
                            // screen; any other action, or none, does nothing.
                            if (action != null && action.equalsIgnoreCase("login")) {
                                // With the intent nulled, the null check at the top of either
                                // handler returns on a later call.
                                activity.setIntent(null);
                                Intent loginIntent = new Intent(activity, LoginActivity.class);

                                loginIntent.putExtra("username", username);
                                loginIntent.putExtra("password", password);
                                activity.startActivity(loginIntent);
                            }
                        }
                    }
                })
                .addOnFailureListener(activity, new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        AppLogger.debug(e.toString());
                    }
                });
    }

    public void handleWellnessLink() {
        if (activity.getIntent() == null){
            return;
        }

        FirebaseDynamicLinks.getInstance().getDynamicLink(activity.getIntent())
                .addOnSuccessListener(activity, new OnSuccessListener<PendingDynamicLinkData>() {
                    @Override
                    public void onSuccess(PendingDynamicLinkData pendingDynamicLinkData) {
                        Uri deepLink = null;
                        if (pendingDynamicLinkData != null) {
                            // Used as-is, since only the action parameter is read on this path.
                            deepLink = pendingDynamicLinkData.getLink();
                        }

                        if (deepLink != null){
                            String action = deepLink.getQueryParameter("action");

                            if (action != null && action.equalsIgnoreCase("wellness")) {
                                activity.setIntent(null);
                                Intent wellnessIntent = new Intent(activity, WellnessActivity.class);

                                activity.startActivity(wellnessIntent);
                            }
                        }
                    }
                })
                .addOnFailureListener(activity, new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        AppLogger.debug(e.toString());
                    }
                });
    }
}
