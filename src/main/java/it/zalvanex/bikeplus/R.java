package it.zalvanex.bikeplus;

public final class R {
    public static final class attr {
        /** <p>Must be a string value, using '\\;' to escape characters such as
<ul>
<li>'\\n' is a new line
<li>'\\\\' is a literal '\\' character
</ul>.
         **/
        public static final int text=0x7f010011;
        /**  A color value in the form 0xAARRGGBB. Must be a hexadecimal value,
        with exactly 8 digits. 
         **/
        public static final int textColor=0x7f010012;
        /**  Dimension, specified as a float value with an explicit type
        at the end, such as 14.5sp (for scale independent pixels), 12in (for
        physical inches), etc. 
         **/
        public static final int textSize=0x7f010013;
        /**  A color value in the form 0xAARRGGBB. Must be a hexadecimal value,
        with exactly 8 digits. 
         **/
        public static final int barColor=0x7f010014;
        /**  A color value in the form 0xAARRGGBB. Must be a hexadecimal value,
        with exactly 8 digits. 
         **/
        public static final int rimColor=0x7f010015;
        /**  Dimension, specified as a float value with an explicit type
        at the end, such as 14.5sp (for scale independent pixels), 12in (for
        physical inches), etc. 
         **/
        public static final int rimWidth=0x7f010016;
        /**  Attribute for the WheelView implementation. 
         **/
        public static final int spinSpeed=0x7f010017;
        /**  A color value in the form 0xAARRGGBB. Must be a hexadecimal value,
        with exactly 8 digits. 
         **/
        public static final int circleColor=0x7f010018;
        /**  Dimension, specified as a float value with an explicit type
        at the end, such as 14.5sp (for scale independent pixels), 12in (for
        physical inches), etc. 
         **/
        public static final int radius=0x7f010019;
        /**  Dimension, specified as a float value with an explicit type
        at the end, such as 14.5sp (for scale independent pixels), 12in (for
        physical inches), etc. 
         **/
        public static final int barWidth=0x7f01001a;
        /**  Attribute for the WheelView implementation. 
         **/
        public static final int barLength=0x7f01001b;
        /**  Integer value, or a constant refering to a integer value. 
         **/
        public static final int delayMillis=0x7f01001c;
        /**  A color value in the form 0xAARRGGBB. Must be a hexadecimal value,
        with exactly 8 digits. 
         **/
        public static final int contourColor=0x7f01001d;
        /**  Dimension, specified as a float value with an explicit type
        at the end, such as 14.5sp (for scale independent pixels), 12in (for
        physical inches), etc. 
         **/
        public static final int contourSize=0x7f01001e;
    }
    public static final class styleable {
        /** Attributes that can be assigned to a ProgressWheel.
	<p>Includes the following attributes:</p>
	<table>
	<colgroup align="left" />
	<colgroup align="left" />
	<tr><th>Attribute</th><th>Description</th></tr>
	<tr><td><code>{@link #ProgressWheel_barColor com.pelvano.progresswheel:barColor}</code></td><td></td></tr>
	<tr><td><code>{@link #ProgressWheel_barLength com.pelvano.progresswheel:barLength}</code></td><td></td></tr>
	<tr><td><code>{@link #ProgressWheel_barWidth com.pelvano.progresswheel:barWidth}</code></td><td></td></tr>
	<tr><td><code>{@link #ProgressWheel_circleColor com.pelvano.progresswheel:circleColor}</code></td><td></td></tr>
	<tr><td><code>{@link #ProgressWheel_contourColor com.pelvano.progresswheel:contourColor}</code></td><td></td></tr>
	<tr><td><code>{@link #ProgressWheel_contourSize com.pelvano.progresswheel:contourSize}</code></td><td></td></tr>
	<tr><td><code>{@link #ProgressWheel_delayMillis com.pelvano.progresswheel:delayMillis}</code></td><td></td></tr>
	<tr><td><code>{@link #ProgressWheel_radius com.pelvano.progresswheel:radius}</code></td><td></td></tr>
	<tr><td><code>{@link #ProgressWheel_rimColor com.pelvano.progresswheel:rimColor}</code></td><td></td></tr>
	<tr><td><code>{@link #ProgressWheel_rimWidth com.pelvano.progresswheel:rimWidth}</code></td><td></td></tr>
	<tr><td><code>{@link #ProgressWheel_spinSpeed com.pelvano.progresswheel:spinSpeed}</code></td><td></td></tr>
	<tr><td><code>{@link #ProgressWheel_text com.pelvano.progresswheel:text}</code></td><td></td></tr>
	<tr><td><code>{@link #ProgressWheel_textColor com.pelvano.progresswheel:textColor}</code></td><td></td></tr>
	<tr><td><code>{@link #ProgressWheel_textSize com.pelvano.progresswheel:textSize}</code></td><td></td></tr>
	</table>
	@see #ProgressWheel_barColor
	@see #ProgressWheel_barLength
	@see #ProgressWheel_barWidth
	@see #ProgressWheel_circleColor
	@see #ProgressWheel_contourColor
	@see #ProgressWheel_contourSize
	@see #ProgressWheel_delayMillis
	@see #ProgressWheel_radius
	@see #ProgressWheel_rimColor
	@see #ProgressWheel_rimWidth
	@see #ProgressWheel_spinSpeed
	@see #ProgressWheel_text
	@see #ProgressWheel_textColor
	@see #ProgressWheel_textSize
         */
        public static final int[] ProgressWheel = {
            0x7f010011, 0x7f010012, 0x7f010013, 0x7f010014,
            0x7f010015, 0x7f010016, 0x7f010017, 0x7f010018,
            0x7f010019, 0x7f01001a, 0x7f01001b, 0x7f01001c,
            0x7f01001d, 0x7f01001e
        };
        /** <p>This symbol is the offset where the {@link com.pelvano.progresswheel.R.attr#barColor}
  attribute's value can be found in the {@link #ProgressWheel} array.
  
  <p>Must be a color value, in the form of "<code>#<i>rgb</i></code>",
  "<code>#<i>argb</i></code>", "<code>#<i>rrggbb</i></code>", or
  "<code>#<i>aarrggbb</i></code>".
  
  
        **/
        public static final int ProgressWheel_barColor = 3;
        /** <p>This symbol is the offset where the {@link com.pelvano.progresswheel.R.attr#barLength}
  attribute's value can be found in the {@link #ProgressWheel} array.
  
  
        **/
        public static final int ProgressWheel_barLength = 10;
        /** <p>This symbol is the offset where the {@link com.pelvano.progresswheel.R.attr#barWidth}
  attribute's value can be found in the {@link #ProgressWheel} array.
  
  <p>May be a floating point value, such as "<code>1.2</code>".
  
        <p>This may also be a reference to a resource (in the form
        "<code>@[<i>package</i>:]<i>type</i>:<i>name</i></code>") or
        theme attribute (in the form
        "<code>?[<i>package</i>:][<i>type</i>:]<i>name</i></code>")
        containing a value of this type.
        
  
        **/
        public static final int ProgressWheel_barWidth = 9;
        /** <p>This symbol is the offset where the {@link com.pelvano.progresswheel.R.attr#circleColor}
  attribute's value can be found in the {@link #ProgressWheel} array.
  
  <p>Must be a color value, in the form of "<code>#<i>rgb</i></code>",
  "<code>#<i>argb</i></code>", "<code>#<i>rrggbb</i></code>", or
  "<code>#<i>aarrggbb</i></code>".
  
  
        **/
        public static final int ProgressWheel_circleColor = 7;
        /** <p>This symbol is the offset where the {@link com.pelvano.progresswheel.R.attr#contourColor}
  attribute's value can be found in the {@link #ProgressWheel} array.
  
  <p>Must be a color value, in the form of "<code>#<i>rgb</i></code>",
  "<code>#<i>argb</i></code>", "<code>#<i>rrggbb</i></code>", or
  "<code>#<i>aarrggbb</i></code>".
  
  
        **/
        public static final int ProgressWheel_contourColor = 12;
        /** <p>This symbol is the offset where the {@link com.pelvano.progresswheel.R.attr#contourSize}
  attribute's value can be found in the {@link #ProgressWheel} array.
  
  <p>May be a floating point value, such as "<code>1.2</code>".
  
        <p>This may also be a reference to a resource (in the form
        "<code>@[<i>package</i>:]<i>type</i>:<i>name</i></code>") or
        theme attribute (in the form
        "<code>?[<i>package</i>:][<i>type</i>:]<i>name</i></code>")
        containing a value of this type.
        
  
        **/
        public static final int ProgressWheel_contourSize = 13;
        /** <p>This symbol is the offset where the {@link com.pelvano.progresswheel.R.attr#delayMillis}
  attribute's value can be found in the {@link #ProgressWheel} array.
  
  <p>May be an integer value, such as "<code>100</code>".
  
        <p>This may also be a reference to a resource (in the form
        "<code>@[<i>package</i>:]<i>type</i>:<i>name</i></code>") or
        theme attribute (in the form
        "<code>?[<i>package</i>:][<i>type</i>:]<i>name</i></code>")
        containing a value of this type.
        
  
        **/
        public static final int ProgressWheel_delayMillis = 11;
        /** <p>This symbol is the offset where the {@link com.pelvano.progresswheel.R.attr#radius}
  attribute's value can be found in the {@link #ProgressWheel} array.
  
  <p>May be a floating point value, such as "<code>1.2</code>".
  
        <p>This may also be a reference to a resource (in the form
        "<code>@[<i>package</i>:]<i>type</i>:<i>name</i></code>") or
        theme attribute (in the form
        "<code>?[<i>package</i>:][<i>type</i>:]<i>name</i></code>")
        containing a value of this type.
        
  
        **/
        public static final int ProgressWheel_radius = 8;
        /** <p>This symbol is the offset where the {@link com.pelvano.progresswheel.R.attr#rimColor}
  attribute's value can be found in the {@link #ProgressWheel} array.
  
  <p>Must be a color value, in the form of "<code>#<i>rgb</i></code>",
  "<code>#<i>argb</i></code>", "<code>#<i>rrggbb</i></code>", or
  "<code>#<i>aarrggbb</i></code>".
  
  
        **/
        public static final int ProgressWheel_rimColor = 4;
        /** <p>This symbol is the offset where the {@link com.pelvano.progresswheel.R.attr#rimWidth}
  attribute's value can be found in the {@link #ProgressWheel} array.
  
  <p>May be a floating point value, such as "<code>1.2</code>".
  
        <p>This may also be a reference to a resource (in the form
        "<code>@[<i>package</i>:]<i>type</i>:<i>name</i></code>") or
        theme attribute (in the form
        "<code>?[<i>package</i>:][<i>type</i>:]<i>name</i></code>")
        containing a value of this type.
        
  
        **/
        public static final int ProgressWheel_rimWidth = 5;
        /** <p>This symbol is the offset where the {@link com.pelvano.progresswheel.R.attr#spinSpeed}
  attribute's value can be found in the {@link #ProgressWheel} array.
  
  <p>May be a floating point value, such as "<code>1.2</code>".
  
        <p>This may also be a reference to a resource (in the form
        "<code>@[<i>package</i>:]<i>type</i>:<i>name</i></code>") or
        theme attribute (in the form
        "<code>?[<i>package</i>:][<i>type</i>:]<i>name</i></code>")
        containing a value of this type.
        
  
        **/
        public static final int ProgressWheel_spinSpeed = 6;
        /** <p>This symbol is the offset where the {@link com.pelvano.progresswheel.R.attr#text}
  attribute's value can be found in the {@link #ProgressWheel} array.
  
  <p>Must be a string value, using '\\;' to escape characters such as
<ul>
<li>'\\n' is a new line
<li>'\\\\' is a literal '\\' character
</ul>.
  
  
        **/
        public static final int ProgressWheel_text = 0;
        /** <p>This symbol is the offset where the {@link com.pelvano.progresswheel.R.attr#textColor}
  attribute's value can be found in the {@link #ProgressWheel} array.
  
  <p>Must be a color value, in the form of "<code>#<i>rgb</i></code>",
  "<code>#<i>argb</i></code>", "<code>#<i>rrggbb</i></code>", or
  "<code>#<i>aarrggbb</i></code>".
  
  
        **/
        public static final int ProgressWheel_textColor = 1;
        /** <p>This symbol is the offset where the {@link com.pelvano.progresswheel.R.attr#textSize}
  attribute's value can be found in the {@link #ProgressWheel} array.
  
  <p>May be a floating point value, such as "<code>1.2</code>".
  
        <p>This may also be a reference to a resource (in the form
        "<code>@[<i>package</i>:]<i>type</i>:<i>name</i></code>") or
        theme attribute (in the form
        "<code>?[<i>package</i>:][<i>type</i>:]<i>name</i></code>")
        containing a value of this type.
        
  
        **/
        public static final int ProgressWheel_textSize = 2;
    };
    public static final class anim {
        public static final int cycle_shake=0x7f040000;
        public static final int fade_in=0x7f040001;
        public static final int fade_out=0x7f040002;
        public static final int shake=0x7f040003;
        public static final int slide_enter_from_left_to_right=0x7f040004;
        public static final int slide_enter_from_right_to_left=0x7f040005;
        public static final int slide_exit_from_left_to_right=0x7f040006;
        public static final int slide_exit_from_right_to_left=0x7f040007;
        public static final int slide_in_up=0x7f040008;
        public static final int slide_out_up=0x7f040009;
    };
    public static final class drawable {
        public static final int ic_launcher=0x7f020031;
    };
    public static final class string {
        public static final int app_name=0x7f050020;
    };
    public static final class style {
        public static final int AppTheme=0x7f0a0000;
    };
}
