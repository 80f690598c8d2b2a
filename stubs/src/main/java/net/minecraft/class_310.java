// Stand-in for Minecraft's client: the screen, player, world, HUD, sound and texture managers, and the task queue.
package net.minecraft;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import host.Console;

public class class_310 {
    public static final int GUI_WIDTH = 427;
    public static final int GUI_HEIGHT = 240;

    private static class_310 instance;

    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final class_1144 soundManager = new class_1144();
    private final class_1060 textureManager = new class_1060();
    public final class_327 field_1772 = new class_327();
    public final class_329 field_1705 = new class_329();
    public class_746 field_1724;
    public class_638 field_1687;
    public class_437 field_1755;
    /** The game connection, or null while disconnected. */
    public class_634 connection;

    public class_310() {
        instance = this;
    }

    public static class_310 method_1551() {
        return instance;
    }

    /** Queues a task for the client thread. */
    public void execute(Runnable task) {
        tasks.add(task);
    }

    /** Runs the queued tasks on the client thread. */
    public void runTasks() {
        Runnable task;
        while ((task = tasks.poll()) != null) {
            try {
                task.run();
            } catch (RuntimeException exception) {
                Console.print("task failed: " + exception);
            }
        }
    }

    public void method_1507(class_437 screen) {
        field_1755 = screen;
        if (screen != null) {
            screen.init(this, GUI_WIDTH, GUI_HEIGHT);
        }
    }

    public class_1144 method_1483() {
        return soundManager;
    }

    public class_1060 method_1531() {
        return textureManager;
    }
}
