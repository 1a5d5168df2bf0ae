/*
 * Shows the locomotives in a ListFragment and, when the layout has a loc_detail container, a
 * LocDetailFragment beside it. twoPane is fixed in onCreate from that container and steers how
 * clicks, keys and the current item are handled: a click shows the loc in the pane or starts
 * LocDetailActivity, and keys reach the player only in two-pane mode. A loc name from the intent
 * or saved state waits in itemName until onServiceReady, which gives the list its data source and
 * reselects that loc. The click listener is attached only between onResume and onPause.
 */
package nl.gallafen.train.android.application;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;

import app.controller.ProjectController;
import app.railway.control.LayoutController;
import app.railway.control.Locomotive2;
import app.railway.control.TrackSectionFactory;
import app.listfragment.ListFragment;
import app.listfragment.LocDetailFragment;
import app.listfragment.MapControls;

import nl.gallafen.android.application41.R;

//******************************************************************************
/// Activity to show a list of locs. When the layout has a detail pane it
/// also shows the loc details.
//******************************************************************************
public final class LocListActivity extends KeyControlActivity
{
//******************************************************************************
// Private Data
//******************************************************************************
//------------------------------------------------------------------------------
/// Item name.
//------------------------------------------------------------------------------
   private String itemName;

//------------------------------------------------------------------------------
/// Two pane flag.
//------------------------------------------------------------------------------
   private boolean twoPane;

//******************************************************************************
// Private methods
//******************************************************************************
//------------------------------------------------------------------------------
//  showDetailInPane()
//------------------------------------------------------------------------------

   private void showDetailInPane(Locomotive2 loc)
   {
      // Does nothing if the pane has no fragment yet.
      LocDetailFragment fragment = getDetailFragment();

      if (fragment != null)
         fragment.setLoc(loc);
   }

//------------------------------------------------------------------------------
//  openDetailActivity()
//------------------------------------------------------------------------------

   private void openDetailActivity(Locomotive2 loc)
   {
      Intent intent = new Intent(this, LocDetailActivity.class);
      // The parent extra lets LocDetailActivity's up navigation come back here, and the item name
      // tells it which loc to load.
      intent.putExtra(KEY_PARENT_CLASS, LocListActivity.class.getName());
      intent.putExtra(KEY_ITEM_NAME, loc.getName());
      startActivity(intent);
   }

//******************************************************************************
// Protected Methods
//******************************************************************************
//------------------------------------------------------------------------------
//  onServiceReady()
//------------------------------------------------------------------------------

   @Override
   public void onServiceReady(ProjectController controller)
   {
      ListFragment fragment = getListFragment();

      if (fragment != null)
      {
         // The track's loc collection backs the list; the same collection is searched below for
         // the remembered name.
         LayoutController registry = controller.getTrack();
         TrackSectionFactory locs = registry.getSensors();

         fragment.setDataSource(registry);

         String name = itemName;

         if (name != null)
         {
            // getSensors() is the loc collection; getByName gives the Loc of that name or null.
            Locomotive2 loc = locs.getByName(name);

            if (loc != null)
            {
               // Selected in the list even in single-pane mode, where the method then stops
               // without touching a detail fragment.
               fragment.selectItem(loc);

               if (!twoPane)
                  return;

               LocDetailFragment detail = getDetailFragment();

               if (detail != null)
                  detail.setLoc(loc);
               else
                  Log.i("LocListActivity", "No detail fragment");
            }
            else
               Log.i("LocListActivity", "No list loc");
         }
      }
   }


//------------------------------------------------------------------------------
//  showDetail()
//------------------------------------------------------------------------------

   protected void showDetail(Locomotive2 loc)
   {
      // Reached through the list's click listener set in onResume; loc must not be null, as its
      // name is read here and in openDetailActivity.
      Log.i("LocListActivity", "Show Detail " + loc.getName());

      if (twoPane)
         showDetailInPane(loc);
      else
         openDetailActivity(loc);
   }

//------------------------------------------------------------------------------
// dispatchKeyEvent()
//------------------------------------------------------------------------------

   @Override
   public boolean dispatchKeyEvent(KeyEvent event)
   {
      boolean result = false;

      // In single-pane mode there is no detail fragment to act as player, so keys go straight to
      // the platform, volume keys included.
      if (twoPane)
         result = handleKeyEvent(event);

      if (!result)
         result = super.dispatchKeyEvent(event);

      return result;
   }

//------------------------------------------------------------------------------
// getPlayer()
//------------------------------------------------------------------------------

   @Override
   protected MapControls getPlayer()
   {
      return getDetailFragment();
   }

//------------------------------------------------------------------------------
// getCurrentItemName()
//------------------------------------------------------------------------------

