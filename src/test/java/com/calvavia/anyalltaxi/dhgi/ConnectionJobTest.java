/*
 * Checks how the app copes with a call center it cannot reach, and how Packet lays out a frame.
 * The failure test points the shared service at a loopback port where nothing is listening, then
 * starts the main screen and waits for the connection-failure dialog.
 */
package com.calvavia.anyalltaxi.dhgi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import android.os.Message;
import android.os.Messenger;
import android.support.v4.app.DialogFragment;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.jboss.netty.buffer.ChannelBuffer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The call-center connection; a center that cannot be reached shows DialogConnectionFailure. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionJobTest extends AppTestBase {

	@Test
	public void unreachableCenterShowsTheFailureDialogWhoseOkEndsTheScreen() throws Exception {
		int port;
		// Binding to port 0 makes the system pick a free loopback port. The socket closes when the
		// block ends, so nothing is listening on that port and any connection to it is refused.
		try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			port = free.getLocalPort();
		}
		// As ActivityMain moves to another center: disconnect, then the new host.
		Messenger messenger = new Messenger(service.onBind(null));
		// The disconnect goes first so that the current channel is dropped before the new address
		// is set. The port travels as arg1 and the host as the message's object.
		messenger.send(Message.obtain(null, MessengerService.MSG_C_DISCONNECT));
		messenger.send(Message.obtain(null, MessengerService.MSG_C_CHANGE_HOST, port, 0, "127.0.0.1"));
		// The main screen is built only once the channel is down, so its connection attempt goes
		// to the new, dead port.
		waitFor("the disconnect", () -> !service.client.isChannelConnected());

		agreeAndSavePhone("01055550012");
		setDeviceLocation(LATITUDE, LONGITUDE);
		ActivityMain activity = Robolectric.buildActivity(ActivityMain.class).setup().get();
		waitFor("the failure dialog", () -> activity.getSupportFragmentManager().findFragmentByTag("connection_failure") != null);
		DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("connection_failure");
		dialog.getView().findViewById(R.id.bt_connection_failure_ok).performClick();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void packetFramesTheCodeAndEachFieldInKsc5601() throws Exception {
		ChannelBuffer frame = Packet.generate(23, new String[] { "010", "", "역" });
		byte[] bytes = new byte[frame.readableBytes()];
		frame.readBytes(bytes);
		// The expected frame starts with 0x02 and ends with 0x03, with 0x1C before the code 23 and
		// after each field. The empty middle field leaves two separators side by side, and the
		// last field takes two bytes.
		assertArrayEquals(new byte[] { 0x02, '2', '3', 0x1C, '0', '1', '0', 0x1C, 0x1C, (byte) 0xBF, (byte) 0xAA, 0x1C, 0x03 }, bytes);
	}
}
