// Stand-in for the fmisiheat heating controller, a device, written from the app's side of its UDP
// protocol: it binds UDP 54322 and prints each command; about once a second it re-reads a readings
// file (java.util.Properties) and sends the app, on UDP 54321, a broadcast with its address and
// version and a reportState with each sensor and WET; it answers getConfig with reportConfig (each
// sensor's Min and Max) and exits on shutdown, as the controller switches off.
// Run: java stubs/FmisiheatDevice.java <app address> <readings file>   (stubs/run-device.sh runs it)
import java.io.FileReader;
import java.io.Reader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

public class FmisiheatDevice
{
    static final String[] SENSORS = {"TFK", "TPF", "TPK", "TPL", "TNF", "TNL", "TFF", "TFL"};
    static final int PORT_APP = 54321, PORT_DEVICE = 54322;

    static Properties read(String file) throws Exception
    {
        Properties readings = new Properties();
        try (Reader reader = new FileReader(file))
        {
            readings.load(reader);
        }
        return readings;
    }

    static void send(DatagramSocket socket, InetAddress to, String message) throws Exception
    {
        byte[] data = message.getBytes(StandardCharsets.UTF_8);
        socket.send(new DatagramPacket(data, data.length, to, PORT_APP));
    }

    public static void main(String[] args) throws Exception
    {
        InetAddress app = InetAddress.getByName(args[0]);
        String file = args[1];
        DatagramSocket socket = new DatagramSocket(PORT_DEVICE);
        String ownAddress;
        try (DatagramSocket probe = new DatagramSocket())
        {
            probe.connect(app, PORT_APP);
            ownAddress = probe.getLocalAddress().getHostAddress();
        }
        Thread reporter = new Thread(() -> {
            try
            {
                while (true)
                {
                    Properties readings = read(file);
                    send(socket, app, "dev=fmisiheat&cmd=broadcast&ip=" + ownAddress + "&v=" + readings.getProperty("v"));
                    StringBuilder state = new StringBuilder("dev=fmisiheat&cmd=reportState");
                    for (String sensor : SENSORS)
                        state.append('&').append(sensor).append('=').append(readings.getProperty(sensor));
                    send(socket, app, state.append("&WET=").append(readings.getProperty("WET")).toString());
                    Thread.sleep(1000);
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
                System.exit(1);
            }
        });
        reporter.setDaemon(true);
        reporter.start();
        System.out.println("fmisiheat at " + ownAddress + ", reporting to " + app.getHostAddress() + ":" + PORT_APP);

        byte[] buffer = new byte[1024];
        while (true)
        {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            socket.receive(packet);
            String command = new String(buffer, 0, packet.getLength(), StandardCharsets.UTF_8);
            System.out.println("command from " + packet.getAddress().getHostAddress() + ": " + command);
            if (command.equals("fmisiheat&cmd=getConfig"))
            {
                Properties readings = read(file);
                StringBuilder config = new StringBuilder("dev=fmisiheat&cmd=reportConfig");
                for (String sensor : SENSORS)
                    config.append('&').append(sensor).append("Min=").append(readings.getProperty(sensor + "Min"))
                            .append('&').append(sensor).append("Max=").append(readings.getProperty(sensor + "Max"));
                send(socket, packet.getAddress(), config.toString());
            }
            else if (command.equals("fmisiheat&cmd=shutdown"))
            {
                System.out.println("shutdown: switching off");
                System.exit(0);
            }
        }
    }
}
