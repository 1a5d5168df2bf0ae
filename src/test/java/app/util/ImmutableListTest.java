package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Iterator;

import org.junit.Test;

public class ImmutableListTest {
	@Test
	public void editsReturnNewListsAndLeaveTheOriginal() {
		ImmutableList2<String> list = ImmutableList2.of("a", "b", "c");
		assertEquals(Arrays.asList("a", "x", "b", "c"), list.insert(1, "x"));
		assertEquals(Arrays.asList("a", "c"), list.without("b"));
		assertEquals(Arrays.asList("b", "c"), list.tail());
		assertEquals(Arrays.asList("a", "b", "c"), list);
		assertSame(list, list.subList(0, 3));
	}

	@Test
	public void newIteratorWalksBackwards() {
		Iterator<String> it = ImmutableList2.of("a", "b", "c").newIterator();
		assertEquals("c", it.next());
		assertEquals("b", it.next());
		assertEquals("a", it.next());
		assertFalse(it.hasNext());
	}

	@Test(expected = UnsupportedOperationException.class)
	public void mutatorsAreRefused() {
		ImmutableList2.of("a", "b").listIterator().set("c");
	}

	@Test
	public void keyIndexFindsElementsInSmallAndLargeLists() {
		KeyExtractor<String, String> first = value -> value.substring(0, 1);
		KeyIndex<String, String> small = KeyIndex.build(ImmutableList2.of("ab", "cd"), first);
		KeyIndex<String, String> large = KeyIndex.build(ImmutableList2.of("ab", "cd", "ef", "gh", "ij"), first);
		assertEquals("cd", small.get("c"));
		assertEquals(3, large.indexOf("g"));
		assertTrue(large.containsKey("i"));
		assertFalse(large.containsKey("z"));
	}
}
