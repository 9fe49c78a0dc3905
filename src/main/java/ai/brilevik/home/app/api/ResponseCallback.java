/*
 * Base for request callbacks: subclasses handle the result in onResponse, then ApiClient calls
 * showErrors, which turns error fields in the response body into short toasts.
 */
package ai.brilevik.home.app.api;

import ai.brilevik.home.app.R;

import android.content.Context;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives api responses and shows the errors they contain
 **/
public abstract class ResponseCallback {
    private Context context;

    public ResponseCallback(Context context) {
        this.context = context;
    }

    public abstract void onResponse(ApiClient.ApiResponse response);

    /**
     * Only one branch runs: "error" is checked before "errors", and "success" only when neither is
     * present. Example: {"errors":[{"msg":"a"},{"msg":"b"}]} raises two toasts, a then b;
     * {"success":true,"apartment_connected":false} raises the disconnected notice. A non-JSON
     * body, or an errors entry without "msg", throws JSONException and stops there, keeping toasts
     * already shown.
     */
    public void showErrors(ApiClient.ApiResponse result) {
        try {
            JSONObject responseJson = new JSONObject(result.body);
            if (responseJson.has("error")) {
                String errorMessage = responseJson.getString("error");
                Toast.makeText(context, errorMessage, Toast.LENGTH_SHORT).show();
            } else if (responseJson.has("errors")) {
                JSONArray errorArr = responseJson.getJSONArray("errors");
                for (int i = 0; i < errorArr.length(); i++) {
                    JSONObject errorObj = errorArr.getJSONObject(i);
                    Toast.makeText(context, errorObj.getString("msg"), Toast.LENGTH_SHORT).show();
                }
            } else if (responseJson.has("success")) {
                if (responseJson.has("apartment_connected")) {
                    if (!responseJson.getBoolean("apartment_connected")) {
                        Toast.makeText(context, context.getString(R.string.disconnected_from_apt), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
