package app.crossword;

/**
 * A menu entry with selectable items; parent and next link it into the menu tree.
 */
public final class MenuItem
{
    public String label;
    
    public String[] items;
    
    public String[] hints;
    
    public int selectedIndex;
    
    public int lastIndex;
    
    public int kind;
    
    public boolean focusable;
    
    public static int nextFocus;
    
    public static int focusCount;
    
    public int scrollOffset;
    
    public boolean visible;
    
    public boolean active;
    
    public boolean enabled;
    
    public MenuItem parent;
    
    public MenuItem next;
    
    public MenuItem(String label, String[] items, int kind)
    {
        this.lastIndex = -1;
        this.focusable = true;
        // Starts at 1, not 0.
        this.scrollOffset = 1;
        this.visible = false;
        this.active = false;
        this.enabled = true;
        this.label = label;
        this.items = items;
        this.kind = kind;
    }
    
    public final int itemCount()
    {
        return this.items.length;
    }
    
    /**
     * Overwrites the text at the current selection, and throws if selectedIndex is outside items.
     */
    public final void setItem(String text)
    {
        this.items[this.selectedIndex] = text;
    }
}
