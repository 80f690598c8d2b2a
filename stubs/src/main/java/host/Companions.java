// Stand-in for the companion mods (character height and overhead chat): their object-share entries.
package host;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;
import java.util.function.IntPredicate;
import java.util.function.IntSupplier;
import java.util.function.LongSupplier;

import net.fabricmc.loader.api.ObjectShare;

/**
 * Puts the companion entries into the object share, backed by in-memory state: height starts at
 * 180 cm, a commit inside 120–220 cm stores it and raises the revision, overhead chat starts on
 * and flips on each toggle, and each call is printed.
 */
public final class Companions {
    public static final int MIN_HEIGHT_CM = 120;
    public static final int MAX_HEIGHT_CM = 220;

    private Companions() {
    }

    public static void register(ObjectShare share) {
        AtomicInteger height = new AtomicInteger(180);
        AtomicLong revision = new AtomicLong();
        AtomicBoolean overhead = new AtomicBoolean(true);
        share.put("scharacter:ready", (BooleanSupplier) () -> true);
        share.put("scharacter:height_cm", (IntSupplier) height::get);
        share.put("scharacter:min_height_cm", (IntSupplier) () -> MIN_HEIGHT_CM);
        share.put("scharacter:max_height_cm", (IntSupplier) () -> MAX_HEIGHT_CM);
        share.put("scharacter:state_revision", (LongSupplier) revision::get);
        share.put("scharacter:height_preview", (IntPredicate) cm -> {
            Console.print("height preview " + cm + (inRange(cm) ? "" : " refused"));
            return inRange(cm);
        });
        share.put("scharacter:height_commit", (IntPredicate) cm -> {
            Console.print("height commit " + cm + (inRange(cm) ? "" : " refused"));
            if (!inRange(cm)) {
                return false;
            }
            height.set(cm);
            revision.incrementAndGet();
            return true;
        });
        share.put("schat:overhead_enabled", (BooleanSupplier) overhead::get);
        share.put("schat:overhead_toggle", (BooleanSupplier) () -> {
            boolean enabled = !overhead.get();
            overhead.set(enabled);
            Console.print("overhead chat " + (enabled ? "on" : "off"));
            return enabled;
        });
    }

    private static boolean inRange(int cm) {
        return cm >= MIN_HEIGHT_CM && cm <= MAX_HEIGHT_CM;
    }
}
