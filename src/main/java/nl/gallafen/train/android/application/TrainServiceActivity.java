/*
 * Base for the app's activities that bind to the train service and for navigation between them.
 * onCreate binds a TrainServiceConnection whose ServiceCallback reports back. The subclass hook
 * onServiceReady runs either from onStart, when a client is already there, or from the callback,
 * but only while the started flag set between onStart and onStop is true. Menu actions send GO or
 * STOP to every control interface, open the switchboard or info screen, or navigate up. Up
 * navigation uses a parent class name and an item name passed as intent extras.
 */
package nl.gallafen.train.android.application;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.widget.Toast;

import app.control.ControlInterface;
import app.control.PowerState;
import app.controller.ProjectController;

import nl.gallafen.android.application41.R;
import nl.gallafen.train.android.service.TrainServiceConnection;

//******************************************************************************
/// Activity to obtain the service.
//******************************************************************************
public abstract class TrainServiceActivity
   extends Activity
{
//******************************************************************************
// Constants
//******************************************************************************

   final static String KEY_PARENT_CLASS = "ParentClassName";
   /**
    * Intent extra keys: the parent class name for up navigation and the name of the selected item.
    */
   final static String KEY_ITEM_NAME = "ItemName";

//******************************************************************************
// Protected Methods
//******************************************************************************

//------------------------------------------------------------------------------
//  putNavExtras() adds intent extras which next activities can use to allow
//                 proper navigation back.
//------------------------------------------------------------------------------

   protected void putNavExtras(Intent intent)
   {
      // getClass gives the runtime subclass, so the extra names the concrete activity, for example
      // LocListActivity, not this base class.
      Class type = this.getClass();
      String typeName = type.getName();
      intent.putExtra(KEY_PARENT_CLASS, typeName);
   }

   protected void copyItemName(Intent source, Intent target)
   {
      // Only an existing name is copied; otherwise target keeps whatever it already had.
      String name = source.getStringExtra(KEY_ITEM_NAME);

      if (name != null)
         target.putExtra(KEY_ITEM_NAME, name);
   }


//------------------------------------------------------------------------------
//  onServiceReady() - Connected service is available.
//------------------------------------------------------------------------------

   protected void onServiceReady(ProjectController controller)
   {
   }

//------------------------------------------------------------------------------
//  dispatchCommand()
//------------------------------------------------------------------------------

   public final void dispatchCommand(PowerState command)
   {
      // Requests the command as the state of every interface in the plan: an interface with an
      // owner hands it to the owner, one without applies it itself. Without a client this does
      // nothing.
      ProjectController client
         = serviceConnection.getClient();

      if (client != null)
         {
            for (ControlInterface block : client.getTrack().getPlan().getAll())
               block.requestState(command);
         }
   }


//------------------------------------------------------------------------------
//  resolveParentIntent()
//------------------------------------------------------------------------------

   protected Intent resolveParentIntent(Intent currentIntent)
   {
      // Returns an intent for the class named in the parent extra, or null when the extra is
      // absent or the class cannot be loaded; that error is only printed.
      String parentName = currentIntent.getStringExtra(KEY_PARENT_CLASS);

      if (parentName != null)
         {
            try
               {
                   // Class.forName needs the fully qualified name, which putNavExtras and
                   // openDetailActivity provide through getName.
                   Class parentClass = Class.forName(parentName);
                   return new Intent(this, parentClass);
               }
            catch (ClassNotFoundException ex)
               {
                  ex.printStackTrace();
               }
         }

      return null;
   }


//------------------------------------------------------------------------------
//  setHomeUpEnabled()
//------------------------------------------------------------------------------

   protected final void setHomeUpEnabled(boolean isEnabled)
   {
      ActionBar actionBar = getActionBar();
      // Themes without an action bar give null, and then nothing is changed.
      if (actionBar != null)
         {
            // Both flags are set together, so the home icon and the up arrow are shown or hidden
            // as one.
            actionBar.setDisplayHomeAsUpEnabled(isEnabled);
            actionBar.setDisplayShowHomeEnabled(isEnabled);
         }
   }

//******************************************************************************
// Private Data
//******************************************************************************
//------------------------------------------------------------------------------
/// Service connection object.
//------------------------------------------------------------------------------

   private TrainServiceConnection serviceConnection;

//------------------------------------------------------------------------------
/// Activity is started.
//------------------------------------------------------------------------------

   private volatile boolean started;

//******************************************************************************
// Package Methods
//******************************************************************************
//------------------------------------------------------------------------------
//  isStarted()
//------------------------------------------------------------------------------

   final boolean isStarted()
   {
       // Read from ServiceCallback's posted task; volatile so the value written in onStart or
       // onStop is seen.
       return started;
   }

//******************************************************************************
// Public Methods
//******************************************************************************

//------------------------------------------------------------------------------
//  navigateUp() - Navigate to parent or application main.
//------------------------------------------------------------------------------

   public void navigateUp()
   {
      // The target is the parent class from the intent extra, else getParentActivityIntent() (the
      // manifest's parent). Nothing happens without an intent or a target. The item name is
      // carried over so the parent can reselect it.
      Intent current = getIntent();
      if (current != null)
         {
            Intent returnTo = resolveParentIntent(current);

            if (returnTo == null)
               returnTo = getParentActivityIntent();

            if (returnTo != null)
               {
                  copyItemName(current, returnTo);
                  // Back to the target, clearing what is above it, and this activity finishes.
                  returnTo.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                  startActivity(returnTo);
                  finish();
               }
         }
   }


//------------------------------------------------------------------------------
//  showServerUnavailable()
//------------------------------------------------------------------------------

   protected void showServerUnavailable()
   {
      // The toast stays on screen after the activity finishes.
      Toast
         .makeText(this, R.string.server_unavailable, Toast.LENGTH_LONG)
         .show();
      finish();
   }


//------------------------------------------------------------------------------
//  showBoard()
//------------------------------------------------------------------------------
//   Start switchboard activity.
//------------------------------------------------------------------------------

   public final void showBoard()
   {
      Log.i("TrainServiceActivity", "Show Board");
      Intent intent = new Intent(this, SwitchboardActivity.class);
      // Subclasses may add more extras here; KeyControlActivity adds the current item name, so up
      // from the board returns to the same loc.
      putNavExtras(intent);
      startActivity(intent);
   }

//------------------------------------------------------------------------------
//  showInfo()
//------------------------------------------------------------------------------
//   Start info activity.
//------------------------------------------------------------------------------

   public final void showInfo()
   {
      Log.i("TrainServiceActivity", "Show Info");
      Intent intent = new Intent(this, ServerInfoActivity.class);
      // Same extras as showBoard, so up from the info screen also comes back here.
      putNavExtras(intent);
      startActivity(intent);
   }

//------------------------------------------------------------------------------
// Protected Methods
//------------------------------------------------------------------------------

//------------------------------------------------------------------------------
/// onCreate() - Create activity state.
//------------------------------------------------------------------------------

   @Override
   protected void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      Log.i("TrainServiceActivity", "Bind connection");

      // The connection and its callback are created and bound once per activity instance.
      if (serviceConnection == null)
         serviceConnection
            = new TrainServiceConnection(new ServiceCallback(this));

      // Binding only starts here; the client becomes available later, which onStart and
      // ServiceCallback both handle.
      serviceConnection.bind(this);
   }

