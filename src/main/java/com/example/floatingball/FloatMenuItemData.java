/*
 * Holds one floating-menu entry, made of an action id, an image resource id and a label, as built
 * by FloatButtonView.getFloatData.
 */
package com.example.floatingball;

public class FloatMenuItemData {
    private int id;
    private int menuItemImage;
    private String menuItemText;

    /**
     * Nothing is checked, and every field stays mutable through the setters, so a null label is
     * kept as given.
     */
    public FloatMenuItemData(int id, int menuItemImage, String menuItemText) {
        this.id = id;
        this.menuItemImage = menuItemImage;
        this.menuItemText = menuItemText;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getMenuItemImage() {
        return menuItemImage;
    }

    public void setMenuItemImage(int menuItemImage) {
        this.menuItemImage = menuItemImage;
    }

    public String getMenuItemText() {
        return menuItemText;
    }

    public void setMenuItemText(String menuItemText) {
        this.menuItemText = menuItemText;
    }
}
