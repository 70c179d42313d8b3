/*
 * Starts the home screen under Robolectric with native graphics, logged out or as the member named
 * in the system property, then waits for the ad channel and, for a member, the balance. It then
 * lays the window out, prints each visible text and writes the screen to a PNG file.
 */
package com.cylarel.goAdfun;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.cylarel.goAdfun.activity.AdfunActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The start command (README): starts the stub backend and the launcher under Robolectric,
 * prints the texts the first screen shows and saves a screenshot to target/start-screen.png.
 * Set -Dmember=alice@example.com to start as a logged-in member. Not a test: surefire skips it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws IOException {
        TestSupport.freshBackend();
        // An empty value, the default, means the launcher starts logged out.
        String member = System.getProperty("member", "");
        if (!member.isEmpty()) {
            // Log-in must come before the activity is built, since start-up reads these prefs.
            TestSupport.logIn(member);
        }
        AdfunActivity activity = Robolectric.buildActivity(AdfunActivity.class).setup().get();
        ListView ads = activity.findViewById(R.id.ad_ch_listview);
        TestSupport.waitFor("the ad channel", () -> ads.getAdapter().getCount() > 0);
        if (!member.isEmpty()) {
            TextView token = activity.findViewById(R.id.title_text_token);
            // The balance differs per member, so only non-empty text is awaited.
            TestSupport.waitFor("the balance", () -> token.getText().length() > 0);
        }

        View root = activity.getWindow().getDecorView();
        // Measuring and laying out again at the window's own size makes the drawing reflect the
        // views as the replies left them.
        root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.EXACTLY));
        root.layout(0, 0, root.getWidth(), root.getHeight());
        printTexts(root);
        // Bitmap.createBitmap throws when the width or height is 0, so this needs the window
        // already sized.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory; FileOutputStream throws if target does
        // not exist there.
        try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: target/start-screen.png");
    }

    private static void printTexts(View view) {
        // isShown is false when the view or any ancestor is hidden, so a hidden subtree is skipped
        // whole.
        if (!view.isShown()) {
            return;
        }
        // Buttons are TextViews too, so their labels print; the walk is depth-first in child
        // order.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
