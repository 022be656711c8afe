/*
 * Robolectric tests that run the app's activities against a local WebServer, which starts before
 * each test and stops after it. They check the launch path through the permission prompt, the
 * terms and home, then registration and balance over HTTP, the connection status refreshed every
 * two seconds, and the boost gated by ad readiness. Main-looper work runs only when the helpers
 * advance it: idle moves the looper clock, and waitFor also sleeps in real time so the server
 * thread can answer. userInfo reads the same preferences file the pages use, so tests seed and
 * inspect state through it.
 */
package freewifi.emirates.pages;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.ads.AdView;
import com.facebook.ads.InterstitialAd;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import freewifi.emirates.R;
import freewifi.emirates.support.functions;
import webserver.WebServer;

@RunWith(RobolectricTestRunner.class)
public class JobsTest {
    Application app = RuntimeEnvironment.getApplication();
    /**
     * Robolectric builds a fresh application for each test, so values written here don't carry
     * over into the next test.
     */
    SharedPreferences userInfo = app.getSharedPreferences("user_info", Context.MODE_PRIVATE);
    WebServer server;

    @Before
    public void startServer() throws Exception {
        // The server listens on the port taken from the URL in R.string.website.
        server = WebServer.at(app.getString(R.string.website));
    }

    @After
    public void stopServer() {
        server.stop();
        // noFill is static and outlives the test, so it is reset here; otherwise later tests would
        // see every interstitial load fail.
        InterstitialAd.noFill = false;
    }

    static void idle(long millis) {
        // Runs main-looper tasks that fall due within millis of clock advance; idle(0) runs only
        // what is already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Lets replies from the server arrive until done (5 s at most), and any other request in flight for 0.3 s more. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // settled starts at Long.MAX_VALUE, so only the 5 s end bounds the loop until done first
        // holds; min then keeps the first settle time. For example, if done holds at 1.2 s, the
        // loop ends at 1.5 s.
        long end = System.currentTimeMillis() + 5000, settled = Long.MAX_VALUE;
        while (System.currentTimeMillis() < Math.min(end, settled)) {
            // The real sleep lets the server thread and the network replies progress, and idle(0)
            // then runs whatever they posted to the main looper.
            Thread.sleep(10);
            idle(0);
            if (done.getAsBoolean()) settled = Math.min(settled, System.currentTimeMillis() + 300);
        }
        // This fails if done never held within 5 s, or if it stopped holding during the 0.3 s
        // settle.
        assertTrue(done.getAsBoolean());
    }

