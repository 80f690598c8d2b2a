// Stand-in for Minecraft's textured button: position, size, visible and active flags, and a press action.
package net.minecraft;

public class class_344 implements class_364 {
    private final int width;
    private final int height;
    private final Runnable onPress;
    private int x;
    private int y;
    public boolean field_22764 = true;
    public boolean field_22763 = true;

    public class_344(int x, int y, int width, int height, Runnable onPress) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.onPress = onPress;
    }

    public void method_48229(int x, int y) {
        this.x = x;
        this.y = y;
    }

    @Override
    public boolean method_25402(class_11909 click, boolean doubled) {
        double mx = click.comp_4798();
        double my = click.comp_4799();
        if (!field_22764 || !field_22763 || click.method_74245() != 0 || mx < x || my < y || mx >= x + width || my >= y + height) {
            return false;
        }
        // No click sound plays here, while Minecraft's buttons play one when pressed.
        onPress.run();
        return true;
    }

    @Override
    public void render(class_332 context, int mouseX, int mouseY) {
        if (field_22764) {
            context.method_25294(x, y, x + width, y + height, 0xFF3C8C3C);
            context.method_25294(x + 4, y + 4, x + width - 4, y + height - 4, 0xFFE0D8A0);
        }
    }
}
