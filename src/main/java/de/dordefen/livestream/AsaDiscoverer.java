package de.dordefen.livestream;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

public class AsaDiscoverer extends Thread {

    DatagramSocket socket = null;
    InetAddress address = null;
    Bundle bundle = new Bundle();
    private final static String TAG = "ASADiscoverer";

    private static String netmanVersion;

    /**
     * Remember WifiManager for later and create ConnectivityManager
     */
    AsaDiscoverer(WifiManager wm, Handler h, Context ctx) {
        wifiManager = wm;
        connectivityManager = (ConnectivityManager)ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        handler = h;
    }
    private ConnectivityManager connectivityManager;
    private WifiManager wifiManager;
    private Handler handler;

    /**
     * Forces process to use Wi-Fi connection, even if there's an active data connection
     * @param connectivityManager Android API ConnectivityManager object
     */
    private static void bindToWifi(ConnectivityManager connectivityManager) {
        Network active = connectivityManager.getBoundNetworkForProcess();
        if(active != null) {
            LinkProperties linkProperties = connectivityManager.getLinkProperties(active);
            NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(active);
            if(networkCapabilities != null)
                if(networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                    Log.d(TAG, "Found active bounding to Wifi");
                    return;
                }

        }
        Network[] networks = connectivityManager.getAllNetworks();
        if(networks != null) {
            for(Network n : networks) {
                LinkProperties linkProperties = connectivityManager.getLinkProperties(n);
                NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(n);
                if (networkCapabilities != null && networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                    Log.d(TAG, "Bind to Wifi Interface");
                    connectivityManager.bindProcessToNetwork(n);
                }
            }
        }
    }

    /**
     * Calculates the broadcast address network
     * @param wifiManager Android API WifiManager object
     * @return address object
     */
    private static InetAddress broadcastAddress(WifiManager wifiManager, ConnectivityManager connectivityManager) throws SocketException, UnknownHostException {
        InetAddress broadcast = null;
        outer:
        {
            Network active = connectivityManager.getBoundNetworkForProcess();
            if(active != null) {
                LinkProperties linkProperties = connectivityManager.getLinkProperties(active);
                NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(active);
                if(networkCapabilities != null)
                    if(networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                        NetworkInterface iface = NetworkInterface.getByName(linkProperties.getInterfaceName());
                        for (InterfaceAddress interface_address : iface.getInterfaceAddresses()) {
                            broadcast = interface_address.getBroadcast();
                            if (broadcast == null)
                                continue;
                            else
                                break outer;
                        }
                    }
            }
        }

        if(broadcast == null) {
            DhcpInfo dhcp = wifiManager.getDhcpInfo();
            if (dhcp == null) {
                Log.e(TAG, "Could not get dhcp info");
                return null;
            }

            int broadcast_i = (dhcp.ipAddress & dhcp.netmask) | ~dhcp.netmask;
            byte[] quads = new byte[4];
            for (int k = 0; k < 4; k++) {
                quads[k] = (byte) ((broadcast_i >> k * 8) & 0xFF);
            }
            broadcast = InetAddress.getByAddress(quads);
        }
        Log.d(TAG, "Broadcast to: " + broadcast.toString());

        return broadcast;
    }

    /**
     * Listens to given socket and reads address of the first responder
     * @param socket socket object on which the response is expected
     * @return address of the first netman which responded to the request
     * @throws IOException in case of I/O error or response timeout
     */
    private static InetAddress receiveAddress(DatagramSocket socket) throws IOException {
        final int RESPONSE_SIZE = 2048;
        byte[] buffer_a = new byte[RESPONSE_SIZE];
        DatagramPacket packet_rec = new DatagramPacket(buffer_a, RESPONSE_SIZE);
        socket.receive(packet_rec);

        netmanVersion = new String(packet_rec.getData(), 0, packet_rec.getLength());
        InetSocketAddress socket_address = (InetSocketAddress) packet_rec.getSocketAddress();
        InetAddress address = socket_address.getAddress();

        Log.d(TAG, "address is: " + address.getHostAddress());
        return address;
    }

    /**
     * Sends address of the responder to calling activity via handler
     * @param address IP address in dotted form
     */
    private void sendAddress(String address) {
        Message msg = handler.obtainMessage();
        msg.what = StreamStateMachine.Event.address.ordinal();
        Log.d(TAG, "sending to controller: " + address);
        bundle.putString("address", address);
        bundle.putString("NetmanVersion", netmanVersion);
        msg.setData(bundle);
        handler.sendMessage(msg);

    }

    /**
     * Broadcasts discovery message on given socket
     * @param socket socket object on which the framework is bound to
     */
    private static void sendRequest(DatagramSocket socket, WifiManager wifiManager, ConnectivityManager connectivityManager) throws IOException {
        String msg = "AWN-REQUEST from $$$";
        Log.d(TAG, "Sending data " + msg);
        socket.send(new DatagramPacket(msg.getBytes(), msg.length(), broadcastAddress(wifiManager, connectivityManager), 23232));
    }

    private void sendError(String error) {
        Message msg = handler.obtainMessage();
        msg.what = StreamStateMachine.Event.error.ordinal();
        bundle.putString("error", error);
        msg.setData(bundle);
        handler.sendMessage(msg);
    }
    private void sendTimeout() {
        Message msg = handler.obtainMessage();
        msg.what = StreamStateMachine.Event.udp_timeout.ordinal();
        handler.sendMessage(msg);

    }

    /**
     * Binds to Wifi connection and sends a broadcast, waits for AWN response, acquires response sender's IP address, and returns it
     * @param wifiManager WifiManager object of calling activity
     * @return IP address of the responder
     * @throws IOException in case of I/O error or response timeout
     */

    public InetAddress discover(WifiManager wifiManager) throws IOException {
        if(socket != null)
            socket.close();
        bindToWifi(connectivityManager);
        socket = new DatagramSocket();
        socket.setBroadcast(true);
        socket.setSoTimeout(3000);
        sendRequest(socket, wifiManager, connectivityManager);
        return receiveAddress(socket);
    }

    @Override
    public void run() {
        try {
            address = discover(wifiManager);
            sendAddress(address.getHostAddress());
        } catch(SocketTimeoutException e) {
            sendTimeout();
        } catch (Exception e) {
            e.printStackTrace();
            sendError("kein Netzwerk");
        }

        if(socket != null)
            socket.close();
        socket = null;
    }

}
