/*
 * Loads the shipped settings through SettingsManager.sharedSettings and checks three things:
 * filtering by mode and permission, lookup by name, and the round trip of values through shared
 * preferences. A second test builds a Setting from inline XML with Simple XML's Persister.
 */
package it.zalvanex.bikeplus.model;

import static org.junit.Assert.assertEquals;

import com.pridavan.flyklysmartwheel.AppTestHost;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.simpleframework.xml.core.Persister;

public class SettingsManagerTest extends AppTestHost {

    private static List<String> names(List<Setting> settings) {
        List<String> names = new ArrayList<String>();
        for (Setting setting : settings) {
            names.add(setting.getName());
        }
        return names;
    }

    @Test
    public void theShippedSettingsArePickedByModeAndPermissionAndKeepTheirValues() {
        SettingsManager manager = SettingsManager.sharedSettings(app);
        // Mode matching ignores case, "BikePlus" and "bikeplus" alike; admin gets both settings of
        // that mode, user only assistLevel.
        assertEquals("[assistLevel, topBoostSpeed]", names(manager.getSettingsForModeAndPermissions("BikePlus", "admin")).toString());
        assertEquals("[assistLevel]", names(manager.getSettingsForModeAndPermissions("bikeplus", "user")).toString());
        assertEquals("[circumference]", names(manager.getSettingsForMode("setup")).toString());

        // The lookup by name ignores case as well.
        Setting topBoost = manager.getSettingForModeAndPermissionsWithName("bikeplus", "admin", "TOPBOOSTSPEED");
        topBoost.restoreValueFromSharedPreferences(app);
        assertEquals("50", topBoost.getValue());
        topBoost.setValue("33");
        manager.saveAllValues(app);
        // Setting "0" after the save shows the restore reads the saved "33" back rather than
        // keeping the live value.
        topBoost.setValue("0");
        manager.restoreAllSavedValues(app);
        assertEquals("33", topBoost.getValue());
        assertEquals(26, topBoost.getRealValue());
    }

    @Test
    public void aSettingWithoutRealBoundsGivesItsValueAsIs() throws Exception {
        Setting brake = new Persister().read(Setting.class, "<setting name=\"brake\" mode=\"pedelec\"><permissions>user</permissions></setting>");
        brake.setValue("80");
        assertEquals(80, brake.getRealValue());
    }
}