//------------------------------------------------------------------------------
// onDestroy()
//------------------------------------------------------------------------------

   @Override
   protected void onDestroy()
   {
      Log.i("TrainServiceActivity", "Unbind connection");
      TrainServiceConnection connection = serviceConnection;

      if (connection != null)
         {
            // Unbound before super.onDestroy; the subclasses here that close their own resources
            // do so before calling this.
            connection.unbind(this);
            // Cleared so that a second call does nothing.
            serviceConnection = null;
         }

      super.onDestroy();
   }

//------------------------------------------------------------------------------
// onOptionsItemSelected()
//------------------------------------------------------------------------------

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
       int id = item.getItemId();

       switch (id)
       {
       case R.id.action_go :
          // GO and STOP reach every interface of the plan through dispatchCommand.
          dispatchCommand(PowerState.GO);
          return true;

       case R.id.action_stop :
          dispatchCommand(PowerState.STOP);
          return true;

       case R.id.action_board :
          showBoard();
          return true;

       case R.id.action_info :
          showInfo();
          return true;

       // The action bar's up arrow, shown by setHomeUpEnabled.
       case android.R.id.home:
          navigateUp();
          return true;
       }

       // Other ids go to the platform default.
       return super.onOptionsItemSelected(item);
    }

//------------------------------------------------------------------------------
// onStart()
//------------------------------------------------------------------------------


   @Override
   protected void onStart()
   {
      super.onStart();

      // Set before the client check, so a ServiceCallback task that runs after this point also
      // delivers onServiceReady.
      started = true;

      ProjectController client
         = serviceConnection.getClient();

      // When binding has already produced a client, for example on return to a stopped activity,
      // the subclass is notified directly, since an availability event that arrived while stopped
      // was skipped.
      if (client != null)
         {
            Log.i("TrainServiceActivity", "Notify service onStart");
            onServiceReady(client);
         }
   }


//------------------------------------------------------------------------------
// onStop()
//------------------------------------------------------------------------------

   @Override
   protected void onStop()
   {
      // Cleared before super.onStop, so callbacks run from now on skip onServiceReady.
      started = false;
      super.onStop();
   }


//******************************************************************************
}

//******************************************************************************
// TrainServiceActivity
//******************************************************************************
