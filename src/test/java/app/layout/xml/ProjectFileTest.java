/*
 * Tests of reading and writing project files through ProjectController, all based on the
 * sample.tcd resource. Each test points user.home at a temporary folder, builds a fresh controller
 * with version 1.0.0 and default capabilities, and usually loads a text variant of the sample. The
 * variant is made by string replacement and written to the temporary folder. Loaded layouts are
 * checked item by item in assertSampleLoaded. Saves go through hasRoute, and their output is
 * checked by reloading, by comparing bytes, or by searching the saved text. Refused loads are
 * detected through the names passed to the listener's setName, which the tests collect in
 * messages.
 */
package app.layout.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import app.control.DeviceType;
import app.controller.ProjectController;
import app.controller.ProjectListener;
import app.map.item.Board;
import app.map.item.MapItem;
import app.map.item.SoundItem;
import app.prefs.PreferenceManager;
import app.project.ProjectFile;
import app.project.ReleaseNote;
import app.project.Version;
import app.railway.control.Binding;
import app.railway.control.Block3;
import app.railway.control.Clock;
import app.railway.control.FeedbackDuo;
import app.railway.control.FeedbackOffsets;
import app.railway.control.LayoutController;
import app.railway.control.LocomotiveProperty;
import app.railway.control.PositionOffset;
import app.railway.control.RouteOption;
import app.railway.control.Segment;
import app.railway.control.SoundType;
import app.railway.control.TrackElement;
import app.railway.control.VehicleType;
import app.util.ImmutableList2;
import app.util.Status;
import app.util.Weekday;
import app.xml.PrettyXmlWriter;
import c.a.m.e.node.GroupNode;
import c.a.m.e.node.GroupSegment;
import c.a.m.e.node.TurnoutNode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.SAXParserFactory;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Loading and saving project files through ProjectController, with the hand-made sample project.
 */
public class ProjectFileTest {

	/**
	 * A fresh folder for each test; it holds the written project files, the backup folder and the
	 * redirected home directory.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Fills in the order setName is called. The refusal tests look for error texts here.
	 */
	private final List<String> messages = new ArrayList<>();

	/**
	 * This must run before any controller is created, so that preferences are read and written
	 * below the temporary folder and not in the real home directory.
	 */
	@Before
	public void homeInTempFolder() {
		// preferences and the (absent) licence file go below the temporary folder
		System.setProperty("user.home", tmp.getRoot().getPath());
	}

	/**
	 * Every controller reports version 1.0.0. That is why backup names end in v1.0.0 and the
	 * version read from a saved file is 1.0.0.
	 */
	private ProjectController newController() {
		PreferenceManager prefs = PreferenceManager.forConfig(
				new ReleaseNote("test", "test", Version.of(1, 0, 0), null, 2026));
		// Only setName does anything; the other listener calls are ignored.
		ProjectController controller = ProjectController.create(prefs, null, new ProjectListener() {
			@Override
			public void onProjectChanged(ProjectFile project) {
			}

			@Override
			public void hasObservers(Status observer) {
			}

			@Override
			public void setName(String name) {
				messages.add(name);
			}
		});
		// as at start-up: the capabilities (no licence: the defaults) are applied to the layout
		controller.finishLoad(ProjectFile.EMPTY);
		return controller;
	}

