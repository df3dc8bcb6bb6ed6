/*
 * Stand-in for a UPnP device on the home network (a device is not rebuilt): one root device that answers SSDP
 * M-SEARCH datagrams on a loopback address and port (the app's ssdp_search_address / ssdp_port settings) and serves
 * its device description XML, with an icon, over HTTP on the same loopback address. Plain JDK; nothing leaves this machine.
 */
package com.evvaren.instructionmanualapp.stub;

import com.sun.net.httpserver.HttpServer;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import javax.imageio.ImageIO;

/**
 * Answers SSDP searches on a loopback address from a daemon thread and serves fixed description
 * XML and an icon over HTTP on an ephemeral port; the HTTP server starts first so replies can
 * carry its URL.
 */
public final class UpnpDeviceStandIn {
    private static final String TYPE = "urn:schemas-upnp-org:device:Basic:1";
    private final DatagramSocket socket;
    private final HttpServer http;
    private final String location;

    private UpnpDeviceStandIn(String address, int port, String friendlyName, String manufacturer, String modelName, String modelNumber) throws IOException {
        InetAddress host = InetAddress.getByName(address);
        if (!host.isLoopbackAddress()) throw new IllegalArgumentException("loopback only: " + address);
        String xml = "<?xml version=\"1.0\"?><root xmlns=\"urn:schemas-upnp-org:device-1-0\"><device><deviceType>" + TYPE
                + "</deviceType><friendlyName>" + friendlyName + "</friendlyName><manufacturer>" + manufacturer
                + "</manufacturer><modelName>" + modelName + "</modelName><modelNumber>" + modelNumber
                + "</modelNumber><UDN>uuid:standin-" + modelNumber + "</UDN><iconList><icon><mimetype>image/png</mimetype>"
                + "<url>/icon.png</url></icon></iconList></device></root>";
        http = HttpServer.create(new InetSocketAddress(host, 0), 0);
        http.createContext("/description.xml", exchange -> {
            byte[] bytes = xml.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "text/xml");
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        http.createContext("/icon.png", exchange -> {
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            // The icon is all black, because a new TYPE_INT_RGB image starts with every pixel
            // zero.
            ImageIO.write(new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB), "png", png);
            exchange.getResponseHeaders().add("Content-Type", "image/png");
            exchange.sendResponseHeaders(200, png.size());
            exchange.getResponseBody().write(png.toByteArray());
            exchange.close();
        });
        http.start();
        location = "http://" + host.getHostAddress() + ":" + http.getAddress().getPort() + "/description.xml";
        socket = new DatagramSocket(null);
        socket.setReuseAddress(true); // the searcher binds the wildcard address on the same port
        socket.bind(new InetSocketAddress(host, port));
        Thread thread = new Thread(this::answer, "upnp-device-stand-in");
        thread.setDaemon(true);
        thread.start();
    }

    public static UpnpDeviceStandIn start(String address, int port, String friendlyName, String manufacturer, String modelName, String modelNumber) throws IOException {
        return new UpnpDeviceStandIn(address, port, friendlyName, manufacturer, modelName, modelNumber);
    }

    /** Answers each M-SEARCH whose search target is this device (ssdp:all, upnp:rootdevice or its type). */
    private void answer() {
        byte[] buffer = new byte[2048];
        while (!socket.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                String request = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.ISO_8859_1);
                if (!request.startsWith("M-SEARCH * HTTP/1.1")) continue;
                String st = "";
                for (String line : request.split("\r\n")) {
                    int colon = line.indexOf(':');
                    if (colon > 0 && line.substring(0, colon).trim().toUpperCase(Locale.ROOT).equals("ST")) st = line.substring(colon + 1).trim();
                }
                if (!st.equals("ssdp:all") && !st.equals("upnp:rootdevice") && !st.equals(TYPE)) continue;
                // This replies at once and echoes the search target, so ssdp:all gets one reply
                // with ST ssdp:all. A UPnP device instead waits a random delay up to MX and sends
                // one reply for each concrete target.
                byte[] reply = ("HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=1800\r\nEXT:\r\nLOCATION: " + location
                        + "\r\nSERVER: StandIn/1.0 UPnP/1.0\r\nST: " + st + "\r\nUSN: uuid:standin::" + st + "\r\n\r\n")
                        .getBytes(StandardCharsets.ISO_8859_1);
                socket.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
            } catch (IOException e) {
                if (!socket.isClosed()) e.printStackTrace();
            }
        }
    }

    public void stop() {
        socket.close();
        http.stop(0);
    }
}
