/*
 * Mutable holder of one field's print settings, created with the defaults or with all four values
 * at once; the setters store any int, so the code ranges in the class comment are not enforced
 * here.
 */
package com.aldanor.widererp.templates;

/**
 * Print settings of one receipt field. Alignment: 0 = left, 1 = center, 2 = right. Font size:
 * 0 = normal, 1 = wide, 2 = tall, 3 = big. A new FieldConfig is visible, left, not bold, normal.
 */
public class FieldConfig {
    /**
     * Neither constructor sets the label, so it stays null until setLabel is called.
     */
    private String label;
    private boolean visible = true;
    private int alignment = 0;
    private boolean bold = false;
    private int fontSize = 0;

    public FieldConfig() {
    }

    /**
     * For example, new FieldConfig(true, 1, true, 3) is a visible, centered, bold, big field.
     */
    public FieldConfig(boolean visible, int alignment, boolean bold, int fontSize) {
        this.visible = visible;
        this.alignment = alignment;
        this.bold = bold;
        this.fontSize = fontSize;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public int getAlignment() {
        return alignment;
    }

    public void setAlignment(int alignment) {
        this.alignment = alignment;
    }

    public boolean isBold() {
        return bold;
    }

    public void setBold(boolean bold) {
        this.bold = bold;
    }

    public int getFontSize() {
        return fontSize;
    }

    public void setFontSize(int fontSize) {
        this.fontSize = fontSize;
    }
}
