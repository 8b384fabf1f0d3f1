/*
 * Enum with one constant, BOOKMARK_TOPIC, which carries the integer 0 and returns it from
 * getValue.
 */
package com.ixtebex.spanishforkid;

public enum BookmarkTopic {
    BOOKMARK_TOPIC(0);

    private int value;

    BookmarkTopic(int value) {
        this.value = value;
    }

    public final int getValue() {
        return this.value;
    }
}
