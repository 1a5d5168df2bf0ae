/*
 * Holds an immutable list of attribute values together with a key index built from that same list.
 * Lookups go through the index, and positional access goes through the list. with() never changes
 * an instance: it returns this when nothing changes, or a new Features with the value inserted or
 * replaced. The insertion point comes from the index, so list positions and index positions must
 * stay aligned.
 */
package app.calnevan;

import app.util.ImmutableList2;
import app.util.KeyIndex;
import java.util.Collection;

public final class Features {
    private static final ImmutableList2<AttributeValue> EMPTY_LIST = ImmutableList2.empty();
    /**
     * Shared empty instance: of() returns it for null or empty input, so no new empty objects are
     * made.
     */
    public static final Features EMPTY = new Features(EMPTY_LIST);
    private final ImmutableList2<AttributeValue> features;
    private final KeyIndex<CalnevanAttribute, AttributeValue> index;

    private Features(ImmutableList2<AttributeValue> features) {
        this.features = features;
        // The index is rebuilt for each new instance, and with() treats its positions as list
        // positions.
        this.index = KeyIndex.build(features);
    }

    public static Features of(Collection<AttributeValue> features) {
        // Non-empty input is copied into an immutable list, so later changes to the caller's
        // collection have no effect.
        return features == null || features.isEmpty() ? EMPTY : new Features(ImmutableList2.copyOf(features));
    }

    public int valueOr(CalnevanAttribute type, int defaultVal) {
        AttributeValue feature = get(type);
        if (feature != null) {
            return feature.getValue();
        }
        return defaultVal;
    }

    /**
     * Starts at 0, so missing keys and negative values never raise the result, and no keys gives
     * 0. Example: values 3 and 7 return 7.
     */
    public int maxValue(CalnevanAttribute... keys) {
        int result = 0;
        for (CalnevanAttribute key : keys) {
            AttributeValue value = get(key);
            if (value != null) {
                final int nextValue = value.getValue();
                if (nextValue > result) {
                    result = nextValue;
                }
            }
        }
        return result;
    }

    public AttributeValue featureAt(int index) {
        // An index at or above size returns null instead of throwing.
        return index < features.size() ? features.get(index) : null;
    }

    public AttributeValue get(final CalnevanAttribute type) {
        return index.get(type);
    }

    public Features with(AttributeValue feature) {
        // When the key is absent, indexOf returns -(insertionPoint)-1. For example -3 means insert
        // at position 2, which keeps the list in key order.
        int index = this.index.indexOf(feature.getKey());
        // a negative index encodes the insertion point
        if (index < 0) {
            return new Features(this.features.insert(-index - 1, feature));
        }
        AttributeValue old = this.features.get(index);
        // An equal value returns this, so repeated identical updates allocate nothing.
        return old.getValue() == feature.getValue() ? this : new Features(this.features.replaceAt(index, feature));
    }

    public ImmutableList2<AttributeValue> getFeatures() {
        return features;
    }

    public int size() {
        return features.size();
    }

    public boolean isActive(CalnevanAttribute type) {
        AttributeValue f = get(type);
        // Active means present with a value above zero; a missing or zero value counts as
        // inactive.
        return f != null && f.getValue() > 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        final Features that = (Features) o;
        // Equality and hashCode depend only on the list contents and not on the index.
        return this.features.contentEquals(that.features);
    }

    @Override
    public int hashCode() {
        return this.features.hashCode();
    }

    @Override
    public String toString() {
        return "Features: " + getFeatures();
    }
}
