/*
 * Walks the view tree depth-first for printing and draws a bitmap the size of the decor view; both
 * happen only after the connect button's fade-in ends, so the capture shows it at full alpha.
 */
package com.pridavan.flyklysmartwheel;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pridavan.flyklysmartwheel.activities.ConnectPageActivity;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start, run by the README's start command and not by the tests: Robolectric boots the app and
 * its launcher activity in the world AppTestHost sets up (Bluetooth on with the bike stand-in
 * paired, the app's services bound, the web service stand-in listening), then this prints the
 * texts on the screen and draws it into target/connect-page.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends AppTestHost {

    @Test
    public void start() throws IOException {
        ActivityController<ConnectPageActivity> connect = openConnectPage();
        View button = connect.get().findViewById(R.id.connectpage_connect_btn_layout);
        idleUntil("the connect button faded in", () -> button.getAlpha() == 1f);
        View screen = connect.get().getWindow().getDecorView();
        printTexts(screen);
        // The NATIVE graphics mode set on the class is what makes this drawing produce real
        // pixels.
        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(shot));
        // The path is relative to the working directory, and the target folder must already exist,
        // or FileOutputStream throws.
        try (OutputStream out = new FileOutputStream("target/connect-page.png")) {
            // The quality argument is ignored for PNG, which is lossless.
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: target/connect-page.png");
    }

    private void printTexts(View view) {
        // An invisible or gone view ends the walk for its whole subtree, including any children
        // marked visible.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("text: " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
