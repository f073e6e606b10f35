package com.telmevik.libmedia;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the RTMP server, in process: a publisher's packets go to the players of the same
 * URL that joined before them; closing the publisher ends the stream for its players (they get an
 * END packet and stay joined for the next publisher).
 */
public final class RtmpServer {
    public static final int END = -1;
    public static final int CLOSE = -2;

    public static final class Packet {
        public final byte[] data;
        public final int type;
        public final int timestamp;

        Packet(byte[] data, int type, int timestamp) {
            this.data = data;
            this.type = type;
            this.timestamp = timestamp;
        }
    }

    /** One player's queue of the packets sent after it joined. */
    public static final class Player {
        private final LinkedBlockingQueue<Packet> mQueue = new LinkedBlockingQueue<Packet>();

        /** Blocks until a packet comes; CLOSE once the player is closed. */
        public Packet take() {
            try {
                return mQueue.take();
            } catch (InterruptedException e) {
                return new Packet(new byte[0], CLOSE, 0);
            }
        }

        public void close() {
            mQueue.offer(new Packet(new byte[0], CLOSE, 0));
        }
    }

    private static final HashSet<String> sPublished = new HashSet<String>();
    private static final HashMap<String, List<Player>> sPlayers = new HashMap<String, List<Player>>();

    private RtmpServer() {}

    public static synchronized void publish(String url) {
        sPublished.add(url);
        RtmpServer.class.notifyAll();
    }

    /** Waits at most timeoutMs for the URL to be published. */
    public static synchronized boolean awaitPublished(String url, long timeoutMs) {
        long end = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMs);
        while (!sPublished.contains(url)) {
            long left = TimeUnit.NANOSECONDS.toMillis(end - System.nanoTime());
            if (left <= 0)
                return false;
            try {
                RtmpServer.class.wait(left);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return true;
    }

    public static synchronized void send(String url, byte[] data, int type, int timestamp) {
        if (!sPublished.contains(url))
            return;
        deliver(url, new Packet(data, type, timestamp));
    }

    public static synchronized void unpublish(String url) {
        if (sPublished.remove(url))
            deliver(url, new Packet(new byte[0], END, 0));
    }

    public static synchronized Player join(String url) {
        Player player = new Player();
        List<Player> players = sPlayers.get(url);
        if (players == null) {
            players = new ArrayList<Player>();
            sPlayers.put(url, players);
        }
        players.add(player);
        return player;
    }

    public static synchronized void leave(String url, Player player) {
        List<Player> players = sPlayers.get(url);
        if (players != null)
            players.remove(player);
    }

    private static void deliver(String url, Packet packet) {
        List<Player> players = sPlayers.get(url);
        if (players == null)
            return;
        for (Player player : players)
            player.mQueue.offer(packet);
    }
}
