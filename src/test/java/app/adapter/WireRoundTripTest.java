/*
 * Round-trip tests for the message codec: values go into an ItemWriter and must come back out of a
 * Source in the same order. The pairing between a write call and a read call rests only on their
 * order in the message, because the reader's method names do not mirror the writer's. The first
 * and last three tests hand the writer's encoder straight to Source. The compressed test also
 * frames the message into bytes and reads it back through MessageReader. For shared constants, the
 * tests check identity, not just equality.
 */
package app.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

import app.discovery.HostPort;
import app.io.ChainedPath;
import app.railway.control.AccessoryState;
import app.railway.control.AccessoryState2;
import app.railway.control.Address;
import app.railway.control.BitVector;
import app.railway.control.BoolOperator;
import app.railway.control.ChangeChance;
import app.railway.control.Configuration2;
import app.railway.control.DelayTimes;
import app.railway.control.ElementId;
import app.railway.control.Fuel;
import app.railway.control.GermanAspect;
import app.railway.control.ItemKey;
import app.railway.control.LogicalOperator;
import app.railway.control.LocationRef;
import app.railway.control.Occupancy;
import app.railway.control.ParameterType;
import app.railway.control.PowerReading;
import app.railway.control.Scale;
import app.railway.control.SignalDelay;
import app.railway.control.SpeedProfile;
import app.railway.control.StateValue;
import app.railway.control.StepPlan;
import app.railway.control.TrainSequence;
import app.railway.control.TrainSpeeds;
import app.railway.control.WaitingChance;
import app.util.HttpStatus;

/**
 * What ItemWriter writes, Source reads back: one message with a value of each kind that needs no
 * layout, in the order the writer put them.
 */
public class WireRoundTripTest {

