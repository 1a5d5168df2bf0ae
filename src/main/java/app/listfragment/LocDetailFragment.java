/*
 * Shows one selected locomotive, the Segment it pulls and the Block that segment reserves, and
 * turns button, slider and touch input into calls on them. setLoc starts a chain: it swaps the loc
 * listener, setTrain swaps the train listener and calls setBlock, which swaps the block display
 * listener. Each step either redraws its panel through the show methods or blanks it through the
 * clear methods. Every show and clear method returns at once when getView() is null, so calls made
 * while no view exists change nothing on screen. The three handler objects are built with this
 * fragment.
 */
package app.listfragment;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import app.icons.IconLoader;
import app.railway.control.BitVector;
import app.railway.control.Block;
import app.railway.control.BlockChangeType;
import app.railway.control.Car;
import app.railway.control.Direction;
import app.railway.control.IndexedTable;
import app.railway.control.Locomotive;
import app.railway.control.Locomotive2;
import app.railway.control.NamedItem;
import app.railway.control.Position;
import app.railway.control.RouteController;
import app.railway.control.RouteUtils;
import app.railway.control.Scheduler;
import app.railway.control.Segment;
import app.railway.control.TrainTarget;
import app.railway.control.Vehicle;
import app.railway.control.VehicleControl;
import app.railway.control.WaitProgress;
import accessory.SpeedMathKt;
import app.flow.path.RouteState;
import app.station.listeners.BaseGroupListener;
import app.station.listeners.SegmentListener;
import app.station.listeners.SensorListener;
import app.map.color.SignalColors;
import app.volume.Controller;

import nl.gallafen.android.application41.R;

public final class LocDetailFragment extends Fragment implements MapControls {
	private Locomotive2 loc;
	/**
	 * Volatile so a read from another thread sees the latest value; it is false while setLoc swaps
	 * locomotives and is reported by isEnabled.
	 */
	private volatile boolean ready;
	private Block block;
	private boolean autoPilot = false;
	private Segment train;

	/**
	 * Set through setStyle; showSpeed passes it the same speed fraction it puts on the slider, but
	 * only when it is non-null.
	 */
	private Controller speedListener;

	final boolean isAutoPilot() {
		return autoPilot;
	}

	final void setAutoPilot(boolean enabled) {
		autoPilot = enabled;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the Fragment attaches the returned view to the container
		// itself.
		View rootView = inflater.inflate(R.layout.fragment_loc_detail, container, false);
		ProgressBar waitProgress = rootView.findViewById(R.id.wait_progress);
		waitProgress.getProgressDrawable().setColorFilter(SignalColors.warnFilter);
		bindControls(rootView);
		return rootView;
	}

	/**
	 * Each listener is created once per fragment and reused, so the same instance that was added
	 * can later be removed.
	 */
	private final BaseGroupListener blockListener = new SignalEventHandler(this);
	private final SensorListener locListener = new TrainEventHandler(this);
	private final SegmentListener trainListener = new RouteEventHandler(this);

	private void bindControls(View rootView) {
		SeekBar desiredSpeed = rootView.findViewById(R.id.desiredSpeed);
		final ImageButton turnButton = rootView.findViewById(R.id.turn);
		final ImageButton haltButton = rootView.findViewById(R.id.halt);
		final ImageButton startButton = rootView.findViewById(R.id.start);
		final ImageButton finishButton = rootView.findViewById(R.id.finish);
		final ImageButton cancelButton = rootView.findViewById(R.id.cancel);
		final ImageButton addResButton = rootView.findViewById(R.id.add_reservation);
		final ImageButton removeResButton = rootView.findViewById(R.id.remove_reservation);
		// The slider handler is given this fragment and reports slider changes back into it.
		desiredSpeed.setOnSeekBarChangeListener(new SeekBarHandler(this));
		turnButton.setOnClickListener(v -> {
			toggleDirection();
		});
		haltButton.setOnClickListener(v -> {
			haltTrain();
		});
		startButton.setOnClickListener(v -> {
			startTrain(true);
		});
		finishButton.setOnClickListener(v -> {
			finishTrain();
		});
		cancelButton.setOnClickListener(v -> {
			cancelTrain();
		});
		addResButton.setOnClickListener(v -> {
			sendCommand(BlockChangeType.ADD_RESERVATION);
		});
		removeResButton.setOnClickListener(v -> {
			sendCommand(BlockChangeType.REMOVE_RESERVATION);
		});
	}

