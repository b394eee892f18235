/*
 * Tests the Bluetooth command screen reached from live tracking. Each test pairs one tracker on an
 * enabled adapter and keeps the shadow socket the screen will connect to. sendCommand picks a
 * command in tracking's dialog, taps the paired tracker, and waits until the full frame reaches
 * the socket's output sink. The test then feeds the tracker's reply into the socket's input.
 * Replies decide whether the screen finishes with RESULT_OK and remembers the tracker, or shows a
 * failure and stays open.
 */
package com.jallalin.gps.gps;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.jallalin.gps.R;
import com.jallalin.gps.gps.activities.BluetoothActivity;
import com.jallalin.gps.gps.activities.TrackActivity;

import java.io.InputStream;
import java.util.Set;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class BluetoothTest extends AssetsTest {
    /**
     * The shadow's output sink holds what the screen writes, and its input feeder supplies the
     * tracker's replies.
     */
    private BluetoothSocket socket;

    @Before
    public void pairTheTracker() throws Exception {
        // Granted permissions and an enabled adapter with one bonded device let the screen list
        // the tracker without any prompt.
        shadowOf((android.app.Application) app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        // This address is the one the success test later expects to be stored for asset 101.
        BluetoothDevice tracker = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(tracker).setName("Tracker BT");
        shadowOf(adapter).setBondedDevices(Set.of(tracker));
        // The device's end of the serial link the screen opens.
        socket = tracker.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
    }

    /** Opens the command screen from tracking and picks the paired tracker; returns the frame it sends. */
    private BluetoothActivity sendCommand(TrackActivity track, int choice, byte[] frame) throws Exception {
        // Opens the command chooser. choice is the index of a row in its list.
        track.findViewById(R.id.track_command).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // performItemClick on the row view at that index fires the list's click listener as a tap
        // would.
        dialog.getListView().performItemClick(dialog.getListView().getChildAt(choice), choice, choice);
        BluetoothActivity bluetooth = next(track, BluetoothActivity.class);
        // Tapping the first paired device starts the connection and the send.
        tapItem(bluetooth.findViewById(R.id.pairList), 0);
        InputStream sent = shadowOf(socket).getOutputStreamSink();
        // Waits until the whole frame is buffered, so the single read fills the array completely.
        waitFor(() -> available(sent) >= frame.length);
        sent.read(frame);
        return bluetooth;
    }

    /**
     * available can throw an IOException. It is treated as 0 so waitFor simply keeps polling.
     */
    private static int available(InputStream in) {
        try {
            return in.available();
        } catch (Exception e) {
            return 0;
        }
    }

    @Test
    public void acknowledgedCommandReturnsOk() throws Exception {
        TrackActivity track = track(101);
        // Sized to the frame compared below, so sendCommand waits for exactly that many bytes.
        byte[] frame = new byte[16];
        BluetoothActivity bluetooth = sendCommand(track, 1, frame);
        assertArrayEquals(new byte[] {0x46, 0x4D, 0x42, 0x58, (byte) 0xaa, (byte) 0xaa, (byte) 0xaa, (byte) 0xaa, 0x00, 0x2e, 0x00, 0x02,
                0x00, 0x01, 0x0e, (byte) 0xa8}, frame);
        // The reply fed back as the tracker's answer. After it the screen finishes with RESULT_OK.
        shadowOf(socket).getInputStreamFeeder().write(new byte[] {0x46, 0x4D, 0x42, 0x58, (byte) 0xaa, (byte) 0xaa, (byte) 0xaa,
                (byte) 0xaa, 0x00, 0x2f, 0x00, 0x00, (byte) 0xd6, (byte) 0xb1});
        waitFor(bluetooth::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(bluetooth).getResultCode());
        // The tracker is remembered for this asset.
        assertEquals("00:11:22:33:44:55", settings().getString("mac_address101", null));
        // Hands the command screen's result back to tracking as the system would, and tracking
        // then shows the toast.
        shadowOf(track).receiveResult(shadowOf(track).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        assertEquals("Command acknowledged", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anotherReplyIsNoAcknowledgement() throws Exception {
        byte[] frame = new byte[16];
        BluetoothActivity bluetooth = sendCommand(track(101), 0, frame);
        // Command 0's frame has 0x00 at index 13, where command 1's frame has 0x01.
        assertEquals(0x00, frame[13]);
        // Only the start of the acknowledgement.
        shadowOf(socket).getInputStreamFeeder().write(new byte[] {0x46, 0x4D, 0x42, 0x58, (byte) 0xaa});
        // A partial reply counts as a failure: the message appears, the screen stays open and its
        // result stays RESULT_CANCELED.
        waitFor(() -> findText(bluetooth.getWindow().getDecorView(), "Command sending failed"));
        assertFalse(bluetooth.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(bluetooth).getResultCode());
        // Picking the device again (a second later, not as a double tap) first closes the link
        // the failed command left open.
        settle();
        tapItem(bluetooth.findViewById(R.id.pairList), 0);
        assertFalse(socket.isConnected());
    }

    @Test
    public void screenWithoutAnAssetClosesCleanly() {
        // Built with no asset_id extra, so the screen finishes during setup.
        BluetoothActivity bluetooth = open(Robolectric.buildActivity(BluetoothActivity.class)).get();
        assertTrue(bluetooth.isFinishing());
    }

    /**
     * Depth-first search of the view tree for a TextView whose text is exactly the given string.
     * The loop condition ends at once for views that are not groups.
     */
    private static boolean findText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (findText(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }
}
