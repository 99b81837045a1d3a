/*
 * Robolectric tests of the home screen and the price list screen IsiPulsaActivity_en, driving
 * their real layouts and dialogs. Each test starts with background tasks held by a no-op executor.
 * openAgainst writes the server URL and member into the default preferences, then swaps in a
 * synchronous executor before building the activity, so its tasks run inside setup and their
 * results land when the main looper idles. A ProductServer on a free loopback port serves the
 * product table, and the lock tests answer the password dialogs by their buttons.
 */
package com.quasarix.otoreport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.otoreport.pay2payapp.R;
import com.quasarix.otoreport.library.GlobalVariables;
import com.sun.net.httpserver.HttpServer;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.ProductServer;

@RunWith(RobolectricTestRunner.class)
public class IsiPulsaActivity_enTest {

    /**
     * prefs is the default store that setting and SessionManager read, so what a test writes here
     * steers the activity.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    /**
     * Set only by tests that keep a server running, so stopServer has something to stop.
     */
    private HttpServer server;

    @Before
    public void holdNetworkTasks() {
        // The network check and the product request wait, unless a test lets them run.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    /** Opens the screen against the stand-in serving stubs/products.txt, or stopped, and runs its tasks. */
    private IsiPulsaActivity_en openPriceList(String memberId, boolean serverUp) throws IOException {
        // Port 0 lets the system pick a free port, which the next line reads back.
        HttpServer started = ProductServer.start(0, "stubs/products.txt");
        int port = started.getAddress().getPort();
        if (serverUp) {
            server = started;
        } else {
            // Stopped right away, the port has no listener, so the activity's request fails to
            // connect.
            started.stop(0);
        }
        return openAgainst(port, memberId);
    }

    /** Opens the screen against the server on this port, as the member, and runs its tasks. */
    private IsiPulsaActivity_en openAgainst(int port, String memberId) {
        // commit writes synchronously, so the values are in place before setup creates the
        // activity.
        prefs.edit().putString("serverUrl", "http://localhost:" + port + "/")
                .putString("idmem", memberId).putString("kunci", "key").commit();
        // Each task now runs on the calling thread as it is submitted; its result is posted to the
        // main looper, which idle then drains.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        IsiPulsaActivity_en activity = Robolectric.buildActivity(IsiPulsaActivity_en.class).setup().get();
        idle();
        return activity;
    }

    /** Presses a dialog's button; the dialog hands the press to its listener through the main looper. */
    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<String> row(ListView list, int position) {
        // No recycled view is passed, so each call inflates a fresh row bound to that position's
        // data.
        View row = list.getAdapter().getView(position, null, list);
        List<String> texts = new ArrayList<>();
        // Same ids in the same order as ProductAdapter binds them, so a row reads code,
        // description, price, status.
        for (int id : new int[]{R.id.kodeproduk, R.id.keterangan, R.id.harga, R.id.status}) {
            texts.add(((TextView) row.findViewById(id)).getText().toString());
        }
        return texts;
    }

    private static void assertNoLoadingDialog() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // getShownDialogs also keeps dismissed dialogs, so only a ProgressDialog that is still
            // showing fails.
            assertFalse(dialog instanceof ProgressDialog && dialog.isShowing());
        }
    }

    private static void assertStarted(Class<?> expected, Intent intent) {
        assertEquals(expected.getName(), intent.getComponent().getClassName());
    }

    @Test
    public void launcherIsMainAndItsButtonOpensThePriceList() {
        // The launch intent is resolved from the manifest, so this checks that MainActivity is the
        // launcher entry.
        assertStarted(MainActivity.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.pricelist).performClick();
        assertStarted(IsiPulsaActivity_en.class, shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void priceListShowsEveryProductAndEachOperatorOnce() throws IOException {
        IsiPulsaActivity_en activity = openPriceList("M01", true);
        ListView list = activity.findViewById(R.id.list);
        assertEquals(4, list.getAdapter().getCount());
        assertEquals(Arrays.asList("S5", "Simpati 5.000", "5500", "Open"), row(list, 0));
        assertEquals(Arrays.asList("S10", "Simpati 10.000", "10500", "Close"), row(list, 1));
        Spinner spinner = activity.findViewById(R.id.operator);
        List<String> operators = new ArrayList<>();
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
            operators.add(spinner.getAdapter().getItem(i).toString());
        }
        // Show all comes first, then each operator once: three operators for four products.
        assertEquals(Arrays.asList("Show all", "Telkomsel", "Indosat", "XL Axiata"), operators);
    }

    @Test
    public void pickingAnOperatorShowsOnlyItsProductsAndShowAllShowsAllAgain() throws IOException {
        IsiPulsaActivity_en activity = openPriceList("M01", true);
        Spinner spinner = activity.findViewById(R.id.operator);
        ListView list = activity.findViewById(R.id.list);
        // Position 2 is Indosat, position 0 being Show all.
        spinner.setSelection(2);
        // Idling lets the spinner lay out and report the new selection before the list is counted.
        idle();
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(Arrays.asList("I5", "Indosat 5.000", "5600", "Open"), row(list, 0));
        spinner.setSelection(0);
        idle();
        assertEquals(4, list.getAdapter().getCount());
    }

    // A refused request (no member id), then a server that is down
    @Test
    public void failedRequestOrServerDownShowsErrorWhoseButtonGoesToMain() throws IOException {
        for (boolean serverUp : new boolean[]{true, false}) {
            // With the server up, an empty member id gets a 400 answer; with it down, the
            // connection fails. Both passes expect the same nointernet error.
            IsiPulsaActivity_en activity = openPriceList(serverUp ? "" : "M01", serverUp);
            // Each pass opens a new activity, so the latest alert is this pass's error.
            AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(activity.getString(R.string.nointernet), shadowOf(error).getMessage().toString());
            assertNoLoadingDialog();
            click(error, DialogInterface.BUTTON_POSITIVE);
            assertStarted(MainActivity.class, shadowOf(activity).getNextStartedActivity());
        }
    }

    @Test
    public void answerWithoutStatusClosesTheLoadingDialog() throws IOException {
        // A bare server on a free loopback port that answers {} on every path: valid JSON, but
        // with none of the keys ProductServer sends.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // The declared length of 2 must match the two bytes written, or the exchange doesn't
            // complete.
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write("{}".getBytes());
            exchange.close();
        });
        // Held in the server field, so stopServer shuts it after the test.
        server.start();
        openAgainst(server.getAddress().getPort(), "M01");
        assertNoLoadingDialog();
    }

    @Test
    public void homeIconGoesToMain() {
        // No server is set up and tasks stay held, so only the toolbar is exercised here.
        IsiPulsaActivity_en activity = Robolectric.buildActivity(IsiPulsaActivity_en.class).setup().get();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            // The home icon is the toolbar's ImageButton child; clicking each such child reaches
            // it without knowing its index.
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        assertStarted(MainActivity.class, shadowOf(activity).getNextStartedActivity());
    }

    private ActivityController<IsiPulsaActivity_en> lockedScreen() {
        // Turns the app lock on with password 1234, so the activity prompts as it starts.
        prefs.edit().putBoolean("gunakanapplock", true).putString("setpassword", "1234").commit();
        return Robolectric.buildActivity(IsiPulsaActivity_en.class).setup();
    }

    /** Types the password into the latest prompt, presses its enter button and returns the latest dialog. */
    private static AlertDialog enterPassword(String password) {
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) prompt.findViewById(R.id.password)).setText(password);
        // On the prompt, the negative button enters the password and the positive one cancels.
        click(prompt, DialogInterface.BUTTON_NEGATIVE);
        // After a wrong password this is a new error dialog; after the right one, the prompt
        // itself is still the latest.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void assertExited(IsiPulsaActivity_en activity) {
        assertTrue(activity.isFinishing());
        assertFalse(((GlobalVariables) activity.getApplication()).isLockChecked());
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertStarted(MainActivity.class, intent);
        assertTrue(intent.getBooleanExtra("keluar", false));
        // create alone is enough, since MainActivity finishes within onCreate when keluar is set.
        assertTrue(Robolectric.buildActivity(MainActivity.class, intent).create().get().isFinishing());
    }

    @Test
    public void lockPromptsOncePerRunAndTheRightPasswordClosesIt() {
        ActivityController<IsiPulsaActivity_en> controller = lockedScreen();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        // Pausing and resuming must not raise a second prompt; assertSame below proves the latest
        // dialog is still the first.
        controller.pause().resume();
        assertSame(prompt, enterPassword("1234"));
        assertFalse(prompt.isShowing());
        assertFalse(controller.get().isFinishing());
    }

    @Test
    public void wrongPasswordOffersRetryAndCancelOnThePromptExits() {
        IsiPulsaActivity_en activity = lockedScreen().get();
        // 0000 differs from the stored 1234, so an error dialog replaces the prompt.
        AlertDialog error = enterPassword("0000");
        assertEquals(activity.getString(R.string.passwordsalah), shadowOf(error).getMessage().toString());
        // On the error dialog, negative retries and positive cancels.
        click(error, DialogInterface.BUTTON_NEGATIVE);
        AlertDialog retry = ShadowAlertDialog.getLatestAlertDialog();
        // Retry raises a new password prompt rather than showing the error again.
        assertNotSame(error, retry);
        assertTrue(retry.findViewById(R.id.password).isShown());
        click(retry, DialogInterface.BUTTON_POSITIVE);
        assertExited(activity);
    }

    @Test
    public void cancelAfterWrongPasswordExits() {
        IsiPulsaActivity_en activity = lockedScreen().get();
        click(enterPassword("0000"), DialogInterface.BUTTON_POSITIVE);
        assertExited(activity);
    }

    @Test
    public void touchOnTheLayoutHidesTheKeyboard() {
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        IsiPulsaActivity_en activity = Robolectric.buildActivity(IsiPulsaActivity_en.class).setup().get();
        View layout = activity.findViewById(R.id.layoutPriceList);
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Robolectric's activity reports only the focus a test gives it: the window's own, then none.
        for (View focus : new View[]{activity.getWindow().getDecorView().findFocus(), null}) {
            // The keyboard is shown again on each pass, so each focus case must hide it by itself.
            imm.showSoftInput(layout, 0);
            shadowOf(activity).setCurrentFocus(focus);
            // A point outside every child, so the layout itself takes the touch.
            layout.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, -1, -1, 0));
            // Hidden in both cases, so a touch on the layout hides the keyboard whether or not a
            // view holds focus.
            assertFalse(shadowOf(imm).isSoftInputVisible());
        }
    }
}
