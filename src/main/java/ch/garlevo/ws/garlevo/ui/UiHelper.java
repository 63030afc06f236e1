package ch.garlevo.ws.garlevo.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.Window;
import android.view.inputmethod.EditorInfo;

import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

/**
 * Helper functions for several user interface functions.
 */
public class UiHelper
{


  /**
   * Determines whether the passed action identifier and the passed key event
   * correspond to the distinguished 'do-something' IME action.
   *
   * @param actionId         As passed to onEditorAction.
   * @param doSomeThingId    An int which is a valid IME action id distinguished for your app.
   * @param event            As passed to onEditorAction.
   * @return Whether the passed event signals that the do-something action has been performed.
   */
  public static boolean isDoSomeThingEditorAction(
      final int actionId, final int doSomeThingId, final KeyEvent event)
  {
    // The app's own action id takes priority; any other id is accepted only when it is IME_NULL
    // from a hardware key.
    if(actionId == doSomeThingId)
      // [official]
      return true;

    // IME_NULL arrives for hardware Enter, and then event holds the key; event is dereferenced
    // here without a null check.
    if(actionId == EditorInfo.IME_NULL)
      // [hardware Enter pressed]
      return ((event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER)
              || (event.getKeyCode() == KeyEvent.KEYCODE_ENTER));

    return false;
  }


  /**
   * Hide the keyboard using the activity associated with the passed fragment
   *
   * @param fragment A fragment associated with the activity where the keyboard should be hidden.
   */
  public static void hideKeyboard(final Fragment fragment)
  {
    if(fragment != null)
    {
      hideKeyboard(fragment.getActivity());
    }
  }


  /**
   * Hide the keyboard using the passed activity
   *
   * @param activity An {@link Activity} which holds a window where the keyboard should be hidden
   */
  public static void hideKeyboard(final Activity activity)
  {
    if(activity != null)
    {
      hideKeyboard(activity.getWindow());
    }
  }


  /**
   * Hide the keyboard using the window of the dialog of the passed DialogFragment, or, if there is no dialog,
   * using the associated activity.
   *
   * @param dialogFragment A dialogFragment where the keyboard should be hidden.
   */
  public static void hideKeyboard(final DialogFragment dialogFragment)
  {
    if(dialogFragment != null)
    {
      // The dialog's window takes priority because the keyboard belongs to the window that has
      // focus; getDialog is null before the dialog is created or when the fragment is not shown as
      // a dialog.
      Dialog dialog = dialogFragment.getDialog();
      if(dialog != null)
      {
        hideKeyboard(dialog.getWindow());
      }
      else
      {
        hideKeyboard(dialogFragment.getActivity());
      }
    }
  }


  /**
   * Uses the passed window to hide the keyboard.
   *
   * @param window A {@link Window} associated with a dialog or an activity
   */
  private static void hideKeyboard(final Window window)
  {
    // Every public overload funnels here, so a null fragment, activity, dialog or window anywhere
    // in the chain silently does nothing.
    if(window != null)
    {
      WindowInsetsControllerCompat windowInsetsController = new WindowInsetsControllerCompat(
          window,
          window.getDecorView());
      windowInsetsController.hide(WindowInsetsCompat.Type.ime());
    }
  }


  /** Switches the colour of a PNG icon in a MenuItem. */
  public static void tintMenuIcon(final Context context, final MenuItem item, final int newColourId)
  {
    Drawable normalDrawable = item.getIcon();
    // Wrapping lets the tint be applied through DrawableCompat on all API levels; item.getIcon
    // must not be null.
    Drawable wrapDrawable = DrawableCompat.wrap(normalDrawable);
    // newColourId is a colour resource id, not a colour value; it is resolved through the
    // context's resources.
    DrawableCompat.setTint(wrapDrawable, context.getResources().getColor(newColourId));
    item.setIcon(wrapDrawable);
  }
}
