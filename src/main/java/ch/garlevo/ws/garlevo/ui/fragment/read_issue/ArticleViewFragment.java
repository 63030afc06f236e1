package ch.garlevo.ws.garlevo.ui.fragment.read_issue;

import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.webkit.WebSettingsCompat;
import androidx.webkit.WebViewFeature;

import ch.garlevo.ws.garlevo.R;
import ch.garlevo.ws.garlevo.data.issue.loaded.Article;
import ch.garlevo.ws.garlevo.data.issue.loaded.LoadedIssue;
import ch.garlevo.ws.garlevo.ui.activity.tabs.ReadIssueActivity;
import ch.garlevo.ws.garlevo.ui.activity.tabs.ReadIssueActivityCommunicator;
import ch.garlevo.ws.garlevo.util.ApplicationInstance;
import ch.garlevo.ws.garlevo.util.ReadIssueService;
import ch.garlevo.ws.garlevo.util.SettingsManager;

/**
 * Fragment that shows the selected article of the issue held by the read issue service. It binds
 * the service in onResume and unbinds it in onPause, so the service and the broadcast receiver are
 * only live while the fragment is resumed.
 */
public class ArticleViewFragment extends Fragment implements ServiceConnection
{
    /**
     * Field that holds the activity communicator.
     */
    private ReadIssueActivityCommunicator readIssueActivityCommunicator;

    /**
     * Field that holds the label which shows the current position of the article inside the current issue.
     */
    private TextView labelArticlePosition;

    /**
     * Field that holds the view that is used to show the digital clip (the article body).
     */
    private WebView webViewArticle;

    /**
     * Field that holds the read issue service.
     */
    private ReadIssueService readIssueService;

    /**
     * Field that holds if the read issue service is bound to the view or not.
     */
    private boolean serviceBound;

    /**
     * Field that holds the handler.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * The required empty public constructor.
     */
    public ArticleViewFragment()
    {
        // Nothing to do here.
    }

    /**
     * Method that returns a new instance of this fragment.
     * @return The new instance of this fragment.
     */
    public static ArticleViewFragment newInstance()
    {
        return new ArticleViewFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Method of superclass must be called.
        super.onCreate(savedInstanceState);

        // Set flag that this fragment should have an options menu.
        setHasOptionsMenu(true);
    }

    @Override
    public void onAttach(@NonNull Context context)
    {
        // Method of superclass must be called.
        super.onAttach(context);

        // Get the activity communicator.
        if(context instanceof AppCompatActivity)
        {
            AppCompatActivity activity = (AppCompatActivity)context;

            if(activity instanceof ReadIssueActivity)
            {
                readIssueActivityCommunicator = (ReadIssueActivity)activity;
            }
        }

        // serviceBound is reset on each attach so that a re-attached fragment does not assume an
        // old binding still exists.
        serviceBound = false;       // Initialization.
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater)
    {
        // Set layout file.
        inflater.inflate(R.menu.menu_fragment_article_view, menu);

        // Must call super.
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item)
    {
        // Get the selected menu item.
        int id = item.getItemId();

        // Act appropriately.
        if(id == R.id.menuItemCopyToClipboard)
        {
            // Every link in the chain can be null, because the service may not be connected yet or
            // no article may be selected. In both branches the menu event counts as handled.
            if(serviceBound && readIssueService != null && readIssueService.getIssue() != null && readIssueService.getIssue().getSelectedArticle() != null)
            {
                // Get additional information for the article.
                LoadedIssue issue = readIssueService.getIssue();
                String title = issue.getSelectedArticle().getTitle();
                // The clip text is the issue's toString followed by a blank line and the article's
                // plain text.
                String text = String.format("%1$s\n\n%2$s", issue.toString(), issue.getSelectedArticle().toPlainText());

                // Create a new text clip to put on the clipboard.
                ClipData clip = ClipData.newPlainText(title, text);

                // Set the clipboard's primary clip.
                ClipboardManager clipboard = (ClipboardManager)getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                clipboard.setPrimaryClip(clip);

                // Display success message.
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU){
                    Toast toast = Toast.makeText(getActivity(), getResources().getString(R.string.messageArticleIntoClipboardSuccessful), Toast.LENGTH_LONG);
                    toast.show();
                }

                return true;
            }
            else
            {
                Toast toast = Toast.makeText(getActivity(), getResources().getString(R.string.messageNoArticleSelected), Toast.LENGTH_LONG);
                toast.show();

                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Always set, because when navigating to this fragment, this might be false.
        setHasOptionsMenu(true);

        // Inflate the layout for this fragment.
        return inflater.inflate(R.layout.fragment_article_view, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        // Method of super class must be called.
        super.onViewCreated(view, savedInstanceState);

        // Initialize controls.
        labelArticlePosition = view.findViewById(R.id.labelArticlePosition);

        ImageButton buttonSmallerText = view.findViewById(R.id.buttonSmallerText);
        buttonSmallerText.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                SettingsManager.getInstance().decreaseFontSize();
                setWebViewFontSize();
            }
        });

