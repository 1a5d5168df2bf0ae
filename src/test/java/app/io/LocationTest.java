package app.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

public class LocationTest {
	@Test
	public void projectPathsRoundTripThroughTheirName() {
		Location image = Location.ofNamespace(ChainedPath.resolve(ChainedPath.ROOT, "images/loc.png"));
		assertEquals("~/images/loc.png", image.getName());
		assertEquals(image, Location.ofName(image.getKey()));
		assertEquals(new File(new File(new File("base"), "images"), "loc.png"), Location.ofName(image.getName()).resolve(new File("base")));
	}

	@Test
	public void otherNamesStayAsTheyAre() {
		assertEquals(new File("/tmp/a.png"), Location.ofName("/tmp/a.png").resolve(new File("base")));
		assertTrue(Location.ofName("").isEmpty());
		assertTrue(Location.ofNamespace(ChainedPath.ROOT).isEmpty());
	}
}
