/*
 * Mutable holder for one button row: an icon resource id, a label and a button resource id, each
 * with a getter and setter; the adapter in this package reads only the icon and the text.
 */
package com.norvazo.app.assist;

public class IconTextButtonItem {

    public int iconResource;

    public String text;

    public int buttonResource;

    public int getButtonResource() {

        return buttonResource;
    }

    public int getIconResource() {

        return iconResource;
    }

    public String getText() {

        return text;
    }

    public void setButtonResource(int buttonResource) {

        this.buttonResource = buttonResource;
    }

    public void setIconResource(int iconResource) {

        this.iconResource = iconResource;
    }

    public void setText(String text) {

        this.text = text;
    }

    public IconTextButtonItem(int iconResource, String text, int buttonResource) {

        this.iconResource = iconResource;

        this.text = text;

        this.buttonResource = buttonResource;
    }
}