	/**
	 * Does nothing when the same instance is passed again, so a listener is never registered
	 * twice. The old loc loses its listener before the field is replaced, so it no longer reports
	 * into this fragment. A null loc also clears the train and block through setTrain(null), which
	 * calls setBlock(null).
	 */
	public void setLoc(Locomotive2 loc) {
		if (this.loc != loc) {
			ready = false;
			if (this.loc != null) {
				this.loc.removeListener(locListener);
			}
			this.loc = loc;
			if (loc != null) {
				loc.addListener(locListener);
				// The loc's Segment comes from getFunctions2 and becomes the current train.
				setTrain(loc.getFunctions2());
				showLoc(loc);
			} else {
				setTrain(null);
				clearLocPanel();
			}
			ready = true;
		}
	}

	public Locomotive2 getLoc() {
		return loc;
	}

	@Override
	public void onResume() {
		// Redraws the loc panel from the loc's current values each time the fragment resumes.
		super.onResume();
		Locomotive2 loc = getLoc();
		if (loc != null) {
			showLoc(loc);
		}
	}

	@Override
	public void onDestroyView() {
		// Clearing the loc removes this fragment's listeners from the loc, its train and the
		// train's block.
		setLoc((Locomotive2) null);
		super.onDestroyView();
	}

	@Override
	public void start() {
		Locomotive2 local = getLoc();
		if (local != null) {
			// Delegates to SpeedMathKt.stopOrBrake; with no loc selected nothing happens.
			SpeedMathKt.stopOrBrake(local);
		}
	}

	@Override
	public void stop() {
		VehicleControl vc = getLoc();
		if (vc != null) {
			vc.stop();
		}
	}

	@Override
	public boolean isEnabled() {
		return ready;
	}

	public void haltTrain() {
		VehicleControl vc = getLoc();
		if (vc != null) {
			// The halt button calls reset4 on the loc.
			vc.reset4();
		}
	}

	@Override
	public void toggleDecouple() {
		Locomotive loci = getLoc();
		if (loci != null) {
			// A negative index means no function matches the prefix, and then nothing is toggled.
			int idx = loci.getFunctions().indexOfPrefix("decouple");
			if (idx >= 0) {
				// The current function bit is read from getSpeedProfile and written back inverted,
				// so a set bit becomes false.
				boolean bit = loci.getSpeedProfile().getBit(idx);
				loci.setFlag(idx, !bit);
			}
		}
	}

	@Override
	public void roundSpeed() {
		Locomotive2 local = getLoc();
		if (local != null) {
			SpeedMathKt.roundSpeed(local);
		}
	}

	@Override
	public void removeReservation() {
		Segment tr = getTrain();
		if (tr != null) {
			tr.setEntry(BlockChangeType.REMOVE_RESERVATION, null);
		}
	}

	@Override
	public void addReservation() {
		Segment train = getTrain();
		if (train != null) {
			train.setEntry(BlockChangeType.ADD_RESERVATION, null);
		}
	}

	public void toggleDirection() {
		Locomotive loc = getLoc();
		if (loc != null) {
			// The current status is reversed and the reversed value is passed to removeStatus.
			Direction currentDir = loc.getStatus();
			Direction newDir = currentDir.reverse();
			loc.removeStatus(newDir);
		}
	}

	public Segment getTrain() {
		return train;
	}

	/**
	 * The tag holds the function index stored by showFunctions; a view without a tag is ignored.
	 */
	private final View.OnClickListener clickListener = view -> {
		Number fidx = (Number) view.getTag();
		if (fidx != null) {
			onFunctionClick(fidx.intValue());
		}
	};

	/**
	 * Press switches the function on and release or cancel switches it off, so it stays on only
	 * while held. Returning true for tagged views keeps the event from reaching other handlers.
	 */
	private final View.OnTouchListener touchListener = (v, event) -> {
		Number fidx = (Number) v.getTag();
		if (fidx != null) {
			// masked action, so that secondary pointers are handled as well
			int action = event.getActionMasked();
			switch (action) {
				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_POINTER_DOWN:
					setFunction(fidx.intValue(), true);
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_POINTER_UP:
					setFunction(fidx.intValue(), false);
					break;
				default:
					break;
			}
			return true;
		}
		return false;
	};

