/*
 * Launches the share intent passed in the EXTRA_SHARE_INTENT extra for a result with request code
 * 0, reports the result to the share manager, and finishes. The share id arrives in EXTRA_SHARE_ID
 * and is kept in the saved instance state, so a recreated activity waits for the pending result
 * instead of launching again. Touch events and tracked launches are also passed to the SafeDK
 * brand-safety utilities.
 */
package co.garlador.garlador;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;

import com.safedk.android.analytics.brandsafety.BrandSafetyUtils;
import com.safedk.android.analytics.brandsafety.DetectTouchUtils;
import com.safedk.android.utils.Logger;

/**
 * An Activity that starts the share {@link Intent} for a result and reports the outcome.
 */
public class ShareActivity extends Activity {
    /**
     * Static and volatile, so a value written on another thread is seen when onCreate reads it; it
     * is logged only when positive.
     */
    static volatile long shareDurationMs;
    private String shareId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log2.startTrace("share-activity");
        try {
            super.onCreate(savedInstanceState);
            // A saved share id marks a recreated activity whose share intent is already running;
            // launching again would open a second share screen.
            if (savedInstanceState != null && savedInstanceState.containsKey("EXTRA_SHARE_ID")) {
                Log2.log("Restored ShareActivity, no need to recreate share modal. Aborting");
                Log2.log("restored", true);
                return;
            }
            Intent parent = getIntent();
            Intent child = parent.getParcelableExtra("EXTRA_SHARE_INTENT");
            this.shareId = parent.getStringExtra("EXTRA_SHARE_ID");
            if (child != null) {
                startActivityForResult(child, 0);
                if (shareDurationMs > 0) {
                    Log2.log("endToEndShareMs", shareDurationMs);
                }
            } else {
                Log2.log("No share intent detected, aborting");
                Log2.log("missingIntent", true);
                finish();
            }
        } catch (RuntimeException e) {
            Log2.logError(e);
            // Any RuntimeException finishes the activity so it does not stay open without a
            // pending share.
            finish();
        } finally {
            Log2.endTrace();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        shareId = savedInstanceState.getString("EXTRA_SHARE_ID");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putString("EXTRA_SHARE_ID", shareId);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log2.startResultTrace("share-activity-result");

        try {
            Log2.logInt("request", requestCode);
            Log2.logInt("code", resultCode);
            super.onActivityResult(requestCode, resultCode, data);

            // Only request code 0, the code used in onCreate, is reported, and only RESULT_OK
            // counts as a completed share.
            if (requestCode == 0) {
                Context context = getApplicationContext();
                Components components = Components.getInstance(context);
                components
                        .getShareManager()
                        .handleShareResult(resultCode == RESULT_OK, shareId);
            }
        } catch (RuntimeException e) {
            Log2.logError(e);
        } finally {
            // Runs on every path, so sharing state is reset and the activity closes even when
            // reporting throws.
            SharingManager.reset();
            finish();

            Log2.endTrace();
        }
    }

    /**
     * Returns without launching when the intent is null; otherwise BrandSafetyUtils inspects the
     * intent before it is started.
     */
    public static void startActivityForResultTracked(ShareActivity activity, Intent intent, int requestCode) {
        Logger.d("SafeDK-Special|SafeDK: Call> Lco/garlador/garlador/ShareActivity;->startActivityForResult(Landroid/content/Intent;I)V");
        if (intent == null) {
            return;
        }
        BrandSafetyUtils.detectAdClick(intent, "co.garlador");
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        DetectTouchUtils.activityOnTouch("co.garlador", event);
        return super.dispatchTouchEvent(event);
    }
}