	@Test
	public void everyValueKindReadsBackThroughSource() throws Exception {
		// Each value is built once and kept, so the assertions below compare the decoded value
		// with the exact object that was written.
		ElementId id = ElementId.fromLongIndex(0x1234L, 7);
		Address address = Address.prepend(12, Address.single(40));
		SignalDelay delay = SignalDelay.of(1.5F, 2.5F);
		DelayTimes times = DelayTimes.of(100, 250);
		StepPlan plan = StepPlan.create(5, 3);
		SpeedProfile profile = SpeedProfile.fromArray(new float[] { 0F, 10F, 20F });
		WaitingChance wait = WaitingChance.of(40, 2F, 8F);
		ChangeChance change = ChangeChance.of(25, true);
		Fuel fuel = Fuel.of(3, 60, 80, true);
		BitVector bits = BitVector.ofWords(5L, -1L);
		HostPort host = HostPort.of("localhost", 7120, "/layout");
		HttpStatus status = HttpStatus.of(42, "ok");
		TrainSpeeds speeds = TrainSpeeds.of(100F, 70F, 50F, 30F, 50F, 40F);
		ChainedPath path = ChainedPath.child(ChainedPath.child(null, "images"), "loco.png");
		Configuration2 config = Configuration2.of(new ItemKey(1, ParameterType.DEFAULT, "cv1", 3));
		PowerReading power = PowerReading.of(16F, 1.5F, 40F);

		// The same constructor arguments are used in every test of this file. Category and subtype
		// are set before any value, and the reader returns them first.
		ItemWriter w = new ItemWriter(64, null, false);
		w.setCategory(MessageCategory.SETTINGS);
		w.setSubtype(MessageSubtype.NONE);
		w.writeElementId(id);
		// The constant is written next to a normal id so that the reader has to bring back both
		// the general case and the special value, in sequence.
		w.writeElementId(ElementId.ZERO);
		w.writeAddress(address);
		w.writeSignalDelay(delay);
		w.writeDelayTimes(times);
		w.writeStepPlan(plan);
		// EMPTY is written after a filled plan. The check at the matching read uses assertSame, so
		// the reader must return the shared constant, not a new equal plan.
		w.writeStepPlan(StepPlan.EMPTY);
		w.writeSpeedProfile(profile);
		w.writeWaitingChance(wait);
		// Like StepPlan.EMPTY, NEVER must come back as the very same instance. A reader that built
		// a fresh WaitingChance would fail here.
		w.writeWaitingChance(WaitingChance.NEVER);
		w.writeChangeChance(change);
		w.writeFuel(fuel);
		w.writeBitVector(bits);
		w.writeHostPort(host);
		w.writeHttpStatus(status);
		w.writeScale(Scale.DEFAULT);
		w.writeTrainSpeeds(speeds);
		w.writeChainedPath(path);
		w.writeConfiguration(config);
		w.writePowerReading(power);
		w.writeStateValue(AccessoryState.ACTIVE);
		w.writeStateValue(AccessoryState2.ON);
		w.writeStateValue(GermanAspect.HP1);
		w.writeTrainSequence(TrainSequence.FREE);
		// FREE and ZOMBIE are both written so that the reader can be shown to tell the two
		// constants apart.
		w.writeTrainSequence(TrainSequence.ZOMBIE);

		// Nothing on this side is used beyond decoding a message, so both constructor arguments
		// are left null.
		Source s = new Source(null, null);
		// The encoder is passed directly as the message, without the byte framing; the second test
		// covers that step.
		s.setMessage(w.createEncoder());
		// Reads must follow the writer's order exactly; any other read at this point would take
		// the wrong bytes.
		assertSame(MessageCategory.SETTINGS, s.readCategory());
		assertSame(MessageSubtype.NONE, s.readSubtype());
		assertEquals(id, s.readId());
		assertEquals(ElementId.ZERO, s.readId());
		assertEquals(address, s.readAddress());
		assertEquals(delay, s.readSignalDelay());
		assertEquals(times, s.readDelayTimes());
		assertEquals(plan, s.readStepPlan());
		// Identity, not equality: the decoder has to map the empty plan back to its shared
		// constant.
		assertSame(StepPlan.EMPTY, s.readStepPlan());
		assertEquals(profile, s.readSpeedProfile());
		// readBlockOrder reads what writeWaitingChance wrote; only their positions tie the two
		// together.
		assertEquals(wait, s.readBlockOrder());
		assertSame(WaitingChance.NEVER, s.readBlockOrder());
		assertEquals(change, s.readChangeChance());
		assertEquals(fuel, s.readFuel());
		assertEquals(bits, s.readBitVector());
		assertEquals(host, s.readHostPort());
		assertEquals(status, s.readStatusMessage());
		assertEquals(Scale.DEFAULT, s.readMeasureUnit());
		assertEquals(speeds, s.readTransform());
		assertEquals(path, s.readPath());
		assertEquals(config, s.readConfiguration());
		assertEquals(power, s.readCurrentLimits());
		// The first state value is held in a variable and then checked for identity with the
		// ACTIVE constant.
		StateValue relay = s.readState();
		assertSame(AccessoryState.ACTIVE, relay);
		// Only the numeric value is compared here. The test does not require the decoded state to
		// be the AccessoryState2.ON instance itself.
		assertEquals(AccessoryState2.ON.getValue(), s.readState().getValue());
		assertSame(GermanAspect.HP1, s.readState());
		assertSame(TrainSequence.FREE, s.readTrainPlacements());
		assertSame(TrainSequence.ZOMBIE, s.readTrainPlacements());
	}

