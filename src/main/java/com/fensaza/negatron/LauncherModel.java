package com.fensaza.negatron;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Navigation state for the launcher UI: a stack of pages, each with a
 * single-int selection index. The model decides what is selectable.
 */
final class LauncherModel {
    static final class Item {
        final String id;          // routing key for this item
        final String label;
        String help;
        String value;
        String pic;               // preview key (picKey), or null to inherit the page pic
        boolean enabled = true;   // false -> never selected
        boolean hint;             // non-interactive row, never selected
        float progress = -1;
        String[] detail;          // optional extra lines

        Item(String id, String label, String help) {
            this.id = id;
            this.label = label;
            this.help = help;
        }
    }

    static final class Page {
        final String id;
        final String title;
        final List<Item> items = new ArrayList<>();
        int sel;                  // selected index into items
        String pic;               // pic key, or null
        String footer;
        String warning;

        Page(String id, String title) {
            this.id = id;
            this.title = title;
        }

        Item add(String id, String label, String help) {
            Item i = new Item(id, label, help);
            items.add(i);
            return i;
        }
    }

    interface Listener {
        void changed();
    }

    private final ArrayList<Page> mStack = new ArrayList<>();
    private final ArrayList<Listener> mListeners = new ArrayList<>();
    final HashMap<String, Object> pics = new HashMap<>();
    Object background;
    Object art;
    Object boxArt;

    /** The selected item's pic key, falling back to the current page's pic when the item has none. */
    String picKey() {
        Page p = page();
        Item i = selected();
        if (i != null && i.pic != null)
            return i.pic;
        return p != null ? p.pic : null;
    }

    void listen(Listener l) {
        mListeners.add(l);
    }

    void changed() {
        for (Listener l : mListeners) l.changed();
    }

    Page page() {
        return mStack.isEmpty() ? null : mStack.get(mStack.size() - 1);
    }

    int depth() {
        return mStack.size();
    }

    /** Replace the whole stack with a single fresh root page. */
    void reset(Page p) {
        mStack.clear();
        push(p);
    }

    void push(Page p) {
        mStack.add(p);
        // An unselectable starting index moves forward, wrapping, to the first selectable item.
        if (!selectable(p, p.sel)) p.sel = next(p, p.sel, +1);
        changed();
    }

    /**
     * Replace the top page in place (same stack depth), carrying the selection
     * across by index.
     */
    void replace(Page p) {
        Page old = page();
        if (old != null) {
            // The old index is clamped to the new page: old sel 7 on a 3-item page becomes 2, and
            // an empty page gets 0.
            p.sel = Math.min(old.sel, Math.max(0, p.items.size() - 1));
            mStack.set(mStack.size() - 1, p);
        } else {
            mStack.add(p);
        }
        if (!selectable(p, p.sel)) p.sel = next(p, p.sel, +1);
        changed();
    }

    /** @return false if already at the root. */
    boolean pop() {
        // The root page is never removed, so page() stays non-null once a page has been pushed.
        if (mStack.size() <= 1) return false;
        mStack.remove(mStack.size() - 1);
        changed();
        return true;
    }

    Item selected() {
        Page p = page();
        return (p != null && p.sel >= 0 && p.sel < p.items.size()) ? p.items.get(p.sel) : null;
    }

    void move(int dir) {
        Page p = page();
        if (p == null) return;
        int n = next(p, p.sel, dir);
        // Listeners hear only real changes, so a page with one selectable item sends no update.
        if (n != p.sel) {
            p.sel = n;
            changed();
        }
    }

    boolean select(int idx) {
        Page p = page();
        // A refused index leaves the current selection as it was.
        if (p == null || !selectable(p, idx)) return false;
        if (p.sel != idx) {
            p.sel = idx;
            changed();
        }
        return true;
    }

    static boolean selectable(Page p, int idx) {
        return idx >= 0 && idx < p.items.size() && p.items.get(idx).enabled && !p.items.get(idx).hint;
    }

    private static int next(Page p, int from, int dir) {
        int n = p.items.size();
        // Steps 1..n visit every other index once and end on from itself; an empty page skips the
        // loop and avoids dividing by zero.
        for (int step = 1; step <= n; step++) {
            // The double modulo keeps the index in range because Java's % can go negative: with 5
            // items, from 0 and dir -1, ((0 - 1) % 5 + 5) % 5 = 4, so moving up from the top wraps
            // to the bottom.
            int idx = ((from + step * dir) % n + n) % n;
            if (selectable(p, idx)) return idx;
        }
        // Nothing on the page is selectable, so the index is left unchanged.
        return from;
    }
}
