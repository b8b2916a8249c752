/*
 * Records in memory, for the life of the process, each room name passed to addRoom. A lazily
 * created singleton guards the list with synchronized methods, and getRooms hands out a copy so
 * callers can neither change it nor race with later additions.
 */
package com.evtetia.lensfly.app;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the names of the rooms created in this run.
 */
public class AppManager {
    private static AppManager instance;
    private final List<String> rooms = new ArrayList<>();

    public static synchronized AppManager getInstance() {
        if (instance == null) {
            instance = new AppManager();
        }
        return instance;
    }

    public synchronized void addRoom(String name) {
        rooms.add(name);
    }

    public synchronized List<String> getRooms() {
        return new ArrayList<>(rooms);
    }
}
