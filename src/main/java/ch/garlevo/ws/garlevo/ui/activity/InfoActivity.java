/*
 * Builds the static "about" screen: the base class inflates the layout and toolbar, then onCreate
 * fills each label from string resources and build constants. Labels holding HTML anchors get a
 * link movement method so their links respond to taps, while the short-help label is only styled
 * as a link and opens the help dialog through its own click listener. The "up" item in the toolbar
 * returns to the parent within the current task.
 */
package ch.garlevo.ws.garlevo.ui.activity;

import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.core.app.NavUtils;
import androidx.core.text.HtmlCompat;

import ch.garlevo.ws.garlevo.BuildConfig;
import ch.garlevo.ws.garlevo.R;
import ch.garlevo.ws.garlevo.ui.dialog.HelpDialog;

/**
 * Shows some basic information about the application and overwrites the methods from the base class as necessary.
 */

public class InfoActivity
    extends AbstractToolbarActivity {

  // ============================================================================
  // Overrides for AbstractToolbarActivity
  // ============================================================================

  /**
   * Basic initialisation
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Must run first: the base class sets the content view from getLayoutResourceId, binds the
    // toolbar and stores settingsManagerInstance, all of which the lines below rely on.
    super.onCreate(savedInstanceState);

    // the toolbar has to show this item
    this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    // set the title
    this.setToolbarTitle(getResources().getString(R.string.infoActivityTitle));

    TextView labelProgramVersion = this.findViewById(R.id.labelProgramVersion);
    // The resource string is a format template whose placeholder receives the version reported by
    // the settings manager.
    labelProgramVersion.setText(
        String.format(getResources().getString(R.string.labelInfoProgramVersion), this.settingsManagerInstance.getApplicationVersion()));

    TextView labelInfoURL = this.findViewById(R.id.labelInfoURL);
    // Without a link movement method the anchors parsed from HTML would be drawn as links but
    // ignore taps.
    labelInfoURL.setMovementMethod(LinkMovementMethod.getInstance());
    labelInfoURL.setText(fromHtml(getResources().getString(R.string.labelInfoURL)));

    TextView labelInfoPhoneNumber = this.findViewById(R.id.labelInfoPhoneNumber);
    // Phone number and e-mail address are plain formatted text with no movement method, so only
    // what the HTML-free template shows is displayed.
    labelInfoPhoneNumber.setText(
        String.format(getResources().getString(R.string.labelInfoPhoneNumber), BuildConfig.SUPPORT_PHONE_NUMBER));

    TextView labelInfoEMailAddress = this.findViewById(R.id.labelInfoEMailAddress);
    labelInfoEMailAddress.setText(
        String.format(getResources().getString(R.string.labelInfoEMailAddress), BuildConfig.SUPPORT_EMAIL_ADDRESS));

    TextView labelInfoShortHelp = this.findViewById(R.id.labelInfoShortHelp);
    // The link style is only visual: this label has no link movement method, so its empty-target
    // span is never followed and taps reach the click listener below.
    labelInfoShortHelp.setText(urlStyle(getResources().getString(R.string.labelInfoShortHelp)));
    labelInfoShortHelp.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        HelpDialog.newInstance().show(InfoActivity.this.getSupportFragmentManager(), "HelpDialog");
      }
    });

    TextView labelInfoPrivacy = this.findViewById(R.id.labelInfoPrivacy);
    labelInfoPrivacy.setMovementMethod(LinkMovementMethod.getInstance());
    // The link constant is inserted into the template before HTML parsing, so the template
    // supplies the anchor markup around it.
    labelInfoPrivacy.setText(
        fromHtml(
            String.format(
                getResources().getString(R.string.labelInfoPrivacy),
                BuildConfig.PRIVACY_LINK)));

    TextView labelInfoDisclosure = this.findViewById(R.id.labelInfoDisclosure);
    labelInfoDisclosure.setMovementMethod(LinkMovementMethod.getInstance());
    labelInfoDisclosure.setText(
        fromHtml(
            String.format(
                getResources().getString(R.string.labelInfoDisclosure),
                BuildConfig.DISCLOSURE_LINK)));

    TextView labelInfoDeveloper1 = this.findViewById(R.id.labelInfoDeveloper1);
    labelInfoDeveloper1.setMovementMethod(LinkMovementMethod.getInstance());
    labelInfoDeveloper1.setText(
        fromHtml(
            String.format(
                getResources().getString(R.string.labelInfoDeveloper1),
                BuildConfig.VISORAPPS_LINK)));

    TextView labelInfoDeveloper2 = this.findViewById(R.id.labelInfoDeveloper2);
    labelInfoDeveloper2.setMovementMethod(LinkMovementMethod.getInstance());
    labelInfoDeveloper2.setText(
        fromHtml(
            String.format(
                getResources().getString(R.string.labelInfoDeveloper2),
                BuildConfig.TBECKER_LINK)));
  }

  /**
   * @return the layout resource R.layout.activity_info.
   */
  @Override
  public int getLayoutResourceId() {
    return R.layout.activity_info;
  }

  /**
   * Returns to the parent activity if the "up" icon in the action bar is selected.
   *
   * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case android.R.id.home:
        // Unlike the base class, this never builds a synthesized back stack; it assumes the parent
        // activity is in the same task.
        NavUtils.navigateUpFromSameTask(this);
        return true;
    }
    return super.onOptionsItemSelected(item);
  }

  // ============================================================================
  // Convenience functions
  // ============================================================================

  /**
   * Converts the passed HTML text into a displayable styled text; null results in an empty text.
   */
  private Spanned fromHtml(final String text) {
    // Guards against a null text so callers always get a Spanned and setText never receives null.
    if (text == null) {
      return new SpannableString("");
    }

    return HtmlCompat.fromHtml(text, HtmlCompat.FROM_HTML_MODE_LEGACY);
  }

  /**
   * Styles the whole passed text like a hyperlink.
   */
  private SpannableString urlStyle(final String text) {
    SpannableString link = new SpannableString(text);
    URLSpan dottedLine = new URLSpan("");
    // The span covers the whole text, for example [0, 4) for a four-character label;
    // exclusive-exclusive means text later inserted at either edge would not be styled.
    link.setSpan(dottedLine, 0, link.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    return link;
  }

}
