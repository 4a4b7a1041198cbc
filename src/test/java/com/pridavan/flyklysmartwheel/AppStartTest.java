package com.pridavan.flyklysmartwheel;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.SystemClock;
import android.view.View;

import com.octo.android.robospice.JacksonSpringAndroidSpiceService;
import com.pridavan.flyklysmartwheel.activities.ConnectPageActivity;
import com.pridavan.flyklysmartwheel.model.PridaVanApplication;

import it.zalvanex.bikeplus.bluetooth.BluetoothService;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void theLauncherOpensTheConnectPageWhoseButtonFadesIn() throws Exception {
        PridaVanApplication app = (PridaVanApplication) RuntimeEnvironment.getApplication();
        ShadowApplication shadowApp = shadowOf(app);
        BluetoothService bluetooth = Robolectric.buildService(BluetoothService.class).create().get();
        shadowApp.setComponentNameAndServiceForBindServiceForIntent(new Intent(app, BluetoothService.class), new ComponentName(app, BluetoothService.class), bluetooth.onBind(null));
        JacksonSpringAndroidSpiceService spice = Robolectric.buildService(JacksonSpringAndroidSpiceService.class).create().get();
        shadowApp.setComponentNameAndServiceForBindServiceForIntent(new Intent(app, JacksonSpringAndroidSpiceService.class), new ComponentName(app, JacksonSpringAndroidSpiceService.class), spice.onBind(null));

        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(ConnectPageActivity.class.getName(), launcher.getComponent().getClassName());

        ActivityController<ConnectPageActivity> controller = Robolectric.buildActivity(ConnectPageActivity.class, launcher).setup();
        View button = controller.get().findViewById(R.id.connectpage_connect_btn_layout);
        assertEquals(0f, button.getAlpha(), 0f);
        ShadowLooper.idleMainLooper(3500, java.util.concurrent.TimeUnit.MILLISECONDS);
        Thread.sleep(2500);
        ShadowLooper.idleMainLooper(1500, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertEquals(1f, button.getAlpha(), 0.01f);
    }
}
