/*
 * Immutable list of named int or boolean settings that keeps only values differing from their
 * defaults. Each with method returns a new instance, or this one when nothing changes. Lookups
 * scan by name, and equality and hash code both come from the entry list.
 */
package app.control;

import app.util.ImmutableList2;
import app.util.Setting;

import java.util.Collection;

public final class Specifics {
	
	public static final Specifics EMPTY;
	static {
		ImmutableList2<Setting> list = ImmutableList2.empty();
		EMPTY = new Specifics(list);
	}
	
	private final ImmutableList2<Setting> entries;
	
	private Specifics(ImmutableList2<Setting> entries) {
		this.entries = entries;
	}
	
	/**
	 * A negative index means the name is absent, so there is nothing to remove.
	 */
	private Specifics removeAt(int index) {
		if (index < 0) {
			return this;
		}
		return new Specifics(entries.removeAt(index));
	}
	
	/**
	 * Both null and empty collections yield the shared EMPTY instance.
	 */
	public static final Specifics fromCollection(Collection<Setting> collection) {
		if (collection == null || collection.size() == 0) {
			return EMPTY;
		}
		ImmutableList2<Setting> list = ImmutableList2.copyOf(collection);
		return new Specifics(list);
	}
	
	/**
	 * A value equal to the default removes any entry for that name. Otherwise the method appends a
	 * new entry, keeps this if the stored int already matches, or replaces the entry in place. For
	 * example, on EMPTY, withIntValue("x", 5, 0) appends x=5, and then withIntValue("x", 0, 0)
	 * removes it again.
	 */
	public Specifics withIntValue(String code, int value, int defValue) {
		int index = indexOf(code);
		if (value == defValue) {
			return removeAt(index);
		}
		if (index < 0) {
			return new Specifics(entries.plus(Setting.ofInt(code, value)));	
		}
		if (entries.get(index).asInt() == value) {
			return this;
		}
		return new Specifics(entries.replaceAt(index, Setting.ofInt(code, value)));
	}
	
	/**
	 * Follows the same rules as withIntValue, comparing the stored entry through asBoolean.
	 */
	public Specifics withBoolValue(String code, boolean value, boolean defValue) {
		int index = indexOf(code);
		if (value == defValue) {
			return removeAt(index);
		}
		if (index < 0) {
			return new Specifics(entries.plus(Setting.ofBool(code, value)));	
		}
		if (entries.get(index).asBoolean() == value) {
			return this;
		}
		return new Specifics(entries.replaceAt(index, Setting.ofBool(code, value)));
	}
	
	public ImmutableList2<Setting> getEntries() {
		return entries;
	}
	
	/**
	 * Returns the first entry with that name, or null if there is none.
	 */
	public Setting getEntry(String code) {
		for (Setting entry: entries) {
			if (entry.getName().equals(code)) {
				return entry;
			}
		}
		return null;
	}
	
	public boolean sameAs(Specifics y) {
		return entries.contentEquals(y.entries);
	}
	
	/**
	 * Returns -1 when the name is absent, which removeAt treats as nothing to remove.
	 */
	public int indexOf(String code) {
		int i = 0;
		for (Setting entry: entries) {
			if (entry.getName().equals(code)) {
				return i;
			}
			i++;
		}
		return -1;
	}
	
	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		else if (o == null || (Specifics.class != o.getClass())) {
			return false;
		}
		return sameAs((Specifics)o);
	}
	
	@Override
	public int hashCode() {
		return entries.hashCode();
	}
	
	@Override
	public String toString() {
		return "Specifics (" + entries.size() + ") : " + entries;
	}
}
