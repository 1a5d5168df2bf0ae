package app.message.bytes;

import app.codec.CodecAlphabet;
import app.control.Countable;
import app.text.TextCharset;
import app.util.TextFormatter;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Neměnná datová reprezentace zprávy.
 */
public abstract class BinaryMessage implements Countable {

    /** data zprávy */
    private final byte[] data;

    /**
     * Konstruktor.
     */
    protected BinaryMessage(byte[] data) {
        // Keeps the given array itself.
        this.data = data;
    }

    /**
     * Getter.
     * @return délka dat
     */
    @Override
    public final int count() {
        return data.length;
    }

    /*
	 * Zajistí extrakci bytu.
	 */
    public final int getUnsignedByte(int pos) {
        // Masking turns the signed byte into 0..255, so 0xFF reads as 255, not -1.
        return (data[pos] & 0xFF);
    }

    /**
     * Vyhledá znak '\0' v daném okně bajtů a navrátí jeho délku.
     *
     * @param pos
     * @param end
     * @return délka vzorku; není-li '\0' nalezen, délka celého okna
     */
    protected int zeroTerminatedLength(int pos, int end) {
        // For bytes 41 42 00 from pos 0 the result is 2. With no zero byte, the result is end -
        // pos.
        for (int i = pos; i < end; i++) {
            if (data[i] == 0)
                return (i - pos);
        }
        return end - pos;
    }

    /**
     * Extrahuje dílčí sekvenci bajtů a interpretuje ji jako textový řetězec v daném kódování.
     *
     * @param pos
     * @param len
     * @param encoding
     * @return plaintext
     * @see TextCharset#decode(byte[], int, int)
     */
    protected String decodeString(int pos, int len, TextCharset encoding) {
        return encoding.decode(data, pos, len);
    }

    /**
     * Extrahuje dílčí sekvenci bajtů a interpretuje ji jako textový řetězec se zvoleným encodingem.
     *
     * @param pos
     * @param len
     * @param chars kódování
     * @return plaintext
     */
    protected String decodeString(int pos, int len, CodecAlphabet chars) {
        return chars.decode(data, pos, len);
    }

    /**
     * Vrátí čitelný popis zprávy.
     *
     * @param desc text popisku vložený za slovo "Message"
     * @param pos index bajtu k oddělení vertikálním |
     * @return popis zprávy
     */
    public String describe(String desc, int pos) {
        int n = count();
        StringBuilder sb = new StringBuilder(n * 3 + 32); // headroom
        sb.append("Message ");
        // An empty or null description is left out together with its trailing space.
        if (desc != null && desc.length() > 0) {
            sb.append(desc);
            sb.append(' ');
        }
        sb.append('(');
        sb.append(n);
        sb.append(')');
        sb.append(" : ");
        appendBytes(sb, pos);
        return sb.toString();
    }

    /**
     * Přenos bloku dat.
     *
     * @param srcOfs zdrojový ofset
     * @param buf cílový blok
     * @param ofs cílový ofset
     * @param len počet bajtů k přenosu
     */
    protected final void copyOut(int srcOfs, byte[] buf, int ofs, int len) {
        System.arraycopy(data, srcOfs, buf, ofs, len);
    }

    /**
     * Zapíše zprávu do výstupního streamu.
     *
     * @param out výstupní stream
     */
    public void writeTo(OutputStream out) {
        try {
            // IOException from the stream reaches the caller unchecked, through sneakyThrow, even
            // though the signature declares nothing.
            out.write(data);
        } catch (Throwable e) {
            // výjimku předat dál bez deklarace v signatuře
            throw sneakyThrow(e);
        }
    }

    /**
     * Zapíše do výstupního streamu lokální bufer.
     *
     * @param out výstupní stream
     * @param ofs zdrojový ofset
     * @param len délka seriálu
     * @throws IOException
     * @see #writeTo(OutputStream)
     */
    public void writeRange(OutputStream out, int ofs, int len) throws IOException {
        out.write(data, ofs, len);
    }

    /**
     * Naformátuje bytes message do čitelné textové podoby.
     *
     * <p>
     * Pro každý byte vyprodukuje 2 hexadecimální znaky oddělené mezerou.
     * <p>
     * Před bajtem na pozici pos lze vložit oddělovač |.
     *
     * @param sb výstupní text
     * @param pos pozice před níž je očekávána zarážka vertikálního oddělovače |
     */
    protected void appendBytes(StringBuilder sb, int pos) {
        int n = count();
        for (int i = 0; i < n; i++) {
            // The " | " takes the place of the usual single space. A pos of 0 never adds a
            // separator.
            if (pos > 0 && i == pos) {
                sb.append(" | "); // vertikální oddělovač
            } else {
                if (i > 0)
                    sb.append(' ');
            }
            TextFormatter.appendHexByte(sb, data[i]);
        }
    }

