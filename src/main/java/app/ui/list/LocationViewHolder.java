/*
 * Fills a list row for a Locomotive2, coloring name and description by the signal of the block
 * that controls its segment's reservation. A progress bar and info text then show either a wait
 * countdown from that block's WaitProgress or getPriority against getFunctionCount with
 * getMaxSpeed in km/h, and are hidden when no trigger holds.
 */
package app.ui.list;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.flow.path.RouteState;
import app.map.color.SignalColors;
import app.railway.control.Block;
import app.railway.control.Locomotive2;
import app.railway.control.RouteUtils;
import app.railway.control.Segment;
import app.railway.control.WaitProgress;
import accessory.TrainConsist;

import nl.gallafen.android.application41.R;

public final class LocationViewHolder extends ItemViewHolder<Locomotive2>
{
    private final ProgressBar progress;
    private final TextView info;

    public LocationViewHolder(View view)
    {
        super(view);
        this.progress = (ProgressBar)view.findViewById(R.id.progress);
        this.info = (TextView)view.findViewById(R.id.info);
    }

    @Override
    public void bind(Locomotive2 loco)
    {
        int baseColor = -7829368;
        String name = loco.getName();

        RouteState routeState;

        Segment segment = loco.getFunctions2();
        WaitProgress waitProgress = null;
        if (segment != null)
        {
            TrainConsist consist = segment.getConsist();
            int selectColor;
            if (consist != null && consist.getLocomotiveCount() > 1)
            {
                // With more than one locomotive in the consist, the lead gets the same select
                // color as a lone locomotive, the others get the second one, and every member's
                // name gets an arrow appended.
                selectColor = consist.getLeadLocomotive() == loco ? -3355444 : -7829368;
                name += '\u2194';
            }
            else
            {
                selectColor = -3355444;
            }
            routeState = segment.getBlock();

            Block block = segment.getReservation().getControl();
            if (block != null)
            {
                baseColor = SignalColors.signalColor(block, selectColor);
                waitProgress = RouteUtils.getSpeedFor(block, segment);
            }
        }
        else
        {
            // Without a segment the route state is NONE, the color keeps its initial value and no
            // wait progress exists, which also rules out the countdown branch.
            routeState = RouteState.NONE;
        }
        this.name.setText(name);
        this.name.setTextColor(baseColor);

        this.description.setText(loco.getDescription());
        this.description.setTextColor(baseColor);

        this.image.setImageBitmap((Bitmap)loco.getStart().getValue());

        // NL: PROGRESS/INFORMATIE.
        // NL: PROGRESS/INFO.
        int speed = loco.getPriority();
        // Any one of these shows the bottom row: a route, a positive priority, getSpeed above 9,
        // or a wait progress from the control block.
        if (routeState.hasRoute() || speed > 0 || loco.getSpeed() > 9F || waitProgress != null)
        {
            int infoColor = SignalColors.routeStateColor(routeState, -3355444);
            float speed2 = loco.getMaxSpeed();
            long startTime;
            int max, progressValue;
            String metric;

            // The countdown branch needs getMaxSpeed exactly 0 plus a wait progress; isZero picks
            // elapsed time instead of remaining time.
            if (speed2 == 0 && waitProgress != null)
            {
                if (waitProgress.isZero())
                {
                    startTime = waitProgress.getElapsed();
                }
                else
                {
                    startTime = waitProgress.getRemaining();
                }
                // The bar runs inverted over 1000 steps: a fraction of 0.25 gives 750.
                progressValue = (int)(1000F - waitProgress.getFraction() * 1000F);
                max = 1000;
                progress.getProgressDrawable().setColorFilter(SignalColors.warnFilter);
                metric = "%.0f s";
                // speed2 is reused for the countdown text: a value of 4200 becomes 4.2 and prints
                // as 4 s.
                speed2 = startTime / 1000F;
            }
            else
            {
                progressValue = speed;
                max = loco.getFunctionCount();
                progress.getProgressDrawable().setColorFilter(SignalColors.accentFilter);
                metric = "%.0f km/h";
            }
            progress.setMax(max);
            progress.setProgress(progressValue);
            progress.setVisibility(View.VISIBLE);
            info.setTextColor(infoColor);
            info.setText(String.format(metric, speed2));
            info.setVisibility(View.VISIBLE);
        }
        else
        {
            // INVISIBLE, unlike GONE, keeps their layout space.
            progress.setVisibility(View.INVISIBLE);
            info.setVisibility(View.INVISIBLE);
        }
    }
}