        ImageButton buttonLargerText = view.findViewById(R.id.buttonLargerText);
        buttonLargerText.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                SettingsManager.getInstance().increaseFontSize();
                setWebViewFontSize();
            }
        });

        webViewArticle = view.findViewById(R.id.webViewArticle);
        WebSettings setting = webViewArticle.getSettings();
        setting.setDefaultTextEncodingName("utf-8");
        setting.setSupportZoom(false);
        setWebViewFontSize();

        // For allowing dark mode.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
        {
            if (WebViewFeature.isFeatureSupported(WebViewFeature.ALGORITHMIC_DARKENING))
            {
                WebSettingsCompat.setAlgorithmicDarkeningAllowed(webViewArticle.getSettings(), true);
            }
        }
        else
        {
            if (WebViewFeature.isFeatureSupported(WebViewFeature.FORCE_DARK))
            {
                int nightModeFlags = this.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
                switch (nightModeFlags)
                {
                    case Configuration.UI_MODE_NIGHT_YES:
                        WebSettingsCompat.setForceDark(webViewArticle.getSettings(), WebSettingsCompat.FORCE_DARK_ON);
                        break;

                    default:
                        // Not in night mode (or undefined): dark mode off.
                        WebSettingsCompat.setForceDark(webViewArticle.getSettings(), WebSettingsCompat.FORCE_DARK_OFF);
                        break;
                }
            }
        }
    }

    @Override
    public void onPause()
    {
        // Must call super.
        super.onPause();

        // Unbind service, also when it has not connected yet, so a late connection is not
        // delivered to the paused fragment.
        ApplicationInstance.getContext().unbindService(this);
        if(serviceBound)
        {
            // The reference and the flag are cleared together, because every use of
            // readIssueService checks serviceBound first.
            readIssueService = null;
            serviceBound = false;

            // Unregister receiver.
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageReceiver);
        }
    }

    @Override
    public void onResume()
    {
        // Must call super.
        super.onResume();

        // Initialize view.
        labelArticlePosition.setText("");
        // The web view stays hidden until updateWebView loads content, so the previous article is
        // not shown while the service is connecting.
        webViewArticle.setVisibility(View.INVISIBLE);

        // Bind service.
        Intent serviceIntent = new Intent(ApplicationInstance.getContext(), ReadIssueService.class);
        // The application context is used for binding and unbinding so that both calls refer to
        // the same context. onServiceConnected is not guaranteed to arrive before onPause, which
        // unbinds in any case.
        ApplicationInstance.getContext().bindService(serviceIntent, this, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onServiceConnected(ComponentName className, IBinder service)
    {
        // The fragment might not be attached any more when the service gets connected.
        if(isAdded())
        {
            // Update read issue service.
            readIssueService = ((ReadIssueService.MyBinder)service).getService();
            serviceBound = true;

            // The receiver is only registered when the service has a loaded issue. onPause still
            // calls unregisterReceiver whenever the service is bound, including when no receiver
            // was registered.
            if(readIssueActivityCommunicator.serviceHasLoadedIssue())
            {
                // Register receiver.
                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction(ReadIssueService.BROADCAST_ARTICLE_CHANGED);
                LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, intentFilter);

                // Update controls.
                LoadedIssue issue = readIssueService.getIssue();
                // indexOf returns -1 when no article is selected, so the label then shows position
                // 0 of the article count.
                updateArticlePositionLabel(issue.getArticleList().indexOf(issue.getSelectedArticle()) + 1, issue.getArticleList().size());

                if(issue.getSelectedArticle() != null)
                {
                    updateWebView(issue.getSelectedArticle().toHtml());
                }
            }
            else
            {
                labelArticlePosition.setText(readIssueActivityCommunicator.getSearchMode() == ReadIssueActivity.SearchMode.IN_ALL_ISSUES ? getResources().getString(R.string.labelStartSearch) : getResources().getString(R.string.labelNoIssue));
            }
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName className)
    {
        readIssueService = null;
        serviceBound = false;
    }

    /**
     * Set the font size for the web view.
     */
    private void setWebViewFontSize()
    {
        webViewArticle.getSettings().setTextZoom(SettingsManager.getInstance().getFontSize());
    }

    /**
     * Method that displays the article position and the total number of articles.
     * @param articleIndex The index of the current article.
     * @param articleCount The total number of articles.
     */
    private void updateArticlePositionLabel(int articleIndex, int articleCount)
    {
        labelArticlePosition.setText(String.format(ApplicationInstance.getStringResource(R.string.labelArticlePosition), articleIndex, articleCount));
    }

    /**
     * Method that updates the web view with the given HTML body.
     * @param html The HTML body to show in the view.
     */
    private void updateWebView(String html)
    {
        // The asset folder is the base URL, so relative links in the article HTML resolve against
        // the app assets.
        webViewArticle.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "utf-8", null);
        webViewArticle.setVisibility(View.VISIBLE);
    }

    /**
     * Field that holds the message receiver
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, final Intent intent)
        {
            if(intent.getAction().equals(ReadIssueService.BROADCAST_ARTICLE_CHANGED))
            {
                // Update controls.
                updateArticlePositionLabel(intent.getIntExtra(ReadIssueService.BROADCAST_ARTICLE_CHANGED_EXTRA_ARTICLE_INDEX, 0), intent.getIntExtra(ReadIssueService.BROADCAST_ARTICLE_CHANGED_EXTRA_ARTICLE_COUNT, 0));

                Article article = (Article)intent.getSerializableExtra(ReadIssueService.BROADCAST_ARTICLE_CHANGED_EXTRA_ARTICLE);

                if(article != null)
                {
                    // Post code to message queue, because it must be executed on UI thread.
                    handler.post(() -> updateWebView(article.toHtml()));
                }
            }
        }
    };
}
