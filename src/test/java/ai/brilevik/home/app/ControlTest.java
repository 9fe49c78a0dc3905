package ai.brilevik.home.app;

import ai.brilevik.home.standin.StandInServer;

import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class ControlTest extends AppTestBase {

    @Test
    public void explore() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        signIn();
        ControlActivity activity = start(ControlActivity.class);
        GridView grid = (GridView) activity.findViewById(R.id.controls_list_lv);
        waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0);
        idle();
        System.out.println("TEXT:\n" + shownText(activity));
        System.out.println("REQ: " + StandInServer.requests());
        grid.performItemClick(null, 6, 0);
        idle();
        waitFor(() -> StandInServer.requests().size() > 3);
        idle();
        System.out.println("TEXT2:\n" + shownText(activity));
        System.out.println("REQ: " + StandInServer.requests() + " toast " + lastToast());
        android.widget.SeekBar sb = (android.widget.SeekBar) activity.getFragmentManager().findFragmentByTag("settings").getView().findViewById(R.id.light_brightness_sb);
        System.out.println("LISTENER " + shadowOf(sb).getOnSeekBarChangeListener());
        TextView ctv = (TextView) activity.findViewById(R.id.climate_control_value_tv);
        System.out.println("UNIT " + (int) ctv.getText().charAt(5));
    }
}
