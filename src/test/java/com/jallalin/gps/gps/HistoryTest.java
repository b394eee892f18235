/*
 * Plays back an asset's location history on the history screen. It checks the playback controls,
 * the trip statistics and halt markers, a fetch made while playback runs, a custom time range, and
 * recreation of the screen. Each test opens HistoryActivity for asset 101 through the inherited
 * open helper, then taps views and drains the main looper so that work posted by the clicks runs.
 * Playback advances on its own timer, so the tests use the speed buttons to shorten each step and
 * poll until the completion toast and the Play label both show the route has ended.
 */
package com.jallalin.gps.gps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.maps.model.Marker;
import com.jallalin.gps.R;
import com.jallalin.gps.gps.activities.HistoryActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import app.core.JallalinApi;

public class HistoryTest extends AssetsTest {
    /**
     * Set by openHistory and replaced after each recreate, because the old instance no longer
     * holds the live views.
     */
    private HistoryActivity history;

    private ActivityController<HistoryActivity> openHistory() {
        // asset_id selects the asset whose history is loaded. 101 matches the history request
        // checked in the fetch test.
        ActivityController<HistoryActivity> controller = open(Robolectric.buildActivity(HistoryActivity.class,
                new Intent(app, HistoryActivity.class).putExtra("asset_id", 101)));
        history = controller.get();
        return controller;
    }

    private String text(int id) {
        return ((TextView) history.findViewById(id)).getText().toString();
    }

    private void tap(int id) {
        history.findViewById(id).performClick();
        // Idling the main looper runs what the click posted, so the state read next already
        // reflects the tap.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void fetchAndPlayToTheEnd() throws InterruptedException {
        // The toast is reset first, so a completion toast from an earlier playback cannot satisfy
        // the wait.
        ShadowToast.reset();
        tap(R.id.fetchButton);
        playedToTheEnd();
    }

    /** The last point is shown and playback has stopped. */
    private void playedToTheEnd() throws InterruptedException {
        // Requires both signals, because a paused playback also shows Play but has no completion
        // toast.
        waitFor(() -> "History Tracking Completed".equals(ShadowToast.getTextOfLatestToast()) && text(R.id.playPauseText).equals("Play"));
    }

    @Test
    public void routePlaysWithNumberedHaltsAndMatchingStats() throws Exception {
        openHistory();
        long now = System.currentTimeMillis() / 1000;
        // Reads the same last-hour history that the screen fetches, straight through the API.
        JSONArray points = JallalinApi.getLocationHistory(app, 101, now - 3600, now).getJSONArray("data");
        // The expected total is the last point's dis minus the first's, divided by 1000 and
        // rounded to 3 places. For example, 1000 and 13500 give 12.5.
        double total = JallalinApi.roundDouble((points.getJSONObject(points.length() - 1).getDouble("dis")
                - points.getJSONObject(0).getDouble("dis")) / 1000, 3);
        // Four taps on faster: 64 ms a step.
        for (int i = 0; i < 4; i++) {
            tap(R.id.zoomOutText);
        }
        fetchAndPlayToTheEnd();
        assertEquals("AVG 48 Km/h", text(R.id.avgSpeedText));
        assertEquals("MAX 61 Km/h", text(R.id.maxSpeedText));
        assertEquals("TOTAL " + total + " Km", text(R.id.totalText));
        List<String> titles = new ArrayList<>();
        for (Marker marker : mapIn(history.findViewById(R.id.gMapView)).getMarkers()) {
            titles.add(marker.getTitle());
        }
        // Halts are numbered per kind, so two stops and one idle become STOP-1, STOP-2 and IDLE-1
        // between Start and End.
        assertTrue(titles.toString(), titles.containsAll(List.of("Start", "STOP-1", "IDLE-1", "STOP-2", "End")));

        // Seek to the middle: the route is drawn up to point 5 of the 11 left after the halts.
        SeekBar seek = history.findViewById(R.id.seekBar);
        seek.setProgress(5000);
        // setProgress on its own reports the change as not coming from the user, so the listener
        // is called again with fromUser true, as a drag would do.
        shadowOf(seek).getOnSeekBarChangeListener().onProgressChanged(seek, 5000, true);
        assertEquals(5, mapIn(history.findViewById(R.id.gMapView)).getPolylines().get(0).getPoints().size());

        // Two taps on slower (256 ms a step), then play on from there, pause, and go on again to the end.
        tap(R.id.zoomInText);
        tap(R.id.zoomInText);
        ShadowToast.reset();
        tap(R.id.playPauseText);
        // Waits until playback has moved past the seek point before pausing.
        waitFor(() -> seek.getProgress() > 5000);
        tap(R.id.playPauseText);
        assertEquals("Play", text(R.id.playPauseText));
        // The two sleeps span several 256 ms steps. Equal progress before and after the second
        // sleep shows the pause holds.
        Thread.sleep(400);
        shadowOf(Looper.getMainLooper()).idle();
        int paused = seek.getProgress();
        Thread.sleep(800);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(paused, seek.getProgress());
        tap(R.id.playPauseText);
        playedToTheEnd();

        // Reset and fetch again: the stats are the same.
        tap(R.id.resetText);
        tap(R.id.zoomOutText);
        tap(R.id.zoomOutText);
        assertEquals(View.GONE, history.findViewById(R.id.statsPanel).getVisibility());
        fetchAndPlayToTheEnd();
        assertEquals("AVG 48 Km/h", text(R.id.avgSpeedText));
        assertEquals("MAX 61 Km/h", text(R.id.maxSpeedText));
        assertEquals("TOTAL " + total + " Km", text(R.id.totalText));
    }

