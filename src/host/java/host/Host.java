/*
 * Drives the app inside Robolectric the way Android and a user would. launch and start build an
 * activity through setup(). signIn fetches the page the WebView last loaded, without following
 * redirects, and feeds its Location header to the WebView client through open. runUsbTest taps a
 * list row, builds the activity that the tap started and hands that activity's result back to the
 * main screen. Every wait goes through idleUntil, which drains the main looper and polls a
 * condition, so the results that background tasks post to the main thread get delivered; the
 * helpers keep no state of their own and read Robolectric's shadows.
 */
package host;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.ListView;

import com.hp.yetirepairapp.LoginStratusActivity;
import com.hp.yetirepairapp.MainActivity;
import com.hp.yetirepairapp.YetiActivity;
import com.hp.yetirepairapp.onsite.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;

import java.lang.reflect.Proxy;
import java.net.URL;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the host does for a user of the app: launching it, the WebView's network part, tapping a
 * USB test, and running the main looper while the app's tasks work.
 */
public final class Host {

    /**
     * Holds only static helpers, so it is never instantiated.
     */
    private Host() {
    }

    /** Launches the app as Android does: the launcher activity of its package. */
    public static LoginStratusActivity launch() {
        Context app = RuntimeEnvironment.getApplication();
        // The launch intent supplies the action, category and component that the activity sees,
        // while buildActivity instantiates the class passed in.
        return start(LoginStratusActivity.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    public static <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup() runs create, start, postCreate, resume and makes the activity visible, so the
        // returned activity already has its views and has loaded its first page.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    public static WebView webView(LoginStratusActivity signIn) {
        // Looked up in the activity's layout, so it can only be found once setup has set the
        // content view.
        return signIn.findViewById(R.id.loginhpid_activity_web_view);
    }

    /** Has the WebView's client decide on url, as a link or a redirect in the page makes it. */
    public static boolean open(LoginStratusActivity signIn, String url) {
        // The client reads only the request's URL
        WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(Host.class.getClassLoader(),
                new Class<?>[] {WebResourceRequest.class}, (proxy, method, args) -> Uri.parse(url));
        // Returns the client's own answer. On true the client has taken the URL over and the
        // WebView stays on its page; on false the WebView loads the URL itself. In the link test,
        // the last loaded URL changes only on false.
        return shadowOf(webView(signIn)).getWebViewClient().shouldOverrideUrlLoading(webView(signIn), request);
    }

    /**
     * The WebView's part of a sign-in: loads the page that the activity asked for, where the
     * technician signs in, and hands the page's redirect to the activity. Returns the redirect.
     */
    public static String signIn(LoginStratusActivity signIn) throws Exception {
        // openConnection sends nothing yet; the request goes out on the first header read below,
        // after redirects are turned off.
        HttpsURLConnection page = (HttpsURLConnection) new URL(shadowOf(webView(signIn)).getLastLoadedUrl()).openConnection();
        // Without this, the connection could follow the redirect itself, and the Location header
        // would no longer show where the page points.
        page.setInstanceFollowRedirects(false);
        String redirect = page.getHeaderField("Location");
        // A 200 page or an error status carries no Location, and the response code is reported to
        // tell which case it was.
        if (redirect == null) {
            throw new IllegalStateException("the sign-in page answered " + page.getResponseCode() + " with no redirect");
        }
        // A redirect that carries a code and the right state starts the token request, which shows
        // the progress bar.
        open(signIn, redirect);
        // The progress bar shows while the token and account requests run
        View progress = signIn.findViewById(R.id.progressbar);
        // If the bar never hides, idleUntil fails after ten seconds.
        idleUntil(() -> progress.getVisibility() == View.GONE);
        return redirect;
    }

    /**
     * Taps a USB test on the main screen and runs the USB test screen it starts until that closes or
     * shows a dialog; what it hands back goes to the main screen.
     */
    public static YetiActivity runUsbTest(MainActivity main, String command) throws InterruptedException {
        // MainActivity sets a ListView as its whole content, so that ListView is the first child
        // of the content frame.
        ListView tests = (ListView) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
        // The row index equals the command's index in usb_test_commands, because MainActivity
        // pairs the labels and commands arrays by position; a command not in the array gives -1.
        int position = Arrays.asList(main.getResources().getStringArray(R.array.usb_test_commands)).indexOf(command);
        // The dialog is remembered before the tap so that a dialog the test screen shows later is
        // recognised by identity.
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        // The click runs MainActivity's listener, which calls startActivityForResult; Robolectric
        // records the intent rather than launching anything.
        tests.performItemClick(tests, position, position);
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        // The test screen is built from the recorded intent, so it sees the same extras the main
        // screen put in.
        ActivityController<YetiActivity> screen = Robolectric.buildActivity(YetiActivity.class, started.intent).setup();
        YetiActivity yeti = screen.get();
        // Stops once the screen finishes or a new dialog replaces the remembered one, for example
        // a message that a task is blocked on.
        idleUntil(() -> yeti.isFinishing() || ShadowAlertDialog.getLatestAlertDialog() != shown);
        if (yeti.isFinishing()) {
            // Delivers the result code and intent the way Android returns them, which runs
            // MainActivity.onActivityResult.
            shadowOf(main).receiveResult(started.intent, shadowOf(yeti).getResultCode(), shadowOf(yeti).getResultIntent());
            // Android destroys the finished screen and drops the receivers it left registered
            screen.pause().stop().destroy();
            // Only receivers registered with the finished screen's base context are removed, so
            // the application's other receivers stay in place.
            for (ShadowApplication.Wrapper receiver : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
                if (receiver.context == yeti.getBaseContext()) {
                    yeti.getBaseContext().unregisterReceiver(receiver.broadcastReceiver);
                }
            }
        }
        // Returned whether it finished or stays open behind a dialog; callers check isFinishing.
        return yeti;
    }

    /** Runs the main looper until done holds, for ten seconds at most. */
    public static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // The deadline is wall-clock time; the 10 ms sleep between rounds gives background threads
        // time to post their work.
        for (long end = System.currentTimeMillis() + 10000; ; Thread.sleep(10)) {
            // idle runs everything queued on the main looper at that moment, including AsyncTask
            // progress updates and onPostExecute.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            // The deadline is checked only after the condition, so a condition that turns true in
            // the last round still passes.
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the app did not get there in ten seconds");
            }
        }
    }
}
