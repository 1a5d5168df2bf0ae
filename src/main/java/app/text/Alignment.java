/*
 * Five alignment values, each holding the label that Messages.translate returns for its key when
 * the enum class initializes; toString returns that label, and isCenter tests for CENTER.
 */
package app.text;

import app.util.Messages;

public enum Alignment
{
    CENTER(Messages.translate("text.align.center")),
    LEFT(Messages.translate("text.align.left")),
    RIGHT(Messages.translate("text.align.right")),
    TOP(Messages.translate("text.align.top")),
    BOTTOM(Messages.translate("text.align.bottom"));

    private final String label;

    Alignment(String label)
    {
        this.label = label;
    }

    @Override
    public String toString()
    {
        return label;
    }

    public boolean isCenter()
    {
        return this == CENTER;
    }
}
