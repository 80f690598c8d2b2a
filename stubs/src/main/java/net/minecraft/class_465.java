// Stand-in for Minecraft's handled (container) screen: a centred background with slots.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public abstract class class_465 extends class_437 {
    protected int field_2792 = 176;
    protected int field_2779 = 166;
    protected int field_2776;
    protected int field_2800;
    protected final List<class_1735> slots = new ArrayList<>();

    protected class_465(class_2561 title) {
        super(title);
    }

    @Override
    protected void method_25426() {
        field_2776 = (field_22789 - field_2792) / 2;
        field_2800 = (field_22790 - field_2779) / 2;
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float deltaTicks) {
        // A flat grey box stands in for the background that each Minecraft subclass draws itself.
        context.method_25294(field_2776, field_2800, field_2776 + field_2792, field_2800 + field_2779, 0xFFC6C6C6);
        for (class_1735 slot : slots) {
            method_2385(context, slot, mouseX, mouseY);
        }
        super.method_25394(context, mouseX, mouseY, deltaTicks);
    }

    @Override
    public boolean method_25402(class_11909 click, boolean doubled) {
        if (super.method_25402(click, doubled)) {
            return true;
        }
        for (class_1735 slot : slots) {
            // A hit slot only takes the click here, while Minecraft's handled screen also sends a
            // slot click that moves items.
            if (method_2387(slot, click.comp_4798(), click.comp_4799())) {
                return true;
            }
        }
        return false;
    }

    private void method_2385(class_332 context, class_1735 slot, int mouseX, int mouseY) {
        int x = field_2776 + slot.x;
        int y = field_2800 + slot.y;
        context.method_25294(x, y, x + 16, y + 16, 0xFF8B8B8B);
        if (method_2387(slot, mouseX, mouseY)) {
            context.method_25294(x, y, x + 16, y + 16, 0x80FFFFFF);
        }
    }

    protected boolean method_2387(class_1735 slot, double pointX, double pointY) {
        double x = pointX - field_2776;
        double y = pointY - field_2800;
        return x >= slot.x - 1 && x < slot.x + 17 && y >= slot.y - 1 && y < slot.y + 17;
    }

    public List<class_1735> slots() {
        return slots;
    }
}