    Activity launch() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup() drives the activity through create, start and resume, so the launcher activity's
        // first decisions run before this returns.
        return Robolectric.buildActivity(intro.class, launcher).setup().get();
    }

    static String next(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // Returns the class name relative to the package, such as .pages.terms, or null when
        // nothing was started.
        return intent == null ? null : intent.getComponent().getShortClassName();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void launchGoesToTermsUntilAccepted() {
        // With the permission already granted there is no prompt, so only the terms flag decides
        // the first page.
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION);
        Activity first = launch();
        idle(1000);
        assertEquals(".pages.terms", next(first));
        // commit writes synchronously, so the next launch reads the accepted flag.
        userInfo.edit().putString("terms_accepted", "yes").commit();
        Activity again = launch();
        idle(1000);
        assertEquals(".pages.home", next(again));
    }

    @Test
    public void permissionDialogAsksFirstThenOffersSettingsOrGoesOn() {
        // Without the permission, launch first shows a question that can't be cancelled.
        Activity activity = launch();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.locationRequestQuestion), shadowOf(dialog).getMessage().toString());
        assertFalse(shadowOf(dialog).isCancelable());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        // The denial is delivered by hand with request code 1, as asserted above; the app still
        // goes on to terms.
        activity.onRequestPermissionsResult(1, new String[]{ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_DENIED});
        idle(1000);
        assertEquals(".pages.terms", next(activity));

        // On the second launch the prompt switches to the second question, and its positive button
        // opens this app's system details page instead of asking again.
        activity = launch();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.locationRequestQuestion2), shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:freewifi.emirates", settings.getDataString());

        // The negative button skips the permission and carries on to terms.
        activity = launch();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle(1000);
        assertEquals(".pages.terms", next(activity));

        // When a rationale should be shown, the first question comes back.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(ACCESS_FINE_LOCATION, true);
        launch();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.locationRequestQuestion), shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void termsShowAndAgreeRegisters() throws Exception {
        // The terms page is built directly, bypassing the launch path; its text comes from the
        // server, so the wait ends once termsLayout is shown.
        terms page = Robolectric.buildActivity(terms.class).setup().get();
        waitFor(() -> page.termsLayout.getVisibility() == View.VISIBLE);
        // The server sends "Terms of service" and the page shows it with a colon added; the body
        // is the server's English text.
        assertEquals("Terms of service:", text(page, R.id.termsTitle));
        assertTrue(text(page, R.id.terms).startsWith("Your balance"));
        assertEquals(View.GONE, page.progressLayout.getVisibility());

        page.agreeButton.performClick();
        // The button is already disabled inside the click handler, before any reply arrives.
        assertFalse(page.agreeButton.isEnabled());
        waitFor(() -> page.isFinishing());
        assertEquals(".pages.home", next(page));
        // join returns the existing id for a MAC that is already registered, so this call adds no
        // user and must match the id the app stored.
        assertEquals(server.join(functions.getMACAddress()), userInfo.getString("user_id", null));
        // 100 is WebServer.START_BALANCE.
        assertEquals("100", userInfo.getString("balance", null));
        assertEquals("yes", userInfo.getString("terms_accepted", null));
    }

    @Test
    public void withTheServerDownTermsOfferRetryAndAgreeCanBeTappedAgain() throws Exception {
        // With the server stopped the request fails, and the page re-enables Agree and shows
        // termsNotLoaded.
        server.stop();
        ActivityController<terms> controller = Robolectric.buildActivity(terms.class).setup();
        terms page = controller.get();
        page.agree(page.agreeButton);
        assertFalse(page.agreeButton.isEnabled());
        waitFor(() -> page.agreeButton.isEnabled());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.termsNotLoaded), shadowOf(dialog).getMessage().toString());
        // A new server on the same port is started before retry is tapped, so the reload succeeds.
        server = WebServer.at(app.getString(R.string.website));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> controller.get().termsLayout.getVisibility() == View.VISIBLE);
    }

    /**
     * Holds the last opened home, so a test can drive it through pause, stop and destroy.
     */
    ActivityController<home> controller;

    home openHome(String id) throws Exception {
        // Seeds the preferences as if the terms were accepted, so home opens directly with this
        // id.
        userInfo.edit().putString("user_id", id).putString("terms_accepted", "yes").commit();
        controller = Robolectric.buildActivity(home.class).setup();
        return controller.get();
    }

    @Test
    public void homeShowsTheBalanceOrSendsAnUnknownUserToTerms() throws Exception {
        home page = openHome(server.join(functions.getMACAddress()));
        waitFor(() -> text(page, R.id.balance).equals("100"));

        // 999 is not registered, since ids count up from 1, so balance.php answers unregistered
        // and home sends the user to terms.
        home stranger = openHome("999");
        waitFor(() -> stranger.isFinishing());
        assertEquals(".pages.terms", next(stranger));
    }

    @Test
    public void connectionStateShowsEveryTwoSeconds() throws Exception {
        home page = openHome(server.join(functions.getMACAddress()));
        // The page's own ConnectivityManager, so its shadow controls what the page sees.
        ConnectivityManager cm = page.cm;
        shadowOf(cm).setActiveNetworkInfo(null);
        // 2000 ms covers one two-second check.
        idle(2000);
        assertEquals(app.getString(R.string.notConnected), text(page, R.id.connectionStatus));
        assertEquals(app.getString(R.string.pleaseConnect), text(page, R.id.pleaseConnect));

        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        idle(2000);
        assertEquals(app.getString(R.string.mobileConnected), text(page, R.id.connectionStatus));

        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // A completed Wi-Fi connection to an SSID named Cafe counts as Wi-Fi but not as the free
        // network, so the prompt to connect stays.
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setSSID("Cafe");
        shadowOf(wifi).setSupplicantState(SupplicantState.COMPLETED);
        shadowOf(app.getSystemService(WifiManager.class)).setConnectionInfo(wifi);
        idle(2000);
        assertEquals(app.getString(R.string.wifiConnected), text(page, R.id.connectionStatus));
        assertEquals(app.getString(R.string.pleaseConnect), text(page, R.id.pleaseConnect));

        // Only the SSID changes; the next check reads it, treats it as the free network and clears
        // the prompt.
        shadowOf(wifi).setSSID("Free WiFi");
        idle(2000);
        assertEquals(app.getString(R.string.freeWifiConnected), text(page, R.id.connectionStatus));
        assertEquals("", text(page, R.id.pleaseConnect));

        // After destroy the checks stop, so the status keeps its last text even though the network
        // is gone.
        controller.pause().stop().destroy();
        shadowOf(cm).setActiveNetworkInfo(null);
        idle(2000);
        assertEquals(app.getString(R.string.freeWifiConnected), text(page, R.id.connectionStatus));
    }

    @Test
    public void boostFollowsAdReadinessAndRaisesTheBalance() throws Exception {
        String id = server.join(functions.getMACAddress());
        home page = openHome(id);
        waitFor(() -> text(page, R.id.balance).equals("100"));
        AdView banner = (AdView) ((ViewGroup) page.findViewById(R.id.banner_container)).getChildAt(0);
        assertTrue(banner.getText().length() > 0);
        // With fills on, both interstitials have loaded while the rewarded video is not marked
        // ready.
        assertTrue(page.adIntersReady1 && page.adIntersReady2 && !page.adMobReady);
        assertTrue(page.boost.isEnabled());
        // The flags are cleared by hand; within a second the boost button follows them and turns
        // disabled.
        page.adIntersReady1 = page.adIntersReady2 = false;
        idle(1000);
        assertFalse(page.boost.isEnabled());

        page.adIntersReady1 = true;
        // One ready interstitial is enough; the stub shows it and dismisses it at once, after
        // which the balance becomes 100 + 50 = 150, on the server as well.
        page.boost.performClick();
        waitFor(() -> text(page, R.id.balance).equals("150"));
        assertEquals(150, (int) server.balance(id));
    }

    @Test
    public void withoutInterstitialsTheRewardedVideoBoosts() throws Exception {
        // Every interstitial load fails, so only the rewarded video can make boost possible; the
        // stub plays it through to the reward.
        InterstitialAd.noFill = true;
        String id = server.join(functions.getMACAddress());
        home page = openHome(id);
        waitFor(() -> text(page, R.id.balance).equals("100"));
        // The extra second gives the rewarded load and the boost check time to run.
        idle(1000);
        assertTrue(page.adMobReady && !page.adIntersReady1 && page.boost.isEnabled());
        page.boost.performClick();
        waitFor(() -> text(page, R.id.balance).equals("150"));
        assertEquals(150, (int) server.balance(id));
    }
}
