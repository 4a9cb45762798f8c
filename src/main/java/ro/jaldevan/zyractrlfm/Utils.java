/*
 * Static helpers shared across the app: a network check that also records whether the active
 * network is Wi-Fi or mobile, and an HTTP GET that returns the body as text. It also has JSON
 * lookups that return null, debug-gated logging, file and stream copying, toasts and a simple
 * elapsed-time measure. State lives in static fields, so wifiConnected and mobileConnected reflect
 * the last isNetworkConnected call, and stopMeasure reports against the last startMeasure.
 */
package ro.jaldevan.zyractrlfm;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ro.jaldevan.zyractrlfm.util.FileCache;

public class Utils
{
    /**
     * Compile-time switch read through debug(); while false, logInfo writes nothing and debug-only
     * views stay hidden.
     */
    private static final boolean debug = false;
    public static final int MY_PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE = 1;

    public static SimpleDateFormat isoDateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
    public static SimpleDateFormat isoDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    /**
     * Set only when a network is connected or connecting; otherwise both keep their previous
     * values.
     */
    public static boolean wifiConnected;
    public static boolean mobileConnected;

    public static FileCache fileCache;

    /**
     * Returns true when an active network is connected or connecting, and as a side effect updates
     * the two type flags.
     */
    public static boolean isNetworkConnected(Context context)
    {
        ConnectivityManager connMgr = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnectedOrConnecting())
        {
            wifiConnected = networkInfo.getType() == ConnectivityManager.TYPE_WIFI;
            mobileConnected = networkInfo.getType() == ConnectivityManager.TYPE_MOBILE;
            return true;
        }
        return false;
    }

    /**
     * Performs a GET and returns the body read as UTF-8. It returns "" when the response is not
     * 200 or anything throws, including a malformed URL. Connecting times out after 15000 ms and
     * each read after 10000 ms.
     */
    public static String downloadUrl(String url)
    {
        String data = "";
        HttpURLConnection conn = null;
        InputStream iStream = null;
        try
        {
            conn = (HttpURLConnection) new URL(url).openConnection();
            try
            {
                conn.setReadTimeout(10000);
                conn.setConnectTimeout(15000);
                conn.setRequestMethod("GET");
                conn.setDoInput(true);
                conn.connect();
                int responseCode = conn.getResponseCode();
                if (responseCode == HttpURLConnection.HTTP_OK)
                {
                    iStream = conn.getInputStream();
                    InputStreamReader reader = new InputStreamReader(iStream, "UTF-8");
                    StringBuilder sb = new StringBuilder();
                    int i;
                    while ((i = reader.read()) != -1)
                        sb.append((char) i);
                    data = sb.toString();
                }
                else
                    logInfo("", "response code: "+responseCode);
            }
            finally
            {
                // Closes the stream and disconnects whether reading succeeded or not.
                if (iStream != null)
                    try
                    {
                        iStream.close();
                    }
                    catch (IOException ignored)
                    {
                    }
                conn.disconnect();
            }
        }
        catch (Exception ignored)
        {
        }
        return data;
    }

    /**
     * Returns null instead of throwing when the key is missing or is not an array; getObj does the
     * same for objects.
     */
    @Nullable
    public static JSONArray getArr(JSONObject parent, String key)
    {
        try
        {
            return parent.getJSONArray(key);
        }
        catch (JSONException e)
        {
            return null;
        }
    }

    @Nullable
    public static JSONObject getObj(JSONObject parent, String key)
    {
        try
        {
            return parent.getJSONObject(key);
        }
        catch (JSONException e)
        {
            return null;
        }
    }

    /**
     * Returns "hu" for every default locale, since any other language is replaced by it.
     */
    public static String lang()
    {
        String lang = Locale.getDefault().getLanguage();
        if (!lang.equals("hu"))
            lang = "hu";
        return lang;
    }

    /**
     * Writes to Logcat at info level only in debug mode.
     */
    public static void logInfo(String tag, String message)
    {
        if (!debug())
            return;
        Log.i(tag, message);
    }

    /* Checks if external storage is available for read and write */
    public static boolean isExternalStorageWritable()
    {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Removes one leading and one trailing double quote when present: "\"abc\"" gives abc, and
     * "abc" comes back unchanged. A string that is just one quote throws, because the end index
     * falls before the start.
     */
    public static String enucleate(String s)
    {
        int t = s.length();
        return s.substring(s.startsWith("\"") ? 1 : 0, s.endsWith("\"") ? t-1 : t);
    }

    /**
     * Overwrites dst with the contents of src through one channel transfer. The input is opened
     * before the try, so if that fails nothing is left open; if the output fails to open, the
     * input is still closed.
     */
    public static void copy(File src, File dst) throws IOException
    {
        FileInputStream inStream = new FileInputStream(src);
        FileOutputStream outStream = null;
        try
        {
            outStream = new FileOutputStream(dst);
            FileChannel inChannel = inStream.getChannel();
            FileChannel outChannel = outStream.getChannel();
            inChannel.transferTo(0, inChannel.size(), outChannel);
        }
        finally
        {
            inStream.close();
            if (outStream != null)
                outStream.close();
        }
    }

    public static void copy1(File src, File dst) throws IOException
    {
        InputStream inStream = new FileInputStream(src);
        OutputStream outStream = null;
        try
        {
            outStream = new FileOutputStream(dst);
            byte[] buffer = new byte[1024];
            int len;
            // Copies in 1024-byte chunks until read reports no more data.
            while ((len = inStream.read(buffer)) > 0)
                outStream.write(buffer, 0, len);
        }
        finally
        {
            inStream.close();
            if (outStream != null)
                outStream.close();
        }
    }

    /**
     * Copies until end of stream without closing either stream; any error is printed and
     * swallowed, which can leave a partial copy.
     */
    public static void CopyStream(InputStream is, OutputStream os)
    {
        final int buffer_size = 1024;
        try
        {
            byte[] bytes = new byte[buffer_size];
            while(true)
            {
                int count = is.read(bytes, 0, buffer_size);
                if (count == -1)
                    break;
                os.write(bytes, 0, count);
            }
        }
        catch (Exception e) { e.printStackTrace(); }
    }

    public static void showMessage(Context context, String message)
    {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    private static long startMark;
    private static boolean measuring;

    public static void startMeasure()
    {
        startMark = Calendar.getInstance().getTimeInMillis();
        measuring = true;
    }

    public static void stopMeasure()
    {
        // Without a preceding startMeasure nothing is logged, and each measure is reported only
        // once.
        if (!measuring)
            return;
        long current = Calendar.getInstance().getTimeInMillis();
        Utils.logInfo("", "elapsed time: " + (current - startMark) + " ms");
        measuring = false;
    }

    public static boolean debug()
    {
        return debug;
    }
}
