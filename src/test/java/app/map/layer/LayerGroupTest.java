/*
 * Checks the map layer drawing path. A LayerGroup built from a board yields one widget per track
 * item. Drawing it through a TrackDrawer onto RecordingGraphics lets the tests compare the
 * recorded line, rounded-rectangle and text calls, with their colours, against expected
 * coordinates. The inline renderer runs every task at once, so drawing finishes on the test thread
 * before the assertions read the calls. Further tests cover turnout legs following the route
 * controller's state, German signal lamps, TextRect overlap and the visible bounds of a scaled,
 * offset view.
 */
package app.map.layer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.controller.ProjectController;
import app.drawing.Bounds;
import app.drawing.Point;
import app.map.item.Board;
import app.map.item.BufferItem;
import app.map.item.Direction;
import app.map.item.MapItem;
import app.map.item.StraightTrackItem;
import app.map.item.SwitchboardLook;
import app.railway.control.Binding;
import app.railway.control.Cancelable;
import app.railway.control.Clock;
import app.railway.control.GermanAspect;
import app.project.ProjectFile;
import app.railway.control.Signal;
import app.railway.control.TrackElement;
import app.railway.control.TurnoutState;
import app.render.layout.ColorPalette;
import app.render.layout.SignalPalette;
import app.util.ImmutableList2;

import java.io.File;
import java.util.List;

import org.junit.Test;

public class LayerGroupTest {

	/** Runs every task at once; the board under test needs no timing. */
	private static final class InlineRenderer implements LayerRenderer {
		/**
		 * Running the task on the calling thread means anything the group hands to execute has
		 * finished before the next statement of the test.
		 */
		@Override public void execute(Runnable runnable) { runnable.run(); }
		@Override public Cancelable schedule(Runnable task, int timeout) { return null; }
		@Override public void addItem(Item item) { }
		@Override public void addListener(TickListener listener) { }
		@Override public void removeListener(TickListener listener) { }
		@Override public void close() { }
		@Override public Clock getClock() { return null; }
		@Override public void refresh() { }
	}

	@Test
	public void buildsTheWidgetsOfABoardAndDrawsThemThroughAToolContext() {
		ImmutableList2<MapItem> items = ImmutableList2.of(
				new StraightTrackItem(0, 0, 0, Direction.EAST, null),
				new StraightTrackItem(1, 0, 0, Direction.EAST, null),
				new BufferItem(2, 0, 0, Direction.EAST, null));
		Board board = new Board("Yard", 4, 2, items, ImmutableList2.<Binding>empty());
		// The factory is called with a source and returns a fresh inline renderer each time, so no
		// renderer state is shared between sources.
		LayerGroup group = new LayerGroup(board, source -> new InlineRenderer());

		// Each track item is a widget in its own cell.
		int widgets = 0;
		// Counts through the group's iterator; the three items of the one-row board give three
		// widgets.
		for (Item item : group)
			widgets++;
		assertEquals(3, widgets);

		RecordingGraphics graphics = new RecordingGraphics();
		group.draw(new TrackDrawer<>(graphics, ToolMode.CONTROL, SwitchboardLook.CLASSIC));

		// A track runs from the cell centre to its east and west edges: two lines per cell. The
		// buffer, in no block, ends the track from the west at a stop across its centre.
		long lines = graphics.calls.stream().filter(c -> c.startsWith("line")).count();
		// The expected points fit 21-unit cells with centres at 10.5. The second track runs from x
		// 31.5 to its east edge 42, and the buffer runs from its centre 52.5 back to 42. Its stop
		// spans y 3.5 to 17.5, 7 on each side of the centre. Two lines for each of the two tracks,
		// plus the buffer's leg and stop, make six.
		assertEquals(6, lines);
		assertTrue(graphics.calls.stream().anyMatch(c -> c.startsWith("line 31.5,10.5-42.0,10.5")));
		assertTrue(graphics.calls.stream().anyMatch(c -> c.startsWith("line 52.5,10.5-42.0,10.5")));
		assertTrue(graphics.calls.stream().anyMatch(c -> c.startsWith("line 52.5,17.5-52.5,3.5")));
	}

	/**
	 * Draws the whole group in control mode with the classic look and returns the calls in drawing
	 * order, each ending with the colour in force when it was made.
	 */
	private static List<String> draw(LayerGroup group) {
		RecordingGraphics graphics = new RecordingGraphics();
		group.draw(new TrackDrawer<>(graphics, ToolMode.CONTROL, SwitchboardLook.CLASSIC));
		return graphics.calls;
	}