	/**
	 * The resource is resolved relative to this class's package and read as UTF-8.
	 */
	private String sampleText() throws Exception {
		try (InputStream in = getClass().getResourceAsStream("sample.tcd")) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/**
	 * Writes the text as UTF-8 below the temporary folder, replacing any earlier file of the same
	 * name.
	 */
	private File write(String name, String text) throws Exception {
		File file = new File(tmp.getRoot(), name);
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	/**
	 * Checks one or more items from each part of the sample: feedbacks, turnout, blocks,
	 * locomotive, route, booster, groups, trains, links between blocks, actions, control state,
	 * clock and the single switchboard. Every loaded or reloaded variant is expected to match it.
	 */
	private static void assertSampleLoaded(ProjectController controller) {
		LayoutController model = controller.getTrack();
		assertNotNull(model.getTurntable().getByName("F1"));
		assertNotNull(model.getTurntable().getByName("F2"));
		assertNotNull(model.getRouteController().getByName("W1"));
		assertNotNull(model.getTimetable().getByName("B1"));
		assertNotNull(model.getTimetable().getByName("B2"));
		assertNotNull(model.getSensors().getByName("BR 218"));
		assertTrue(model.getRouteState().getByName("T1").getItems().iterator().hasNext());
		assertNotNull(model.getLayoutModel().getByName("Booster 1"));
		assertTrue(model.getLaneList().getByName("Station").getMode().contains(model.getTimetable().getByName("B1")));
		assertNotNull(model.getLocomotives().getByName("Cargo"));
		assertEquals(2, model.getLayoutState().getByName("RE 1").getConsist().getElements().size());
		// The sample's BR 218 has controller number 28, and distance 12.5 within a tolerance of
		// 1e-6.
		assertEquals(28, model.getSensors().getByName("BR 218").getController().getNumber());
		assertEquals(12.5, model.getSensors().getByName("BR 218").getCargo().getDistance(), 1e-6);
		assertEquals(1, ((TrackElement) model.getRouteController().getByName("W1")).getMappings().size());
		// B1's next side leads over W1's second branch to B2, whose prev side leads back to B1
		TurnoutNode turnout = (TurnoutNode) model.getTimetable().getByName("B1").getNext().getNode();
		assertSame(model.getTimetable().getByName("B2"), ((GroupNode) turnout.childAt(1)).getObject());
		assertSame(model.getTimetable().getByName("B1"), ((GroupNode) model.getTimetable().getByName("B2").getPrevious().getNode()).getObject());
		// The same walk for L1, whose next node's first child is a segment whose content is L2.
		TurnoutNode branch = (TurnoutNode) model.getCrossings().getByName("L1").getNext().getNode();
		assertSame(model.getCrossings().getByName("L2"), ((GroupSegment) branch.getChildren().get(0)).getContent3());
		assertEquals(4, model.getConnections().getByName("Morning").getActionItems().getItems().size());
		// the train on its route, standing in B2 (control-state), and the speed measurement (calibrate)
		Segment train = model.getLayoutState().getByName("RE 1");
		assertEquals("R1", train.getChain().getPrimary().getName());
		assertSame(train, model.getTimetable().getByName("B2").getState().getActiveBlock());
		assertSame(model.getTurntable().getByName("F2"),
				((FeedbackDuo) model.getBlockState().getState(VehicleType.LOCOMOTIVE)).getSecond());
		// 06:30 on the first day of the week
		assertEquals(6 * 3600 + 30 * 60, model.getTrackState().getTimeValue() % (24 * 3600));
		assertEquals(1, controller.getLayout().getBoards().size());
		Board board = controller.getLayout().getBoards().get(0);
		assertEquals("Station", board.getTitle());
		// The board titled Station holds 5 items.
		assertEquals(5, board.getItems().size());
	}

	@Test
	public void loadsSampleProject() throws Exception {
		ProjectController controller = newController();
		// loadDocument returns true on success; the refusal tests below expect false.
		assertTrue(controller.loadDocument(ProjectFile.of(write("sample.tcd", sampleText()))));
		assertSampleLoaded(controller);
	}

	@Test
	public void loadsZippedProject() throws Exception {
		File zip = new File(tmp.getRoot(), "sample.tcd.zip");
		// The archive holds the project under its plain name plus an empty second entry in a
		// subfolder, so loading has to find the project entry among others.
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			out.putNextEntry(new ZipEntry("sample.tcd"));
			out.write(sampleText().getBytes(StandardCharsets.UTF_8));
			out.putNextEntry(new ZipEntry("images/index.txt"));
			out.closeEntry();
		}
		ProjectController controller = newController();
		// The same checks as for the plain file apply to the zipped one.
		assertTrue(controller.loadDocument(ProjectFile.of(zip).withoutArchiveSuffix()));
		assertSampleLoaded(controller);
	}

	@Test
	public void savedProjectLoadsBackAndOldFileIsBackedUp() throws Exception {
		File file = write("sample.tcd", sampleText());
		ProjectController controller = newController();
		assertTrue(controller.loadDocument(ProjectFile.of(file)));
		// hasRoute saves the project to the given file; the backup and the reload below show the
		// write happened.
		assertTrue(controller.hasRoute(ProjectFile.of(file)));

		// Saving over an existing file must leave exactly one backup in a backup folder beside it.
		File[] backups = new File(tmp.getRoot(), "backup").listFiles();
		assertEquals(1, backups.length);
		// The backup name is the base name, "_backup-", 8 digits, "-", 6 digits, then "_v" with
		// the controller's version, and the .tcd extension.
		assertTrue(backups[0].getName().matches("sample_backup-\\d{8}-\\d{6}_v1\\.0\\.0\\.tcd"));
		assertEquals(Version.of(1, 0, 0), VersionParser.parseVersion(ProjectFile.of(file)));

		// A second controller that has never seen the first must load the saved file just as it
		// loaded the original.
		ProjectController reloaded = newController();
		assertTrue(reloaded.loadDocument(ProjectFile.of(file)));
		assertSampleLoaded(reloaded);
		// the same layout: saved again, it gives the same file
		File again = new File(tmp.getRoot(), "again.tcd");
		assertTrue(reloaded.hasRoute(ProjectFile.of(again)));
		assertEquals(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8),
				new String(Files.readAllBytes(again.toPath()), StandardCharsets.UTF_8));
	}

