// Part of the stand-in host: a running game client that takes typed commands.
package host;

public interface Host {
    /** Runs one command line and returns once it has taken effect on the client thread. */
    void run(String command);

    /** The loader the game, Fabric API and the mods were loaded (and transformed) by. */
    ClassLoader classLoader();
}
