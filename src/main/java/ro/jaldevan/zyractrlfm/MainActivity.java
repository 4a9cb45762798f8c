/*
 * Shows live readings from one networked device whose messages carry dev=fmisiheat. The display
 * covers its address, its version value, eight temperature sensors with their limits, and a flood
 * flag. UDPSocket receives datagrams on a background thread and hands each one to
 * processDeviceResponse on the UI thread, where the "&"-separated key=value pairs are dispatched
 * by their cmd value. A broadcast marks the device connected, which sends cmd=getConfig; the
 * reportConfig reply fills the limit labels and sets settingsLoaded, and only after that are
 * reportState readings shown. A timer re-checks every 15 seconds whether a message arrived
 * recently, and a connectivity receiver starts or stops that timer.
 */
package ro.jaldevan.zyractrlfm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

public class MainActivity extends AppCompatActivity
{
    /**
     * Every incoming message must carry dev with this value, and it is also the first field of
     * every outgoing command.
     */
    private static final String deviceName = "fmisiheat";
    private static final String TAG = MainActivity.class.getSimpleName();
    private UDPSocket udpSocket = null;
    TextView lblStatus;
    TextView lblIp;
    TextView lblVersion;
    TextView lblMessage;
    TextView lblNoNetwork;
    ImageView imgConnected;
    ImageView imgDisconnected;
    private final int sensorsCount = 8;
    /**
     * Sensor codes filled in initControls; each code maps to a label id "lbl" plus the code, and
     * its limits to the same id with "Min" or "Max" appended, e.g. TFK uses lblTFK, lblTFKMin and
     * lblTFKMax.
     */
    String[] sensors = new String[sensorsCount];

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        settingsLoaded = false;
        initControls();
        Utils.logInfo(TAG, "create");
        udpSocket = new UDPSocket(this);
        // Must run after initControls because it may hide or show lblNoNetwork and clear the
        // labels.
        updateConnectedState();
    }

    @Override
    protected void onDestroy()
    {
        Utils.logInfo(TAG, "destroy");
        // Stops the periodic check so the runnable no longer touches this activity's views.
        timerHandler.removeCallbacks(timerRunnable);
        super.onDestroy();
    }

    @Override
    protected void onPause()
    {
        Utils.logInfo(TAG, "pause");
        if (udpSocket != null)
            udpSocket.stop();
        // Forces the disconnected view, which runs clear(); the receiver registered in onResume is
        // unregistered here to keep the pair balanced.
        updateDeviceConnectedState(false);
        unregisterReceiver(broadcastReceiver);
        // Forgets the loaded limits so that after resume reportState is ignored until a fresh
        // reportConfig arrives.
        settingsLoaded = false;
        super.onPause();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        Utils.logInfo(TAG, "resume");
        // Each start creates a new listening thread; the previous one ended when onPause closed
        // its socket.
        if (udpSocket != null)
            udpSocket.start();
        registerReceiver(broadcastReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        switch(id)
        {
            // Consumed without any action.
            case R.id.action_settings:
                return true;
            case R.id.actionShutdown:
                // Sent to the address currently shown in lblIp.
                sendCommand("cmd=shutdown");
                return true;
            case R.id.actionAbout:
                Intent intent = new Intent(this, AboutActivity.class);
                startActivity(intent);
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Starts true so that the first timer check, which sees a backdated lastMessageTime, registers
     * a change to false and runs clear().
     */
    private boolean deviceConnected = true;
    private long lastMessageTime;
    /**
     * Serves as both the silence limit and the timer period: 15 * 1000 = 15000 ms.
     */
    private long checkDeviceDelay = 15 * 1000L;
    /**
     * Last flood state seen, so the alert fires only on a change from dry to wet.
     */
    private boolean floodAlert = false;

    /**
     * Resets the view to the disconnected state by emptying the readings and showing no flood; the
     * Min and Max labels keep their text. Resetting floodAlert means a later WET=1 report alerts
     * again.
     */
    private void clear()
    {
        int i;

        deviceConnected = false;
        floodAlert = false;
        lblStatus.setText(R.string.disconnected);
        imgConnected.setVisibility(View.GONE);
        imgDisconnected.setVisibility(View.VISIBLE);
        lblIp.setText("");
        lblVersion.setText("");
        for (i = 0; i < sensorsCount; i++)
        {
            TextView textView = findViewById(getTempCtrlId(sensors[i]));
            if (textView != null)
                textView.setText("");
        }
        TextView textView = findViewById(getTempCtrlId("WET"));
        if (textView != null)
        {
            textView.setText(R.string.floodNo);
            textView.setTextColor(getResources().getColor(R.color.colorTemperatureOk));
        }
        if (Utils.debug())
            lblMessage.setText("");
    }

    /**
     * Looks up the labels, fills the sensor codes and blanks every reading and limit; onCreate
     * calls it before anything reads sensors.
     */
    private void initControls()
    {
        TextView textView;

        lblNoNetwork = findViewById(R.id.lblNoNetwork);
        lblStatus = findViewById(R.id.lblStatus);
        lblMessage = findViewById(R.id.lblMessage);
        // Hidden outside debug mode; processDeviceResponse writes raw messages to it only in debug
        // mode.
        if (!Utils.debug())
            lblMessage.setVisibility(View.GONE);
        lblIp = findViewById(R.id.lblIp);
        lblVersion = findViewById(R.id.lblVersion);

        sensors[0] = "TFK";
        sensors[1] = "TPF";
        sensors[2] = "TPK";
        sensors[3] = "TPL";
        sensors[4] = "TNF";
        sensors[5] = "TNL";
        sensors[6] = "TFF";
        sensors[7] = "TFL";

        imgConnected = findViewById(R.id.imgConnected);
        imgDisconnected = findViewById(R.id.imgDisconnected);

        for (int i = 0; i < sensorsCount; i++)
        {
            textView = findViewById(getTempCtrlId(sensors[i]));
            // getTempCtrlId returns 0 when the layout has no such id, so findViewById finds
            // nothing and the null checks skip that label.
            if (textView != null)
                textView.setText("");
            textView = findViewById(getTempCtrlId(sensors[i].concat("Min")));
            if (textView != null)
                textView.setText("");
            textView = findViewById(getTempCtrlId(sensors[i].concat("Max")));
            if (textView != null)
                textView.setText("");
        }
        textView = findViewById(getTempCtrlId("WET"));
        if (textView != null)
        {
            textView.setText(R.string.floodNo);
            textView.setTextColor(getResources().getColor(R.color.colorTemperatureOk));
        }
    }

    /**
     * Returns the value of the first entry whose key is name, or "" when none matches. Example:
     * for ["dev=fmisiheat", "cmd=broadcast", "v=3"] and name "cmd" it returns "broadcast"; an
     * entry "a=b=c" gives "b" for "a", and a matching entry with no "=" makes pair[1] throw.
     */
    private String getParam(String name, String[] params)
    {
        String[] pair;

        for (int i = 0; i < params.length; i++)
        {
            pair = params[i].split("=");
            if (pair[0].equals(name))
                return pair[1];
        }
        return "";
    }

    public void processDeviceResponse(String data)
    {
        if (Utils.debug())
            lblMessage.setText(data);
        // Messages from another dev value are dropped here, and unknown cmd values fall through
        // the switch untouched.
        String[] array = data.split("&");
        if (!getParam("dev", array).equals(deviceName))
            return;
        switch (getParam("cmd", array))
        {
            case "broadcast":
                lblIp.setText(getParam("ip", array));
                lblVersion.setText(getParam("v", array));
                // Each recognised message refreshes lastMessageTime, which the timer compares
                // against the 15000 ms limit.
                lastMessageTime = System.currentTimeMillis();
                // On first contact this flips to connected and sends cmd=getConfig.
                updateDeviceConnectedState(true);
                break;
            case "reportState":
                lastMessageTime = System.currentTimeMillis();
                updateState(array);
                break;
            case "reportConfig":
                lastMessageTime = System.currentTimeMillis();
                for (int i = 0; i < sensorsCount; i++)
                {
                    TextView textView = findViewById(getTempCtrlId(sensors[i].concat("Min")));
                    if (textView != null)
                        textView.setText(getParam(sensors[i].concat("Min"), array));
                    textView = findViewById(getTempCtrlId(sensors[i].concat("Max")));
                    if (textView != null)
                        textView.setText(getParam(sensors[i].concat("Max"), array));
                }
                // Unlocks updateState; limits missing from the message leave empty labels.
                settingsLoaded = true;
                break;
        }
    }

    Handler timerHandler = new Handler();
    /**
     * Every checkDeviceDelay ms, reports connected if a message arrived within the last 15000 ms,
     * else disconnected. Example: a message at t=0 and a check at t=14000 keeps it connected; a
     * check at t=15000 disconnects.
     */
    Runnable timerRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            if (System.currentTimeMillis() - lastMessageTime >= checkDeviceDelay)
                updateDeviceConnectedState(false);
            else
                updateDeviceConnectedState(true);
            // Reposts itself, so the check keeps running until removeCallbacks.
            timerHandler.postDelayed(this, checkDeviceDelay);
        }
    };

    /**
     * Starts the check loop on a Wi-Fi connection and stops it otherwise, showing the no-network
     * label.
     */
    private void updateConnectedState()
    {
        // isNetworkConnected updates Utils.wifiConnected, so it must run before that flag is read
        // on the next line.
        boolean connected = Utils.isNetworkConnected(this);
        if (connected && Utils.wifiConnected)
        {
            lblNoNetwork.setVisibility(View.GONE);
            // Backdating by the full delay makes the immediate first check treat the device as
            // silent until a message arrives.
            lastMessageTime = System.currentTimeMillis() - checkDeviceDelay;
            timerHandler.postDelayed(timerRunnable, 0);
        }
        else
        {
            updateDeviceConnectedState(false);
            lblNoNetwork.setVisibility(View.VISIBLE);
            timerHandler.removeCallbacks(timerRunnable);
        }
    }

    /**
     * Acts only when the state changes; going connected updates the status views and requests the
     * configuration, going disconnected runs clear().
     */
    private void updateDeviceConnectedState(boolean connected)
    {
        if (deviceConnected != connected)
        {
            if (connected)
            {
                deviceConnected = true;
                lblStatus.setText(R.string.connected);
                imgConnected.setVisibility(View.VISIBLE);
                imgDisconnected.setVisibility(View.GONE);
                loadDeviceSettings();
            }
            else
                clear();
            deviceConnected = connected;
        }
    }

    /**
     * Re-evaluates network state on each connectivity change; registered in onResume and
     * unregistered in onPause.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            try
            {
                String action = intent.getAction();
                if (action == null)
                    return;
                switch (action)
                {
                    case ConnectivityManager.CONNECTIVITY_ACTION:
                        updateConnectedState();
                        break;
                }
            }
            catch (NullPointerException e)
            {
                e.printStackTrace();
            }
        }
    };

    private View.OnClickListener clickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
        }
    };

    /**
     * Sends one datagram on a new thread, bound to local port PORT_OUT and aimed at PORT_OUT on
     * the address shown in lblIp. The payload is deviceName, "&", then the command, e.g.
     * "fmisiheat&cmd=getConfig". Errors are printed and the socket is closed in finally.
     */
    private void sendCommand(final String command)
    {
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                DatagramSocket socket = null;
                try
                {
                    socket = new DatagramSocket(UDPSocket.PORT_OUT);
                    byte[] buffer = new byte[1024];
                    DatagramPacket dgPacket = new DatagramPacket(buffer, buffer.length);
                    UDPSocket.stringToPacket(deviceName+"&".concat(command), dgPacket);
                    socket.connect(InetAddress.getByName(lblIp.getText().toString()), UDPSocket.PORT_OUT);
                    socket.send(dgPacket);
                }
                catch (SocketException e)
                {
                    e.printStackTrace();
                }
                catch (UnknownHostException e)
                {
                    e.printStackTrace();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
                finally
                {
                    if (socket != null)
                        socket.close();
                }
            }
        }).start();
    }

    /**
     * False until a reportConfig arrives; cleared again on pause.
     */
    private boolean settingsLoaded;

    private void loadDeviceSettings()
    {
        sendCommand("cmd=getConfig");
    }

    /**
     * Maps a code to the view id named "lbl" plus the code, e.g. "TPKMax" to lblTPKMax, or 0 if no
     * such id exists.
     */
    private int getTempCtrlId(String name)
    {
        return getResources().getIdentifier("lbl".concat(name), "id", getPackageName());
    }

    /**
     * Parses the label's text as a float; empty text throws NumberFormatException, and 0 is
     * returned only when the label does not exist.
     */
    private float getTemperature(String ctrlName)
    {
        TextView textView = findViewById(getTempCtrlId(ctrlName));
        if (textView != null)
            return Float.valueOf(textView.getText().toString());
        return 0;
    }

    /**
     * Both guards make sure the Min and Max labels have been filled before readings are compared
     * with them.
     */
    private void updateState(String array[])
    {
        if (!deviceConnected)
            return;
        if (!settingsLoaded)
            return;
        for (int i = 0; i < sensorsCount; i++)
        {
            TextView textView = findViewById(getTempCtrlId(sensors[i]));
            if (textView != null)
            {
                String param = getParam(sensors[i], array);
                textView.setText(param);
                // A sensor missing from the message yields "" here, which Float.valueOf rejects
                // with NumberFormatException.
                float temperature = Float.valueOf(param);
                float minimum = getTemperature(sensors[i].concat("Min"));
                float maximum = getTemperature(sensors[i].concat("Max"));
                // Bounds are inclusive. Example: a reading of 26 with limits 18 and 25 is above
                // the maximum and gets the error color, while 21.5 keeps the OK color.
                if (temperature < minimum || temperature > maximum)
                    textView.setTextColor(getResources().getColor(R.color.colorTemperatureError));
                else
                    textView.setTextColor(getResources().getColor(R.color.colorTemperatureOk));
            }
        }
        // Any WET value other than "1", including a missing one, counts as dry.
        boolean wetFound = getParam("WET", array).equals("1");
        if (wetFound != floodAlert)
        {
            floodAlert = wetFound;
            TextView textView = findViewById(getTempCtrlId("WET"));
            // The toast appears once per dry-to-wet transition, not on every wet report.
            if (floodAlert)
                sendOutFloodAlert();
            if (textView != null)
            {
                if (floodAlert)
                {
                    textView.setText(R.string.floodYes);
                    textView.setTextColor(getResources().getColor(R.color.colorTemperatureError));
                }
                else
                {
                    textView.setText(R.string.floodNo);
                    textView.setTextColor(getResources().getColor(R.color.colorTemperatureOk));
                }
            }
        }
    }

    private void sendOutFloodAlert()
    {
        Utils.showMessage(this, getString(R.string.floodAlert));
    }
}
