// Stand-in for Minecraft's player inventory screen: the 46 player slots and the player drawn beside them.
package net.minecraft;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public class class_490 extends class_10260 {
    private final class_1657 player;

    public class_490(class_1657 player) {
        super(class_2561.method_43470("Inventory"), new class_507<>());
        this.player = player;
        slots.add(new class_1735(0, 154, 28));
        for (int i = 0; i < 4; i++) {
            slots.add(new class_1735(1 + i, 98 + (i % 2) * 18, 18 + (i / 2) * 18));
        }
        for (int i = 0; i < 4; i++) {
            slots.add(new class_1735(5 + i, 8, 8 + i * 18));
        }
        for (int i = 0; i < 27; i++) {
            slots.add(new class_1735(9 + i, 8 + (i % 9) * 18, 84 + (i / 9) * 18));
        }
        for (int i = 0; i < 9; i++) {
            slots.add(new class_1735(36 + i, 8 + i * 18, 142));
        }
        slots.add(new class_1735(45, 77, 62));
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float deltaTicks) {
        super.method_25394(context, mouseX, mouseY, deltaTicks);
        method_2486(context, field_2776 + 26, field_2800 + 8, field_2776 + 75, field_2800 + 78, 30, 0.0625F, mouseX, mouseY, player);
    }

    @Override
    public boolean method_25406(class_11909 click) {
        return super.method_25406(click);
    }

    public class_327 method_64506() {
        return field_22793;
    }

    /** Builds the entity's render state from its skin textures and draws it facing the viewer. */
    public static void method_2486(class_332 context, int x1, int y1, int x2, int y2, int size, float scale, float mouseX, float mouseY, class_1309 entity) {
        // mouseX and mouseY are ignored in this stub, so the entity always faces straight ahead,
        // unlike Minecraft, which turns the drawn body and head toward the cursor.
        class_8685 textures = entity instanceof class_742 player ? player.method_52814() : class_8685.DEFAULT;
        Quaternionf rotation = new Quaternionf().rotateZ((float) Math.PI);
        Quaternionf cameraAngle = new Quaternionf();
        context.method_70856(new class_10017(textures), size, new Vector3f(0.0F, 1.0F + scale, 0.0F), rotation, cameraAngle, x1, y1, x2, y2);
    }
}
