package com.telsavia.obsdroidcam.core;

import com.telsavia.obsdroidcam.CryptoUtils;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.Map;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

/**
 * Stand-in for the mDNS responder of the app's native library, which is not in the repository.
 * StreamServer announces the stream service through it on API 34+ (through NsdManager below
 * that). The work is handed to JmDNS: the service type is the one StreamServer gives NsdManager.
 */
public class MdnsResponder {
    public static final String SERVICE_TYPE = "_droidcamobs._tcp.local.";
    public static final long RETRY_MS = 10000;

    private JmDNS jmdns;
    private Thread registering;
    private String host, name;
    private int port;
    private long lastTry;

    /** Announces the service: host name, the "name" attribute, and the port. */
    public synchronized void ServiceMDNS(byte[] hostName, byte[] serviceName, int port) {
        this.host = new String(hostName);
        this.name = new String(serviceName);
        this.port = port;
        register();
    }

    /** Polled by the server: tries again, now and then, when the announcement failed. */
    public synchronized void CheckMDNS() {
        if (host != null && jmdns == null && registering == null && System.currentTimeMillis() - lastTry > RETRY_MS)
            register();
    }

    public synchronized void StopMDNS() {
        host = null;
        if (registering != null)
            registering.interrupt();
        if (jmdns != null) {
            try {
                jmdns.unregisterAllServices();
                jmdns.close();
            } catch (Exception e) {
                CryptoUtils.logError("mdns stop: " + e);
            }
            jmdns = null;
        }
    }

    private void register() {
        lastTry = System.currentTimeMillis();
        final String host = this.host, name = this.name;
        final int port = this.port;
        registering = new Thread(() -> {
            JmDNS dns = null;
            try {
                dns = JmDNS.create(localAddress(), host);
                Map<String, String> attrs = Collections.singletonMap("name", name);
                dns.registerService(ServiceInfo.create(SERVICE_TYPE, "DroidCam", port, 0, 0, attrs));
            } catch (Exception e) {
                CryptoUtils.logError("mdns: " + e);
                if (dns != null)
                    try { dns.close(); } catch (Exception ignored) {}
                dns = null;
            }
            synchronized (MdnsResponder.this) {
                registering = null;
                if (this.host == null && dns != null) {
                    try { dns.close(); } catch (Exception ignored) {}
                } else {
                    jmdns = dns;
                }
            }
        });
        registering.start();
    }

    /** The first IPv4 address of an interface that is up and not loopback. */
    private static InetAddress localAddress() throws Exception {
        for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            if (!ni.isUp() || ni.isLoopback())
                continue;
            for (InetAddress a : Collections.list(ni.getInetAddresses()))
                if (a instanceof Inet4Address)
                    return a;
        }
        return InetAddress.getLoopbackAddress();
    }
}