	@Test
	public void deviceSettingsOfAnInterfaceAreSaved() throws Exception {
		String settings = "<protocol new-functions=\"false\" invert-accessory-output=\"true\"/>";
		// Turns the self-closing interface element into one with child elements, and switches the
		// interface type from DEMO to LENZ.
		File file = write("lenz.tcd", sampleText().replace("description=\"Demo interface\"/>",
				">" + settings + "<locomotive interval=\"250\"/></interface>")
				.replace("type=\"DEMO\"", "type=\"LENZ\""));
		ProjectController controller = newController();
		assertTrue(controller.loadDocument(ProjectFile.of(file)));
		assertTrue(controller.hasRoute(ProjectFile.of(file)));
		String saved = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
		// Both device settings must be written back, in the same text.
		assertTrue(saved.contains(settings));
		assertTrue(saved.contains("<locomotive interval=\"250\"/>"));
	}

	@Test
	public void switchboardsSentToClientsParseBack() throws Exception {
		ProjectController server = newController();
		assertTrue(server.loadDocument(ProjectFile.of(write("sample.tcd", sampleText()))));
		StringWriter xml = new StringWriter();
		// Writes only the switchboards section of the loaded layout, as the server sends it to
		// clients.
		new LayoutXmlWriter(new PrettyXmlWriter(xml, null)).switchboards(server.getLayout().getBoards());

		// the client knows the same layout items, but no boards yet
		ProjectController client = newController();
		// The (?s) flag lets . match across line breaks, so the whole switchboards section is
		// removed; the client then knows the items but has no board.
		assertTrue(client.loadDocument(ProjectFile.of(write("noboards.tcd",
				sampleText().replaceAll("(?s)<switchboards>.*</switchboards>", "")))));
		assertEquals(0, client.getLayout().getBoards().size());
		XMLReader reader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
		// LayoutHandler2 parses the switchboards XML into the client controller's layout.
		reader.setContentHandler(new LayoutHandler2(client));
		reader.parse(new InputSource(new StringReader(xml.toString())));

		Board sent = server.getLayout().getBoards().get(0);
		Board received = client.getLayout().getBoards().get(0);
		assertEquals(sent.getTitle(), received.getTitle());
		assertEquals(sent.getItems().size(), received.getItems().size());
		// Items are compared one by one by index, so the order must be kept as well as the names
		// and columns.
		for (int i = 0; i < sent.getItems().size(); i++) {
			assertEquals(sent.getItems().get(i).getItemName(), received.getItems().get(i).getItemName());
			assertEquals(sent.getItems().get(i).getColumn(), received.getItems().get(i).getColumn());
		}
	}

	@Test
	public void soundItemsKeepTheirSoundTypeWhenWrittenAndReadBack() throws Exception {
		// A board built in code with two sound items of different types and no bindings, so the
		// test does not depend on the sample's board.
		Board board = new Board("Sounds", 4, 2, ImmutableList2.<MapItem>of(
				new SoundItem(0, 0, SoundType.FILE), new SoundItem(1, 0, SoundType.DECODER)),
				ImmutableList2.<Binding>empty());
		StringWriter xml = new StringWriter();
		new LayoutXmlWriter(new PrettyXmlWriter(xml, null)).switchboards(ImmutableList2.of(board));

		ProjectController client = newController();
		assertTrue(client.loadDocument(ProjectFile.of(write("noboards.tcd",
				sampleText().replaceAll("(?s)<switchboards>.*</switchboards>", "")))));
		XMLReader reader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
		reader.setContentHandler(new LayoutHandler2(client));
		reader.parse(new InputSource(new StringReader(xml.toString())));

		ImmutableList2<MapItem> received = client.getLayout().getBoards().get(0).getItems();
		// The sound type must survive both writing and parsing, for both kinds.
		assertEquals(SoundType.FILE, ((SoundItem) received.get(0)).getKind2());
		assertEquals(SoundType.DECODER, ((SoundItem) received.get(1)).getKind2());
	}

