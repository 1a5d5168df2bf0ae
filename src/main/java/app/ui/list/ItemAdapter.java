/*
 * List adapter that serves an ImmutableList2 of named items to an Android list. getCount and
 * getItem read the current list, and getView inflates a row only when no recycled view is given,
 * tags it with a holder from createHolder, then binds the item through that holder. clear and
 * setItems swap the list reference and notify observers.
 */
package app.ui.list;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import app.railway.control.NamedItem;
import app.util.ImmutableList2;

import nl.gallafen.android.application41.R;

public class ItemAdapter<E extends NamedItem> extends BaseAdapter
{
    private ImmutableList2<E> items;

    public ItemAdapter()
    {
        items = ImmutableList2.empty();
    }

    private View createView(E item, ViewGroup parent)
    {
        View newView = LayoutInflater.from(parent.getContext()).inflate(R.layout.listview_loc_item, parent, false);
        newView.setTag(createHolder(newView));
        return newView;
    }

    /**
     * LocationAdapter overrides this to return its own holder; the result becomes the new view's
     * tag, which bindItem later reads back.
     */
    protected ItemViewHolder<E> createHolder(View newView)
    {
        throw null;
    }

    private void bindItem(View view, E item)
    {
        ItemViewHolder holder = (ItemViewHolder)view.getTag();
        if (holder != null)
        {
            holder.bind(item);
        }
    }

    //////////////////////////////////////////////////

    public final void clear()
    {
        items = ImmutableList2.empty();
        notifyDataSetChanged();
    }

    public final void setItems(ImmutableList2<E> items)
    {
        this.items = items;
        notifyDataSetChanged();
    }

    ///////////////////////////////////////////////

    @Override
    public final int getCount()
    {
        return items.size();
    }

    @Override
    public final E getItem(int i)
    {
        // Positions at or past the end yield null, and getView then leaves the row unbound.
        return i < items.size() ? items.get(i) : null;
    }

    @Override
    public final long getItemId(int i)
    {
        return(long)i;
    }

    @Override
    public final View getView(int i, View view, ViewGroup parent)
    {
        E item = getItem(i);

        // A recycled view keeps the holder it was tagged with when created, so only new views are
        // inflated and tagged; createView ignores the item.
        if (view == null)
        {
            view = createView(item, parent);
        }
        if (item != null)
        {
            bindItem(view, item);
        }
        return view;
    }

    public final int positionOf(E obj)
    {
        return items.indexOf(obj);
    }

    public final int positionOf(E obj, int start, int length)
    {
        return items.indexOfRange(obj, start, length);
    }
}