	@Test
	public void drawsTheTurnoutLegOfItsStateAndTheBlocksWithNameOccupancyAndTrain() throws Exception {
		ProjectController project = ProjectController.create(null);
		// finishLoad reads the sample layout from the test resources; only the first board of that
		// layout is drawn below.
		project.finishLoad(ProjectFile.of(new File(getClass().getResource("/app/layout/xml/sample.tcd").toURI())));
		LayerGroup group = new LayerGroup(project.getLayout().getBoards().get(0), source -> new InlineRenderer());
		// Expected colours come from the same classic look the drawer uses, so the assertions hold
		// whatever those colours are.
		Palette palette = SwitchboardLook.CLASSIC.getBehavior();

		// W1, a left turnout facing east in cell (3, 1), is straight: its east leg is set, its
		// north-east leg muted.
		List<String> calls = draw(group);
		// Cell (3, 1) has centre (73.5, 31.5); its east edge is x 84 and its north-east corner is
		// (84, 21), which is where the two legs end.
		assertTrue(calls.contains("line 73.5,31.5-84.0,31.5 " + palette.getLineColor()));
		assertTrue(calls.contains("line 73.5,31.5-84.0,21.0 " + palette.getMutedColor()));
		// B1 (2, 1) is free and shows its name; train RE 1 stands in B2 (4, 1), which is occupied.
		assertTrue(calls.contains("roundRect 43.0,22.0 " + palette.getLineColor()));
		assertTrue(calls.contains("text B1 " + palette.getLabelColor()));
		assertTrue(calls.contains("roundRect 85.0,22.0 " + palette.getAlarmColor()));
		assertTrue(calls.contains("text RE 1 " + palette.getLabelColor()));

		((TrackElement) project.getTrack().getRouteController().getByName("W1")).updateStates(TurnoutState.DIVERGING);
		calls = draw(group);
		assertTrue(calls.contains("line 73.5,31.5-84.0,21.0 " + palette.getLineColor()));
		assertTrue(calls.contains("line 73.5,31.5-84.0,31.5 " + palette.getMutedColor()));
		// Ends the controller created at the start of this test.
		project.shutdown();
	}

	@Test
	public void germanSignalsLightTheLampOfTheirAspect() {
		// Only the signal palette and a recording graphics take part; no board is built.
		SignalPalette palette = SignalPalette.of(Signal.DE_HP0_1);
		RecordingGraphics graphics = new RecordingGraphics();

		palette.drawAspect(graphics, GermanAspect.HP0);

		// Hp 0 lights one red lamp; every other lamp is drawn unlit.
		assertEquals(1, graphics.calls.stream().filter(c -> c.endsWith(" " + ColorPalette.RED)).count());
		// Unlit lamps are recorded in the outline colour, so at least one call ends with it.
		assertTrue(graphics.calls.stream().anyMatch(c -> c.endsWith(" " + SignalPalette.OUTLINE)));
	}

	@Test
	public void overlappingRectanglesAreNotDisjoint() {
		TextRect rect = new TextRect();
		rect.setPosition(0, 0);
		rect.setSize(10, 10);

		// A 10 by 10 square at (5, 5) shares the area from (5, 5) to (10, 10) with the rect, while
		// one at (20, 20) starts beyond the rect's far corner at (10, 10).
		assertFalse(rect.isDisjoint(5, 5, 10, 10));
		assertTrue(rect.isDisjoint(20, 20, 5, 5));
	}

	@Test
	public void drawsOnlyWhatTheScrolledAndZoomedViewShows() {
		TrackDrawer<RecordingGraphics> drawer = new TrackDrawer<>(new RecordingGraphics(), ToolMode.CONTROL, SwitchboardLook.DARK);
		drawer.fillBackground(200, 100);
		drawer.setScale(2.0);
		// The expected origin is minus the offset over the scale, (20 / 2, 10 / 2) = (10, 5), and
		// the size is the 200 by 100 background over scale 2.
		drawer.setOffset(new Point(-20, -10));

		// The view shows board coordinates from (10, 5), 100 by 50 at scale 2.
		Bounds visible = drawer.getBounds();
		assertEquals(10.0, visible.getX(), 0.0);
		assertEquals(5.0, visible.getY(), 0.0);
		assertEquals(100.0, visible.getWidth(), 0.0);
		assertEquals(50.0, visible.getHeight(), 0.0);
	}
}
