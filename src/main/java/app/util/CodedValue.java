/*
 * Pairs an integer code with display text; toString gives the text, so the code is read only
 * through getCode.
 */
package app.util;

public class CodedValue {
    
    protected final int code;
    protected final String text;

    public CodedValue(int code, String text) {
        this.code = code;
        this.text = text;
    }
    
    public int getCode() {
        return this.code;
    }

    @Override
    public String toString() {
        return this.text;
    }

}
