/*
 * Builds fixed catalogs of function definitions for each vehicle type once, during class
 * initialisation, and looks them up by name. The static block fills one list that LOCOMOTIVE and
 * WAGON both register, then a smaller list for CAR. Each catalog keeps a name map and an immutable
 * list in the original order. canonicalName rewrites alternative names to the ones registered
 * here, and isFunctionOn reads a locomotive's function state as a bit of its speed profile.
 */
package app.railway.control;

import app.util.ImmutableList2;
import app.util.ListFactory;
import app.util.MapFactory;
import app.util.Messages;

import java.util.List;
import java.util.Map;

public final class FunctionCatalog {

	/**
	 * This map is filled only by register inside the static block. A type that was never
	 * registered gets null from forType.
	 */
	private static final Map<VehicleType, FunctionCatalog> byType = MapFactory.newHashMap();

	private static final FunctionCatalog LOCOMOTIVE;
	private static final IndexedTable carFunctions;

	static {
		// 32 is only a starting capacity, and the list grows past it. Car.OTHER is placed first so
		// it is also part of each catalog.
		List<Car> functions = ListFactory.newList(32);
		functions.add(Car.OTHER);

		// lights
		functions.add(createBasic("light", "Light", false));

		// This overload without an address passes address 0.
		functions.add(createFunction("light.1", "Light1", false, CarEnd.ALL));
		functions.add(createFunction("light.2", "Light2", false, CarEnd.ALL));
		functions.add(createFunction("light.3", "Light3", false, CarEnd.ALL));

		functions.add(createFunction("light.main", "MainLight", false, CarEnd.BOTH));
		functions.add(createFunction("light.main.front", "MainLightFront", false, CarEnd.FRONT));
		functions.add(createFunction("light.main.rear", "MainLightRear", false, CarEnd.REAR));

		functions.add(createFunction("light.main.off", "MainLightInsideOff", false, CarEnd.BOTH_INSIDE));
		functions.add(createFunction("light.main.off.front", "MainLightFrontOff", false, CarEnd.FRONT));
		functions.add(createFunction("light.main.off.rear", "MainLightRearOff", false, CarEnd.REAR));

		functions.add(createFunction("light.head", "HeadLight", false, CarEnd.HEAD));
		functions.add(createFunction("light.head.front", "HeadLightFront", false, CarEnd.FRONT));
		functions.add(createFunction("light.head.rear", "HeadLightRear", false, CarEnd.REAR));

		functions.add(createFunction("light.tail", "TailLight", false, CarEnd.TAIL));
		functions.add(createFunction("light.tail.front", "TailLightFront", false, CarEnd.FRONT));
		functions.add(createFunction("light.tail.rear", "TailLightRear", false, CarEnd.REAR));

		functions.add(createBasic("light.cabin", "CabinLight", false));
		functions.add(createFunction("light.cabin.front", "CabinLightFront", false, CarEnd.FRONT));
		functions.add(createFunction("light.cabin.rear", "CabinLightRear", false, CarEnd.REAR));

		functions.add(createFunction("light.shunt", "FlashLight", false, CarEnd.BOTH));

		functions.add(createFunction("light.number", "NumberLight", false, CarEnd.ALL));
		functions.add(createFunction("light.destination", "DestinationLight", false, CarEnd.ALL));
		functions.add(createFunction("light.interior", "InteriorLight", false, CarEnd.ALL));
		functions.add(createFunction("light.platform", "PlatformLight", false, CarEnd.ALL));

		functions.add(createFunction("light.engine", "EngineLight", false, CarEnd.ALL));
		functions.add(createFunction("light.firebox", "FireBox", false, CarEnd.ALL));
		functions.add(createFunction("light.driving.wheel", "DrivingWheelLight", false, CarEnd.ALL));

		functions.add(createFunction("light.flashing", "FlashLight", false, CarEnd.BOTH));
		functions.add(createFunction("light.flashing.yellow", "FlashLightYellow", false, CarEnd.BOTH));
		functions.add(createFunction("light.flashing.red", "FlashLightRed", false, CarEnd.BOTH));
		functions.add(createFunction("light.flashing.blue", "FlashLightBlue", false, CarEnd.BOTH));

		// sounds
		functions.add(createBasic("sound", "Sound", false));
		functions.add(createBasic("sound.1", "Sound1", false));
		functions.add(createBasic("sound.2", "Sound2", false));
		functions.add(createBasic("sound.3", "Sound3", false));

		functions.add(createBasic("sound.bell", "Bell", true));
		functions.add(createBasic("sound.whistle", "Whistle", true));
		functions.add(createBasic("sound.steam.whistle", "SteamWhistle", true));
		functions.add(createBasic("sound.steam.blow", "SteamBlowSound", true));

		functions.add(createBasic("sound.horn", "Horn", true));
		functions.add(createBasic("sound.horn.1", "Horn1", true));
		functions.add(createBasic("sound.horn.2", "Horn2", true));
		functions.add(createBasic("sound.horn.3", "Horn3", true));

		functions.add(createFunction("sound.engine", "EngineSound", false, CarEnd.ALL));
		functions.add(createBasic("sound.fan", "Fan", false));
		functions.add(createBasic("sound.air", "AirSound", false));

		functions.add(createBasic("sound.pump", "Pump", false));
		functions.add(createBasic("sound.brake", "BrakeSound", false));
		functions.add(createBasic("sound.generator", "GeneratorSound", false));
		functions.add(createBasic("sound.relay.steps", "RelayStepsSound", false));
		functions.add(createBasic("sound.cylinder", "CylinderSound", false));

		functions.add(createBasic("sound.coupler", "CouplerSound", true));
		functions.add(createBasic("sound.buffer", "BufferSound", true));
		functions.add(createBasic("sound.coal", "CoalSound", true));
		functions.add(createBasic("sound.sand", "SandSound", true));
		functions.add(createBasic("sound.grate.shake", "GrateSound", true));
		functions.add(createBasic("sound.door", "DoorSound", true));
		functions.add(createBasic("sound.door.open", "DoorOpenSound", true));
		functions.add(createBasic("sound.door.close", "DoorCloseSound", true));

		functions.add(createBasic("sound.announce", "Announce", true));
		functions.add(createBasic("sound.announce.train", "AnnounceTrain", true));
		functions.add(createBasic("sound.announce.station", "AnnounceStation", true));

		functions.add(createBasic("sound.music", "Music", false));
		functions.add(createBasic("sound.radio", "RadioSound", true));
		functions.add(createBasic("sound.curve", "CurveSound", true));
		functions.add(createBasic("sound.track", "TrackSound", true));

		functions.add(createFunction("sound.off", "SoundOff", true, CarEnd.ALL));

		// bool-functions
		functions.add(createBasic("direct", "Direct", false));
		functions.add(createFunction("smoke", "Smoke", false, CarEnd.ALL));
		functions.add(createBasic("slow", "Slow", false));

		functions.add(createBasic("decouple", "Decouple", false));
		functions.add(createBasic("decouple.front", "DecoupleFront", false));
		functions.add(createBasic("decouple.rear", "DecoupleRear", false));

		functions.add(createFunction("pantograph", "Pantograph", false, CarEnd.ALL));
		functions.add(createFunction("pantograph.front", "PantographFront", false, CarEnd.ALL));
		functions.add(createFunction("pantograph.rear", "PantographRear", false, CarEnd.ALL));

		// The same list object backs both the locomotive and the wagon catalogs, so the two hold
		// identical entries.
		register(VehicleType.LOCOMOTIVE, functions);
		register(VehicleType.WAGON, functions);

		// This must come after register. The byType initializer runs before this block because it
		// appears earlier in the source, so forType already sees the filled map here.
		LOCOMOTIVE = forType(VehicleType.LOCOMOTIVE);

		// car
		functions = ListFactory.newList(32);
		functions.add(Car.OTHER);

		functions.add(createBasic("light", "Light", false));
		functions.add(createBasic("light.1", "Light1", false));
		functions.add(createBasic("light.2", "Light2", false));
		functions.add(createBasic("light.3", "Light3", false));

		functions.add(createFunction("light.main", "MainLight", false, CarEnd.BOTH));

		functions.add(createBasic("light.turn.left", "TurnLightLeft", false));
		functions.add(createBasic("light.turn.right", "TurnLightRight", false));

		functions.add(createFunction("light.head", "HeadLight", false, CarEnd.HEAD));
		functions.add(createFunction("light.brake", "BrakeLight", false, CarEnd.TAIL));
		functions.add(createFunction("light.interior", "InteriorLight", false, CarEnd.ALL));

		functions.add(createFunction("light.flashing", "FlashLight", false, CarEnd.ALL));
		functions.add(createFunction("light.flashing.yellow", "FlashLightYellow", false, CarEnd.ALL));
		functions.add(createFunction("light.flashing.red", "FlashLightRed", false, CarEnd.ALL));
		functions.add(createFunction("light.flashing.blue", "FlashLightBlue", false, CarEnd.ALL));

		functions.add(createBasic("sound", "Sound", false));
		functions.add(createBasic("sound.1", "Sound1", false));
		functions.add(createBasic("sound.2", "Sound2", false));
		functions.add(createBasic("sound.3", "Sound3", false));
		functions.add(createBasic("sound.brake", "BrakeSound", false));

		functions.add(createFunction("sound.off", "SoundOff", true, CarEnd.ALL));

		functions.add(createBasic("direct", "Direct", false));

		register(VehicleType.CAR, functions);

		// Entries are taken from the CAR catalog just registered, so each lookup returns the
		// object stored there.
		FunctionCatalog catalog = forType(VehicleType.CAR);
		// The table has eight slots: 0 main light, 1 brake light, 2 left turn, 3 right turn, 4 to
		// 6 null, and 7 direct. Callers get null for the empty slots.
		carFunctions = IndexedTable.of(new Car[] { catalog.find("light.main"), catalog.find("light.brake"), catalog.find("light.turn.left"), catalog.find("light.turn.right"), null, null, null,
				catalog.find("direct") });
	}

