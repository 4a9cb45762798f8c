/*
 * Runs MainActivity under Robolectric against a real device process started through
 * stubs/run-device.sh and checks the whole path. The broadcast connects the app, the limits and
 * readings reach their labels and colors, and the shutdown menu item makes the process exit.
 * stubs/readings.properties supplies both what the device sends and what the test expects, so no
 * expected value is written here. The process output goes to a temp file that the asserts search
 * and that is printed at the end.
 */
package ro.jaldevan.zyractrlfm;

import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileReader;
import java.io.Reader;
import java.nio.file.Files;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ro.jaldevan.zyractrlfm.MainActivityTest.text;

/** Broadcast, limits, readings and shutdown against the fmisiheat stand-in, run by stubs/run-device.sh (root: a network namespace). */
@RunWith(RobolectricTestRunner.class)
public class DeviceEndToEndTest
{
    @Test
    public void appWatchesTheDeviceAndShutsItDown() throws Exception
    {
        Properties readings = new Properties();
        try (Reader reader = new FileReader("stubs/readings.properties"))
        {
            readings.load(reader);
        }
        File output = File.createTempFile("device", ".out");
        output.deleteOnExit();
        // Stderr is merged into the same temp file, so the asserts and the final printout see
        // everything the process wrote, in order.
        Process device = new ProcessBuilder("bash", "stubs/run-device.sh").redirectErrorStream(true).redirectOutput(output).start();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        try
        {
            MainActivity activity = controller.get();
            MainActivityTest.setWifi(activity, true);
            // Polls up to 600 times 100 ms, that is 60 s, until both the version and the last
            // sensor label are filled; running out does not fail the test by itself, the asserts
            // below report what did not arrive.
            for (int i = 0; i < 600 && (text(activity, R.id.lblVersion).isEmpty() || text(activity, R.id.lblTFL).isEmpty()); i++)
            {
                Thread.sleep(100);
                // Datagrams arrive on other threads during the real sleep; idling the main looper
                // runs the UI work they posted before the labels are read.
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertEquals("connected", text(activity, R.id.lblStatus));
            assertTrue(new String(Files.readAllBytes(output.toPath())).contains("device address: " + text(activity, R.id.lblIp) + "\n"));
            assertEquals(readings.getProperty("v"), text(activity, R.id.lblVersion));
            for (String sensor : DeviceTest.SENSORS)
            {
                // Label ids are found by name through reflection on R.id, so for TFK the fields
                // lblTFKMin, lblTFKMax and lblTFK must exist.
                assertEquals(readings.getProperty(sensor + "Min"), text(activity, R.id.class.getField("lbl" + sensor + "Min").getInt(null)));
                assertEquals(readings.getProperty(sensor + "Max"), text(activity, R.id.class.getField("lbl" + sensor + "Max").getInt(null)));
                TextView temperature = activity.findViewById(R.id.class.getField("lbl" + sensor).getInt(null));
                assertEquals(readings.getProperty(sensor), temperature.getText().toString());
                // the readings file has TNL alone out of its range
                assertEquals(sensor, activity.getColor(sensor.equals("TNL") ? R.color.colorTemperatureError : R.color.colorTemperatureOk),
                        temperature.getCurrentTextColor());
            }

            shadowOf(activity).clickMenuItem(R.id.actionShutdown);
            // waitFor gives false if the process has not exited within 10 s, which fails the test
            // with this message.
            assertTrue("the device did not switch off", device.waitFor(10, TimeUnit.SECONDS));
            assertTrue(new String(Files.readAllBytes(output.toPath())).contains(": fmisiheat&cmd=shutdown\n"));
        }
        finally
        {
            // Runs even when an assert fails, so the device process never outlives the test;
            // waiting after destroy makes sure it has exited before its output is read.
            device.destroy();
            device.waitFor();
            System.out.print(new String(Files.readAllBytes(output.toPath()))); // what the stand-in saw
            controller.pause().destroy();
        }
    }
}
