package nl.gallafen.train.android.application;

import android.util.Log;

import app.icons.IconLoader;

import java.util.logging.Level;
import java.util.logging.Logger;

//******************************************************************************
/// Class to support any application initialization.
//******************************************************************************
public final class TrainServiceApplication
   extends android.app.Application
{
//------------------------------------------------------------------------------
// onConfigurationChanged()
//------------------------------------------------------------------------------

   @Override
   public void onConfigurationChanged(android.content.res.Configuration newConfig)
   {
      super.onConfigurationChanged(newConfig);
   }


//------------------------------------------------------------------------------
// onCreate()
//------------------------------------------------------------------------------

   @Override
   public void onCreate()
   {
      super.onCreate();
      // Runs once per process, before any activity is created.
      AppBootstrap.init(this);
      IconLoader.install(this);
      // Sets INFO on the "nl.gallafen" logger. java.util.logging children without their own level
      // inherit it, so FINE and lower messages are dropped.
      Logger root = Logger.getLogger("nl.gallafen");
      root.setLevel(Level.INFO);
      Log.i("TrainServiceApplication", "Application created");
   }
}

//******************************************************************************