	public static FunctionCatalog getLocomotive() {
		return LOCOMOTIVE;
	}

	public static FunctionCatalog forType(VehicleType type) {
		return byType.get(type);
	}

	private static Car createFunction(String name, String label, boolean broadcast, int address, CarEnd location) {
		// The display title comes from the message key "function." plus the name, so "light.main"
		// uses "function.light.main". The label is passed on separately and is not translated.
		String title = Messages.translate("function." + name);
		return new Car(name, title, broadcast, address, location, label);
	}

	private static Car createFunction(String name, String label, boolean broadcast, CarEnd location) {
		return createFunction(name, label, broadcast, 0, location);
	}

	public static String canonicalName(String s) {

		// Null becomes the empty string. The exact aliases below are checked before the prefix
		// rule, and any other string comes back unchanged.
		if (s == null)
			return "";
		else if ("light.front".equals(s))
			return "light.main";
		else if ("light.rear".equals(s))
			return "light.main.rear";
		else if ("sound.flute".equals(s))
			return "sound.whistle";
		else if ("light.flood".equals(s))
			return "light.head";
		else if ("shunt".equals(s))
			return "direct";
		else if ("sound.whistle.steam".equals(s))
			return "sound.steam.whistle";

		// Only a leading "telex" is replaced and the rest is kept, so "telex.front" becomes
		// "decouple.front" and "telex" becomes "decouple".
		return s.startsWith("telex") ? "decouple" + s.substring(5) : s;
	}

