/*
 * Launches the app's launcher activity under Robolectric while a LocalServer runs, then prints the
 * class and visible view tree of the screen that results. launch starts the server, resolves the
 * package's launch intent and hands it to AndroidHost.follow, which yields the Activity on show.
 * print then walks that activity's decor view. In NATIVE graphics mode the same view is also drawn
 * into a PNG.
 */
package jp.co.velralio.ucs.UcsClient.tryout;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import jp.co.velralio.ucs.UcsClient.AndroidHost;
import jp.co.velralio.ucs.UcsClient.R;
import jp.co.velralio.ucs.UcsClient.localserver.LocalServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * Starts the app as Android would, with the local server running, and prints the screen that
 * shows. Run it with
 * {@code mvn test -Dtest=LaunchApp -Dsurefire.failIfNoSpecifiedTests=false}; add
 * {@code -Drobolectric.graphicsMode=NATIVE} for target/launch.png too.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LaunchApp {

    @Test
    public void launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        LocalServer server = new LocalServer(app.getString(R.string.domain_prefix_production)).start();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The handler only prints a VCService.onCreate failure with its stack trace, so the screen
        // is still printed after such a failure.
        AndroidHost host = new AndroidHost(error -> {
            System.out.println("VCService.onCreate failed: " + error);
            error.printStackTrace(System.out);
        });
        // follow is given at most three seconds to reach the Activity that the launcher intent
        // leads to.
        Activity shown = host.follow(launcher, Duration.ofSeconds(3));

        System.out.println("Screen: " + shown.getClass().getName());
        View root = shown.getWindow().getDecorView();
        print(root, "");
        // Any other value of the property, or none, skips drawing, and only the text tree is
        // printed.
        if ("NATIVE".equals(System.getProperty("robolectric.graphicsMode"))) {
            // Sized from the decor view's laid-out size. The configured w360dp-h640dp at xhdpi (2
            // px per dp) is a 720x1280 pixel screen.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream(new File("target/launch.png"))) {
                // PNG is lossless, so the quality argument 100 has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Wrote target/launch.png");
        }
        server.stop();
    }

    /**
     * Depth-first: each level indents by two more spaces. A view that is not VISIBLE is skipped
     * together with its whole subtree.
     */
    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Resolving an id to its entry name lets a line read like TextView #title "Hi"; a view
        // without an id prints only its class.
        String id = view.getId() == View.NO_ID ? "" : " #" + view.getResources().getResourceEntryName(view.getId());
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        System.out.println(indent + view.getClass().getSimpleName() + id + text);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent + "  ");
            }
        }
    }
}
