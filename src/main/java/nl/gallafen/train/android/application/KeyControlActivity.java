/*
 * Maps hardware key presses onto the player that a subclass supplies, for the loc screens that
 * extend it. handleKeyEvent turns volume and plus/minus key presses into reset, roundSpeed or stop
 * calls on the MapControls from getPlayer. Each of those calls first checks that the player exists
 * and is enabled. Subclasses supply getPlayer and getCurrentItemName, and the latter also feeds
 * putNavExtras, so screens opened from here learn which item was shown.
 */
package nl.gallafen.train.android.application;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;

import app.listfragment.MapControls;

import nl.gallafen.android.application41.R;

//******************************************************************************
/// Activity to handle keyboard events. It is the base class for loc
/// list and loc detail.
//******************************************************************************
public abstract class KeyControlActivity
   extends TrainServiceActivity
{
//------------------------------------------------------------------------------
//  putNavExtras()
//------------------------------------------------------------------------------

   @Override
   final protected void putNavExtras(Intent intent)
   {
      // The parent class extra goes in first, then the current item name, so a screen opened from
      // here can navigate back and reselect the same loc; with no current item only the parent
      // extra is set.
      super.putNavExtras(intent);
      String item = getCurrentItemName();
      if (item != null)
         intent.putExtra(KEY_ITEM_NAME, item);
   }

//------------------------------------------------------------------------------
//  handleKeyEvent() handle hardware keys to control the player.
//------------------------------------------------------------------------------

   protected final boolean handleKeyEvent(KeyEvent event)
   {
      int keyCode = event.getKeyCode();
      int action = event.getAction();

      switch (keyCode)
         {
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_MINUS:
               // Only the press is acted on. The release of the same key still falls through to
               // return true, so it is consumed and the caller does not pass it on.
               if (action == KeyEvent.ACTION_DOWN)
                  {
                     // Holding the key repeats the press: repeat counts 0, 1 and 2 reset the
                     // player, and from count 3 (the fourth press event) on it is stopped instead.
                     if (event.getRepeatCount() < 3)
                        skipPrevious();
                     else
                        stopPlayer();
                  }
               break;

            case KeyEvent.KEYCODE_PLUS:
            case KeyEvent.KEYCODE_VOLUME_UP:
               if (action == KeyEvent.ACTION_DOWN)
                  skipNext();
               break;

            default:
               // Other keys are left unhandled so the caller can hand them to the next handler.
               return false;
         }

      return true;
   }

//------------------------------------------------------------------------------
// skipPrevious()
//------------------------------------------------------------------------------

   protected final void skipPrevious()
   {
      MapControls player
         = getPlayer();

      // With no player yet, or a disabled one, the key does nothing but is still reported as
      // handled.
      if (player != null && player.isEnabled())
         player.reset();
   }

//------------------------------------------------------------------------------
// skipNext()
//------------------------------------------------------------------------------

   protected final void skipNext()
   {
      MapControls player
         = getPlayer();

      if (player != null && player.isEnabled())
         player.roundSpeed();
   }

//------------------------------------------------------------------------------
// stopPlayer()
//------------------------------------------------------------------------------

   protected final void stopPlayer()
   {
      MapControls player
         = getPlayer();

      if (player != null && player.isEnabled())
         player.stop();
   }

//------------------------------------------------------------------------------
// getPlayer()
//------------------------------------------------------------------------------

   abstract protected MapControls getPlayer();

//------------------------------------------------------------------------------
// getCurrentItemName()
//------------------------------------------------------------------------------

   abstract protected String getCurrentItemName();

//------------------------------------------------------------------------------
//  onCreateOptionsMenu()
//------------------------------------------------------------------------------

   @Override
   public boolean onCreateOptionsMenu(Menu menu)
   {
      MenuInflater inflater = getMenuInflater();
      // Returning true makes the inflated menu visible; selections go to the inherited
      // onOptionsItemSelected.
      inflater.inflate(R.menu.main, menu);
      return true;
   }


//******************************************************************************
}

//******************************************************************************
// KeyControlActivity
//******************************************************************************
