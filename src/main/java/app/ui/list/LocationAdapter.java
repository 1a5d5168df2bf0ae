/*
 * Item adapter for Locomotive2 rows whose views each get a LocationViewHolder as their tag.
 */
package app.ui.list;

import android.view.View;

import app.railway.control.Locomotive2;

public final class LocationAdapter extends ItemAdapter<Locomotive2>
{
    @Override
    protected LocationViewHolder createHolder(View newView)
    {
        return new LocationViewHolder(newView);
    }
}
