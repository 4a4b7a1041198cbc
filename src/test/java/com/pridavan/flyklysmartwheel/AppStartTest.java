package com.pridavan.flyklysmartwheel;

import static org.junit.Assert.assertEquals;

import android.view.View;

import com.pridavan.flyklysmartwheel.activities.ConnectPageActivity;
import com.pridavan.flyklysmartwheel.activities.DashboardPageActivity;

import it.zalvanex.bikeplus.model.BikePlusModel;
import it.zalvanex.bikeplus.model.DataModel;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class AppStartTest extends AppTestHost {

    @Test
    public void theLauncherOpensTheConnectPageWhoseButtonFadesIn() {
        ActivityController<ConnectPageActivity> connect = openConnectPage();
        View button = connect.get().findViewById(R.id.connectpage_connect_btn_layout);
        assertEquals(0f, button.getAlpha(), 0f);
        idleUntil("the connect button faded in", () -> button.getAlpha() == 1f);
    }

    @Test
    public void theSixthTapOnTheHiddenButtonStartsTheDemoWithoutABike() {
        ActivityController<ConnectPageActivity> connect = openConnectPage();
        View enabler = connect.get().findViewById(R.id.connectpage_debug_enabler_btn);
        for (int i = 0; i < 5; i++) {
            enabler.performClick();
        }
        assertEquals(false, BikePlusModel.DEBUG_GUI);
        enabler.performClick();
        assertEquals(app.getString(R.string.connectpage_demo_mode_enabled), ShadowToast.getTextOfLatestToast());

        tap(connect.get().findViewById(R.id.connectpage_connect_btn_layout));
        ActivityController<DashboardPageActivity> dashboard = follow(connect, DashboardPageActivity.class, false);
        idleUntil("demo data shown", () -> DataModel.someDataArrived && DataModel.instance().getTotalkm() >= 48);
        idleUntil("the demo distance shown", () -> "48".equals(((android.widget.TextView) dashboard.get()
                .findViewById(R.id.dashboardpage_distance_value_lbl)).getText().toString()));
        dashboard.get().finish();
    }
}
