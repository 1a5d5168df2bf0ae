/*
 * Installs a SystemInfo through init and setInstance that answers two of its read methods from
 * Android. readUserHome returns a path captured once from the Context, and readHostName reads
 * Build.MODEL on each call.
 */
package nl.gallafen.train.android.application;

import android.content.Context;
import android.os.Build;

import app.util.SystemInfo;

//******************************************************************************
/// Points the system information of the core library at the Android device:
/// the user home is the application's files folder and the host name is the
/// device model.
//******************************************************************************
final class AppBootstrap
   extends SystemInfo
{
   private final String userHome;

   private AppBootstrap(Context context)
   {
      // Read once at construction and kept, so readUserHome never calls back into the Context.
      userHome = context.getFilesDir().getPath();
   }

//------------------------------------------------------------------------------
// init() - Installs the Android system information; must run before the core
//          library reads it (Platform keeps what it reads first).
//------------------------------------------------------------------------------

   static void init(Context context)
   {
      setInstance(new AppBootstrap(context));
   }

   @Override
   protected String readUserHome()
   {
      return userHome;
   }

   @Override
   protected String readHostName()
   {
      return Build.MODEL;
   }
}

//******************************************************************************
