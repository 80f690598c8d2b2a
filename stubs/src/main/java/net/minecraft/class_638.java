// Stand-in for Minecraft's client world: the players in it.
package net.minecraft;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class class_638 {
    private final List<class_742> players = new CopyOnWriteArrayList<>();

    public List<class_742> players() {
        return players;
    }
}