	/**
	 * The start button passes true to setActive.
	 */
	protected void startTrain(boolean ac) {
		RouteController rc = getTrain();
		if (rc != null) {
			rc.setActive(ac);
		}
	}

	/**
	 * The cancel button calls start on the route controller.
	 */
	protected void cancelTrain() {
		RouteController rc = getTrain();
		if (rc != null) {
			rc.start();
		}
	}

	/**
	 * The finish button calls reset on the route controller.
	 */
	protected void finishTrain() {
		RouteController rc = getTrain();
		if (rc != null) {
			rc.reset();
		}
	}

	@SuppressLint("SetTextI18n")
	final void showFunctions(Locomotive2 loc) {
		View rootView = getView();
		if (rootView == null) {
			return;
		}
		ContextThemeWrapper context = getActivity();
		LinearLayout fcPanel = rootView.findViewById(R.id.functions);
		fcPanel.removeAllViews();
		fcPanel.setBackgroundColor(Color.DKGRAY);
		IndexedTable functions = loc.getFunctions();
		if (functions.isEmpty()) {
			return;
		}
		final Resources resources = context.getResources();
		final DisplayMetrics metrics = resources.getDisplayMetrics();
		final float dpi = metrics.density;
		// A 48 dp square in pixels, for example 96 px at density 2.0.
		final int bs = Math.round(48 * dpi);
		final LinearLayout.LayoutParams buttonLayout = new LinearLayout.LayoutParams(
				bs, bs);
		BitVector states = loc.getSpeedProfile();
		// Buttons with an index at or above this limit are disabled; a limit of 10 enables only
		// indexes below 10.
		int flim = loc.getSpeed4();
		for (int i = functions.firstIndex(), last = functions.lastIndex(); i <= last; i++) {
			Car car = functions.get(i);
			if (car == null) {
				continue;
			}
			String label = car.getLabel();
			// A bitmap for the car's label gives an image button; otherwise a text button shows
			// "f" and the index.
			Bitmap b = IconLoader.load(label);
			View button;
			if (b != null) {
				ImageButton imageButton = new ImageButton(context);
				imageButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
				imageButton.setImageBitmap(b);
				button = imageButton;
			} else {
				Button textButton = new Button(context);
				textButton.setText("f" + i);
				textButton.setTextColor(Color.BLACK);
				textButton.setTextSize(12.0f);
				button = textButton;
			}
			button.setEnabled(i < flim);
			button.setBackgroundColor(Color.DKGRAY);
			// The boxed index is what clickListener, touchListener and showFunctionStates read
			// back.
			button.setTag(i);
			button.setLayoutParams(buttonLayout);
			// Reversed cars with getIndex() of 0 act only while held. Other reversed cars use a
			// click, and onFunctionClick switches them off after a delay of getIndex().
			if (car.isReversed() && car.getIndex() == 0) {
				button.setOnTouchListener(touchListener);
			} else {
				button.setOnClickListener(clickListener);
			}
			// The button starts in the state its bit has in the loc's speed profile.
			boolean on = states.getBit(i);
			setSelectedState(button, on);
			fcPanel.addView(button);
		}
	}

	/**
	 * Updates the selection of existing buttons without rebuilding them, matching each button's
	 * tag against fidx.
	 */
	final void showFunctionStates(Locomotive2 loc, int fidx) {
		View rootView = getView();
		if (rootView == null) {
			return;
		}
		LinearLayout fcPanel = rootView.findViewById(R.id.functions);
		int count = fcPanel.getChildCount();
		BitVector states = loc.getSpeedProfile();
		for (int i = 0; i < count; i++) {
			View button = fcPanel.getChildAt(i);
			Number tag = (Number) button.getTag();
			if (tag != null) {
				int index = tag.intValue();
				// a negative index refreshes all function buttons
				if (fidx < 0 || fidx == index) {
					setSelectedState(button, states.getBit(index));
				}
			}
		}
	}

	@Override
	public void setZoom(float level) {
		Locomotive2 loc = this.getLoc();
		if (loc != null) {
			// level is a fraction of the maximum for the current direction; level 0.5 with a
			// maximum of 80 sets speed 40.
			loc.setSpeed(level * SpeedMathKt.getMaxSpeedFor(loc, loc.getStatus()));
		}
	}

