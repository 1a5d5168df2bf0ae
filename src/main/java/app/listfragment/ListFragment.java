/*
 * Shows the active locomotives of a LayoutController as a single-choice list and redraws visible
 * rows as they change. onCreate builds the adapter and three observers, setDataSource attaches
 * them to the controller's sensors, layout state and timetable, and onDestroyView detaches them.
 * Observer events reach refreshSession or updateAdapter. Clicks check the row and pass its
 * locomotive to the Callback.
 */
package app.listfragment;

import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import app.ui.MainThread;
import app.ui.list.LocationAdapter;
import app.listfragment.listener.Callback;
import app.railway.control.LayoutController;
import app.railway.control.Locomotive2;
import app.railway.control.Segment;
import accessory.LocomotiveItem;
import accessory.TrainConsist;
import app.station.listeners.BlockObserver;
import app.station.listeners.LaneListener;
import app.station.listeners.SegmentListener;
import app.util.DequeList;
import app.util.ImmutableList2;

public final class ListFragment extends android.app.ListFragment
{
  private LayoutController dataSource;

  private LocationAdapter adapter;
  private Callback<Locomotive2> itemClickListener;

  private LaneListener   dataObserver;
  private SegmentListener viewObserver;
  private BlockObserver itemObserver;

  /**
   * detachSource must remove the same three observer instances added here, so the observer fields
   * must stay unchanged while a controller is attached.
   */
  private void attachSource(LayoutController dataSource)
  {
    dataSource.getSensors().attach(dataObserver);
    dataSource.getLayoutState().addListener(viewObserver);
    dataSource.getTimetable().addListener(itemObserver);
  }

  private void detachSource(LayoutController dataSource)
  {
    dataSource.getSensors().detach(dataObserver);
    dataSource.getLayoutState().removeListener(viewObserver);
    dataSource.getTimetable().removeListener(itemObserver);
  }

  private void createObservers()
  {
    dataObserver = new LocDetailListener(this);
    viewObserver = new SessionRefresher(this);
    itemObserver = new ItemRefresher(this);
  }

  /**
   * A locomotive whose isOn() is false is skipped, and one with no Segment is listed alone. For a
   * consist with lead A and trailing B and C, only the pass for A adds rows, giving A, B, C once.
   * Trailing engines are added without their own isOn check.
   */
  private ImmutableList2<Locomotive2> collectItems()
  {
    DequeList<Locomotive2> items = DequeList.empty();
    for (Locomotive2 loc : dataSource.getSensors())
    {
      if (loc.isOn())
      {
        Segment page = loc.getFunctions2();
        if (page == null)
        {
          items.add(loc);
          continue;
        }
        TrainConsist consist = page.getConsist();
        // Only the lead locomotive adds the whole consist
        if (consist.getLeadLocomotive() == loc)
        {
          items.add(loc);
          for (LocomotiveItem i : consist.getTrailingLocomotives())
            items.add(i.getEngine());
        }
      }
    }
    return ImmutableList2.copyOf(items);
  }

  @Override
  public void onDestroy()
  {
    super.onDestroy();

    // Drops the adapter and observers; onCreate makes new ones.
    adapter = null;
    dataObserver = null;
    viewObserver = null;
    itemObserver = null;
  }

  @Override
  public void onDestroyView()
  {
    super.onDestroyView();

    // Null detaches the observers from the current controller and clears the adapter, so a
    // fragment without a view gets no more controller events.
    setDataSource(null);
  }

  final void onItemClick(AdapterView<?> parent, View view, int position, long id)
  {
    Locomotive2 item = adapter.getItem(position);

    getListView().setItemChecked(position, true);

    // The listener is read once into a local, so a concurrent setItemClickListener(null) cannot
    // clear it between the null check and the call.
    Callback<Locomotive2> listener = itemClickListener;
    if (listener != null)
      listener.accept(item);
  }

  public void setItemClickListener(Callback<Locomotive2> itemClickListener) {
    this.itemClickListener = itemClickListener;
  }

  public void setDataSource(LayoutController dataSource)
  {
    LayoutController controller = this.dataSource;
    // Passing the already attached controller does nothing, so observers are never registered
    // twice on it. The adapter from onCreate must exist before any call, because updateAdapter
    // uses it.
    if (controller != dataSource)
    {
      if (controller != null)
        detachSource(controller);

      this.dataSource = dataSource;

      if (dataSource != null)
        attachSource(dataSource);

      updateAdapter();
    }
  }

  final void refreshSession(Segment segment)
  {
    // The consist is read on the caller's thread, but the lambda reads the lead again on
    // MainThread. Nothing is posted when there is no lead.
    final TrainConsist consist = segment.getConsist();
    if (null != consist.getLeadLocomotive())
    {
      MainThread.post(() -> {
        refreshItem(consist.getLeadLocomotive());
        for (LocomotiveItem loc : consist.getTrailingLocomotives())
          refreshItem(loc.getEngine());
      });
    }
  }

  final void refreshItem(Locomotive2 item)
  {
    // getListView needs the fragment's view, so a refresh without one does nothing.
    ListView list = getView() != null ? getListView() : null;
    if (list == null)
      return;

    int first = list.getFirstVisiblePosition();
    // With first 10 and last 14, count is 5 and positionOf searches positions 10 to 14. A hit at
    // 12 is child 2, since children are numbered from the first visible row.
    int count = list.getLastVisiblePosition() - first + 1;
    if (count > 0)
    {
      LocationAdapter listAdapter = adapter;

      int position = listAdapter.positionOf(item, first, count);
      if (position >= 0)
      {
        View view = list.getChildAt(position - first);
        // The returned view is ignored, so the redraw depends on getView updating the passed child
        // in place.
        listAdapter.getView(position, view, list);
      }
    }
  }

  @Override
  public void onActivityCreated(Bundle state)
  {
    super.onActivityCreated(state);

    ListView lv = getListView();
    lv.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
    lv.setOnItemClickListener(this::onItemClick);

    setListAdapter(adapter);
  }

  public void selectItem(Locomotive2 item)
  {
    int position = adapter.positionOf(item);
    if (position >= 0)
    {
      ListView list = getView() != null ? getListView() : null;
      if (list != null)
      {
        list.setSelection(position);
        list.setItemChecked(position, true);
      }
    }
  }

  @Override
  public void onCreate(Bundle state)
  {
    super.onCreate(state);

    adapter = new LocationAdapter();
    createObservers();
  }

  public Locomotive2 firstVisibleItem() {
    int position = getListView().getFirstVisiblePosition();
    return position >= 0 ? adapter.getItem(position) : null;
  }

  public final void updateAdapter()
  {
    if (null != dataSource)
      adapter.setItems(collectItems());
    else
      adapter.clear();
  }
}
