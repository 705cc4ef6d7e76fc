/*
 * Runs under Robolectric as a JUnit test but makes no assertions: it loads Host, whose static
 * initializer starts the stub and sets zenridex.host, then builds AccountsActivity without calling
 * Host.reset. The decor view's texts, and those of the latest dialog if one was shown, are printed
 * depth-first, and the screen is then laid out at 480 by 800 and drawn into a PNG. Native graphics
 * mode is requested so the drawing is real pixels.
 */
package com.zenridex;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenridex.accounts.AccountsActivity;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The app's start in its host: runs the stub server, opens the launcher, AccountsActivity, against
 * it, saves the screen as target/screen.png and prints the texts it shows. Not a test; README says
 * how to run it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
    @Test
    public void start() throws Exception {
        // Reading Host.stub loads Host first, so the stub is running and the property is set
        // before the activity is built.
        System.out.println(Host.stub.getClass().getSimpleName() + " at " + System.getProperty("zenridex.host"));
        AccountsActivity activity = Robolectric.buildActivity(AccountsActivity.class).setup().get();
        View screen = activity.getWindow().getDecorView();
        print(screen);
        // A dialog opened during setup, such as the terms prompt, has its own window, so its views
        // are printed separately; only the texts are printed, it is not drawn into the image.
        if (ShadowDialog.getLatestDialog() != null) {
            print(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        }
        // The size is fixed rather than taken from the device configuration; measure and layout
        // below use the same numbers so the view fills the bitmap exactly.
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        // EXACTLY forces the decor view to 480 by 800 whatever size it asks for, which draw needs
        // after a real layout.
        screen.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 480, 800);
        screen.draw(new Canvas(bitmap));
        // FileOutputStream throws if the target directory does not exist; try-with-resources
        // closes the file even when compress fails.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            // PNG is lossless, so the quality argument of 100 has no effect on the result.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved target/screen.png");
    }

    private static void print(View view) {
        // A hidden view also hides its children, so the whole subtree is skipped, as on screen.
        if (view.getVisibility() != View.VISIBLE) return;
        // Empty texts are skipped so the output lists only what the screen actually shows.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            // Children are printed in index order, so texts appear in the order the layout
            // declares them.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
