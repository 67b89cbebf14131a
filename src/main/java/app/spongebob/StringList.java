/*
 * Stores strings in an array that doubles when full. clear only resets the count, so later adds
 * overwrite the old slots.
 */
package app.spongebob;

/**
 * A growable list of strings, the items of a menu box.
 */
public final class StringList {
    private String[] items;
    private int size;

    public StringList(int capacity) {
        this.items = new String[capacity];
    }

    public void add(String s) {
        if (this.size == this.items.length) {
            // Doubles the capacity, e.g. 10 slots become 20.
            String[] grown = new String[this.size * 2];
            System.arraycopy(this.items, 0, grown, 0, this.size);
            this.items = grown;
        }
        this.items[this.size++] = s;
    }

    public void clear() {
        this.size = 0;
    }

    public int size() {
        return this.size;
    }

    public String get(int i) {
        return this.items[i];
    }
}
