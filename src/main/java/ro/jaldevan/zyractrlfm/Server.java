/*
 * Runs a TCP listener on port 50000 on its own thread, started by the constructor. Each accepted
 * connection has one line read and logged, then is closed. onDestroy closes the server socket,
 * which makes the blocked accept throw and ends the loop. getIpAddress lists the device's
 * site-local addresses for display, and SocketSendThread writes a message to a given connected
 * socket.
 */
package ro.jaldevan.zyractrlfm;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.Enumeration;

public class Server {
    private static final int PORT = 50000;
    private static final String TAG = "socketserver";
    private ServerSocket serverSocket;
    /**
     * Held for posting work to the UI thread from SocketSendThread.
     */
    private MainActivity activity;

    public Server(MainActivity activity) {
        this.activity = activity;
        Thread socketServerThread = new Thread(new SocketServerThread());
        socketServerThread.start();
    }

    public int getPort() {
        return PORT;
    }

    /**
     * Does nothing if the listener thread has not yet created serverSocket.
     */
    public void onDestroy() {
        if (serverSocket != null) {
            try {
                Utils.logInfo(TAG, "destroy");
                serverSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private class SocketServerThread extends Thread {
        @Override
        public void run() {
            try {
                // A failure to bind the port, like any IOException in the loop, is printed and
                // ends the thread.
                serverSocket = new ServerSocket(PORT);
                Utils.logInfo(TAG, "server is listening");
                while (true) {
                    Socket socket = serverSocket.accept();
                    Utils.logInfo(TAG, "got a message from client");
                    BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                    // Only the first line is read; anything after it is discarded when the socket
                    // closes.
                    String data = reader.readLine();
                    Utils.logInfo(TAG, data);
                    socket.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private class SocketSendThread extends Thread {
        private Socket hostSocket;
        private String message;

        SocketSendThread(Socket socket, String message) {
            hostSocket = socket;
            this.message = message;
        }

        @Override
        public void run() {
            boolean failed = false;

            try {
                OutputStream outputStream = hostSocket.getOutputStream();
                // The socket's stream is not closed here, so the connection stays open for its
                // owner.
                PrintStream printStream = new PrintStream(outputStream);
                printStream.print(message);
            }
            catch (IOException e) {
                e.printStackTrace();
                failed = true;
            }
            if (failed) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                    }
                });
            }
        }
    }

    /**
     * Returns the "Server running at: " prefix followed by each site-local address on its own
     * line. With no such address only the prefix is returned, and on SocketException the error
     * text is appended instead of failing.
     */
    public String getIpAddress() {
        String ip = "Server running at: ";
        try {
            Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
            while (en.hasMoreElements()) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (inetAddress.isSiteLocalAddress()) {
                        ip += inetAddress.getHostAddress() + "\n";
                    }
                }
            }
        } catch (SocketException e) {
            e.printStackTrace();
            ip += "Something wrong! " + e.toString();
        }
        return ip;
    }
}