    @Test
    public void fetchWaitsForTheRunningPlaybackAndThenLoadsThePickedRange() throws Exception {
        openHistory();
        // Two taps on faster shorten the steps, so playback is still running when fetch is tapped
        // a second time.
        tap(R.id.zoomOutText);
        tap(R.id.zoomOutText);
        SeekBar seek = history.findViewById(R.id.seekBar);
        ShadowToast.reset();
        tap(R.id.fetchButton);
        waitFor(() -> seek.getProgress() > 0);
        // Fetch while it plays: it plays on to the end.
        tap(R.id.fetchButton);
        playedToTheEnd();
        // Another range is fetched and played, not the last one again.
        int served = server.requests.size();
        tap(R.id.last6HoursButton);
        fetchAndPlayToTheEnd();
        // The new range must have caused a fresh history request for asset 101.
        assertTrue(server.requests.subList(served, server.requests.size()).contains("GET /json/asset/101/history/"));
    }

    @Test
    public void routeMapPlaybackGoesOnPastTheHaltsAfterTurning() throws Exception {
        ActivityController<HistoryActivity> controller = openHistory();
        ((CompoundButton) history.findViewById(R.id.routeMapSwitch)).setChecked(true);
        tap(R.id.zoomOutText);
        tap(R.id.zoomOutText);
        tap(R.id.fetchButton);
        // The whole route is shown paused; play, and turn before the first halt.
        waitFor(() -> history.findViewById(R.id.statsPanel).getVisibility() == View.VISIBLE);
        tap(R.id.playPauseText);
        waitFor(() -> ((SeekBar) history.findViewById(R.id.seekBar)).getProgress() > 0);
        ShadowToast.reset();
        // recreate destroys and rebuilds the activity as a rotation would. Playback must carry on
        // in the new instance and reach the end.
        controller.recreate();
        history = controller.get();
        playedToTheEnd();
        // The playback of the screen before turning has ended with it.
        waitFor(() -> backgroundIdle());
    }

    @Test
    public void customRangeIsShownOncePicked() {
        openHistory();
        // The range runs from three days ago to two days ago, both at 09:00, so the label can be
        // compared exactly.
        Calendar start = Calendar.getInstance();
        start.add(Calendar.DATE, -3);
        Calendar end = Calendar.getInstance();
        end.add(Calendar.DATE, -2);
        tap(R.id.customRangeButton);
        for (Calendar day : new Calendar[] {start, end}) {
            // Each pass answers the date picker and then the time picker that the button opens,
            // first for the start and then for the end.
            pickDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
            pickTime(9, 0);
            // The Calendar is moved to the picked hour and minute, so its formatted value matches
            // what the label shows.
            day.set(Calendar.HOUR_OF_DAY, 9);
            day.set(Calendar.MINUTE, 0);
        }
        String label = text(R.id.rangeLabel);
        assertTrue(label, label.startsWith("From " + JallalinApi.formatDateTime(start.getTimeInMillis())));
        assertTrue(label, label.contains(" to " + JallalinApi.formatDateTime(end.getTimeInMillis())));
    }

    @Test
    public void turningBeforeAnyFetchKeepsTheScreen() {
        ActivityController<HistoryActivity> controller = openHistory();
        controller.recreate();
        history = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        // Recreating before any fetch must still show the placeholder.
        assertEquals(View.VISIBLE, history.findViewById(R.id.placeholderView).getVisibility());
    }
}
