package app.ui.list;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.railway.control.NamedItem;

import nl.gallafen.android.application41.R;

/**
 * List item view holder that binds a named item to its views.
 *
 * NL: List item view holder die een benoemd item aan zijn views bindt.
 */
public class ItemViewHolder<E extends NamedItem>
{
    /**
     * Looked up once per row so that bind does not call findViewById on every scroll.
     */
    protected final ImageView image;
    protected final TextView name;
    protected final TextView description;

    public ItemViewHolder(View view)
    {
        // findViewById gives null when the layout lacks an id; bind needs name and description.
        image = (ImageView)view.findViewById(R.id.image);
        name = (TextView)view.findViewById(R.id.name);
        description = (TextView)view.findViewById(R.id.description);
    }

    public void bind(E item)
    {
        // The image is not set here; subclasses fill it.
        name.setText(item.getName());
        description.setText(item.getDescription());
    }
}
