/*
 * Describes one configurable setting read from XML by the Simple framework: name, mode,
 * permissions, title, type, unit, display bounds, default and optional real bounds. Its current
 * value is not part of the XML. The value starts as "0" and is loaded from and saved to a
 * SharedPreferences file chosen through SettingsManager.fileForSettingsMode. getRealValue converts
 * the value from the displayed scale to the real range when real bounds are given.
 */
package it.zalvanex.bikeplus.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root
public class Setting
{
    @Attribute(name = "name")
    private final String name;
    @Attribute(name = "mode")
    private final String mode;
    @Element(name = "permissions")
    private final String permissions;
    /**
     * Held as a string; getRealValue parses it, so it must hold an integer by the time that method
     * is called.
     */
    private String value                       = "0";
    /**
     * A value of -1 in both real bounds means no conversion.
     */
    @Element(name = "realMinValue", required = false)
    private String realMinValue                = "-1";
    @Element(name = "realMaxValue", required = false)
    private String realMaxValue                = "-1";

    private static final String TAG            = "Setting";

    @Element(name = "title", required = false)
    private final String title;
    @Element(name = "type", required = false)
    private final String type;
    @Element(name = "minValue", required = false)
    private final String minValue;
    @Element(name = "maxValue", required = false)
    private final String maxValue;
    @Element(name = "defValue", required = false)
    private final String defValue;
    @Element(name = "unitMeasure", required = false)
    private final String unitMeasure;

    /**
     * Simple matches these parameter annotations to the XML attributes and elements to build the
     * object. A missing real bound arrives as null, and the field then keeps its "-1" default; the
     * other fields take null as it comes.
     */
    public Setting(@Attribute(name = "name") String myName, @Attribute(name = "mode") String myMode, @Element(name = "permissions") String myPermissions, @Element(
            name = "title") String myTitle, @Element(name = "type") String myType, @Element(name = "minValue") String myMinValue, @Element(name = "maxValue") String myMaxValue, @Element(
            name = "defValue") String myDefValue, @Element(name = "realMinValue") String myRealMinValue, @Element(name = "realMaxValue") String myRealMaxValue, @Element(
            name = "unitMeasure") String myUnitMeasure)
    {
        this.name = myName;
        this.mode = myMode;
        this.permissions = myPermissions;
        this.title = myTitle;
        this.type = myType;
        this.minValue = myMinValue;
        this.maxValue = myMaxValue;
        this.defValue = myDefValue;
        if (myRealMinValue != null)
            this.realMinValue = myRealMinValue;
        if (myRealMaxValue != null)
            this.realMaxValue = myRealMaxValue;
        this.unitMeasure = myUnitMeasure;

    }

    public String getName()
    {
        return name;
    }

    public String getMode()
    {
        return mode;
    }

    public String getPermissions()
    {
        return permissions;
    }

    public String getValue()
    {
        return value;
    }

    public void setValue(String val)
    {
        value = val;
    }

    public String getTitle()
    {
        return title;
    }

    public String getType()
    {
        return type;
    }

    public String getMinValue()
    {
        return minValue;
    }

    public String getMaxValue()
    {
        return maxValue;
    }

    public String getDefValue()
    {
        return defValue;
    }

    public String getRealMinValue()
    {
        return realMinValue;
    }

    public String getRealMaxValue()
    {
        return realMaxValue;
    }

    public String getUnitMeasure()
    {
        return unitMeasure;
    }

    /**
     * The file is chosen from mode and permissions, and the key is the setting name. Two settings
     * with the same name in one file therefore overwrite each other.
     */
    public void saveValueToSharedPreferences(Context context)
    {
        SharedPreferences settings = context.getSharedPreferences(SettingsManager.fileForSettingsMode(mode, permissions), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(name, value);
        // commit writes synchronously, and its success result is ignored.
        editor.commit();
    }

    public void restoreValueFromSharedPreferences(Context context)
    {
        SharedPreferences settings = context.getSharedPreferences(SettingsManager.fileForSettingsMode(mode, permissions), Context.MODE_PRIVATE);
        // A stored value wins; otherwise defValue is used if it is non-empty, else "50".
        value = settings.getString(name, (defValue != null && !defValue.isEmpty() ? defValue : "50"));
    }

    /**
     * Converts the displayed value to the real scale with integer arithmetic: value * (realMax -
     * realMin) / (maxValue - minValue) + realMin. With real bounds 10..60, display bounds 0..100
     * and value 50: 50 * 50 / 100 = 25, plus 10 gives 35. Division truncates toward zero.
     * Non-numeric strings throw NumberFormatException, and equal display bounds throw
     * ArithmeticException.
     */
    public int getRealValue()
    {
        int realValue = 0;
        int realMin = Integer.parseInt(realMinValue);
        int realMax = Integer.parseInt(realMaxValue);
        // When both bounds are -1 the stored value is returned unchanged; if only one is -1 the
        // conversion still runs with it.
        if (realMin == -1 && realMax == -1)
        {
            realValue = Integer.parseInt(value);
        }
        else
        {
            int delta = realMax - realMin;
            int deltaVisualizzato = Integer.parseInt(maxValue) - Integer.parseInt(minValue);
            Log.d(TAG, "delta: " + delta + ", delta visualizzato: " + deltaVisualizzato);
            realValue = (Integer.parseInt(value) * delta) / deltaVisualizzato;
            Log.d(TAG, Integer.parseInt(value) + " * " + delta + " / " + deltaVisualizzato + " = " + realValue);
            realValue += realMin;
            Log.d(TAG, "result: " + realValue);
        }
        return realValue;
    }
}
