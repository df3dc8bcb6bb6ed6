package com.mivilin.rescuesdk.internal.comm;

import com.mivilin.rescuesdk.internal.util.EndianUtils;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Carries several channel items over one connection. Each frame is the channel id and the data
 * length (little-endian ints) followed by the data; frames for unknown ids are skipped.
 */
public class VChannel {
    private final Connection connection;
    private final Map<Integer, VChannelItem> items = new ConcurrentHashMap<>();

    public VChannel(Connection connection, List<VChannelItem> items) {
        this.connection = connection;
        for (VChannelItem item : items) {
            add(item);
        }
    }

    public void add(VChannelItem item) {
        items.put(item.getChannelId(), item);
        item.attach(this);
    }

    /**
     * Reads frames until the connection ends, handing each to its item; blocks the caller.
     */
    public void receive() throws IOException {
        DataInputStream in = new DataInputStream(connection.getInputStream());
        byte[] header = new byte[8];
        while (true) {
            in.readFully(header);
            byte[] data = new byte[EndianUtils.getIntLE(header, 4)];
            in.readFully(data);
            VChannelItem item = items.get(EndianUtils.getIntLE(header, 0));
            if (item != null) {
                item.onReceive(data);
            }
        }
    }

    public void send(int channelId, byte[] data) {
        byte[] header = new byte[8];
        EndianUtils.addIntsLE(header, 0, channelId, data.length);
        OutputStream out = connection.getOutputStream();
        synchronized (this) {
            try {
                out.write(header);
                out.write(data);
                out.flush();
            } catch (IOException e) {
                connection.close();
            }
        }
    }

    public void close() {
        connection.close();
    }

    public interface Factory {
        VChannel create(Connection connection, List<VChannelItem> items);
    }
}
