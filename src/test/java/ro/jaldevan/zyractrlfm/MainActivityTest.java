/*
 * Tests MainActivity's screen state through Robolectric shadows: the launch state, the no-network
 * label following the active network, that destroying stops the periodic device check, and that
 * the about menu opens AboutActivity. setWifi and text are shared helpers that DeviceTest and
 * DeviceEndToEndTest also call.
 */
package ro.jaldevan.zyractrlfm;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "ro.jaldevan.zyractrlfm") // the app's clock is the looper's
public class MainActivityTest
{
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    MainActivity activity = controller.get();

    @After
    public void close()
    {
        controller.pause().destroy();
    }

    /** Makes Wi-Fi (or, with false, mobile) the active network and tells the activity, as Android would. */
    static void setWifi(Context context, boolean wifi)
    {
        // The shadow connectivity manager reports the chosen network as active and connected; the
        // broadcast then lets the activity's connectivity receiver react, and idling the main
        // looper runs it before this returns.
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                wifi ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String text(MainActivity activity, int id)
    {
        // Throws ClassCastException if the view is not a TextView and NullPointerException if no
        // view has that id.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void launchShowsDisconnectedAndNoNetwork()
    {
        assertEquals("disconnected", text(activity, R.id.lblStatus));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.imgDisconnected).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.imgConnected).getVisibility());
        assertEquals("no", text(activity, R.id.lblWET));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.lblNoNetwork).getVisibility());
    }

    @Test
    public void networkChangeHidesAndShowsNoNetwork()
    {
        setWifi(activity, true);
        assertEquals(View.GONE, activity.findViewById(R.id.lblNoNetwork).getVisibility());
        // Wi-Fi alone does not make the status connected; only a device message does.
        assertEquals("no device has spoken yet", "disconnected", text(activity, R.id.lblStatus));
        setWifi(activity, false);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.lblNoNetwork).getVisibility());
    }

    @Test
    public void destroyEndsTheDeviceCheck()
    {
        setWifi(activity, true);
        // A separate activity goes through the whole lifecycle so its timer can be checked after
        // destroy; the test's own activity is closed by close.
        MainActivity destroyed = Robolectric.buildActivity(MainActivity.class).setup().pause().destroy().get();
        assertFalse("the device check outlives the activity", destroyed.timerHandler.hasCallbacks(destroyed.timerRunnable));
    }

    @Test
    public void aboutMenuShowsNameAndVersion()
    {
        shadowOf(activity).clickMenuItem(R.id.actionAbout);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(AboutActivity.class.getName(), intent.getComponent().getClassName());
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, intent).setup().get();
        assertEquals(activity.getString(R.string.app_name), ((TextView) about.findViewById(R.id.lblAppName)).getText().toString());
        // The expected "1.0" is the versionName that AboutActivity reads from the package manager.
        assertEquals("1.0", ((TextView) about.findViewById(R.id.lblAppVersion)).getText().toString());
    }
}
