/*
 * Holds the list of Setting definitions loaded once from an XML asset and hands out filtered views
 * of it. The asset is the full or trial file, depending on the app mode. sharedSettings builds the
 * single shared instance, and restoreAllSavedValues and saveAllValues move every setting's value
 * to and from SharedPreferences. The lookup methods filter by mode and permission, and
 * fileForSettingsMode names the SharedPreferences file each Setting uses.
 */
package it.zalvanex.bikeplus.model;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import it.zalvanex.bikeplus.model.enumeratives.BikePlusAppMode;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

@Root
public class SettingsManager
{

	private static final String FULL_MODE_SETTINGS_FILE_PATH = "files/settings_full.xml";
	private static final String TRIAL_MODE_SETTINGS_FILE_PATH = "files/settings_trial.xml";
	private static SettingsManager instance = null;
	private static final String TAG = "Settings";

	private final List<Setting> settings;

	/**
	 * Private and annotated so the Persister can build the instance from the inline setting
	 * elements; the list it receives is kept as is.
	 */
	private SettingsManager(@ElementList(inline = true, name = "setting") List<Setting> list)
	{
		settings = list;
	}

	@ElementList(inline = true, name = "setting")
	public List<Setting> getSettings()
	{
		return settings;
	}

	/**
	 * The asset is read only while instance is null. If opening or parsing fails, the error is
	 * logged and null is returned, and the next call tries again. The app mode is read only at
	 * that first successful load, so later mode changes do not switch files.
	 */
	public static SettingsManager sharedSettings(Context appContext)
	{
		if (instance == null)
		{
			Serializer serializer = new Persister();
			AssetManager assetManager = appContext.getAssets();
			try
			{
				String filePath;
				if (BikePlusModel.getAppMode() == BikePlusAppMode.FULL)
				{
					filePath = FULL_MODE_SETTINGS_FILE_PATH;
				}
				else
				{
					filePath = TRIAL_MODE_SETTINGS_FILE_PATH;
				}
				InputStream settingsStream = assetManager.open(filePath);
				try
				{
					instance = serializer.read(SettingsManager.class, settingsStream);
				}
				finally
				{
					// Closed in finally so the stream is released even when parsing throws.
					settingsStream.close();
				}
			}
			catch (Exception e)
			{
				Log.e(TAG, "ERRORE DURANTE IL RECUPERO DEL FILE DI CONFIGURAZIONE DEI SETTINGS", e);
			}
		}
		return instance;
	}

	// ripristina i valori di settings salvati in SharedPreferences
	public void restoreAllSavedValues(Context context)
	{
		for (Iterator<Setting> iterator = settings.iterator(); iterator.hasNext();)
		{
			Setting setting = iterator.next();
			setting.restoreValueFromSharedPreferences(context);
		}
	}

	// rende persistente i valori di settings in SharedPreferences
	public void saveAllValues(Context context)
	{
		for (Iterator<Setting> iterator = settings.iterator(); iterator.hasNext();)
		{
			Setting setting = iterator.next();
			setting.saveValueToSharedPreferences(context);
		}
	}

	public List<Setting> getSettingsForMode(String mode)
	{
		return getSettingsForModeAndPermissions(mode, "");
	}

	/**
	 * Mode matches ignoring case, while permissions must match exactly. An empty permission
	 * accepts every setting of the mode, and "admin" also accepts "user" settings, but "user"
	 * accepts only "user". Returns a new list, which is empty when nothing matches.
	 */
	public List<Setting> getSettingsForModeAndPermissions(String mode, String permission)
	{
		List<Setting> settingsForMode = new ArrayList<Setting>();
		for (Iterator<Setting> iterator = settings.iterator(); iterator.hasNext();)
		{
			Setting setting = iterator.next();
			if (setting.getMode().equalsIgnoreCase(mode))
			{
				//seleziona settings per permessi specificati e user (in quanto user include privilegi inferiori)
				if (permission.isEmpty() ||
                        (setting.getPermissions().equals(permission)
                        || ("user".equals(setting.getPermissions()) && "admin".equals(permission))))
				{
					settingsForMode.add(setting);
				}
			}
		}
		return settingsForMode;
	}

	/**
	 * Uses the same filter plus a case-insensitive name match, and returns the first match in file
	 * order, or null.
	 */
	public Setting getSettingForModeAndPermissionsWithName(String mode, String permission, String name)
	{
		Setting settingForNameAndMode = null;
		for (Iterator<Setting> iterator = settings.iterator(); iterator.hasNext();)
		{
			Setting setting = iterator.next();
			if (setting.getMode().equalsIgnoreCase(mode))
			{
				//seleziona settings per permesso specificato e user (in quanto user include privilegi inferiori)
				if ((permission.isEmpty() ||
                        (setting.getPermissions().equals(permission)
                        || ("user".equals(setting.getPermissions()) && "admin".equals(permission))))
						&& setting.getName().equalsIgnoreCase(name))
				{
					settingForNameAndMode = setting;
					break;
				}
			}
		}
		return settingForNameAndMode;
	}

	/**
	 * Mode is compared ignoring case and permission exactly. For bikeplus and pedelec the file
	 * depends on user or admin, and any other permission leaves fileName at its initial value.
	 * setup ignores permission, and any unlisted mode uses GenericSettings.
	 */
	protected static String fileForSettingsMode(String mode, String permission)
	{
		String fileName = "";

		if ("bikeplus".equalsIgnoreCase(mode))
		{
            if ("user".equals(permission))
            {
                fileName = "BikePlusUserSettings";
            }
            else if ("admin".equals(permission))
            {
                fileName = "BikePlusAdminSettings";
            }
		}
		else if ("pedelec".equalsIgnoreCase(mode))
		{
            if ("user".equals(permission)) {
                fileName = "PedelecUserSettings";
            }
            else if ("admin".equals(permission)) {
                fileName = "PedelecAdminSettings";
            }
        }
		else if ("setup".equalsIgnoreCase(mode))
		{
			fileName = "SetupAdminSettings";
		}
        else
        {
            fileName = "GenericSettings";
        }

		return fileName;
	}
}
