/*
 * Three text directions, each holding the Messages.translate result for its key from class
 * initialization; toString returns that label and isHorizontal tests for HORIZONTAL.
 */
package app.text;

import app.util.Messages;

public enum TextDirection
{
    HORIZONTAL(Messages.translate("text.direction.horizontal")),
    UP(Messages.translate("text.direction.up")),
    DOWN(Messages.translate("text.direction.down"));

    private final String label;

    TextDirection(String label)
    {
        this.label = label;
    }

    @Override
    public String toString()
    {
        return label;
    }

    public boolean isHorizontal()
    {
        return this == HORIZONTAL;
    }
}