	@Override
	public void reset() {
		Locomotive2 loc = this.getLoc();
		if (loc != null) {
			// Delegates to SpeedMathKt.setRoundedSpeed on the current loc, if there is one.
			SpeedMathKt.setRoundedSpeed(loc);
		}
	}

	/// Slider changed speed of locomotive
	protected void onSpeedChanged(SeekBar seekBar, int level) {
		Locomotive2 loc = this.getLoc();
		if (loc == null) {
			return;
		}
		// The slider works on a 0 to 1000 scale; level 250 with a maximum of 120 gives 120 * 250 /
		// 1000 = 30.
		float max = SpeedMathKt.getMaxSpeedFor(loc, loc.getStatus());
		loc.setSpeed(max * level / 1000.0f);
	}

	protected void setFunction(int fidx, boolean onValue) {
		Locomotive loc = getLoc();
		if (loc != null) {
			loc.setFlag(fidx, onValue);
		}
	}

	protected void onFunctionClick(int fidx) {
		Locomotive2 loc = this.getLoc();
		if (loc == null) {
			return;
		}
		// A click toggles the function: off switches it on, on switches it off.
		boolean on = loc.getSpeedProfile().getBit(fidx);
		if (!on) {
			// switch on; momentary functions are switched off again after their delay
			loc.setFlag(fidx, true);
			Car car = loc.getFunctions().get(fidx);
			if (car != null && car.isReversed()) {
				// The switch-off is scheduled on getSide() with car.getIndex() as the delay.
				// Without a scheduler the flag is cleared again at once.
				Scheduler sch = loc.getSide();
				if (sch != null) {
					sch.schedule(() -> {
						loc.setFlag(fidx, false);
					}, car.getIndex());
				} else {
					loc.setFlag(fidx, false);
				}
			}
		} else {
			loc.setFlag(fidx, false);
		}
	}

	/**
	 * Accepts null. It sets enabled and clickable together so a disabled button also stops taking
	 * clicks.
	 */
	final void setButtonEnabled(ImageButton button, boolean enabled) {
		if (button != null) {
			button.setEnabled(enabled);
			button.setClickable(enabled);
		}
	}

	private void setSelectedState(View button, boolean value) {
		// Resource 0 removes the selected background.
		button.setBackgroundResource(value ? R.drawable.button_selected : 0);
		button.setSelected(value);
	}

	/**
	 * Puts the loc panel back to placeholders when no loc is selected, and empties the function
	 * row.
	 */
	private void clearLocPanel() {
		final View rootView = getView();
		if (rootView == null) {
			return;
		}
		final TextView name = rootView.findViewById(R.id.name);
		final TextView description = rootView.findViewById(R.id.description);
		final ImageView photo = rootView.findViewById(R.id.image);
		final ImageButton turnButton = rootView.findViewById(R.id.turn);
		SeekBar desiredSpeed = rootView.findViewById(R.id.desiredSpeed);
		ProgressBar realSpeed = rootView.findViewById(R.id.realSpeed);
		final TextView distanceView = rootView.findViewById(R.id.totals);
		final TextView speedView = rootView.findViewById(R.id.speeds);
		final LinearLayout functions = rootView.findViewById(R.id.functions);
		name.setText("???");
		description.setText("");
		photo.setImageDrawable(null);
		turnButton.setImageResource(R.drawable.direction);
		desiredSpeed.setProgress(0);
		realSpeed.setProgress(0);
		distanceView.setText(getString(R.string.totals_none));
		speedView.setText(getString(R.string.speeds_none));
		functions.removeAllViews();
		functions.setBackgroundColor(Color.DKGRAY);
	}

	/**
	 * Shows the no-train texts and disables all five route buttons.
	 */
	private void clearTrainPanel() {
		View rootView = getView();
		if (rootView == null) {
			return;
		}
		TextView trainView = rootView.findViewById(R.id.train);
		TextView routeView = rootView.findViewById(R.id.route);
		ImageButton startButton = rootView.findViewById(R.id.start);
		ImageButton finishButton = rootView.findViewById(R.id.finish);
		ImageButton cancelButton = rootView.findViewById(R.id.cancel);
		ImageButton addResButton = rootView.findViewById(R.id.add_reservation);
		ImageButton removeResButton = rootView.findViewById(R.id.remove_reservation);
		trainView.setText(getString(R.string.train_none));
		routeView.setText(getString(R.string.route_none));
		setButtonEnabled(startButton, false);
		setButtonEnabled(finishButton, false);
		setButtonEnabled(cancelButton, false);
		setButtonEnabled(addResButton, false);
		setButtonEnabled(removeResButton, false);
	}

