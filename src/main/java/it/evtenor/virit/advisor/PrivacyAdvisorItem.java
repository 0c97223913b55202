/*
 * Holds the values of one summary row: icon, title, app count and warning flag, fixed at
 * construction since there are no setters, and read by PrivacyAdvisorItemCustomAdapter when it
 * binds the row.
 */
package it.evtenor.virit.advisor;

import android.graphics.drawable.Drawable;

public class PrivacyAdvisorItem {
    private Drawable icon;
    private String title;
    private int counter;
    private boolean warning;

    public PrivacyAdvisorItem(Drawable icon, String title, int counter, boolean warning) {
        this.icon = icon;
        this.title = title;
        this.counter = counter;
        this.warning = warning;
    }

    public Drawable getIcon() {
        return icon;
    }

    public String getTitle() {
        return title;
    }

    public int getCounter() {
        return counter;
    }

    public boolean isWarning() {
        return warning;
    }
}
