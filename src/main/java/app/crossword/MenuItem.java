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
    
    // Passed to the touch screen's option handlers; -1 for none
    public int touchAction;
    
    public int kind;
    
    // Drawn centred on a framed panel; otherwise at textX and textY
    public boolean onPanel;
    
    public static int textX;
    
    public static int textY;
    
    // FontCache slot of the title and items
    public int fontSlot;
    
    // Shown inside the game screen: the screen state stays and a page holds 5 lines
    public boolean dialog;
    
    // Items are centred rather than aligned left at the widest item
    public boolean centred;
    
    // The title image and logo are drawn behind the panel; cleared for menus over the board
    public boolean drawsTitle;
    
    public MenuItem parent;
    
    public MenuItem next;
    
    public MenuItem(String label, String[] items, int kind)
    {
        this.touchAction = -1;
        this.onPanel = true;
        // Starts at 1, not 0.
        this.fontSlot = 1;
        this.dialog = false;
        this.centred = false;
        this.drawsTitle = true;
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