   @Override
   protected String getCurrentItemName()
   {
      // In two-pane mode this is the loc shown in the detail pane. Otherwise, or when the pane is
      // empty, it is the first loc visible in the list, which onServiceReady can select again
      // after recreation.
      if (twoPane)
      {
         LocDetailFragment fragment = getDetailFragment();

         if (fragment != null)
         {
            Locomotive2 loc = fragment.getLoc();

            if (loc != null)
               return loc.getName();
         }
      }

      ListFragment fragment = getListFragment();

      if (fragment != null)
      {
         Locomotive2 loc = fragment.firstVisibleItem();

         if (loc != null)
            return loc.getName();
      }

      return null;
   }

//------------------------------------------------------------------------------
/// onCreate() - Create activity state.
//------------------------------------------------------------------------------

   @Override
   protected void onCreate(Bundle savedInstanceState)
   {
       super.onCreate(savedInstanceState);
       setContentView(R.layout.activity_loc_list);

       // A layout resource that includes a loc_detail view switches on two-pane mode.
       twoPane = (findViewById(R.id.loc_detail) != null);

       FragmentManager manager = getFragmentManager();

       if (savedInstanceState == null)
       {
          // On a first start both fragments go into one transaction, the detail one only when
          // there is a pane for it.
          FragmentTransaction transaction = manager.beginTransaction();

          ListFragment list = new ListFragment();
          transaction.add(R.id.loc_list, list);

          if (twoPane)
          {
             LocDetailFragment detail = new LocDetailFragment();
             transaction.add(R.id.loc_detail, detail);
          }

          transaction.commit();
       }
       else
       {
          // After recreation the fragment manager has restored the old fragments, but the layout
          // now in use may have a different pane count than before.
          LocDetailFragment loc = getDetailFragment();

          if (twoPane)
          {
             // Two-pane layout but no restored detail fragment, because the previous layout had
             // one pane: add one.
             if (loc == null)
             {
                loc = new LocDetailFragment();

                FragmentTransaction transaction = manager.beginTransaction();
                transaction.add(R.id.loc_detail, loc);
                transaction.commit();
             }
          }
          else if (loc != null)
          {
             // Single-pane layout with a detail fragment restored from a two-pane layout: remove
             // it, since there is no container to show it in.
             FragmentTransaction transaction = manager.beginTransaction();
             transaction.remove(loc);
             transaction.commit();
          }

          Log.i("LocListActivity", "onCreate with state");
          itemName = savedInstanceState.getString(KEY_ITEM_NAME);
       }

       Intent intent = getIntent();
       if (intent != null)
       {
          // An intent extra overrides the restored name.
          String item = intent.getStringExtra(KEY_ITEM_NAME);
          if (item != null)
             itemName = item;
       }
   }

//------------------------------------------------------------------------------
// onPause()
//------------------------------------------------------------------------------

    @Override
    protected void onPause()
    {
       super.onPause();

       ListFragment fragment = getListFragment();

       // Clearing the listener while paused keeps clicks from starting an activity or changing the
       // pane when this screen is not in front.
       if (fragment != null)
          fragment.setItemClickListener(null);
    }

//------------------------------------------------------------------------------
// onResume()
//------------------------------------------------------------------------------

    @Override
    protected void onResume()
    {
       super.onResume();

       ListFragment fragment = getListFragment();

       // Attached again on each resume; clicks then call showDetail.
       if (fragment != null)
          fragment.setItemClickListener(this::showDetail);
    }

//------------------------------------------------------------------------------
// onSaveInstanceState()
//------------------------------------------------------------------------------

   @Override
   protected void onSaveInstanceState(Bundle outState)
   {
       super.onSaveInstanceState(outState);

       // In single-pane mode this saves the first visible list item, in two-pane mode the detail
       // loc; null saves nothing.
       String item = getCurrentItemName();
       if (item != null)
          outState.putString(KEY_ITEM_NAME, item);
   }

//------------------------------------------------------------------------------
// getDetailFragment()
//------------------------------------------------------------------------------

   LocDetailFragment getDetailFragment()
   {
      // Null when the current layout holds no detail fragment, which is normal in single-pane
      // mode.
      return (LocDetailFragment)getFragmentManager().findFragmentById(R.id.loc_detail);
   }

//------------------------------------------------------------------------------
// getListFragment()
//------------------------------------------------------------------------------

   ListFragment getListFragment()
   {
      return (ListFragment)getFragmentManager().findFragmentById(R.id.loc_list);
   }

//******************************************************************************
}

//******************************************************************************
// LocListActivity
//******************************************************************************
