package ai.brilevik.home.app.api;

import ai.brilevik.home.app.AppTestBase;
import ai.brilevik.home.app.R;
import ai.brilevik.home.standin.StandInServer;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * ApiClient's success rule and ResponseCallback's error toasts, through real requests to the
 * stand-in server.
 */
public class ApiClientTest extends AppTestBase {

    private Context context;
    private ApiClient.ApiResponse response;

    @Before
    public void signInFirst() throws Exception {
        context = RuntimeEnvironment.getApplication();
        signIn();
    }

    private ResponseCallback callback() {
        // Cleared here so that awaitResponse waits for this request's answer and never returns the
        // previous test step's.
        response = null;
        return new ResponseCallback(context) {
            @Override
            public void onResponse(ApiClient.ApiResponse result) {
                response = result;
            }
        };
    }

    private ApiClient.ApiResponse awaitResponse() {
        waitFor(() -> response != null);
        return response;
    }

    @Test
    public void successBodyGivesCode100AndShowsNothing() throws Exception {
        ApiClient.getInstance(context).sendRequest(ApiClient.baseUrl + "/alarms", null, ApiClient.METHOD_GET, callback());

        assertEquals(100, awaitResponse().code);
        assertTrue(new JSONObject(response.body).getJSONArray("alarms").length() > 0);
        assertNull(lastToast());
    }

    @Test
    public void getParamsAreSentOnceEncodedInTheQuery() throws Exception {
        List<String> queries = Collections.synchronizedList(new ArrayList<>());
        // A throwaway server that records each request's raw query; holding exactly one entry
        // shows one request with the parameter encoded once.
        HttpServer server = answering("{\"success\": true}", queries);
        HashMap<String, String> params = new HashMap<>();
        params.put("from", "07:30 AM");
        ApiClient.getInstance(context).sendRequest("http://127.0.0.1:" + server.getAddress().getPort() + "/alarms", params, ApiClient.METHOD_GET, callback());

        assertEquals(100, awaitResponse().code);
        // Form encoding turns ':' into %3A and the space into '+'.
        assertEquals("[from=07%3A30+AM]", queries.toString());
        server.stop(0);
    }

    @Test
    public void errorBodiesGiveCodeMinus100AndToastTheirMessages() throws Exception {
        JSONObject alarm = new JSONObject().put("id", 99).put("hour", 7).put("minute", 0).put("enabled", true)
                .put("repeat", new JSONArray("[true,true,true,true,true,false,false]"));
        ApiClient.getInstance(context).putJson(ApiClient.baseUrl + "/alarms/99", alarm, callback());

        assertEquals(-100, awaitResponse().code);
        assertEquals("Unknown alarm 99", lastToast());

        JSONObject number = new JSONObject().put("oldPhoneNumber", "").put("phoneNumber", "+1555");
        // "+1555" fails the ten-digit rule; this error arrives as errors[0].msg, a second body
        // shape the callback also toasts.
        ApiClient.getInstance(context).postJson(ApiClient.baseUrl + "/carecircle", number, callback());

        assertEquals(-100, awaitResponse().code);
        assertEquals("Invalid phone number", lastToast());
        // The refused number left the two seeded numbers unchanged.
        assertEquals(2, StandInServer.state().getJSONObject("carecircle").getJSONArray("phoneNumbers").length());
    }

    @Test
    public void disconnectedApartmentIsToldOnASuccess() throws Exception {
        StandInServer.state().put("apartment_connected", false);
        JSONObject enabled = new JSONObject().put("enabled", false);
        ApiClient.getInstance(context).postJson(ApiClient.baseUrl + "/alarms/1/enabled", enabled, callback());

        assertEquals(100, awaitResponse().code);
        assertEquals(context.getString(R.string.disconnected_from_apt), lastToast());
        assertEquals(false, StandInServer.state().getJSONArray("alarms").getJSONObject(0).getBoolean("enabled"));
    }
}
