/*
 * Relays service connection events to a TrainServiceActivity on the main thread. Availability
 * reaches onServiceReady only if the activity is started when the posted task runs; otherwise it
 * is dropped, and onStart calls onServiceReady with the client instead. Unavailability ends the
 * activity with a message, and closing is ignored.
 */
package nl.gallafen.train.android.application;

import android.util.Log;

import app.ui.MainThread;
import app.controller.ProjectController;

import nl.gallafen.train.android.service.TrainListener;

//******************************************************************************
/// Service callback to invoke lifecycle methods on the activity.
//******************************************************************************
class ServiceCallback
   implements TrainListener
{
//------------------------------------------------------------------------------
// Constructor
//------------------------------------------------------------------------------

   ServiceCallback(TrainServiceActivity activity)
   {
      this.activity = activity;
   }

//******************************************************************************
// Package Data
//******************************************************************************
//------------------------------------------------------------------------------
/// Activity to attach with the connected service.
//------------------------------------------------------------------------------

   final TrainServiceActivity activity;

//******************************************************************************
// Public Methods
//******************************************************************************

   // ********************************
   // TrainListener
   // *******************************
   @Override
   public void onUnavailable()
   {
      TrainServiceActivity activity = this.activity;
      // Posted so that the toast and finish run on the main thread.
      MainThread.post(() -> activity.showServerUnavailable());
   }

   @Override
   public void onClosed()
   {
   }

   @Override
   public void onAvailable(ProjectController controller)
   {
      TrainServiceActivity activity = this.activity;
      MainThread.post(() ->
         {
            // Checked when the task runs, not when the event arrives, so an activity stopped in
            // between is not updated while off screen.
            if (activity.isStarted())
               activity.onServiceReady(controller);
            else
               Log.i("TrainServiceActivity", "Notify available skipped");
         });
   }

//******************************************************************************
}

//******************************************************************************
// ServiceCallback
//******************************************************************************