	/**
	 * SWITCHBOARDS as StateBroadcaster.sendSwitchboards sends them to a new client: UTF-16 XML through a
	 * deflater in one COMPRESSED message, framed on the wire (Message.writeTo / MessageReader) and inflated
	 * as ClientConnection.receiveData does.
	 */
	@Test
	public void compressedSwitchboardsSurviveTheWire() throws Exception {
		// The non-ASCII letter makes sure the UTF-16 encoding and decoding on both ends keep
		// characters beyond ASCII.
		String xml = "<switchboards><switchboard name=\"Station \u00c4\"/></switchboards>";
		ByteArrayOutputStream compressed = new ByteArrayOutputStream();
		DeflaterOutputStream deflater = new DeflaterOutputStream(compressed);
		Writer zipped = new OutputStreamWriter(deflater, Utf16Charsets.UTF_16);
		zipped.write(xml);
		// OutputStreamWriter buffers characters. Without this flush, part of the text would never
		// reach the deflater.
		zipped.flush();
		// finish writes the deflater's remaining data and stream end into the byte array without
		// closing it. Without it, inflation below would stop short of the full text.
		deflater.finish();

		ItemWriter w = new ItemWriter(64, null, false);
		w.setCategory(MessageCategory.SWITCHBOARDS);
		w.setSubtype(MessageSubtype.COMPRESSED);
		// The whole compressed buffer becomes one byte field of the message.
		w.writeStream(compressed);
		ByteArrayOutputStream wire = new ByteArrayOutputStream();
		// The message is serialised to bytes here, which adds the framing that the reader below
		// must undo.
		w.createEncoder().writeTo(wire);

		// One framed message is read back from the bytes, as a receiving side would read it from a
		// socket.
		Message received = new MessageReader(new ByteArrayInputStream(wire.toByteArray())).readMessage();
		Source s = new Source(null, null);
		s.setMessage(received);
		assertSame(MessageCategory.SWITCHBOARDS, s.readCategory());
		assertSame(MessageSubtype.COMPRESSED, s.readSubtype());
		// The inverse of the writing chain: inflate the field's bytes, then decode them as UTF-16.
		Reader reader = new InputStreamReader(
				new InflaterInputStream(new ByteArrayInputStream(s.readBytes())), Utf16Charsets.UTF_16);
		StringBuilder text = new StringBuilder();
		// Reads character by character until read returns -1 at the end of the inflated stream.
		for (int c = reader.read(); c >= 0; c = reader.read()) {
			text.append((char) c);
		}
		assertEquals(xml, text.toString());
	}

	/** A GOT location as the device reports it: its polarity is not known. */
	@Test
	public void aLocationOfUnknownPolarityReadsBackUnknown() throws Exception {
		// The location is created from an index alone, with no polarity given. The decoded object
		// must still be equal to it.
		Occupancy where = LocationRef.create(17);
		ItemWriter w = new ItemWriter(64, null, false);
		w.setCategory(MessageCategory.SETTINGS);
		w.setSubtype(MessageSubtype.NONE);
		// The writer method is named for occupancy rules, while the read below is readOccupancy;
		// the single value in the message links them.
		w.writeOccupancyRules(where);

		Source s = new Source(null, null);
		s.setMessage(w.createEncoder());
		s.readCategory();
		s.readSubtype();
		assertEquals(where, s.readOccupancy());
	}

	/** A booster reading as BoosterManager builds it: voltage and current, no temperature. */
	@Test
	public void aVoltageAndCurrentReadingReadsBackEqual() throws Exception {
		// A reading built from voltage and current only. Equality after the round trip shows that
		// the missing third value is written and read back consistently.
		PowerReading power = PowerReading.ofVoltageCurrent(16F, 1.5F);
		ItemWriter w = new ItemWriter(64, null, false);
		w.setCategory(MessageCategory.SETTINGS);
		w.setSubtype(MessageSubtype.NONE);
		w.writePowerReading(power);

		Source s = new Source(null, null);
		s.setMessage(w.createEncoder());
		s.readCategory();
		s.readSubtype();
		assertEquals(power, s.readCurrentLimits());
	}

	/** An XOR condition as a layout stores it: its operator reads back as XOR. */
	@Test
	public void anXorConditionReadsBackAsXor() throws Exception {
		ItemWriter w = new ItemWriter(64, null, false);
		w.setCategory(MessageCategory.SETTINGS);
		w.setSubtype(MessageSubtype.NONE);
		// The condition wraps the XOR operator in a BoolOperator before it is written.
		w.writeCondition(BoolOperator.of(LogicalOperator.XOR));

		Source s = new Source(null, null);
		s.setMessage(w.createEncoder());
		s.readCategory();
		s.readSubtype();
		// readCondition returns the general condition type, so it is cast back to BoolOperator
		// before its mode is compared with the XOR constant.
		assertSame(LogicalOperator.XOR, ((BoolOperator) s.readCondition()).getMode());
	}
}
