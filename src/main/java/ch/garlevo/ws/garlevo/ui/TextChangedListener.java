package ch.garlevo.ws.garlevo.ui;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * A TextWatcher that keeps its target view and hands every change, together with that target, to
 * {@link #onTextChanged(Object, Editable)}.
 *
 * @param <T> The type of the watched view.
 */
public abstract class TextChangedListener<T> implements TextWatcher
{
  private final T target;

  public TextChangedListener(T target)
  {
    this.target = target;
  }

  @Override
  public void beforeTextChanged(CharSequence s, int start, int count, int after)
  {
  }

  @Override
  public void onTextChanged(CharSequence s, int start, int before, int count)
  {
  }

  @Override
  public void afterTextChanged(Editable s)
  {
    // Only afterTextChanged is passed on, since by then the Editable holds the finished text. The
    // two earlier callbacks stay empty on purpose.
    this.onTextChanged(target, s);
  }

  /**
   * Called after the text of the target has changed.
   */
  public abstract void onTextChanged(T target, Editable s);
}
