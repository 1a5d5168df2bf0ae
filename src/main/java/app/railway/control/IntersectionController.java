/*
 * Cycles signal aspects over the lanes of an intersection while in automatic mode, and switches
 * modes when trains or signals change. onStateChanged is the entry point: AUTO calls start, which
 * sets every lane to permit and schedules this Runnable; each run then advances the targeted lane
 * one aspect step and reschedules itself. pendingTask and lastTarget are the shared state of that
 * cycle, and cancelPending clears both together. A lane change cancels the cycle only when the
 * targeted lane has left the layout, and onTrainChange can drop the mode to MANUAL or UNKNOWN.
 */
package app.railway.control;

import accessory.AbstractTrackBlock;
import accessory.ActionDispatcher;
import accessory.CarList;
import accessory.CarPosition;
import app.util.ImmutableList2;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Controls the signals of an intersection and cycles through its lanes in automatic mode.
 */
public final class IntersectionController extends AbstractTrackBlock implements Runnable
{
	/**
	 * Its update result decides whether a lane change is acted on, and dispose clears its
	 * listeners.
	 */
	private final ActionDispatcher timer = new ActionDispatcher( new ForwardingListener( this ) );
	/**
	 * The queued next run and the lane it targets; getAndSet hands a replaced task to exactly one
	 * caller, so each old task is cancelled once.
	 */
	private final AtomicReference<Cancelable> pendingTask = new AtomicReference<>();
	private final AtomicReference<Intersection> lastTarget = new AtomicReference<>();

	private static Logger logger = Logger.getLogger( IntersectionController.class.getName() );


	public IntersectionController( String actorId, String actorName, ItemKind kind )
	{
		super( actorId, actorName, kind );
	}


	/**
	 * @return length of the lane
	 */
	private static float lengthOf( Intersection position )
	{
		Target signal = position.getLane();
		LaneSideInfo edge = RouteUtil.getNeighbour( signal, position.getSide() );
		return RouteUtil.findLength( signal, edge, signal.getLength() );
	}


	/**
	 * Moves to the entry after index, wrapping, then takes the first entry from there on that is
	 * not clear and stores it as lastTarget; if all are clear the plain successor is kept. With
	 * one entry lastTarget is left alone. It returns the transition time, not the index, and 0 for
	 * an empty list, which callers read as do not schedule.
	 */
	private int nextIndex( int index, ImmutableList2<Intersection> entries )
	{
		int max = entries.size();

		if (max == 0)
			return 0;

		// E.g. nextDelay passes -1, giving 0; with 3 entries and index 2 this also wraps to 0, and
		// the scan checks entries 0, 1, 2.
		index = (index + 1) % max;

		if (max > 1)
		{
			for( int i = 0; i < max; i++ )
			{
				int n = (i + index) % max;

				if (!isClear( entries.get( n ) ))
				{
					index = n;
					break;
				}
			}

			lastTarget.set( entries.get( index ) );
		}

		return getTransitionTime();
	}


	private void onLanesChanged( IntersectionLanes oldValue, IntersectionLanes value )
	{
		// A change that the timer does not report as an update is ignored.
		if (!timer.update( value, null ))
			return;

		if (logger.isLoggable( Level.FINER ))
			logger.finer( "Lanes changed for intersection " + getName() );

		Intersection lastTarget = this.lastTarget.get();

		if (lastTarget == null)
			return;

		// The running cycle survives as long as its target lane is still present.
		if (value.getLanes().contains( lastTarget))
			return;

		cancelPending();
	}


	private void resetAndApply( Aspect aspect )
	{
		cancelPending();
		applyToLanes( aspect, getLayout() );
	}


	private void applyToLanes( Aspect aspect, IntersectionLanes entries )
	{
		for( Intersection position: entries )
			position.getLane().applyAspect( aspect, position.getSide() );
	}


	/**
	 * E.g. a lane of length 45 gets 3500; any length above 70 gets 5000.
	 */
	private static int delayFor( Intersection position )
	{
		// 3..5 seconds depending on the lane length

		float len = lengthOf( position );

		return
			len <= 40 ? 3000 :
			len <= 50 ? 3500 :
			len <= 60 ? 4000 :
			len <= 70 ? 4500 :
						5000;
	}


	private int indexDelay( Intersection position )
	{
		ImmutableList2<Intersection> entries = getLayout().getLanes();
		// Continues the cycle from the entry after the given lane.
		return nextIndex( entries.indexOf( position ), entries );
	}


	/**
	 * A lane counts as not clear only when all of these hold: it has a neighbour, its block is
	 * occupied and moving toward this side, the last car is unreserved and has feedback, and that
	 * feedback is within 4 positions of the path end in the direction of travel. E.g. previous
	 * side with feedback index 2: 2 - 4 < 0, so not clear.
	 */
	private boolean isClear( Intersection position )
	{
		Target signal = position.getLane();
		GroupSide side = position.getSide();
		LaneSideInfo edge = RouteUtil.getNeighbour( signal, side );

		if (!edge.hasNeighbour())
			return true;

		CarList block = signal.getBlock();

		if (block.isEmpty())
			return true;
		if (block.getDirection() != side)
			return true;

		CarPosition last = block.getLast();

		if (last.isReserved())
			return true;

		RollingStock feedback = last.getFeedback();

		if (feedback == null)
			return true;

		FeedbackSet pathState = signal.getPathState();
		int index = pathState.getIndex( feedback );

		if (side.isPrevious())
		{
			index -= 4;

			if (index < 0)
				return false;
		}
		else
		{
			index += 4;

			if (index >= pathState.size())
				return false;
		}

		return true;
	}


