package com.factory.runintestii;

public final class R$styleable {
    /**
     * Attribute ids listed in order; styled-attribute lookups index this array by position.
     */
    public static final int[] HorizontalProgressBarWithNumber = {
            2130771968, 2130771969, 2130771970, 2130771971, 2130771972, 2130771973, 2130771974, 2130771975
    };
}