	private static void register(VehicleType type, List<Car> functions) {
		byType.put(type, new FunctionCatalog(type, functions));
	}

	public static boolean isDirectOn(Locomotive locomotive) {
		return isFunctionOn(locomotive, "direct");
	}

	public static boolean isFunctionOn(Locomotive locomotive, String name) {
		// The position of the name in the locomotive's own function list serves as the bit index
		// into its speed profile. A negative position returns false without reading any bit.
		int x = locomotive.getFunctions().indexOf(name);
		if (x < 0)
			return false;

		return locomotive.getSpeedProfile().getBit(x);
	}

	private static Car createBasic(String name, String label, boolean broadcast) {
		return createFunction(name, label, broadcast, CarEnd.NONE);
	}

	private final VehicleType type;
	private final Map<String, Car> byName;
	private final ImmutableList2<Car> functions;

	/**
	 * When two entries share a name, the map keeps the later one, while the list keeps every entry
	 * in order.
	 */
	protected FunctionCatalog(VehicleType type, List<Car> functions) {
		this.type = type;
		this.byName = MapFactory.newHashMap();
		for (Car f : functions) {
			this.byName.put(f.getName(), f);
		}
		this.functions = ImmutableList2.copyOf(functions);
	}

	/**
	 * A null name gives null, and an unknown name falls back to Car.OTHER. Without a display name
	 * the entry goes through withReversed(broadcast); with one it goes through withDisplayName.
	 */
	public Car resolve(String name, String displayName, boolean broadcast) {
		if (name == null)
			return null;

		Car function = this.find(name);
		if (function == null)
			function = Car.OTHER;

		return displayName == null ? function.withReversed(broadcast) : function.withDisplayName(displayName, broadcast);
	}

	/**
	 * Returns null for a name that is not in this catalog.
	 */
	public final Car find(String name) {
		return byName.get(name);
	}

	public Car findOrNone(String name) {
		// A null name is never passed to the map; both null and unknown names give Car.OTHER.
		Car result = name != null ? byName.get(name) : null;
		return result == null ? Car.OTHER : result;
	}

}