	@Test
	public void projectOverLicenceLimitIsRefused() throws Exception {
		// three more beside the sample's one: DefaultCapabilities allow 3
		String locos = "<locomotive name=\"L1\" type=\"diesel\" direction=\"forward\"/>"
				+ "<locomotive name=\"L2\" type=\"diesel\" direction=\"forward\"/>"
				+ "<locomotive name=\"L3\" type=\"diesel\" direction=\"forward\"/>";
		// The extra locomotives go in at the start of the locomotives section, so together with
		// the sample's one there are four.
		String text = sampleText().replace("<locomotives>", "<locomotives>" + locos);
		ProjectController controller = newController();
		// The load must fail and must leave none of the file's locomotives in the layout.
		assertFalse(controller.loadDocument(ProjectFile.of(write("big.tcd", text))));
		assertNull(controller.getTrack().getSensors().getByName("L1"));
		// The refusal reports the same text that a new LoadFileException carries.
		assertTrue(messages.contains(new LoadFileException().getMessage()));
	}

	@Test
	public void interfaceTypeNotAllowedIsRefused() throws Exception {
		// Only the interface type changes, to one the default capabilities do not allow.
		String text = sampleText().replace("type=\"DEMO\"", "type=\"BRIVOMEX\"");
		ProjectController controller = newController();
		assertFalse(controller.loadDocument(ProjectFile.of(write("brivomex.tcd", text))));
		// The most recent message must name the refused device type.
		assertTrue(messages.get(messages.size() - 1).contains(DeviceType.BRIVOMEX.toString()));
	}

	@Test
	public void unknownSectionsAreSkippedAndVersionIsRead() throws Exception {
		// An unknown section with nested elements is placed before control-items. Loading must
		// skip it and still read everything after it.
		String text = sampleText().replace("<control-items>", "<future-section><x a=\"1\"><y/></x></future-section><control-items>");
		ProjectController controller = newController();
		assertTrue(controller.loadDocument(ProjectFile.of(write("newer.tcd", text))));
		assertSampleLoaded(controller);
		StringBuilder described = new StringBuilder();
		controller.getProject().describe(described);
		// The project description ends with the file's version in parentheses.
		assertTrue(described.toString().endsWith("(1.0.0)"));
	}

	@Test
	public void zombiesBeforeTheOtherControlStateSectionsAreRead() throws Exception {
		// A zombies section placed first in control-state must not stop the sections after it from
		// being read.
		String text = sampleText().replace("<control-state>", "<control-state><zombies><blocks><block name=\"B1\"/></blocks></zombies>");
		ProjectController controller = newController();
		assertTrue(controller.loadDocument(ProjectFile.of(write("zombies.tcd", text))));
		assertSampleLoaded(controller);
	}

	@Test
	public void versionOfUnreadableFileIsNull() throws Exception {
		// A file that is not XML and an XML file whose root has no version must both give null,
		// not an exception.
		assertNull(VersionParser.parseVersion(ProjectFile.of(write("bad.tcd", "not xml"))));
		assertNull(VersionParser.parseVersion(ProjectFile.of(write("old.tcd", "<train-control/>"))));
	}

