/*
 * Holds one grid cell's label, icon, active flag and optional badge text, with no setters. The
 * icon drawable is resolved from its resource id once in the constructor, so the Context is used
 * only there.
 */
package com.aldano.MobilityCard.Adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;

public class GridItem {
    private String text;
    private Drawable iconResource;
    private boolean isActive;
    private String smallItemBadgeText;

    public GridItem(Context context, String text, int iconResourceId, boolean active, String smallItemBadgeText) {
        this.text = text;
        this.iconResource = context.getResources().getDrawable(iconResourceId);
        this.isActive = active;
        // A null badge makes GridAdapter use its plain layout; non-null selects the small badge
        // layout.
        this.smallItemBadgeText = smallItemBadgeText;
    }

    public String getText() {
        return text;
    }

    public boolean isActive() {
        return isActive;
    }

    public String getSmallItemBadgeText() {
        return smallItemBadgeText;
    }

    public Drawable getIconResource() {
        return iconResource;
    }
}
