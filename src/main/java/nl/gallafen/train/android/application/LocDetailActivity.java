/*
 * Shows one locomotive in a LocDetailFragment and lets keys control it. The loc name arrives in an
 * intent extra or in saved state and waits in itemName until the service connects; onServiceReady
 * then looks the loc up and hands it to the fragment. Key events go first to the optional
 * volume-key Controller, then to the inherited player handling, then to the platform. On saving
 * state the name is read back from the fragment, so the loc shown at that moment is what gets
 * restored.
 */
package nl.gallafen.train.android.application;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;

import app.controller.ProjectController;
import app.railway.control.Locomotive2;
import app.volume.Controller;
import app.volume.VolumeKeyController;
import app.listfragment.LocDetailFragment;
import app.listfragment.MapControls;

import nl.gallafen.android.application41.R;

//******************************************************************************
/// Activity to show the details of one loc(omotive).
//******************************************************************************
public final class LocDetailActivity extends KeyControlActivity
{
//******************************************************************************
// Private Data
//******************************************************************************
//------------------------------------------------------------------------------
/// Item name.
//------------------------------------------------------------------------------
   private String itemName;

//------------------------------------------------------------------------------
/// Controller attached to the detail fragment.
//------------------------------------------------------------------------------
   private Controller loader;

//******************************************************************************
// Protected Methods
//******************************************************************************

//------------------------------------------------------------------------------
//  onServiceReady()
//------------------------------------------------------------------------------

   @Override
   protected void onServiceReady(ProjectController controller)
   {
      // itemName is only a lookup key; without it, or when no loc has that name, the fragment is
      // left unchanged.
      String name = itemName;

      if (name != null)
         {
            // The loc is looked up by name in the sensor collection of the track.
            Locomotive2 loc = controller
               .getTrack()
               .getSensors().getByName(name);

            if (loc != null)
               {
                  LocDetailFragment fragment = getDetailFragment();

                  if (fragment != null)
                     fragment.setLoc(loc);
               }
         }
   }


//------------------------------------------------------------------------------
//  resolveParentIntent()
//------------------------------------------------------------------------------

   @Override
   protected Intent resolveParentIntent(Intent intent)
   {
       // With no parent class extra, or one whose class cannot be loaded, this returns an intent
       // for LocListActivity instead of null. navigateUp then never reaches its own fallback.
       // The loc list is the activity that opens this one.
       Intent parentIntent = super.resolveParentIntent(intent);

       if (parentIntent == null)
          parentIntent = new Intent(this, LocListActivity.class);

       return parentIntent;
   }


//------------------------------------------------------------------------------
// dispatchKeyEvent()
//------------------------------------------------------------------------------

   @Override
   public boolean dispatchKeyEvent(KeyEvent event)
   {
      // Three handlers in order, each tried only if the one before did not consume the event: a
      // key the loader takes never reaches the skip and stop handling, and one handleKeyEvent
      // takes never reaches the platform.
      boolean result = false;

      if (loader != null)
         result = loader.onKeyEvent(event);

      if (!result)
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
      // The detail fragment serves as the player, so the inherited key handling acts on the loc it
      // shows; null when no fragment is found.
      return getDetailFragment();
   }

//------------------------------------------------------------------------------
// getCurrentItemName()
//------------------------------------------------------------------------------

   @Override
   protected String getCurrentItemName()
   {
      // Null when there is no fragment or it holds no loc yet, for example before the service has
      // delivered one.
      String result = null;
      LocDetailFragment fragment = getDetailFragment();

      if (fragment != null)
      {
         Locomotive2 loc = fragment.getLoc();

         if (loc != null)
            result = loc.getName();
      }

      return result;
   }

//------------------------------------------------------------------------------
/// onCreate() - Create activity state.
//------------------------------------------------------------------------------

   @Override
   protected void onCreate(Bundle savedInstanceState)
   {
       super.onCreate(savedInstanceState);
       setContentView(R.layout.activity_loc_detail);
       Controller controller = null;

       if (savedInstanceState == null)
       {
          // Only a fresh start adds the fragment; on recreation the fragment manager restores the
          // existing one in loc_detail.
          LocDetailFragment fragment = new LocDetailFragment();

          FragmentTransaction transaction = getFragmentManager().beginTransaction();
          transaction.add(R.id.loc_detail, fragment);
          transaction.commit();

          // The controller, when one is created, reports to this new fragment.
          controller = VolumeKeyController.create(this);

          if (controller != null)
             controller.setPresenter(fragment);

          // loader is only set here. After a recreation with saved state it stays null, and
          // dispatchKeyEvent and onDestroy skip it. VolumeKeyController.create may also return null.
          loader = controller;
       }
       else
       {
          // Restored name; an intent extra read below replaces it when present.
          itemName = savedInstanceState.getString(KEY_ITEM_NAME);
          Log.i("LocDetailActivity", "onCreate with state");
       }

       Intent intent = getIntent();
       if (intent != null)
       {
          // Read after the saved state, so the intent's name wins when both exist.
          String item = intent.getStringExtra(KEY_ITEM_NAME);
          if (item != null)
             itemName = item;
       }

       // Shows the up arrow, whose press reaches navigateUp through onOptionsItemSelected.
       setHomeUpEnabled(true);
   }

//------------------------------------------------------------------------------
/// onDestroy() - Cleanup resources.
//------------------------------------------------------------------------------

   @Override
   protected void onDestroy()
   {
      // The loader is closed before super.onDestroy unbinds the service connection.
      Controller loader = this.loader;

      if (loader != null)
         loader.close();

      super.onDestroy();
   }


//------------------------------------------------------------------------------
// onSaveInstanceState()
//------------------------------------------------------------------------------

   @Override
   protected void onSaveInstanceState(Bundle outState)
   {
       super.onSaveInstanceState(outState);

       // Stores the loc shown now rather than itemName; with no loc shown nothing is stored and
       // the next onCreate finds no saved name.
       String item = getCurrentItemName();
       if (item != null)
          outState.putString(KEY_ITEM_NAME, item);
   }

//------------------------------------------------------------------------------
// getDetailFragment()
//------------------------------------------------------------------------------

   LocDetailFragment getDetailFragment()
   {
      FragmentManager manager = getFragmentManager();
      // No manager, or no fragment in loc_detail, gives null; each caller in this class checks for
      // it.
      if (manager == null)
         return null;

      return (LocDetailFragment)manager.findFragmentById(R.id.loc_detail);
   }

//******************************************************************************
}

//******************************************************************************
// LocDetailActivity
//******************************************************************************