	@Test
	public void loadedClockRunsAndIsSavedRunning() throws Exception {
		// a clock at Tuesday 07:45, not paused
		File file = write("clock.tcd", sampleText().replaceAll("<clock [^>]*/>", "<clock day=\"tuesday\" time=\"07:45:00\"/>"));
		ProjectController controller = newController();
		assertTrue(controller.loadDocument(ProjectFile.of(file)));
		Clock clock = controller.getTrack().getTrackState().getClock();
		// The clock time expected right after loading, converted to seconds, serves as the
		// baseline for the running check.
		int loaded = Clock.toSeconds(Weekday.TUESDAY, (7 * 60 + 45) * 60);
		assertEquals(Weekday.TUESDAY, clock.getTimeOfDay());
		assertTrue(clock.getTimeString().startsWith("07:45"));
		// Polls every 10 ms for up to 3 s until the clock has moved past the loaded time.
		long end = System.currentTimeMillis() + 3000;
		while (clock.getTime() == loaded && System.currentTimeMillis() < end) {
			Thread.sleep(10);
		}
		assertTrue(clock.getTime() > loaded);
		assertTrue(controller.hasRoute(ProjectFile.of(file)));
		// A clock that is running must be saved without a paused mark.
		assertFalse(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).contains("paused"));
	}

	@Test
	public void aZeroIdIsNotSavedAsAnId() throws Exception {
		// Inserts an explicit id of 0 into BR 218; after the save, no id element may appear.
		File file = write("zero.tcd", sampleText().replace("<locomotive name=\"BR 218\" description",
				"<locomotive name=\"BR 218\" id=\"0\" description"));
		ProjectController controller = newController();
		assertTrue(controller.loadDocument(ProjectFile.of(file)));
		assertTrue(controller.hasRoute(ProjectFile.of(file)));
		assertFalse(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).contains("<id>"));
	}

	@Test
	public void detectedLocomotiveTakesTheOffsetsOfOccupancyReedAndLightBarrier() throws Exception {
		// Adds F3 of type light_barrier before F2 and changes F2 to reed. It also adds a
		// locomotive V60 with the detected option and no offsets of its own.
		String text = sampleText()
				.replace("<feedback name=\"F2\" type=\"occupancy\">",
						"<feedback name=\"F3\" type=\"light_barrier\"/><feedback name=\"F2\" type=\"reed\">")
				.replace("<locomotives>", "<locomotives><locomotive name=\"V60\" type=\"diesel\" direction=\"forward\">"
						+ "<options><option>detected</option></options></locomotive>");
		ProjectController controller = newController();
		assertTrue(controller.loadDocument(ProjectFile.of(write("types.tcd", text))));
		// The detected locomotive's feedback offsets must list, in this order, the occupancy, reed
		// and light-barrier offsets.
		assertEquals(FeedbackOffsets.of(PositionOffset.OCCUPANCY_OFFSET, PositionOffset.REED_OFFSET,
				PositionOffset.LIGHT_BARRIER_OFFSET),
				controller.getTrack().getSensors().getByName("V60").getValue(LocomotiveProperty.FEEDBACK_OFFSETS));
	}

	@Test
	public void functionsAfterTheOptionsKeepTheOffsetsOfADetectedLocomotive() throws Exception {
		// Here the functions come after the options. Reading them must not reset the offsets that
		// the detected option set.
		String text = sampleText().replace("<locomotives>", "<locomotives><locomotive name=\"V60\" type=\"diesel\" direction=\"forward\">"
				+ "<options><option>detected</option></options>"
				+ "<functions><function nr=\"0\" id=\"light\"/></functions></locomotive>");
		ProjectController controller = newController();
		assertTrue(controller.loadDocument(ProjectFile.of(write("functions.tcd", text))));
		// The sample's feedbacks are unchanged here, so only the occupancy offset is expected.
		assertEquals(FeedbackOffsets.of(PositionOffset.OCCUPANCY_OFFSET),
				controller.getTrack().getSensors().getByName("V60").getValue(LocomotiveProperty.FEEDBACK_OFFSETS));
	}

	@Test
	public void trackRouteKeepsItsReleaseAndActivateFeedbacks() throws Exception {
		// The activate feedback follows the release feedback; T1 must keep both and must not let
		// one replace the other.
		String text = sampleText().replace("<release-feedback name=\"F1\"/>",
				"<release-feedback name=\"F1\"/><activate-feedback name=\"F2\"/>");
		ProjectController controller = newController();
		assertTrue(controller.loadDocument(ProjectFile.of(write("track.tcd", text))));
		Block3 route = controller.getTrack().getRouteState().getByName("T1");
		assertSame(controller.getTrack().getTurntable().getByName("F1"), route.getReleaseFeedback());
		assertSame(controller.getTrack().getTurntable().getByName("F2"), route.getActivateFeedback());
	}

	@Test
	public void accessorySetAlwaysAfterTheOptionsKeepsTheRouteOptions() throws Exception {
		// The options come before an accessory element with setAlways. Reading that element must
		// add SET_ALWAYS without dropping CONTINUOUS.
		String text = sampleText().replace("<route name=\"R1\">", "<route name=\"R1\">"
				+ "<options><option>continuous</option></options><accessory setAlways=\"true\"/>");
		ProjectController controller = newController();
		assertTrue(controller.loadDocument(ProjectFile.of(write("always.tcd", text))));
		Segment train = controller.getTrack().getLayoutState().getByName("RE 1");
		assertTrue(train.getChain().getPrimary().getOptions().contains(RouteOption.CONTINUOUS));
		assertTrue(train.getChain().getPrimary().getOptions().contains(RouteOption.SET_ALWAYS));
	}
}
