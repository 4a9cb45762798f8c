/*
 * Drives MainActivity with device messages in two ways: most tests call processDeviceResponse
 * directly with strings built here, while broadcastUntilConnected sends real UDP datagrams to the
 * port the app listens on. Timing is tested by advancing the main looper's clock, which the
 * instrumented app uses as its own. Each test gets a fresh activity with Wi-Fi active, and the
 * activity is destroyed afterwards.
 */
package ro.jaldevan.zyractrlfm;

import android.os.Looper;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static ro.jaldevan.zyractrlfm.MainActivityTest.text;

/** The device's messages in-process: datagrams as UDPSocket hands them on, or sent to 127.0.0.1:54321. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "ro.jaldevan.zyractrlfm") // the app's clock is the looper's
public class DeviceTest
{
    /**
     * The eight sensor names in message order; DeviceEndToEndTest reuses them to find the labels
     * and the keys of its readings file.
     */
    static final String[] SENSORS = {"TFK", "TPF", "TPK", "TPL", "TNF", "TNL", "TFF", "TFL"};
    static final String BROADCAST = "dev=fmisiheat&cmd=broadcast&ip=127.0.0.1&v=2.3";
    /**
     * JUnit makes a new instance for every test, so each test starts from its own freshly set-up
     * activity.
     */
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    MainActivity activity = controller.get();

    @Before
    public void onWifi()
    {
        MainActivityTest.setWifi(activity, true);
    }

    @After
    public void close()
    {
        // Pausing comes before destroying, as in the real lifecycle; the pause is also where the
        // app disconnects, as pauseDisconnectsAndResumeListensAgain shows.
        controller.pause().destroy();
    }

    /** Limits 40 to 80 for every sensor. */
    static String config()
    {
        StringBuilder config = new StringBuilder("dev=fmisiheat&cmd=reportConfig");
        for (String sensor : SENSORS)
            config.append('&').append(sensor).append("Min=40&").append(sensor).append("Max=80");
        return config.toString();
    }

    /** TFK at 90, out of its limits, the others at 50. */
    static String state(int wet)
    {
        StringBuilder state = new StringBuilder("dev=fmisiheat&cmd=reportState");
        for (String sensor : SENSORS)
            state.append('&').append(sensor).append(sensor.equals("TFK") ? "=90" : "=50");
        return state.append("&WET=").append(wet).toString();
    }

    int color(int id)
    {
        return ((TextView) activity.findViewById(id)).getCurrentTextColor();
    }

    @Test
    public void otherDevicesAndReadingsBeforeTheLimitsAreIgnored()
    {
        activity.processDeviceResponse("dev=otherheat&cmd=broadcast&ip=127.0.0.2&v=9");
        assertEquals("disconnected", text(activity, R.id.lblStatus));
        assertEquals("", text(activity, R.id.lblIp));

        activity.processDeviceResponse(BROADCAST);
        assertEquals("connected", text(activity, R.id.lblStatus));
        // Readings that come before any reportConfig must leave the sensor labels empty.
        activity.processDeviceResponse(state(0));
        assertEquals("", text(activity, R.id.lblTFK));
    }

    @Test
    public void floodShowsYesAndAlertsThenNo()
    {
        activity.processDeviceResponse(BROADCAST);
        activity.processDeviceResponse(config());
        activity.processDeviceResponse(state(1));
        assertEquals("yes", text(activity, R.id.lblWET));
        assertEquals(activity.getColor(R.color.colorTemperatureError), color(R.id.lblWET));
        assertEquals(activity.getString(R.string.floodAlert), ShadowToast.getTextOfLatestToast());

        activity.processDeviceResponse(state(0));
        assertEquals("no", text(activity, R.id.lblWET));
        assertEquals(activity.getColor(R.color.colorTemperatureOk), color(R.id.lblWET));
    }

    @Test
    public void silentDeviceIsLostAndClearedThenFoundAgain()
    {
        activity.processDeviceResponse(BROADCAST);
        activity.processDeviceResponse(config());
        activity.processDeviceResponse(state(1));
        // idleFor advances the looper clock by 14 s and runs whatever falls due, with no real
        // waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(14));
        assertEquals("connected", text(activity, R.id.lblStatus));
        // the check runs every 15 s: by 30 s of silence it has seen more than 15 s
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
        assertEquals("disconnected", text(activity, R.id.lblStatus));
        // Joining the three texts checks in one assert that all of them are empty.
        assertEquals("", text(activity, R.id.lblIp) + text(activity, R.id.lblVersion) + text(activity, R.id.lblTFK));
        assertEquals("no", text(activity, R.id.lblWET));

        activity.processDeviceResponse(BROADCAST);
        activity.processDeviceResponse(config());
        activity.processDeviceResponse(state(1));
        assertEquals("the flood goes on after the device is back", "yes", text(activity, R.id.lblWET));
    }

    /** Sends the broadcast to the app's UDP port until the main looper shows the device connected (5 s at most). */
    void broadcastUntilConnected() throws Exception
    {
        try (DatagramSocket socket = new DatagramSocket())
        {
            byte[] data = BROADCAST.getBytes();
            // Up to 50 rounds of 100 ms that stop as soon as the label reads connected, so a
            // datagram sent before the app is listening is simply sent again.
            for (int i = 0; i < 50 && !text(activity, R.id.lblStatus).equals("connected"); i++)
            {
                socket.send(new DatagramPacket(data, data.length, InetAddress.getLoopbackAddress(), 54321));
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
        assertEquals("connected", text(activity, R.id.lblStatus));
    }

    @Test
    public void pauseDisconnectsAndResumeListensAgain() throws Exception
    {
        broadcastUntilConnected();
        // Right after pause the status must read disconnected, and after resume the same
        // broadcasts must connect again, which shows the UDP listener is started anew.
        controller.pause();
        assertEquals("disconnected", text(activity, R.id.lblStatus));
        controller.resume();
        broadcastUntilConnected();
    }
}
