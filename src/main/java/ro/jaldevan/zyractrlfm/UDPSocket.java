/*
 * Receives UDP datagrams on port 54321 on a background thread and passes each one, decoded as
 * text, to MainActivity.processDeviceResponse on the UI thread. start launches a new listener
 * thread. stop closes the shared socket, so the blocked receive throws and the thread exits;
 * MainActivity pairs these calls in onResume and onPause. The static helpers convert between
 * strings and packet payloads, and PORT_OUT is the port commands are sent to.
 */
package ro.jaldevan.zyractrlfm;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;

public class UDPSocket
{
    private static final int PORT_IN = 54321;
    public static final int PORT_OUT = 54322;
    private static final String TAG = UDPSocket.class.getSimpleName();
    private DatagramSocket socket = null;
    private MainActivity activity;

    public UDPSocket(MainActivity activity)
    {
        this.activity = activity;
    }

    public void start()
    {
        Utils.logInfo(TAG, "starting the socket thread");
        new SocketThread().start();
    }

    public void stop()
    {
        Utils.logInfo(TAG, "stopping the socket thread");
        if (socket != null)
            socket.close();
    }

    /**
     * Copies the string's bytes, in the platform default charset, into the packet's own buffer and
     * sets the length to match. A string longer than that buffer (1024 bytes in
     * MainActivity.sendCommand) throws.
     */
    static void stringToPacket(String s, DatagramPacket dgPacket)
    {
        byte[] b = s.getBytes();
        System.arraycopy(b, 0, dgPacket.getData(), 0, b.length);
        dgPacket.setLength(b.length);
    }

    static String packetToString(DatagramPacket packet)
    {
        byte[] data = packet.getData();
        return new String(data, 0, packet.getLength());
    }

    private class SocketThread extends Thread
    {
        private boolean canRun = true;

        @Override
        public void run()
        {
            DatagramPacket dgPacket;

            try
            {
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                socket = new DatagramSocket(PORT_IN);
                byte[] message = new byte[1024];
                // One 1024-byte buffer is reused for every datagram; longer datagrams are cut to
                // this size.
                dgPacket = new DatagramPacket(message, message.length);
                Utils.logInfo(TAG, "thread is listening");
                while (canRun)
                {
                    socket.receive(dgPacket);
                    // Only the received length is decoded, so bytes left from an earlier, longer
                    // message are ignored.
                    final String messageString = new String(message, 0, dgPacket.getLength());
                    updateUI(messageString);
                }
            }
            catch (SocketException e1)
            {
                // A closed socket here means stop was called, which is the normal way this thread
                // ends.
                if (socket == null || !socket.isClosed())
                {
                    if (Utils.debug())
                        e1.printStackTrace();
                    Utils.logInfo(TAG, e1.toString());
                }
                else
                    Utils.logInfo(TAG, "socket closed");
            }
            catch (IOException e2)
            {
                if (Utils.debug())
                    e2.printStackTrace();
                Utils.logInfo(TAG, e2.toString());
            }
            finally
            {
                Utils.logInfo(TAG,"thread stopped");
            }
        }

        private void updateUI(final String message)
        {
            if (!canRun)
                return;
            activity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    activity.processDeviceResponse(message);
                }
            });
        }
    }
}
