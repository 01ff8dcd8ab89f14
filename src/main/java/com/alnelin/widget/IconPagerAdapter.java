package com.alnelin.widget;

/**
 * Supplies one icon resource per page index, from 0 to getCount() minus 1.
 */
public interface IconPagerAdapter {
    /**
     * Get icon representing the page at {@code index} in the adapter.
     */
    int getIconResId(int index);

    int getCount();
}
