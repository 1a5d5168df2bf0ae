/*
 * Synchronises the command station's loc database with the model's locomotives and wagons.
 * updateVehicles sends one database query, collects the reply messages through LocSlotFilter and
 * hands them to processDatabase, which reads them six per entry and matches each entry to an
 * existing locomotive or wagon by name or address, or creates a new locomotive. When every entry
 * was read, owned vehicles that no entry matched are written back, five messages each. If
 * store-back was on when the session was built, close first sends a RAM request.
 */
package app.control.driver;

import app.control.StreamPair;
import app.railway.control.Assignable;
import app.railway.control.BitVector;
import app.railway.control.Car;
import app.railway.control.Direction;
import app.railway.control.FunctionCatalog;
import app.railway.control.IndexedTable;
import app.railway.control.ControlItem;
import app.railway.control.ElementId;
import app.railway.control.Locomotive;
import app.railway.control.Locomotive2;
import app.railway.control.LocomotiveType;
import app.railway.control.RollingStock;
import app.railway.control.Wagon;
import train.net.protocol.Address;
import train.net.protocol.Protocol;
import train.net.protocol.ProtocolAddress;
import app.util.ListFactory;
import app.util.Sets;

import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class LocDatabaseSync extends CommandConnection {
    private static Logger logger27 = Logger.getLogger(LocDatabaseSync.class.getName());

    /**
     * Read once at construction, so changing the setting later does not affect this session.
     */
    private final boolean storeBack;

    public LocDatabaseSync(StreamPair sp, LocSettings lset) {
        super(sp, lset);
        this.storeBack = lset.isStoreBack();
    }

    /**
     * First message as read here: data byte 1 is the entry marker 0xe0, the word at 2 the address
     * with 0xffff meaning empty, byte 5 the protocol code, bit 3 of byte 6 a multi-unit flag, byte
     * 7 direction in bit 7 and step below it, bytes 8 and 9 the packed state, 10 and 11 a
     * per-function flag mask, byte 13 the type code. Returns null for a malformed or empty entry,
     * which stops processDatabase.
     */
    private Locomotive readLocEntry(List<XpressNetMessage> fc, int start, int packs) {
        XpressNetMessage msg = fc.get(start);
        if (msg.getOpcode() != Opcode.LOC_DATABASE || msg.getDataByteAt(1) != 0xe0) {
            if (logger27.isLoggable(Level.WARNING)) logger27.warning("Loc entry is not start of loc entry " + msg);
            return null;
        }
        int mcode = msg.getDataWordAt(2);
        if (mcode == 0xffff) {
            logger27.warning("Empty loc entry");
            return null;
        }
        byte[] target = new byte[20];
        { // the name is spread over the next two messages
            XpressNetMessage nameMessage = fc.get(start + 1);
            nameMessage.copyInto(4, target, 0, 10);
            nameMessage = fc.get(start + 2);
            nameMessage.copyInto(4, target, 10, 10);
        }
        int count = 20;
        String name = LocCodes.decodeName(target, 0, count);
        // The 14-bit mask is applied only after the empty check; for example 0xc003 becomes
        // address 3.
        mcode = mcode & 0x3fff;
        int pcode = msg.getDataByteAt(5);
        Address addr = LocCodes.protocolForCode(pcode);
        Protocol protocol = (addr == null) ? null : addr.getProtocol();
        boolean multi = (msg.getDataByteAt(6) & 8) != 0;
        int funcs = LocCodes.packFunctionState(msg.getDataByteAt(8), msg.getDataByteAt(9));
        int dirStep = msg.getDataByteAt(7);
        int dirCode = msg.getDataByteAt(13);
        LocomotiveType clas = LocCodes.categoryFromCode(dirCode);
        Direction direction = (dirStep & 0x80) != 0 ? Direction.FORWARD : Direction.BACKWARD;
        // The packed state fills a one-word vector that setItemPosition applies to whichever
        // vehicle the entry resolves to.
        BitVector bits = BitVector.ofWords(new long[]{funcs});
        boolean needsLocCreation = false;
        // A wagon match only has its position set and is returned at once, with no model, type,
        // function or step update.
        Locomotive2 loc = findSwitchByNameOrAddress(name, mcode, protocol);
        if (loc == null) {
            Wagon wagon = findWagonByName(name, mcode, protocol);
            if (wagon != null) {
                setItemPosition(wagon, bits);
                return wagon;
            }
            // A new locomotive gets a unique name, MISC when the type code maps to nothing, and
            // the entry address as its id; it joins the store only at the end, after model,
            // functions, step and position are set.
            String actual = makeUniqueName(name);
            LocomotiveType lt = clas == null ? LocomotiveType.MISC : clas;
            loc = getLocStore().createSection(actual, name, lt, true, direction);
            loc.setId(ElementId.fromInt(mcode));
            bindTo((ControlItem) loc);
            needsLocCreation = true;
        } else if (clas != null) {
            loc.setType(clas);
        }
        if (addr != null) {
            loc.setModel(addr);
        }
        // Messages three and four carry 10 and 6 function numbers; processDatabase always passes
        // 6, so this runs for every entry it reads.
        if (packs > 4) {
            int eightyBits = LocCodes.packFunctionState(msg.getDataByteAt(10), msg.getDataByteAt(11));
            byte[] lancols = new byte[16];
            msg = fc.get(start + 3);
            msg.copyInto(4, lancols, 0, 10);
            msg = fc.get(start + 4);
            msg.copyInto(4, lancols, 10, 6);
            applyFunctionBits(loc, lancols, eightyBits);
        }
        int step = DecoderUtils.decrementStep(dirStep & 0x7f, loc.getController().getNumber());
        setItemValueMode(loc, step, direction);
        setItemPosition(loc, bits);
        // The model keeps no multi-unit flag: it is only logged.
        if (multi && logger27.isLoggable(Level.FINE)) {
            logger27.fine("Multi-unit entry " + name);
        }
        if (needsLocCreation) getLocStore().add(loc);
        return loc;
    }

    /**
     * Resolves each of the 16 function numbers to a catalog car, with bit i of mask as its flag. A
     * slot keeps its current function when resolution gives null or an equal car; only when some
     * slot differs is a new table built and set, at least 16 long and keeping any functions past
     * the first 16.
     */
    private void applyFunctionBits(Locomotive loc, byte[] cars, int mask) {
        IndexedTable functions = loc.getFunctions();
        int current = functions.lastIndex() + 1;
        int max = Math.max(cars.length, current);
        boolean insert = false;
        FunctionCatalog catalog = FunctionCatalog.getLocomotive();
        Car[] result = new Car[max];
        for (int i = 0; i < cars.length; i++) {
            String c = LocCodes.functionName(cars[i] & 0xff);
            Car car = catalog.resolve(c, null, (mask & (1 << i)) != 0);
            Car current1 = functions.get(i);
            if (car == null || car.equals(current1)) {
                result[i] = current1;
            } else {
                insert = true;
                result[i] = car;
            }
        }
        if (insert) {
            // keep the functions beyond those read from the entry
            for (int i = cars.length; i < current; i++) result[i] = functions.get(i);
            functions = IndexedTable.of(result);
            loc.setFunctions(functions);
        }
    }

    /**
     * Only full groups of six count: for example 14 messages give two entries and the last two
     * messages are ignored. Reading stops at the first entry that yields null.
     */
    private void processDatabase(List<XpressNetMessage> fc) {
        int count = fc.size();
        if (count == 0) {
            logger27.warning("Could not read database");
            return;
        }
        Collection<? extends Locomotive> locos = getOwnLocs();
        Collection<Wagon> wagons = getOwnWagons();
        // Insertion order puts owned locomotives before assigned wagons, which is the order they
        // are written back in.
        Set<Locomotive> target = Sets.newLinkedHashSet(locos.size());
        target.addAll(locos);
        for (Wagon w : wagons) {
            if (w.getAssignment() != null) target.add(w);
        }
        // each loc entry spans six messages
        int lc = count / 6;
        int rc = 0;
        for (int i = 0; i < lc; i++) {
            Locomotive loc = readLocEntry(fc, 6 * i, 6);
            if (loc == null) break;
            target.remove(loc);
            rc++;
        }
        // Write-back happens only when every entry was read, and stops at the first vehicle whose
        // write fails.
        if (rc == lc) {
            if (logger27.isLoggable(Level.CONFIG))
                logger27.config(lc + " loc entries read and processed from database");
            for (Locomotive l : target) {
                if (!requestLocoInfo(l)) break;
            }
        } else {
            if (logger27.isLoggable(Level.WARNING)) logger27.warning("Expected " + lc + ", but only " + rc + " entries processed");
        }
    }

    /**
     * The reply must echo offAddr in data byte 2 and args in byte 3; only then does 0x30 in byte 1
     * log success and 0x31 failure, and any other code passes silently. Nothing is returned, so
     * callers cannot see the outcome.
     */
    private void sendRamRequest(int args, int offAddr) {
        XpressNetMessage msg = XpressNetMessage.build(Opcode.RAM_SWAP, args, offAddr);
        XpressNetMessage answer = getConnection().sendAndWait(msg);
        msg = answer;
        if (msg == null || msg.getOpcode() != Opcode.RAM_ANSWER) {
            if (logger27.isLoggable(Level.WARNING)) logger27.warning("Unexpected answer on RAM request: " + answer);
            return;
        }
        int code = msg.getDataByteAt(1);
        int lowA = msg.getDataByteAt(2);
        int highA = msg.getDataByteAt(3);
        if (lowA != offAddr) {
            logger27.warning("Different module received");
        } else if (highA != args) {
            logger27.warning("Different id received");
        } else if (code == 0x30) {
            logger27.info("RAM action succeeded");
        } else if (code == 0x31) {
            logger27.warning("RAM action failed");
        }
    }

    /**
     * Builds one entry as five messages in a fixed order: LOC_CREATE with marker 0xda, then
     * LOC_DATABASE with 0xdb and 0xdc for the two name halves and 0xdd and 0xde for 10 and 6
     * function numbers, the last padded with four zeros. Each carries the address high byte then
     * low byte.
     */
    private List<XpressNetMessage> buildLocMessages(Locomotive loc) {
        List<XpressNetMessage> msgs = ListFactory.newList(5);
        int addr = DecoderUtils.encodeAddress(getAddress((Assignable) loc));
        int lowA = addr & 0xff;
        int highA = (addr >>> 8) & 0xff;
        ProtocolAddress ma = loc.getController();
        IndexedTable funcs = loc.getFunctions();
        {
            int k = ma.getNumber();
            int n = DecoderUtils.codeToBitCount(k);
            int pcode = LocCodes.protocolCode(ma);
            byte[] target = LocCodes.encodeName(loc.getName());
            byte[] functions = LocCodes.encodeFunctions(funcs);
            int dm = DecoderUtils.nextStep(loc.getPriority(), k);
            // Bit 7 marks forward, the same bit readLocEntry tests.
            int dirStep = loc.getStatus().isForward() ? 0x80 | dm : dm;
            // Vehicles that are not Locomotive2 send 0x80, which categoryFromCode reads as MISC.
            int tcode = loc instanceof Locomotive2 ? LocCodes.typeCode(((Locomotive2) loc).getType()) : 0x80;
            int speed = (int) loc.getSpeedProfile().getBits(0, 13);
            // The 13 speed bits are split as the reverse of packFunctionState: sp1 holds bits 1 to
            // 4 in its low nibble and bit 0 at 0x10, sp2 bits 5 to 12. For example speed 0x47
            // gives sp1 0x13 and sp2 0x02, and packFunctionState(0x13, 0x02) returns 0x47.
            int sp1 = (speed >>> 1) & 0xf | (speed << 4) & 0x10;
            int sp2 = (speed >>> 5) & 0xff;
            int smask = LocCodes.functionMask(funcs);
            // The function mask is split the same way, so only its bits 0 to 12 are sent.
            int fm1 = (smask >>> 1) & 0xf | (smask << 4) & 0x10;
            int fm2 = (smask >>> 5) & 0xff;
            msgs.add(XpressNetMessage.build(Opcode.LOC_CREATE,
                    0xda, highA, lowA, // address
                    pcode, n, dirStep, sp1, sp2, // protocol, steps, direction and step, function states
                    fm1, fm2, 0x00, tcode // function mask, type
            ));
            msgs.add(XpressNetMessage.build(Opcode.LOC_DATABASE, 0xdb, highA, lowA, target[0], target[1], target[2], target[3], target[4], target[5], target[6], target[7], target[8], target[9]));
            msgs.add(XpressNetMessage.build(Opcode.LOC_DATABASE, 0xdc, highA, lowA, target[10], target[11], target[12], target[13], target[14], target[15], target[16], target[17], target[18], target[19]));
            msgs.add(XpressNetMessage.build(Opcode.LOC_DATABASE, 0xdd, highA, lowA, functions[0], functions[1], functions[2], functions[3], functions[4], functions[5], functions[6], functions[7], functions[8], functions[9]));
            msgs.add(XpressNetMessage.build(Opcode.LOC_DATABASE, 0xde, highA, lowA, functions[10], functions[11], functions[12], functions[13], functions[14], functions[15], 0, 0, 0, 0));
        }
        return msgs;
    }

    private List<XpressNetMessage> queryLocomotive() {
        // Asks with marker 0xd8 and address 0xffff; only replies that LocSlotFilter selects are
        // returned.
        XpressNetMessage msg = XpressNetMessage.build(Opcode.GET_LOCOMOTIVE, 0xd8, 0xff, 0xff);
        MessageFilter mf = new LocSlotFilter(this);
        List<XpressNetMessage> fc = getConnection().collectResponses(msg, mf);
        return fc;
    }

    private void releaseRam() {
        // With args 0x40 and module 0, the reply must echo 0 in byte 2 and 0x40 in byte 3 to be
        // judged.
        sendRamRequest(0x40, 0);
    }

    @Override
    protected void updateVehicles() {
        List<XpressNetMessage> fc = queryLocomotive();
        processDatabase(fc);
    }

    @Override
    public void close() throws IOException {
        // The RAM request is sent before super.close().
        if (storeBack) releaseRam();
        super.close();
    }

    /**
     * Sends the messages in order and stops at the first whose reply check fails, so an entry can
     * be left partly written. False for a null vehicle or a failed send ends processDatabase's
     * write-back loop.
     */
    public boolean requestLocoInfo(Locomotive loc) {
        if (loc == null) {
            logger27.warning("Tried to write a loc entry for null loc");
            return false;
        }
        List<XpressNetMessage> msgs = buildLocMessages(loc);
        for (XpressNetMessage msg : msgs) {
            if (!getConnection().sendAndCheckReply(msg)) {
                if (logger27.isLoggable(Level.WARNING)) logger27.warning("Could not write loc entry: " + msg);
                return false;
            }
        }
        return true;
    }

}
