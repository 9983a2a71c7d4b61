/*
 * Signs one user in and shows a single chat screen, forwarding the activity's lifecycle to it.
 * onCreate installs an empty FrameLayout and starts GetSocial.init. Only the success callback puts
 * a ChatList into that layout, so until then the lifecycle methods find no content and do nothing.
 * shown() always reads child 0, which ContentView.next may swap for another view in place. The
 * nested Run test drives the whole flow: it starts a ChatServer, launches the activity with the
 * server's address, pumps the main looper, prints the texts and saves a screenshot, then tears
 * everything down.
 */
package im.getsocial.example;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import im.getsocial.sdk.chat.UI.content.ChatList;
import im.getsocial.sdk.core.GetSocial;
import im.getsocial.sdk.core.UI.ContentView;
import im.getsocial.sdk.core.callback.OperationVoidCallback;
import im.getsocial.sdk.core.util.Log;
import im.getsocial.stub.ChatServer;

import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The example app: signs in to the GetSocial server given in its intent as the user of the system property
 * "user" (default u-alice) and shows the chat list. Its runner, `mvn -q test -Dtest='ExampleActivity$Run'`,
 * starts it under Robolectric against the backend stand-in of stubs/, prints the texts on the screen and
 * writes target/example.png.
 */
public class ExampleActivity extends Activity {
    /**
     * Intent extra key shared by the activity, which reads the server url from it, and by Run,
     * which fills it.
     */
    private static final String SERVER_URL = "server_url";

    /**
     * Holds at most the one ContentView on screen; the lifecycle methods reach it only through
     * shown().
     */
    private FrameLayout root;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        root = new FrameLayout(this);
        setContentView(root);
        // On failure the message is only logged and root stays empty, so the screen shows nothing
        // and every lifecycle call skips the content.
        GetSocial.getInstance().init(getIntent().getStringExtra(SERVER_URL), System.getProperty("user", "u-alice"), new OperationVoidCallback() {
            @Override
            public void onSuccess() {
                root.addView(new ChatList(ExampleActivity.this));
                // During Robolectric's setup, onResume has usually already run with no content, so
                // the freshly added list is resumed here or it would never get onResume.
                shown().onResume();
            }

            @Override
            public void onFailure(Exception exception) {
                Log.e(exception.getMessage());
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Null until sign-in succeeds, and for good if it failed.
        if (shown() != null) {
            shown().onResume();
        }
    }

    @Override
    protected void onPause() {
        // Content is paused before the activity's own onPause, the reverse of onResume's order.
        if (shown() != null) {
            shown().onPause();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (shown() != null) {
            shown().onDestroy();
        }
        super.onDestroy();
    }

    /**
     * The ContentView on the screen: ContentView.next puts the next one in its place.
     */
    private ContentView shown() {
        // Casts child 0 to ContentView, so nothing else may be added to root before it.
        return root.getChildCount() == 0 ? null : (ContentView) root.getChildAt(0);
    }

    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Run {

        @Test
        public void run() throws Exception {
            // The url below is built from getPort(), so the activity connects to whatever port the
            // server actually bound.
            ChatServer server = ChatServer.start(0, ExampleActivity.class.getResourceAsStream("/users.json"));
            Intent intent = new Intent().putExtra(SERVER_URL, "ws://127.0.0.1:" + server.getPort());
            // setup() runs create, start and resume, so onCreate has already begun the sign-in
            // when this returns.
            ActivityController<ExampleActivity> controller = Robolectric.buildActivity(ExampleActivity.class, intent).setup();
            // 60 rounds of 50 ms give about 3 s: sleeping lets the connection make progress, and
            // idling the main looper runs what it posted, such as init's callback and avatar
            // updates.
            for (int i = 0; i < 60; i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
            View screen = controller.get().getWindow().getDecorView();
            printTexts(screen);
            // The bitmap takes the decor view's measured size; with native graphics mode the draw
            // below produces real pixels.
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream("target/example.png")) {
                // PNG is lossless, so the quality value 100 has no effect on the output.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: target/example.png");
            // Pausing and destroying the activity also pauses and destroys the shown content
            // before the server goes away.
            controller.pause().destroy();
            server.stop();
        }

        /**
         * Walks the tree depth first in child order, printing each non-empty TextView; a view that
         * is INVISIBLE or GONE is skipped together with all of its children.
         */
        private static void printTexts(View view) {
            if (view.getVisibility() != View.VISIBLE) {
                return;
            }
            if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                System.out.println(((TextView) view).getText());
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    printTexts(((ViewGroup) view).getChildAt(i));
                }
            }
        }
    }
}