	/**
	 * Empties the block name and wait text and hides the wait bar.
	 */
	private void clearBlockPanel() {
		View rootView = getView();
		if (rootView == null) {
			return;
		}
		TextView blockView = rootView.findViewById(R.id.block);
		TextView waitInfo = rootView.findViewById(R.id.wait_info);
		ProgressBar progress = rootView.findViewById(R.id.wait_progress);
		blockView.setText(R.string.block_none);
		waitInfo.setText("");
		progress.setProgress(0);
		progress.setVisibility(View.INVISIBLE);
	}

	public Block getBlock() {
		return this.block;
	}

	/**
	 * Does nothing when the block is unchanged. The old block is called with
	 * setDisplay(blockListener) before the field is replaced; the new block gets the listener
	 * through addDisplayEntry and is drawn at once.
	 */
	void setBlock(Block blk) {
		if (this.block != blk) {
			if (this.block != null) {
				this.block.setDisplay(this.blockListener);
			}
			this.block = blk;
			if (blk != null) {
				blk.addDisplayEntry(this.blockListener);
				showBlockInfo(blk);
			} else {
				clearBlockPanel();
			}
		}
	}

	final void showSpeeds(Locomotive2 loci) {
		View rootView = getView();
		if (rootView == null) {
			return;
		}
		TextView speedView = rootView.findViewById(R.id.speeds);
		// The text is filled from getSpeed, getMaxSpeed, getPriority and getFunctionCount, in the
		// order the format string expects.
		float desiredSpeed = loci.getSpeed();
		float realSpeed = loci.getMaxSpeed();
		int speedStep = loci.getPriority();
		int stepCount = loci.getFunctionCount();
		speedView.setText(getString(R.string.speeds_format, desiredSpeed,
				realSpeed, speedStep, stepCount));
	}

	final void showSpeed(Locomotive2 loc) {
		View rootView = getView();
		if (rootView == null) {
			return;
		}
		final SeekBar desiredSpeed = rootView.findViewById(R.id.desiredSpeed);
		// The inverse of onSpeedChanged: speed 30 with a maximum of 120 gives 0.25, which becomes
		// slider progress 250.
		float max = SpeedMathKt.getMaxSpeedFor(loc, loc.getStatus());
		float speed = loc.getSpeed();
		float value = speed / max;
		int progress = Math.round(1000 * value);
		desiredSpeed.setProgress(progress);
		Controller sl = this.speedListener;
		if (sl != null) {
			sl.setLevel(value);
		}
	}

	final void showTotals(Locomotive2 loci) {
		View rootView = getView();
		if (rootView == null) {
			return;
		}
		final TextView totalsView = rootView.findViewById(R.id.totals);
		Position totalPos = loci.getCargo();
		final double distance = totalPos.getTotalDistance();
		// The seconds are split into hours, minutes and seconds; 3725 gives 1 h 2 min 5 s.
		int rem = totalPos.getSeconds();
		final int durh = rem / 3600;
		rem %= 3600;
		final int durm = rem / 60;
		rem %= 60;
		totalsView.setText(getString(R.string.totals_format,
				distance, durh, durm, rem));
	}

	final void showRealSpeed(Locomotive2 loc) {
		View rootView = getView();
		if (rootView == null) {
			return;
		}
		final ProgressBar realSpeed = rootView.findViewById(R.id.realSpeed);
		float max = SpeedMathKt.getMaxSpeedFor(loc, loc.getStatus());
		// Uses the same 0 to 1000 scale as the slider: getMaxSpeed 60 with a maximum of 120 gives
		// 500.
		float value = loc.getMaxSpeed() * 1000.0f / max;
		realSpeed.setProgress(Math.round(value));
	}

