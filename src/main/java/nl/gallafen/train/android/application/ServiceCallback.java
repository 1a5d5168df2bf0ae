package nl.gallafen.train.android.application;

import android.util.Log;

import lib.core.android.thread.MainThread;
import lib.core.train.client.ProjectClient;

import nl.gallafen.train.android.service.TrainServiceListener;

//******************************************************************************
/// Service callback to invoke lifecycle methods on the activity.
//******************************************************************************
class ServiceCallback
   implements TrainServiceListener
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
   // TrainServiceListener
   // *******************************
   @Override
   public void onUnavailable()
   {
      // Shows the message and finishes the activity even when it is stopped.
      TrainServiceActivity activity = this.activity;
      MainThread.post(() -> activity.showServerUnavailable());
   }

   /**
    * Closing needs no action here.
    */
   @Override
   public void onClosed()
   {
   }

   @Override
   public void onAvailable(ProjectClient controller)
   {
      TrainServiceActivity activity = this.activity;
      // started is checked when the posted task runs, not when the service becomes available. A
      // skipped notification is not lost: onStart calls onServiceReady itself once the connection
      // has a client.
      MainThread.post(() ->
         {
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
