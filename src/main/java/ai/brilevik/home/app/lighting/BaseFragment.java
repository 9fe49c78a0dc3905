package ai.brilevik.home.app.lighting;

import ai.brilevik.home.app.utils.AppLogger;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.widget.Toast;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Base for fragments that refresh data on a timer while active. The attaching context must
 * implement ControlView.
 */
public class BaseFragment extends Fragment {

    public boolean resumed = false;
    // Set from attach to detach: callbacks arriving after detach touch no views.
    public boolean isActive = false;
    private ProgressDialog progressDialog;

    private ControlView host;
    private Timer timer;
    private Handler handler;
    private Toast toast;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws ClassCastException if the context does not implement ControlView.
        host = (ControlView) context;
        isActive = true;
        progressDialog = new ProgressDialog(context);
        progressDialog.setCancelable(false);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        isActive = false;
    }

    public void showProgress() {
        progressDialog.show();
    }

    public void hideProgress() {
        progressDialog.dismiss();
    }

    public void showMessage(String message) {
        showToast(message);
    }

    public void showError(String message) {
        showToast(message);
    }


    public void showLoading(){
        host.showLoading();
    }

    public void hideLoading(){
        host.hideLoading();
    }

    @Override
    public void onResume() {
        super.onResume();
        resumed = true;

        // The Handler binds to the thread calling onResume(), so posting through it moves each Timer
        // tick off the Timer's own thread before refreshData runs.
        handler = new Handler();
        timer = new Timer();
        pollTask = new TimerTask() {

            @Override
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        refreshData();
                    }
                });
            }
        };
        // Refresh every five seconds while resumed
        timer.scheduleAtFixedRate(pollTask, 5000, 5000);
    }

    @Override
    public void onPause() {
        super.onPause();
        resumed = false;
        // The null check makes onPause() a no-op when no timer is running. Nulling lets the next
        // onResume() build a new Timer, because a cancelled Timer cannot be scheduled again.
        if (timer != null) {
            timer.cancel();
            pollTask.cancel();
            timer = null;
            pollTask = null;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        resumed = false;
    }

    public void showToast(String message) {
        // Shows nothing unless resumed is set and isDetached() is false.
        if (resumed && !isDetached()) {
            AppLogger.log("Cancel previous Toast. Creating and Showing New Toast");
            // Cancels the previous toast so a new message replaces it instead of waiting behind
            // it.
            cancelToast();
            toast = Toast.makeText(getContext(), message, Toast.LENGTH_SHORT);
            toast.show();
        }
    }

    public void cancelToast() {
        if (toast != null) {
            toast.cancel();
        }
    }

    private TimerTask pollTask;

    public void refreshData() {
        AppLogger.log("Updating data from server");
    }

    public interface ControlView {
        void showLoading();

        void hideLoading();
    }


}
