// Stand-in for Paper's TextDisplay: keeps its text and how it is drawn.
package org.bukkit.entity;

import net.kyori.adventure.text.Component;

import org.bukkit.Color;

/**
 * Only the text can be read back here; Paper also has getters for each drawing setting.
 */
public class TextDisplay extends Display {
    public enum TextAlignment { CENTER, LEFT, RIGHT }

    private Component text = Component.empty();
    private boolean seeThrough;
    private boolean shadowed;
    private TextAlignment alignment = TextAlignment.CENTER;
    private int lineWidth = 200;
    private boolean defaultBackground;
    private Color backgroundColor;

    public Component text() { return text; }
    public void text(Component text) { this.text = text; }
    public void setSeeThrough(boolean seeThrough) { this.seeThrough = seeThrough; }
    public void setShadowed(boolean shadowed) { this.shadowed = shadowed; }
    public void setAlignment(TextAlignment alignment) { this.alignment = alignment; }
    public void setLineWidth(int width) { this.lineWidth = width; }
    public void setDefaultBackground(boolean defaultBackground) { this.defaultBackground = defaultBackground; }
    public void setBackgroundColor(Color color) { this.backgroundColor = color; }
}