	final void showTurnIcon(Locomotive2 loc) {
		View rootView = getView();
		if (rootView == null) {
			return;
		}
		ImageButton turnButton = rootView.findViewById(R.id.turn);
		Direction dir = loc.getStatus();
		// A directed status shows the forward or backward icon; an undirected one shows the
		// neutral direction icon.
		turnButton.setImageResource(
				dir.isDirected() ? (dir.isForward() ? R.drawable.forward
						: R.drawable.backward)
						: R.drawable.direction);
	}

	/**
	 * A full redraw of the loc panel; showFunctions runs last and rebuilds the whole function row.
	 */
	final void showLoc(Locomotive2 loc) {
		View rootView = getView();
		if (rootView == null) {
			Log.i("LocDetailFragment", "No rootview, could not show loc");
			return;
		}
		final TextView name = rootView.findViewById(R.id.name);
		final TextView description = rootView.findViewById(R.id.description);
		final ImageView photo = rootView.findViewById(R.id.image);
		name.setText(loc.getName());
		description.setText(loc.getDescription());
		// The loc photo is getStart().getValue(), cast to Bitmap.
		photo.setImageBitmap((Bitmap) loc.getStart().getValue());
		showTurnIcon(loc);
		showSpeed(loc);
		showRealSpeed(loc);
		showTotals(loc);
		showSpeeds(loc);
		showFunctions(loc);
	}

	final void showPositionInfo(Block block) {
		View rootView = getView();
		if (rootView == null) {
			return;
		}
		TextView positionInfo = rootView.findViewById(R.id.position_info);
		ProgressBar progress = rootView.findViewById(R.id.position_progress);
		Segment train = getTrain();
		// A position is only looked up when both a block and a train are present.
		TrainTarget trainInfo = (block != null && train != null) ? block.getState().getTrainOnBlock(train) : null;
		// NaN stands for an unknown position and leads to an empty text and a hidden bar.
		float howfar = Float.NaN;
		float endpos = block != null ? block.getLength() : 0.0f;
		if (trainInfo != null) {
			howfar = trainInfo.getDistance();
		}
		String text;
		if (Float.isNaN(howfar)) {
			text = "";
		} else if (endpos == 0.0f || howfar > endpos) {
			text = getString(R.string.position_format, howfar);
		} else {
			text = getString(R.string.position_format_both, howfar, endpos - howfar);
		}
		positionInfo.setText(text);
		// the bar is only shown when the position lies within the block
		if (Float.isNaN(howfar) || endpos == 0.0f || howfar > endpos) {
			progress.setProgress(0);
			progress.setVisibility(View.INVISIBLE);
		} else {
			// The cast truncates; 50 of 200 gives 250 on a 0 to 1000 bar.
			int proval = (int) (howfar * 1000 / endpos);
			progress.setProgress(proval);
			progress.setVisibility(View.VISIBLE);
		}
	}

	final void showWaitInfo(Block blk) {
		View rootView = getView();
		if (rootView == null) {
			return;
		}
		TextView waitView = rootView.findViewById(R.id.wait_info);
		ProgressBar progress = rootView.findViewById(R.id.wait_progress);
		Segment train = getTrain();
		// A null WaitProgress means there is no wait to show, so the bar is hidden.
		WaitProgress wp = train != null ? RouteUtils.getSpeedFor(blk, train) : null;
		String waitText;
		if (wp == null) {
			progress.setProgress(0);
			progress.setVisibility(View.INVISIBLE);
			waitText = "";
		} else {
			// When isZero() is true the elapsed time is shown; otherwise the remaining time.
			long duration = wp.isZero() ? wp.getElapsed()
					: wp.getRemaining();
			// The bar counts down: a fraction of 0.25 gives 750.
			int proval = (int) (1000.0f - 1000.0f * wp.getFraction());
			progress.setVisibility(View.VISIBLE);
			progress.setProgress(proval);
			// Milliseconds to seconds; 2500 shows as 2.5.
			float seconds = duration / 1000.0f;
			waitText = getString(R.string.wait_format, seconds);
		}
		waitView.setText(waitText);
	}