	private boolean cancelPending()
	{
		// cancel(false) does not interrupt a run already in progress; lastTarget is cleared only
		// when a task was actually pending.
		Cancelable task = pendingTask.getAndSet( null );

		if (task != null)
		{
			task.cancel( false );
			lastTarget.set( null );
			return true;
		}
		else
			return false;
	}


	private int nextDelay()
	{
		return nextIndex( -1, getLayout().getLanes() );
	}


	private void schedule( int blinkTime )
	{
		// The new task is stored before the old one is cancelled, so pendingTask never holds the
		// task being cancelled.
		Cancelable old = pendingTask.getAndSet( schedule( this, blinkTime ) );

		if (old != null)
			old.cancel( false );
	}


	@Override
	protected void firePropertyChanged( SignalProperty property, Object oldValue )
	{
		// Lane changes are handled before super notifies others of the property change.
		if (property == SignalProperty.LANES)
			onLanesChanged( (IntersectionLanes)oldValue, getLayout() );

		super.firePropertyChanged( property, oldValue );
	}


	/**
	 * Works only for a known state and for lanes in the layout. MANUAL drops to UNKNOWN once the
	 * neighbour edge stops flashing, BLOCKED once it is no longer a caution type. AUTO switches to
	 * MANUAL on a flash, ignores caution, and otherwise drops to UNKNOWN unless the change
	 * concerns the lane currently targeted.
	 */
	final void onTrainChange( Target signal, GroupSide side )
	{
		IntersectionState state = getState();

		if (!state.isKnown())
			return;

		IntersectionLanes lanes = getLayout();

		if (!lanes.hasLaneFor( signal, side ))
			return;

		Aspect nextEdge = RouteUtil.getNeighbourEdge( signal, side );

		switch( state )
		{
			case MANUAL:
				if (!nextEdge.isFlashPhase())
					state = IntersectionState.UNKNOWN;
				else
					return;
				break;
			case BLOCKED:
				if (!nextEdge.isCautionType())
					state = IntersectionState.UNKNOWN;
				else
					return;
				break;
			case AUTO:
				if (nextEdge.isFlashPhase())
					state = IntersectionState.MANUAL;
				else if (nextEdge.isCautionType())
					return;
				else
				{
					Intersection last = lastTarget.get();
					if (last != null && last.matches(signal, side))
						return;
					state = IntersectionState.UNKNOWN;
				}
				break;
			default:
				return;
		}

		setState( state );
	}


	void onSignalChange( Target signal )
	{
		IntersectionLanes old = getLayout();

		setLayout( old.without( signal ) );
	}


	@Override
	protected void onStateChanged( IntersectionState state )
	{
		Aspect aspect;

		// AUTO restarts the cycle. MANUAL applies sight and BLOCKED applies permit to all lanes
		// after cancelling, and any other state only cancels.
		switch( state )
		{
			case AUTO:
				start();
				return;

			case MANUAL:
				aspect = Aspect.sight();
				break;

			case BLOCKED:
				aspect = Aspect.permit();
				break;

			default:
				cancelPending();
				return;
		}

		resetAndApply( aspect );
	}


	@Override
	public void dispose()
	{
		timer.clearListeners();

		super.dispose();
	}


	@Override
	public void run()
	{
		Intersection position = lastTarget.get();
		// lastTarget is null after a cancel, so a late run stops the cycle instead of acting on a
		// stale lane.
		if (position == null)
		{
			cancelPending();
			return;
		}

		Target signal = position.getLane();
		GroupSide side = position.getSide();

		int blink;
		Aspect wanted;
		Aspect edge = RouteUtil.getNeighbourEdge( signal, side );

		// One step per run, chosen by the neighbour edge: permit becomes clear for 8000, caution
		// becomes permit-flash for 1000, and flag-one becomes caution for a length-based delay.
		// Restricted hands over to the next lane, and any other aspect ends the cycle.
		if (edge.isPermitType())
		{
			wanted = Aspect.clear();
			blink = 8000;
		}
		else if (edge.isCautionType())
		{
			wanted = Aspect.permitFlash();
			blink = 1000;
		}
		else if (edge.isRestrictedPhase())
		{
			signal.applyAspect( Aspect.permit(), side );
			// nextIndex stores the next lane as lastTarget; a non-positive transition time ends
			// the cycle.
			blink = indexDelay( position );

			if (blink > 0)
				schedule( blink );
			else
				cancelPending();
			return;
		}
		else if (edge.isFlagOne())
		{
			wanted = Aspect.caution();
			blink = delayFor( position );
		}
		else
		{
			cancelPending();
			return;
		}

		signal.applyAspect( wanted, side );

		schedule( blink );
	}


	/**
	 * Restarts the cycle from entry 0 with every lane set to permit; an empty layout leaves
	 * nothing scheduled.
	 */
	public void start()
	{
		cancelPending();

		IntersectionLanes lanes = getLayout();

		if (lanes.isEmpty())
			return;

		applyToLanes( Aspect.permit(), lanes );

		int delay = nextDelay();

		if (delay > 0)
			schedule( delay );
	}
}
