/*
 * Drives the cars queued in one signal lane. It keeps a single repeating tick on the lane's
 * scheduler, started when cars appear and cancelled by reset. The central method, updateCar,
 * checks whether the car's route is active and finds its path past the lane end. It then decides
 * from the path, the signal aspect and the car ahead whether the car is held, and sets a halt, a
 * target speed over a distance, or a new speed. Entry, overrun and removal are not done directly;
 * they are queued as listeners on the lane or on the next signal.
 */
package accessory;

import app.railway.control.Aspect;
import app.railway.control.Cancelable;
import app.railway.control.ControlMode;
import app.railway.control.FeedbackSet;
import app.railway.control.GroupSide;
import app.railway.control.LaneSideInfo;
import app.railway.control.PendingAction;
import app.railway.control.RollingStock;
import app.railway.control.RouteUtil;
import app.railway.control.Scheduler;
import app.railway.control.SpeedProfile;
import app.railway.control.StepPlan;
import app.railway.control.TrackBlock;
import app.railway.control.Target;
import app.railway.control.TurnDirection;
import app.railway.control.AccessoryState;
import app.flow.path.RouteState;
import app.railway.control.BlockPosition;
import app.util.Values;

import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class LaneTrafficController {
	/**
	 * Read once when the class loads, with false as the default. It enables the handoff of cars on
	 * virtual paths to the next signal, and it raises speed-change messages to CONFIG.
	 */
	private static final boolean virtualEnter = Values.toBoolean(System.getProperty("lane.enter.virtual"), false);
	
	private static Logger LOG = Logger.getLogger(LaneTrafficController.class.getName());
	private static Level logLevel = virtualEnter ? Level.CONFIG : Level.FINE;
	
	private final SignalBlock lane;
	private final LaneManager routes;
	/**
	 * Holds the one scheduled tick. replaceTask swaps it atomically and cancels the old one, so
	 * this controller keeps at most one tick pending.
	 */
	private final AtomicReference<Cancelable> pendingTask;
	
	public LaneTrafficController(SignalBlock lane) {
		this.lane = lane;
		this.routes = new LaneManager(lane);
		this.pendingTask = new AtomicReference<Cancelable>();
	}
	
	/**
	 * The same value is used as the initial delay and as the period. With no scheduler, nothing is
	 * scheduled and the pending task is left unchanged.
	 */
	private void scheduleTick(long delay) {
		Scheduler executor = lane.getScheduler();
		if(executor == null) {
			return;
		}
		replaceTask(executor.scheduleWithFixedDelay(new ProcessRunner(this), delay, delay));
	}
	
	/**
	 * Passing null only cancels the current task. cancel(true) may interrupt a running tick, which
	 * processCars checks between cars.
	 */
	private void replaceTask(Cancelable task) {
		Cancelable fut = pendingTask.getAndSet(task);
		if(fut != null) {
			fut.cancel(true);
		}
	}
	
	/**
	 * A null lane or unflagged side info gives false. Otherwise the result is true only when the
	 * lane's pending action is ACTIVE. In updateCar, true lets the car pass without consulting the
	 * aspect.
	 */
	private boolean isBlocked(Lane pair, LaneSideInfo prev) {
		if(pair == null || !prev.isFlagged()) { // first turnout in sight
			return false;
		}
		PendingAction slot = pair.getPendingAction();
		return slot != null && slot.getState() == AccessoryState.ACTIVE;
	}
	
	private boolean hasFlashingBlue(TrackBlock item) {
		if(!item.getCarType().isEmergency()) { // only emergency vehicles carry a flashing blue light
			return false;
		}
		// A missing function gives -1 and so false. Otherwise the speed-profile bit at that index
		// decides.
		int idx = item.getFunctions().indexOf("light.flashing.blue");
		return idx >= 0 && item.getSpeedProfile().getBit(idx);
	}
	
	/**
	 * Updates every unreserved car in the lane whose target speed is zero.
	 */
	final void processCars() {
		// Checking the interrupt flag before each car lets a cancelled tick stop partway through
		// the lane. Only cars whose current speed is exactly 0.0 are passed on.
		for(CarPosition entry : lane.getBlock().getItems()) {
			if(Thread.currentThread().isInterrupted()) {
				return;
			}
			if(entry.isReserved()) {
				continue;
			}
			TrackBlock car = entry.getCar();
			if(car.getSpeed() != 0.0f) {
				continue;
			}
			updateCar(car);
		}
	}
	
	/**
	 * A car with no known position in the lane's path state is ignored silently. For any other
	 * car, the adjustment is deferred to a lane listener.
	 */
	public void requestEnter(RollingStock car) {
		FeedbackSet cars = lane.getPathState();
		BlockPosition ci = cars.find(car);
		if(ci == null || !ci.hasPosition()) {
			return;
		}
		lane.addListener(new PathAdjuster(this, cars, car, ci));
	}

	public void queueEntry(RollingStock car, TrackBlock item) {
		lane.addListener(new SegmentLengthUpdater(this, item, car));
	}
	
	/**
	 * Ticking starts with a delay of 500 only when no task is pending. An empty list releases all
	 * routes and cancels the tick.
	 */
	public void onVehiclesChanged(CarList cars) {
		if(!cars.isEmpty()) {
			if(pendingTask.get() == null) {
				scheduleTick(500);
			}
		} else {
			reset();
		}
	}
	
	/**
	 * The listener goes on the next signal, not on this lane, and carries how far the car has gone
	 * past the end.
	 */
	public void scheduleOverrun(Target signal, TrackBlock car, float remaining) {
		signal.addListener(new PositionUpdater(this, car, remaining));
	}
	
	/**
	 * Adjusts the speed of a car in this lane to the route state and to the car ahead.
	 */
	public void updateCar(TrackBlock car) {
		// Each early return leaves the car untouched. This covers another signal's car, manual
		// mode, a car not in this lane's list, a reserved entry, and a lane with no direction set.
		if(car.getSignal() != lane) {
			return;
		}
		ControlMode mode = car.getMode();
		if(mode.isManual()) {
			return;
		}
		CarList cl = lane.getBlock();
		int pos = cl.lastIndexOfCar(car);
		if(pos < 0) {
			return;
		}
		CarPosition ce = cl.get(pos);
		if(ce.isReserved()) {
			return;
		}
		GroupSide side = cl.getDirection();
		if(!side.isSet()) {
			return;
		}
		
		// Until the route is active, a reservation is tried each call, and turn lights are cleared
		// if it succeeds. A moving car is stopped, while a standing car simply waits for a later
		// call.
		if(car.getBlock() != RouteState.ACTIVE) {
			if(routes.reserveRoute(car, cl)) {
				resetBlinking(car);
			}
			if(car.getSpeed() > 0.0f) {
				car.stop();
				if(LOG.isLoggable(Level.WARNING)) {
					LOG.warning("Car '" + car.getName() + "' stopped because route inactive");
				}
			}
			return;
		}
		
		// A NaN distance means the position is unknown, so a moving car is stopped. A car at or
		// past its own length, when the entry has properties, is queued for removal, but this call
		// still continues.
		float cur = ce.getDistance();
		if(Float.isNaN(cur)) {
			if(car.getSpeed() > 0.0f) {
				car.stop();
				if(LOG.isLoggable(Level.WARNING)) {
					LOG.warning("Car '" + car.getName() + "' stopped because position unknown");
				}
			}
			return;
		} else if(ce.hasProperties() && cur >= car.getLength()) {
			removeCar(car);
		}
		// The side info gives the blink distance (width) and the stop distance (offset A). Invalid
		// values fall back to the lane length, so with lane length 100 and offset A 0 the stop
		// position is 100.
		LaneSideInfo infoI = RouteUtil.getNeighbour(lane, side);
		
		int currentStep = car.getPriority();
		SpeedProfile steps = car.getFunctionState();
		StepPlan plan = car.getConfig();
		float scaleFactor = car.getShape().getFactor();
		// Scaled by the shape factor and compared with positions, this serves as the distance
		// needed to brake from the current step to step 0.
		float speed1 = plan.evaluate(currentStep, 0, steps) / scaleFactor;
		float endPos = lane.getLength();
		float minPos = RouteUtil.orIfNegative(infoI.getWidth(), endPos); // blink distance
		float maxPos = RouteUtil.orIfNotPositive(infoI.getOffsetA(), endPos); // stop distance
		float distance;
		
		Target se = null;
		TrackBlock next = null;
		float nextLen = Float.NaN;
		int nextIndex;
		// The car ahead is the next list entry, and nextLen is its rear. For example, distance 40
		// and length 12 give 28. For the last car, next stays null and nextLen stays NaN.
		if((nextIndex = pos + 1) < cl.size()) {
			ce = cl.get(nextIndex);
			next = ce.getCar();
			distance = ce.getDistance();
			nextLen = distance - next.getLength();
		}
		float speed = car.getSpeed();
		
		boolean blocked;
		// Before the blink distance a car is never held. Past it, the path beyond the lane is
		// looked up.
		if(cur >= minPos) {
			Lane pfc;
			// A car in the lane's safety set gets the EMPTY path, which makes it held further
			// down.
			if(lane.getSafety().findByKey(car) != null) {
				pfc = Lane.EMPTY;
			} else {
				pfc = routes.get(car);
				// A first path sets the turn lights. A stored empty path is recomputed only while
				// the car stands at step 0.
				if(pfc == null) {
					pfc = routes.computePath(car, lane);
					SignalUtils2.setTurnLights(car, pfc.getSide());
					if(LOG.isLoggable(Level.FINE)) {
						LOG.fine("Set car '" + car.getName() + "' at position " + cur + " in lane " + lane.getName()
								+ ", path to " + pfc.getName() + " to  " + pfc.getSide());
					}
				} else if(pfc.isEmpty() && currentStep == 0) {
					pfc = routes.computePath(car, lane);
					if(!pfc.isEmpty()) {
						SignalUtils2.setTurnLights(car, pfc.getSide());
						if(!pfc.isEmpty() && LOG.isLoggable(logLevel)) {
							LOG.log(logLevel, "Reset car '" + car.getName() + "' at position " + cur
									+ " in lane " + lane.getName() + ", path to " + pfc.getName() + " to  "
									+ pfc.getSide());
						}
					}
				}
			}
			if(!pfc.isEmpty()) {
				// Within 3 past the stop position (capped at the lane end), an occupied path or a
				// signal the car cannot enter holds it. Otherwise a flashing blue light or
				// isBlocked lets it pass, and in all remaining cases the aspect decides.
				if(cur <= Math.min(maxPos + 3, endPos)) {
					if(pfc.getItems().isOccupied() || !RouteUtil.canEnter(pfc.getNextSignal(), car)) {
						blocked = true;
					} else if(hasFlashingBlue(car) || isBlocked(pfc, infoI)) {
						blocked = false;
					} else {
						Aspect aspect = RouteUtil.getNeighbourEdge(lane, side);
						// A stop code, a Stop kind (red, red and amber) or an expected Stop (amber)
						// holds the car.
						blocked = aspect.isStop() || aspect.isCautionType() || aspect.isRestrictedPhase();
					}
					if(blocked && speed == 0.0f) {
						if(pfc.isRetryable()) {
							routes.reserveRoute(car, cl);
						}
					}
				} else {
					// With virtual entry on and a virtual path, a car beyond the lane length plus
					// the path length is handed to the next signal. For example, lane 100, path 30
					// and position 134 pass an excess of 4.
					if(virtualEnter && pfc.isVirtual()) {
						Target previous = pfc.getNextSignal();
						if(previous != null) {
							float end = pfc.getItems().getTotalLength(); // length of the way
							end += endPos;
							if(cur > end) {
								scheduleOverrun(previous, car, cur - end);
								return;
							}
						}
					}
					blocked = false;
				}
				// A held car is only braked once it would reach the stop position within speed1.
				// For example, 50 + 20 < 80 releases it for now.
				if(blocked) {
					if(cur + speed1 < maxPos) {
						// the stop position cannot be reached within the next step
						blocked = false;
					}
				} else if(!pfc.isLocked()) {
					if(!routes.canFollow(car, next) && cur + speed1 >= maxPos) {
						blocked = true;
					}
				} else {
					if(speed > 0 && cur >= RouteUtil.orIfNotPositive(infoI.getOffsetB(), endPos)) { // switch distance
						// set the turnout to this car
						routes.assignTurnout(car);
					}
				}
			} else {
				blocked = true;
			}
		} else {
			blocked = false;
		}
		
		if(blocked) {
			// When no car ahead is nearer than the stop position, the stop position governs. A car
			// at or past it halts if moving, or if it is standing more than 1 past it with a step
			// above 0. Otherwise a moving car gets target speed 0 over the remaining distance.
			if(next == null || nextLen >= maxPos) {
				// distance to the stop position
				distance = maxPos - cur;
				if(distance <= 0.0f) {
					if(speed > 0.0f || distance <= -1.0f && currentStep > 0) {
						car.reset4(); // halt
						if(LOG.isLoggable(Level.WARNING)) {
							LOG.warning("Car '" + car.getName() + "' halted after stop position " + distance);
						}
					}
				} else if(speed > 0.0f) {
					car.setTargetSpeed(0.0f, distance);
				}
				return;
			}
		} else {
			// A free last car about to pass the stop position looks at the first car behind the
			// next signal, measured from this lane's start. For example, 100 + 30 + 10 − 5 gives
			// 135.
			if(next == null && cur + speed1 > maxPos) {
				// look for the first car behind the next signal
				Lane path = routes.get(car);
				if(path != null) {
					se = path.getNextSignal();
				}
				if(se != null) {
					ce = se.getBlock().getFirst();
					if(ce != null) {
						distance = endPos + path.getItems().getTotalLength();
						next = ce.getCar();
						nextLen = distance + ce.getDistance() - next.getLength();
					}
				}
			}
			// With no car ahead, the route speed f2 is applied when its step (with tolerance 5) is
			// below the car's. An automatic car at its expected step speeds up to min(f2, max
			// speed) only when that gives a higher step.
			if(next == null) {
				float f2 = RouteUtil.findLength(lane, infoI, cur);
				int st2 = steps.findIndex(f2, 5.0f);
				int st3 = steps.findIndex(speed, 5.0f);
				if(st2 < st3) {
					car.setSpeed(f2);
				} else if(mode.isAutomatic() && st3 == currentStep) {
					float f = Math.min(f2, SignalUtils2.maxSpeedOf(car));
					if(steps.findIndex(f, 0.0f) > currentStep) {
						car.setSpeed(f);
						if(LOG.isLoggable(Level.FINE)) {
							LOG.log(Level.FINE, "Car '" + car.getName() + "' speeded up to " + f + " in lane " + lane.getName());
						}
					}
				}
				return;
			}
		}
		
		// distance to the car ahead
		distance = nextLen - cur;
		if(distance <= 1.0f) {
			if(currentStep > 0) {
				car.reset4(); // halt
				if(LOG.isLoggable(Level.WARNING)) {
					LOG.warning("Car '" + car.getName() + "' halted for next at " + cur + " with delta "
							+ distance);
				}
			}
			return;
		}
		// When the car ahead is at a lower step, this car brakes once the gap is within the
		// braking distance to that step plus 5. It aims 5 short of the gap, so a gap of 30 gives
		// 25.
		int prev = steps.findIndex(next.getSpeed(), 0.0f);
		if(prev < currentStep) {
			if(distance <= (prev == 0 ? speed1 : plan.evaluate(currentStep, prev, steps) / scaleFactor) + 5) {
				float speedD = steps.speedAt(prev);
				if(speedD < speed) {
					float maxDist = Math.max(0.0f, distance - 5.0f);
					car.setTargetSpeed(speedD, maxDist);
					if(LOG.isLoggable(logLevel)) {
						LOG.log(logLevel, "Car '" + car.getName() + "' brakes at " + cur + " to " + speedD
								+ " km/h with distance " + maxDist + " in lane " + lane.getName());
					}
				}
				return;
			}
			// A held car behind a slower but distant car only brakes when the stop lies within
			// speed1.
			if(blocked) {
				float stop = maxPos - cur;
				if(stop <= 0.0f) {
					if(speed > 0.0f || stop <= -1.0f && currentStep > 0) {
						car.reset4(); // halt
						if(LOG.isLoggable(Level.WARNING)) {
							LOG.warning("Car '" + car.getName() + "' halted after stop position " + stop
									+ " with delta " + distance);
						}
					}
				} else if(speed > 0.0f && stop < speed1) {
					car.setTargetSpeed(0.0f, stop);
				}
				return;
			}
		} else if(blocked) {
			float stop = maxPos - cur;
			if(stop <= 0.0f) {
				if(speed > 0.0f || stop <= -1.0f && currentStep > 0) {
					car.reset4(); // halt
					if(LOG.isLoggable(Level.WARNING)) {
						LOG.warning("Car '" + car.getName() + "' halted after stop position " + stop);
					}
				}
			} else if(speed > 0.0f && stop < speed1) {
				car.setTargetSpeed(0.0f, stop);
			}
			return;
		} else if(prev == currentStep && distance <= 5.0f && currentStep > 1) {
			// same step as the car ahead and close to it: one step slower
			float speedB = steps.speedAt(currentStep - 1);
			if(speedB < speed) {
				car.setSpeed(speedB);
				if(LOG.isLoggable(logLevel)) {
					LOG.log(logLevel, "Car '" + car.getName() + "' slowed down at " + cur
							+ " with one step at delta " + distance + " in lane " + lane.getName());
				}
			}
			return;
		}
		
		// The route speed still applies. Speeding up additionally needs a gap above speed1 + 5.
		float f2 = RouteUtil.findLength(lane, infoI, cur);
		int st2 = steps.findIndex(f2, 5.0f);
		int st3 = steps.findIndex(speed, 5.0f);
		if(st2 < st3) {
			car.setSpeed(f2);
		} else if(distance > speed1 + 5 && mode.isAutomatic() && st3 == currentStep) {
			float min = Math.min(f2, SignalUtils2.maxSpeedOf(car));
			if(steps.findIndex(min, 0.0f) > currentStep) {
				car.setSpeed(min);
				if(LOG.isLoggable(logLevel)) {
					LOG.log(logLevel, "Car '" + car.getName() + "' speeded up to " + min + " with next at " + distance
							+ " in lane " + lane.getName());
				}
			}
		}
	}
	
	public void reset() {
		routes.releaseAll();
		replaceTask(null);
	}

	public void clearRoute(TrackBlock car) {
		routes.free(car);
	}
	
	/**
	 * Removal is deferred through a lane listener rather than done immediately.
	 */
	public void removeCar(TrackBlock car) {
		lane.addListener(new RemoveSegmentFilter(this, car));
	}
	
	void resetBlinking(TrackBlock car) {
		SignalUtils2.setTurnLights(car, TurnDirection.NONE);
		if(LOG.isLoggable(Level.FINE)) {
			LOG.fine("Reset blinking in lane " + lane.getName());
		}
	}
}