    /**
     * Přidá ke zprávě dané rozmezí dat ze seriálu.
     *
     * @param sb výstup
     * @param ofs počátek
     * @param n délka
     */
    protected final void appendRange(StringBuilder sb, int ofs, int n) {
        TextFormatter.appendHex(sb, data, ofs, n, " ");
    }

    /**
     * Přenese data zprávy do zadaného bufferu na dané rozmezí
     *
     * @param dst cílové buffer
     * @param pos pozice
     * @param len délka
     */
    protected void putInto(ByteBuffer dst, int pos, int len) {
        dst.put(data, pos, len);
    }

    /**
     * Zjistí obsahovou identitu dat.
     *
     * @param other druhá zpráva
     * @return stejná ?
     */
    public boolean contentEquals(BinaryMessage other) {
        int size = data.length;
        if (size != other.data.length) {
            return false;
        }
        for (int i = 0; i < size; i++) {
            if (this.data[i] != other.data[i]) {
                return false;
            }
        }
        return true;
    }

    /*
     * Převod 4 bytů na číslo. BE = big endian.
     * @param ofs offset
     * @return číslo
     */
    protected final int readIntBE(int ofs) {
        // Bytes 12 34 56 78 give 0x12345678. A first byte of 0x80 or more gives a negative int.
        return (getUnsignedByte(ofs) << 24) | (getUnsignedByte(ofs + 1) << 16) | (getUnsignedByte(ofs + 2) << 8)
            | (getUnsignedByte(ofs + 3));
    }

    /**
     * Zapíše hex hodnoty úseku dat zprávy oddělené mezerou.
     *
     * @param out výstup
     * @param ofs offset
     * @param n délka
     * @throws IOException
     * @see #writeRange(OutputStream, int, int)
     */
    public final void writeHex(OutputStream out, int ofs, int n) throws IOException {
        for (int i = 0; i < n; i++) {
            if (i > 0)
                out.write(' ');
            TextFormatter.writeHexByte(out, data[ofs + i]);
        }
    }

    /**
     * Zkopíruje data zprávy a vrátí jejich detašovanou kopii.
     *
     * @return asociované bajty
     * @see #writeRange(OutputStream, int, int)
     */
    public final byte[] toByteArray() {
        byte[] src = this.data;
        int n = src.length;
        byte[] dst = new byte[n];
        if (n > 0)
            System.arraycopy(src, 0, dst, 0, n);
        return dst;
    }

    /*
     * Převod 4 bytů na číslo. LE = little-endian.
     * @param ofs offset
     * @return číslo
     */
    protected final int readIntLE(int ofs) {
        // Bytes 78 56 34 12 give 0x12345678.
        return (getUnsignedByte(ofs) | (getUnsignedByte(ofs + 1) << 8) | (getUnsignedByte(ofs + 2) << 16)
            | (getUnsignedByte(ofs + 3) << 24));
    }

    /*
     * Převod 2 bytů na číslo.
     * @param ofs offset
     * @return číslo
     */
    protected final int readShortBE(int ofs) {
        // Bytes 12 34 give 0x1234, always in 0..65535.
        return (getUnsignedByte(ofs) << 8) | (getUnsignedByte(ofs + 1));
    }

    /**
     * Převod 2 bytů na číslo.
     *
     * @param pos offset
     * @return číslo
     */
    protected final int readShortLE(int pos) {
        return (getUnsignedByte(pos) | (getUnsignedByte(pos + 1) << 8));
    }

    /**
     * Vrátí inputstream nad daty této zprávy.
     *
     * @return vstupní proud dat
     */
    public InputStream toInputStream() {
        return new ByteArrayInputStream(data);
    }

    /**
     * Označí délku bufferu pro řetězec ukončený zarážkou '\0', obsaženou v rámci zprávy.
     *
     * @param ofs cílový ofset
     * @return délka řetězce v bufferu
     * @see #zeroTerminatedLength(int, int)
     */
    protected int lengthFrom(int ofs) {
        return zeroTerminatedLength(ofs, data.length);
    }

    /**
     * Zjistí byte ze segmentu dat odečtený od konce.
     *
     * @param pos pozice
     * @return hodnota
     */
    protected final int readUnsignedFromEnd(int pos) {
        // A pos of 0 is the last byte, 1 the one before it.
        return (data[data.length - 1 - pos] & 0xff);
    }

    /*
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        // Only messages of exactly the same class are equal. A subclass with the same bytes is
        // not.
        if (null == o || getClass() != o.getClass())
            return false;
        BinaryMessage other = (BinaryMessage) o;
        return this.contentEquals(other);
    }

    /*
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        // Hashes the contents, consistent with contentEquals used by equals.
        return Arrays.hashCode(this.data);
    }

    /**
     * Navrátí textový popis zprávy, který je použit při ladění.
     *
     * @see #describe(String, int)
     */
    @Override
    public String toString() {
        return describe(null, 0);
    }

    /*
     * Vyhodí výjimku bez nutnosti ji deklarovat.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at the call site, so the checked exception needs no
        // declaration. The return type lets callers write "throw".
        throw (T) thrown;
    }

}
