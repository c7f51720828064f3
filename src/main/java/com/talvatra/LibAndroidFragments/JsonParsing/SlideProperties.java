/*
 * Holds one slide's background color, its original width and height, and the property objects of
 * its UI elements. Callers add elements one at a time, sort them in place, then read the same list
 * back.
 */
package com.talvatra.LibAndroidFragments.JsonParsing;

import android.graphics.Color;

import com.talvatra.LibAndroidFragments.activityViewer.slideUiElements.Fragment_UI_Element_Ancestor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SlideProperties {
    /**
     * Background stays black until set; the width and height stay 0 until set.
     */
    private int slideBackgroundColor = Color.BLACK;
    private int slideOrigianlWidth, slideOrigianlHeight;
    /**
     * The getter returns this list itself, so callers that change it change this slide.
     */
    private List<Fragment_UI_Element_Ancestor.UI_Element_Properties>
            list_uiElements = new ArrayList<>();

    public SlideProperties()
    {

    }

    public void setSlideBackgroundColor(int slideBackgroundColor) {
        this.slideBackgroundColor = slideBackgroundColor;
    }

    public int getSlideBackgroundColor() {
        return slideBackgroundColor;
    }

    public void addUiElementProperties(Fragment_UI_Element_Ancestor.UI_Element_Properties uiElementProperties) {
        list_uiElements.add(uiElementProperties);
    }

    public void sortUiElementsList()
    {
        // Sorts in place by the elements' natural ordering, so UI_Element_Properties must be
        // Comparable; call this after every element has been added.
        Collections.sort(list_uiElements);
    }

    public List<Fragment_UI_Element_Ancestor.UI_Element_Properties> getList_uiElements() {
        return list_uiElements;
    }

    public int getSlideOrigianlWidth() {
        return slideOrigianlWidth;
    }

    public void setSlideOrigianlWidth(int slideOrigianlWidth) {
        this.slideOrigianlWidth = slideOrigianlWidth;
    }

    public int getSlideOrigianlHeight() {
        return slideOrigianlHeight;
    }

    public void setSlideOrigianlHeight(int slideOrigianlHeight) {
        this.slideOrigianlHeight = slideOrigianlHeight;
    }
}
