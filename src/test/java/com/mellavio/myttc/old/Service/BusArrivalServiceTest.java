/*
 * Runs BusArrivalService under Robolectric against a local HTTP server on loopback port 8080. The
 * server records each request's query and answers with the JSON the current test stored in answer.
 * Each test sets answer, starts the service for trip t2 at stop 1001, pumps the main looper until
 * a notification, a spoken line or a self-stop shows up, and then checks the result. The server,
 * answer and query are static and shared, so the tests assume they run one at a time.
 */
package com.mellavio.myttc.old.Service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.android.volley.ParseError;
import com.android.volley.VolleyError;
import com.mellavio.myttc.old.Activity.MainActivity;
import com.mellavio.transitprediction.Database.Model.MyIntent;
import com.mellavio.transitprediction.Database.Model.Stop;
import com.mellavio.transitprediction.Model.Alarm;
import com.mellavio.transitprediction.Model.Prediction;
import com.sun.net.httpserver.HttpServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

import api.PredictionFetcher;
import helper.AppUtils;

/** BusArrivalService as Android runs it, against a prediction server on prediction_url's port. */
@RunWith(RobolectricTestRunner.class)
public class BusArrivalServiceTest {
    private static final String BRANCH = "12A Main St";
    private static HttpServer server;
    /**
     * volatile because the server's handler thread reads answer and writes query while the test
     * thread does the reverse.
     */
    private static volatile String answer;
    private static volatile String query;
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = app.getSystemService(NotificationManager.class);

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 8080 on loopback is where prediction_url points, per the class comment. If the port
        // is taken, this fails and every test in the class fails with it.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8080), 0);
        server.createContext("/predictions", exchange -> {
            // Only the query is recorded, so a test can check which stop was asked for; every path
            // under /predictions gets the same answer.
            query = exchange.getRequestURI().getQuery();
            byte[] body = answer.getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    /** Route 12 North with trips t1, t2, t3 in the given minutes. */
    private static String predictions(String minutes) {
        // Example: predictions("3,12,25") gives one group in which t1 leaves in 3 minutes, t2 in
        // 12 and t3 in 25. The tests watch t2, so its number drives what they expect.
        return "[{\"route\":\"12\",\"towards\":\"North\",\"fancyTowards\":\"towards Central Station\",\"branch\":\""
                + BRANCH + "\",\"minutes\":[" + minutes + "],\"trips\":[\"t1\",\"t2\",\"t3\"]}]";
    }

    /** Starts the service watching trip t2 of route 12 North at stop 1001. */
    private BusArrivalService start(int remindBefore, boolean voice, int serviceEndTime) {
        Intent intent = new Intent(app, BusArrivalService.class);
        intent.putExtra(MyIntent.alarm, new Alarm("t2", remindBefore, voice, serviceEndTime));
        AppUtils.putStopExtra(intent, new Stop("1001", "12", "North"));
        // startCommand(0, 1) delivers the intent with start id 1, as Android does after
        // startService.
        return Robolectric.buildService(BusArrivalService.class, intent).create().startCommand(0, 1).get();
    }

    /** Runs the main looper, where Volley answers, until done or for 30 seconds at most. */
    private static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // Real time must pass because Volley works on its own threads; idle runs only what they
        // have already posted to the main looper, and the 20 ms sleep gives them room. On timeout
        // the loop just ends, and the asserts that follow fail.
        for (long end = System.currentTimeMillis() + 30000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private static String text(Notification notification, String key) {
        // Throws NullPointerException if the key is absent, which fails the test with no message.
        return notification.extras.getCharSequence(key).toString();
    }

    private static String clock(long now, int minutes) {
        // The 60000L literal makes the product long, so large minute counts cannot overflow int.
        return AppUtils.formatTime(new Date(now + minutes * 60000L));
    }

    @Test
    public void watchesTheTripInAnOngoingNotification() throws Exception {
        answer = predictions("3,12,25");
        BusArrivalService service = start(5, false, 30);
        // With t2 12 minutes away and remindBefore 5, no alarm is due, so only the ongoing
        // notification is expected.
        idleUntil(() -> shadowOf(service).getLastForegroundNotification() != null);

        assertEquals("stop=1001", query);
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        // Id 501 is the ongoing watch notification, and 502 below is the final alarm.
        assertEquals(501, shadowOf(service).getLastForegroundNotificationId());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(BRANCH, text(notification, Notification.EXTRA_TITLE));
        // t2's 12 minutes are expected in brackets among the other trips' minutes.
        assertEquals("Arriving in 3, [ 12 ], 25 min towards Central Station", text(notification, Notification.EXTRA_TEXT));
        assertEquals("Cancel", notification.actions[0].title.toString());
    }

    @Test
    public void countsDownAloudWhenAnnouncedAndOnceAMinute() throws Exception {
        answer = predictions("3,22,25");
        BusArrivalService silent = start(5, true, 30);
        idleUntil(() -> shadowOf(silent).getLastForegroundNotification() != null);
        // With voice on and t2 22 minutes away, the first poll is expected to say nothing.
        assertEquals(List.of(), shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList());

        answer = predictions("3,20,25");
        BusArrivalService service = start(5, true, 30);
        idleUntil(() -> shadowOf(service).getLastForegroundNotification() != null);
        Notification first = shadowOf(service).getLastForegroundNotification();
        // The next poll, 20 seconds on, sees the same minutes.
        idleUntil(() -> shadowOf(service).getLastForegroundNotification() != first);
        // Two polls that both see t2 at 20 minutes yield one line, so each minute value is
        // expected to be spoken only once.
        assertEquals(List.of("20 minutes left"), shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList());
    }

    @Test
    public void raisesTheFinalAlarmThatOpensTheAppAndStopsTheService() throws Exception {
        answer = predictions("3,12,25");
        // remindBefore 15 with t2 12 minutes away is already inside the window, so the first
        // answer is expected to raise alarm 502 and speak it.
        BusArrivalService service = start(15, true, 30);
        idleUntil(() -> shadowOf(notifications).getNotification(502) != null);
        ShadowTextToSpeech speech = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        assertEquals(List.of("Time to go! " + BRANCH + " arrives in 12 minutes"), speech.getSpokenTextList());

        Notification alarm = shadowOf(notifications).getNotification(502);
        assertEquals("Time to go", text(alarm, Notification.EXTRA_TITLE));
        String text = text(alarm, Notification.EXTRA_TEXT);
        long now = System.currentTimeMillis();
        // The text was formatted when the alarm was raised, possibly one second earlier, so both
        // now and now minus 1000 ms are tried. The end is t3's clock at 25 minutes followed by an
        // asterisk.
        assertTrue(text, List.of(now, now - 1000).stream().anyMatch(t -> text.equals(
                BRANCH + " arrives in 12 min, at " + clock(t, 12) + ". " + clock(t, 25) + "*.")));
        // After the final alarm the service is expected to leave the foreground and remove its
        // notification, stop speaking, and release the wake lock.
        assertTrue(shadowOf(service).isForegroundStopped() && shadowOf(service).getNotificationShouldRemoved());
        assertTrue(speech.isStopped());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());

        // Opens MainActivity with the intent saved in the alarm's content PendingIntent, which
        // must carry the extra that stops the service.
        Robolectric.buildActivity(MainActivity.class, shadowOf(alarm.contentIntent).getSavedIntent()).create();
        assertEquals(BusArrivalService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void cancelStopsTheServiceAndRemovesItsNotification() throws Exception {
        answer = predictions("3,12,25");
        start(5, false, 30);
        idleUntil(() -> shadowOf(notifications).getNotification(501) != null);

        // Sends the Cancel action's PendingIntent; the broadcast is handled only once the main
        // looper idles on the next line.
        shadowOf(notifications).getNotification(501).actions[0].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(BusArrivalService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertNull(shadowOf(notifications).getNotification(501));
    }

    @Test
    public void stopsItselfAtTheEndTime() throws Exception {
        answer = predictions("3,12,25");
        // An end time of 0 minutes should make the service stop itself without waiting.
        BusArrivalService service = start(5, false, 0);
        idleUntil(() -> shadowOf(service).isStoppedBySelf());
        assertTrue(shadowOf(service).isStoppedBySelf());

        // Started again for a later alarm, the service keeps only the newer end time.
        BusArrivalService restarted = start(5, false, 1);
        Intent newer = new Intent(app, BusArrivalService.class);
        newer.putExtra(MyIntent.alarm, new Alarm("t2", 5, false, 30));
        AppUtils.putStopExtra(newer, new Stop("1001", "12", "North"));
        // Calls onStartCommand directly with start id 2, as a second startService would.
        restarted.onStartCommand(newer, 0, 2);
        // 62 seconds runs past the first start's 1-minute end with two seconds to spare; this
        // makes the test take over a minute.
        Thread.sleep(62000);
        assertFalse(shadowOf(restarted).isStoppedBySelf());
    }

    @Test
    public void fetcherHandsOnPredictionsAndErrors() throws Exception {
        List<List<Prediction>> answers = new ArrayList<>();
        List<VolleyError> errors = new ArrayList<>();
        PredictionFetcher fetcher = new PredictionFetcher(app);
        Stop stop = new Stop("1001", "12", "North");

        // The answer has no minutes or trips keys, so the fetcher must give null lists.
        answer = "[{\"route\":\"12\",\"towards\":\"North\",\"branch\":\"" + BRANCH + "\"}]";
        // forceRefresh true keeps Volley's cache out, so the second fetch below gets the new
        // answer.
        fetcher.fetchPredictions(stop, true, answers::add, errors::add);
        idleUntil(() -> !answers.isEmpty());
        Prediction prediction = answers.get(0).get(0);
        assertEquals(BRANCH, prediction.getBranch());
        assertNull(prediction.getMinutes());
        assertNull(prediction.getTrips());

        // A body that is not a JSON array must reach the error listener as a ParseError, not the
        // success listener.
        answer = "not json";
        fetcher.fetchPredictions(stop, true, answers::add, errors::add);
        idleUntil(() -> !errors.isEmpty());
        assertTrue(errors.get(0) instanceof ParseError);
    }

    @Test
    public void skipsThePollWithoutNetwork() throws Exception {
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        answer = predictions("3,12,25");
        // Reset because query is static and still holds the value from earlier tests.
        query = null;
        BusArrivalService service = start(5, false, 30);
        // With no event to wait for, a fixed second gives any request that was made time to
        // arrive.
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(query);
        assertNull(shadowOf(service).getLastForegroundNotification());
    }
}
