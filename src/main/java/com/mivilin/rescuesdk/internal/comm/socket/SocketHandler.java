package com.mivilin.rescuesdk.internal.comm.socket;

import com.mivilin.rescuesdk.internal.comm.Connection;
import com.mivilin.rescuesdk.internal.comm.RescueClient;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Serves the data sockets of one type: each gets a client from createRescueClient, which is
 * started and disconnected with the session.
 */
public abstract class SocketHandler {
    private final String type;
    private final List<RescueClient> clients = new CopyOnWriteArrayList<>();

    protected SocketHandler(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    protected abstract RescueClient createRescueClient(Connection connection);

    public void handle(Connection connection) {
        RescueClient client = createRescueClient(connection);
        clients.add(client);
        client.addDisconnectedListener(() -> clients.remove(client));
        client.start();
    }

    public void disconnectAll() {
        for (RescueClient client : clients) {
            client.disconnect();
        }
    }
}