	final void showTrainButtons(Segment train) {
		View rootView = getView();
		if (rootView == null) {
			return;
		}
		TextView routeView = rootView.findViewById(R.id.route);
		ImageButton startButton = rootView.findViewById(R.id.start);
		ImageButton finishButton = rootView.findViewById(R.id.finish);
		ImageButton cancelButton = rootView.findViewById(R.id.cancel);
		ImageButton addResButton = rootView.findViewById(R.id.add_reservation);
		ImageButton removeResButton = rootView.findViewById(R.id.remove_reservation);
		// The route state from getBlock() chooses both the route text colour and which buttons are
		// enabled.
		RouteState rstate = train.getBlock();
		routeView.setTextColor(SignalColors.routeStateColor(rstate, Color.LTGRAY));
		switch (rstate) {
			case NONE:
				setButtonEnabled(startButton, true);
				setButtonEnabled(finishButton, false);
				setButtonEnabled(cancelButton, false);
				setButtonEnabled(addResButton, true);
				setButtonEnabled(removeResButton, true);
				break;
			case ACTIVE:
				setButtonEnabled(startButton, false);
				setButtonEnabled(finishButton, true);

				setButtonEnabled(cancelButton, true);
				setButtonEnabled(addResButton, false);
				setButtonEnabled(removeResButton, false);
				break;

			case FINISHING:
				setButtonEnabled(startButton, false);
				setButtonEnabled(finishButton, false);

				setButtonEnabled(cancelButton, true);
				setButtonEnabled(addResButton, false);
				setButtonEnabled(removeResButton, false);
				break;

			// Any other state leaves the buttons as they were.
			default:
				break;

		}
	}

	final void showRouteInfo(Segment train) {
		View rootView = getView();
		if (rootView == null) {
			return;
		}
		TextView routeInfo = rootView.findViewById(R.id.route_info);
		routeInfo.setText(train.getRoute().getText());
	}

	final void showBlockColor(Block blk) {
		View rootView = getView();
		if (rootView == null) {
			return;
		}
		TextView blockView = rootView.findViewById(R.id.block);
		blockView.setTextColor(SignalColors.signalColor(blk, Color.LTGRAY));
	}

	final void showBlockInfo(Block blk) {
		View rootView = getView();
		if (rootView == null) {
			return;
		}
		TextView blockView = rootView.findViewById(R.id.block);
		blockView.setText(blk.getName());
		showBlockColor(blk);
		showPositionInfo(blk);
		showWaitInfo(blk);
	}

	final void showTrainInfo(Segment train) {
		View rootView = getView();
		if (rootView == null) {
			return;
		}
		TextView trainView = rootView.findViewById(R.id.train);
		TextView routeView = rootView.findViewById(R.id.route);
		// The chain's primary vehicle is shown as the route. Without one, the train's type is
		// shown, or a no-type text when the type is null too.
		Vehicle route = train.getChain().getPrimary();
		String nameFormat;
		nameFormat = getString((R.string.train_format),
				train.getName(), train.getDescription());
		trainView.setText(nameFormat);
		if (route != null) {
			String format = getString((R.string.route_format),
					route.getName(), route.getDescription());
			routeView.setText(format);
		} else {
			NamedItem type = train.getType();
			if (type == null) {
				routeView.setText(R.string.train_type_none);
			} else {
				routeView.setText(getString(R.string.train_type_format, type.getName(), type
						.getDescription()));
			}
		}
		showTrainButtons(train);
		showRouteInfo(train);
	}

	/**
	 * Follows the same order as setLoc: the old train loses its listener first, and a null train
	 * clears the block and the train panel.
	 */
	void setTrain(Segment train) {
		if (this.train != train) {
			if (this.train != null) {
				this.train.removeListener(trainListener);
			}
			this.train = train;
			if (train != null) {
				train.addListener(this.trainListener);
				// The block to follow is the control of the train's reservation.
				setBlock(train.getReservation().getControl());
				showTrainInfo(train);
			} else {
				setBlock(null);
				clearTrainPanel();
			}
		}
	}

	/**
	 * Both reservation buttons go through here with their own BlockChangeType, as addReservation
	 * and removeReservation do.
	 */
	protected void sendCommand(BlockChangeType command) {
		Segment train = getTrain();
		if (train != null) {
			train.setEntry(command, null);
		}
	}

	/**
	 * These checks compare by identity, so null matches only while the field is null.
	 */
	final boolean isCurrentTrain(Segment train) {
		return train == this.train;
	}

	final boolean isCurrentLoc(Locomotive2 loc) {
		return this.loc == loc;
	}

	final boolean isCurrentBlock(Block blk) {
		return this.block == blk;
	}

	@Override
	public void setStyle(Controller style) {
		this.speedListener = style;
	}
}
