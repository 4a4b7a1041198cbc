/*
 * Opens the factory reset page for a bike with a PIN set, then touches the confirm and cancel
 * layouts 5 px from their right edge. This shows that each one answers across its whole width, not
 * only in an area the size of the back button.
 */
package com.pridavan.flyklysmartwheel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import com.pridavan.flyklysmartwheel.activities.FactoryResetPageActivity;

import it.zalvanex.bikeplus.model.BikePlusModel;
import it.zalvanex.bikeplus.model.Bikes;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class FactoryResetButtonsTest extends AppTestHost {

    @Test
    public void theCancelAndConfirmButtonsAnswerAcrossTheirWholeWidth() {
        BikePlusModel.actualBike = new Bikes();
        BikePlusModel.actualBike.PIN = "4321";
        ActivityController<FactoryResetPageActivity> reset = open(FactoryResetPageActivity.class, new Intent(app, FactoryResetPageActivity.class));
        View back = reset.get().findViewById(R.id.factoryresetpage_back_btn_layout);
        View confirm = reset.get().findViewById(R.id.factoryresetpage_confirm_btn_layout);
        View cancel = reset.get().findViewById(R.id.factoryresetpage_cancel_btn_layout);
        // The touches below mean something only while confirm is more than 10 px wider than back.
        assertTrue(confirm.getWidth() > back.getWidth() + 10);

        touch(confirm, confirm.getWidth() - 5, 5, 0);
        // The confirm touch registers: it raises the PIN error toast and leaves the page open,
        // while cancel touched at the same spot finishes it.
        assertEquals(app.getString(R.string.insertpin_error_message), ShadowToast.getTextOfLatestToast());
        assertFalse(reset.get().isFinishing());
        touch(cancel, cancel.getWidth() - 5, 5, 0);
        assertTrue(reset.get().isFinishing());
    }
}
