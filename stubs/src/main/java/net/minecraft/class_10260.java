// Stand-in for Minecraft's screen with a recipe book: the book widget and its toggle button.
package net.minecraft;

public abstract class class_10260 extends class_465 {
    private final class_507<?> field_54474;
    private class_344 recipeBookButton;

    protected class_10260(class_2561 title, class_507<?> recipeBook) {
        super(title);
        this.field_54474 = recipeBook;
    }

    @Override
    protected void method_25426() {
        super.method_25426();
        field_2776 = field_54474.method_2595(field_22789, field_2792);
        class_8029 position = method_64509();
        recipeBookButton = method_37063(new class_344(position.comp_1193(), position.comp_1194(), 20, 18, () -> {
            field_54474.method_2591();
            method_64510();
        }));
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float deltaTicks) {
        if (field_54474.method_2605()) {
            context.method_25294(field_2776 - 149, field_2800, field_2776 - 2, field_2800 + field_2779, 0xFFB0A080);
        }
        super.method_25394(context, mouseX, mouseY, deltaTicks);
    }

    @Override
    public boolean method_25402(class_11909 click, boolean doubled) {
        return super.method_25402(click, doubled);
    }

    @Override
    public boolean method_25403(class_11909 click, double offsetX, double offsetY) {
        return super.method_25403(click, offsetX, offsetY);
    }

    /** Where the recipe-book button sits for the current left edge. */
    protected class_8029 method_64509() {
        return new class_8029(field_2776 + 104, field_22790 / 2 - 22);
    }

    /** Lays the screen out again after the book was opened or closed. */
    protected void method_64510() {
        field_2776 = field_54474.method_2595(field_22789, field_2792);
        class_8029 position = method_64509();
        recipeBookButton.method_48229(position.comp_1193(), position.comp_1194());
    }
}
