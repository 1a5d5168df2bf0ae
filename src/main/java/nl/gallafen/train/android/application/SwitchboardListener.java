/*
 * Forwards notifications that the boards have changed to SwitchboardActivity, which rebuilds its
 * pages from the changed Switchboard. The work is posted to the main thread because showBoards
 * replaces the pager adapter and changes the strip's visibility, which are view operations. One
 * instance is made per activity and registered with the Switchboard in onServiceReady.
 */
package nl.gallafen.train.android.application;

import app.ui.MainThread;
import app.map.item.AbstractListener;
import app.map.item.Switchboard;

//******************************************************************************
/// Switchboard observer to refresh switchboard when the boards are changed.
//******************************************************************************
class SwitchboardListener
   extends AbstractListener
{
//------------------------------------------------------------------------------
// Constructor.
//------------------------------------------------------------------------------

   SwitchboardListener(SwitchboardActivity activity)
   {
      // Kept so that each change can be posted to this activity's showBoards.
      this.activity = activity;
   }

//******************************************************************************
// Package Data
//******************************************************************************
//------------------------------------------------------------------------------
/// Switchboard activity.
//------------------------------------------------------------------------------

   final SwitchboardActivity activity;

//******************************************************************************
// Public Methods
//******************************************************************************
//------------------------------------------------------------------------------
// onChange(service)
//------------------------------------------------------------------------------
// Notification that the switchboard service has changed and that the screen
// must be refreshed.
//------------------------------------------------------------------------------

   @Override
   public void onChange(Switchboard service)
   {
      // The Switchboard passed in is the one rendered, not the one the activity stored.
      MainThread.post(() -> activity.showBoards(service));
   }

//******************************************************************************
}

//******************************************************************************
// SwitchboardListener
//******************************************************************************
