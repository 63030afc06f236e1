/*
 * Runs the app's requests to the web service over HTTPS, each named by a query string of
 * semicolon-separated key=value pairs such as c=lp or c=li;pc=ts. Every public request follows the
 * same path: connectToServer opens the connection and insists on HTTP 200, getInputStream unwraps
 * a gzip or zip body, and getXmlParserAndCheckStatusField reads the leading <response><status>
 * before the caller walks its own elements. cleanUp runs in each finally block to close the stream
 * and disconnect. A login yields the garlevo_ws session cookie, which later calls send back as a
 * Cookie header. Failures surface as ServerCommunicationException codes that
 * getErrorMessageForReturnCode turns into localized text.
 */
package ch.garlevo.ws.garlevo.server;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.util.Xml;

import ch.garlevo.ws.garlevo.BuildConfig;
import ch.garlevo.ws.garlevo.R;
import ch.garlevo.ws.garlevo.data.issue.Issue;
import ch.garlevo.ws.garlevo.data.issue.loaded.Article;
import ch.garlevo.ws.garlevo.data.journal.Journal;
import ch.garlevo.ws.garlevo.data.journal.JournalType;
import ch.garlevo.ws.garlevo.util.ApplicationInstance;
import ch.garlevo.ws.garlevo.util.SettingsManager;

import java.io.IOException;
import java.io.InputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.net.ssl.HttpsURLConnection;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import timber.log.Timber;

public class ServerUtilities
{
	/**
	 * These codes start at 1000, so they do not overlap HTTP status codes, which connectToServer
	 * also puts into ServerCommunicationException unchanged.
	 */
	public static final int RC_NO_INTERNET_CONNECTION = 1000;
	public static final int RC_SERVER_NOT_ACCESSIBLE = 1001;

	/**
	 * Codes 1002 to 1004 come from server status values 1 to 3; 1005 covers any response that
	 * cannot be read as expected.
	 */
	public static final int RC_INVALID_SERVER_REQUEST = 1002;
	public static final int RC_EMAIL_OR_PASSWORD_MISSING = 1003;
	public static final int RC_ACCESS_DENIED = 1004;
	public static final int RC_INVALID_SERVER_REQSPONSE = 1005;

	
	// -------------------------------------------------------------------------
	// Perform a login against the server. Return a HttpCookie
	// -------------------------------------------------------------------------
	public static HttpCookie login() throws ServerCommunicationException
	{
		// Stored credentials give an authenticated login; without them the request logs in as
		// guest with "c=au;u=guest".
		SettingsManager settingsManager = SettingsManager.getInstance();
		if (settingsManager.hasLoginCredentials())
			return login(settingsManager.getLoginCredentials().getUserName(),
					settingsManager.getLoginCredentials().getHashedPassword());
		else
			return loginAndReturnSessionCookie("c=au;u=guest");
	}

	// -------------------------------------------------------------------------
	// Perform a login against the server. Return a HttpCookie
	// -------------------------------------------------------------------------
	public static HttpCookie login(String userName, String hashedPassword)
			throws ServerCommunicationException
	{
		// The values are inserted verbatim, so user "anna" with hash "ab12" becomes
		// "c=au;u=anna;p=ab12"; connectToServer masks the p= part when logging.
		return loginAndReturnSessionCookie(String.format("c=au;u=%1$s;p=%2$s", 
				userName, hashedPassword));
	}

	// -------------------------------------------------------------------------
	// <response> <status>0</status> </response>
	// -------------------------------------------------------------------------
	private static HttpCookie loginAndReturnSessionCookie(String url) 
			throws ServerCommunicationException
	{
		// Connect to the server
		HttpsURLConnection connection = null;
		InputStream inputStream = null;
		// se is thrown from the finally block after cleanup, which overrides the null returns
		// below, so a caller receives either a non-null cookie or an exception.
		ServerCommunicationException se = null;
		try
		{
			connection = connectToServer(url, null);

			inputStream = getInputStream(connection);
			// Only the status is checked here; a login response carries nothing else that is read.
			getXmlParserAndCheckStatusField(inputStream);
			
			// Get the session cookie
			HttpCookie sessionCookie = null;
			try
			{
				// With no Set-Cookie header the map lookup yields null and the loop throws
				// NullPointerException, and HttpCookie.parse throws IllegalArgumentException on a
				// malformed header; both are caught below and end the search, leaving
				// sessionCookie null.
				List<String> cookieHeaderValues = connection.getHeaderFields().get("Set-Cookie");
				for (String cookieHeaderValue : cookieHeaderValues)
				{
					List<HttpCookie> cookies = HttpCookie.parse(cookieHeaderValue);
					for (HttpCookie cookie : cookies)
					{
						// Only the first cookie named garlevo_ws is kept. The name is compared
						// case-insensitively, so "GARLEVO_WS" also matches.
						if (sessionCookie == null)
						{
							if (cookie.getName().toLowerCase(Locale.ROOT).equals("garlevo_ws"))
								sessionCookie = cookie;
						}
					}
					// Stops at the first header that produced a match, so later headers are not
					// parsed.
					if (sessionCookie != null)
						break;
				}
			}
			catch (IllegalArgumentException | NullPointerException e) 
			{
				// Ignore
			}
			// A successful status without the session cookie still counts as an invalid response.
			if (sessionCookie == null)
				se = new ServerCommunicationException(RC_INVALID_SERVER_REQSPONSE);
			
			return sessionCookie;
		}
		catch (ServerCommunicationException scError)
		{
			// Kept in se rather than rethrown here so the finally block closes the connection
			// before the exception leaves.
			se = scError;
			Timber.e("scError: %1$s", scError.getMessage());
			return null;
		}
		catch (IOException | XmlPullParserException | NumberFormatException ioError)
		{
			Timber.e("ioError: %1$s", ioError.getMessage());
			// Also covers a non-numeric <status> text, which fails Integer.parseInt.
			se = new ServerCommunicationException(RC_INVALID_SERVER_REQSPONSE);
			return null;
		}
		finally
		{
			ServerUtilities.cleanUp(connection, inputStream);
			if (se != null)
				throw se;
		}
	}
	
	// -------------------------------------------------------------------------
	// Logout from the server
	// -------------------------------------------------------------------------
	public static void logout(HttpCookie sessionCookie)
	{
		// Disconnect from the server
		HttpsURLConnection connection = null;
	    try
	    {
	    	// Errors are ignored; the session cookie names the session to end.
	    	connection = connectToServer("c=lo", sessionCookie);
	    }
	    catch (ServerCommunicationException scError)
	    {
			// Ignore
	    }
	    finally
	    {
	    	// When connectToServer threw, connection is still null and cleanUp does nothing;
	    	// connectToServer has already disconnected in that case.
	    	ServerUtilities.cleanUp(connection, null);
	    }
	}
	
	// -------------------------------------------------------------------------
	// Get a list of available journals on the server
	//
	// <response>
	//   <status>0</status>
	//   <epapers>
	//     <epaper code="ts" name="Tages-Wunsch" lang="de" type="1" />
	//     <epaper code="gw" name="Ganze Woche" lang="de" type="2" />
	//   </epapers>
	// </response>
	//
	// -------------------------------------------------------------------------
	public static ArrayList<Journal> getJournalList(HttpCookie sessionCookie)
			   throws ServerCommunicationException
	{
		// Initialize the return list
		ArrayList<Journal> journalList = new ArrayList<>();
		
		// Open the connection
		HttpsURLConnection connection = null;
		InputStream inputStream = null;
		try
		{
			connection = connectToServer("c=lp", sessionCookie);
			inputStream = getInputStream(connection);
			
			// Get the XML input stream
			XmlPullParser parser = getXmlParserAndCheckStatusField(inputStream);
			// getXmlParserAndCheckStatusField leaves the parser on the element after </status>,
			// which must be <epapers> here.
			parser.require(XmlPullParser.START_TAG, null, "epapers");
			// nextTag returns START_TAG for each <epaper> and END_TAG at </epapers>, which ends
			// the loop; an empty list is valid.
			while (parser.nextTag() == XmlPullParser.START_TAG)
			{
				parser.require(XmlPullParser.START_TAG, null, "epaper");
				// A bad entry is dropped without failing the list: a missing type gives
				// NumberFormatException, a missing lang fails in the Locale constructor, and an
				// unknown type id makes lookUpById return null. For example, code="ts"
				// name="Tages-Wunsch" lang="de" type="1" yields Journal("ts", "Tages-Wunsch",
				// Locale "de", lookUpById(1)).
				try
				{
					// Get the code, name, language and type of the journal
					String publicationCode = parser.getAttributeValue(null, "code");
					String name = parser.getAttributeValue(null, "name");
					Locale language = new Locale(parser.getAttributeValue(null, "lang"));
					JournalType journalType = JournalType.lookUpById(Integer.parseInt(parser.getAttributeValue(null, "type")));
					
					// Do some consistency checking
					if (!TextUtils.isEmpty(publicationCode) && !TextUtils.isEmpty(name) && journalType != null)
						journalList.add(new Journal(publicationCode, name, language, journalType));
				}
				catch (Exception e)
				{
					// Ignore
				}
				// Each <epaper> must be empty; a child element fails the END_TAG check and aborts
				// the whole call with RC_INVALID_SERVER_REQSPONSE.
				parser.nextTag();
				parser.require(XmlPullParser.END_TAG, null, "epaper");
			}
			parser.require(XmlPullParser.END_TAG, null, "epapers");
			parser.nextTag();
			// Anything after </epapers> other than </response> fails the whole request.
			parser.require(XmlPullParser.END_TAG, null, "response");
		}
		catch (ServerCommunicationException scError)
		{
			throw scError;
		}
		catch (IOException | XmlPullParserException | NumberFormatException ioError)
		{
			Timber.e("ioError: %1$s", ioError.getMessage());
			throw new ServerCommunicationException(RC_INVALID_SERVER_REQSPONSE);
		}
		finally
		{
			ServerUtilities.cleanUp(connection, inputStream);
		}
		return journalList;
	}

	// -------------------------------------------------------------------------
	// Get a list of editions for a specific journal from the server
	//   <response>
	//     <status>0</status>
	//       <issues>
	//         <date description="..." last_update="...">...</date>
	//       </issues>
	//     </response>
	// -------------------------------------------------------------------------
	public static ArrayList<Issue> getIssueList(String publicationCode, HttpCookie sessionCookie) 
			   throws ServerCommunicationException
	{		
		// Initialize the return list
		ArrayList<Issue> issueList = new ArrayList<>();
		
	    // Open the connection
		HttpsURLConnection connection = null;
		InputStream inputStream = null;
		try
		{
			// For publication code "ts" the query is "c=li;pc=ts".
			connection = connectToServer(String.format("c=li;pc=%1$s", publicationCode), sessionCookie);
			inputStream = getInputStream(connection);
			
			// Get the XML input stream
			XmlPullParser parser = getXmlParserAndCheckStatusField(inputStream);
			parser.require(XmlPullParser.START_TAG, null, "issues");
			while (parser.nextTag() == XmlPullParser.START_TAG)
			{
				parser.require(XmlPullParser.START_TAG, null, "date");
				// Attributes are read before nextText, because nextText moves the parser to
				// </date> where they are no longer available.
				String description = parser.getAttributeValue(null, "description");
				String lastUpdate = parser.getAttributeValue(null, "last_update");
				try
				{
					// nextText has already moved the parser to </date> before Issue is built, so
					// an Issue that fails to construct drops only that date and the END_TAG check
					// below still holds.
					issueList.add(new Issue(publicationCode, parser.nextText(), description, lastUpdate));
				}
				catch (Exception e)
				{
					// Ignore
				}
				parser.require(XmlPullParser.END_TAG, null, "date");
			}
			parser.require(XmlPullParser.END_TAG, null, "issues");
			parser.nextTag();
			parser.require(XmlPullParser.END_TAG, null, "response");		
		}
		catch (ServerCommunicationException scError)
		{
			throw scError;
		}
		catch (IOException | XmlPullParserException | NumberFormatException ioError)
		{
			Timber.e("ioError: %1$s", ioError.getMessage());
			throw new ServerCommunicationException(RC_INVALID_SERVER_REQSPONSE);
		}
		finally
		{
			ServerUtilities.cleanUp(connection, inputStream);
		}
		return issueList;
	}

	// -------------------------------------------------------------------------
	// Get a list of articles for a specific edition from the server
	//   <response>
	//    <status>0</status>
	//    <epaper>
	//      <section name=""> <article id=""> 
	//        <title><![CDATA[]]></title> 
	//        <content><![CDATA[]]></content> 
	//      </article>
	//    </epaper>
	//   </response>
	// -------------------------------------------------------------------------
	public static ArrayList<Article> getArticleList(Issue issue, Locale language, 
			HttpCookie sessionCookie) throws ServerCommunicationException
	{
		// Initialize the return list
		ArrayList<Article> articleList = new ArrayList<>();
		
	    // Open the connection and get the XML input stream
		HttpsURLConnection connection = null;
		InputStream inputStream = null;
		try
		{
			// The query combines the issue's publication code with its date in ISO format, e.g.
			// "c=gi;pc=ts;d=" followed by that date.
			connection = connectToServer(String.format("c=gi;pc=%1$s;d=%2$s", 
					issue.getPublicationCode(), issue.getPublicationDateInIsoFormat()), sessionCookie);
			inputStream = getInputStream(connection);

			// Read the XML data
			XmlPullParser parser = getXmlParserAndCheckStatusField(inputStream);
			String name;
			// Unlike the other lists, the articles sit directly under <epaper> grouped by
			// <section>, with no wrapping list element.
			parser.require(XmlPullParser.START_TAG, null, "epaper");
			while (parser.nextTag() == XmlPullParser.START_TAG)
			{
				parser.require(XmlPullParser.START_TAG, null, "section");
				String sectionName = parser.getAttributeValue(null, "name");
				// A section without a name aborts the whole download rather than skipping it.
				if (TextUtils.isEmpty(sectionName))
					throw new ServerCommunicationException(RC_INVALID_SERVER_REQSPONSE);
				while (parser.nextTag() == XmlPullParser.START_TAG)
				{
					parser.require(XmlPullParser.START_TAG, null, "article");
					String title = null;
					String content = null;
					String author = null;
					String halftitle1 = null;
					String halftitle2 = null;
					String a_abstract = null;
					// Child elements of <article> are read in any order; if one appears twice, the
					// last value wins, and author, half titles and abstract stay null when absent.
					while (parser.nextTag() == XmlPullParser.START_TAG)
					{
						name = parser.getName();
						if (name.equals("title"))
						{
							parser.require(XmlPullParser.START_TAG, null, "title");
							title = parser.nextText();
							parser.require(XmlPullParser.END_TAG, null, "title");
						}
						else if (name.equals("content"))
						{
							parser.require(XmlPullParser.START_TAG, null, "content");
							content = parser.nextText();
							parser.require(XmlPullParser.END_TAG, null, "content");
						}
						else if (name.equals("author"))
						{
							parser.require(XmlPullParser.START_TAG, null, "author");
							author = parser.nextText();
							parser.require(XmlPullParser.END_TAG, null, "author");
						}
						else if (name.equals("half_title_1"))
						{
							parser.require(XmlPullParser.START_TAG, null, "half_title_1");
							halftitle1 = parser.nextText();
							parser.require(XmlPullParser.END_TAG, null, "half_title_1");
						}
						else if (name.equals("half_title_2"))
						{
							parser.require(XmlPullParser.START_TAG, null, "half_title_2");
							halftitle2 = parser.nextText();
							parser.require(XmlPullParser.END_TAG, null, "half_title_2");
						}
						else if (name.equals("abstract"))
						{
							parser.require(XmlPullParser.START_TAG, null, "abstract");
							a_abstract = parser.nextText();
							parser.require(XmlPullParser.END_TAG, null, "abstract");
						}
						else
							parser.nextText();
					}
					parser.require(XmlPullParser.END_TAG, null, "article");
					
					// A missing title or content, or a null language argument, aborts the download
					// at the first article; a section with no articles passes.
					if (title == null || content == null || language == null)
						throw new ServerCommunicationException(RC_INVALID_SERVER_REQSPONSE);
					
					articleList.add(new Article(sectionName, title, content, language, 
												author, halftitle1, halftitle2, a_abstract));
				}
				parser.require(XmlPullParser.END_TAG, null, "section");
			}
			parser.require(XmlPullParser.END_TAG, null, "epaper");
			parser.nextTag();
			parser.require(XmlPullParser.END_TAG, null, "response");
		}
		catch (ServerCommunicationException scError)
		{
			throw scError;
		}
		catch (IOException | XmlPullParserException | NumberFormatException ioError)
		{
			Timber.e("ioError: %1$s", ioError.getMessage());
			throw new ServerCommunicationException(RC_INVALID_SERVER_REQSPONSE);
		}
		finally
		{
			ServerUtilities.cleanUp(connection, inputStream);
		}
		return articleList;
	}
	
	// -------------------------------------------------------------------------
	// Private methods
	// -------------------------------------------------------------------------
	
	// Connect to the server and return an open connection
	private static HttpsURLConnection connectToServer(String callStructure, HttpCookie sessionCookie)
			   throws ServerCommunicationException
	{
		// responseCode starts at 0, so an exception other than IOException, e.g. a failed cast,
		// reaches the finally block with code 0 and is replaced by
		// ServerCommunicationException(0).
		HttpsURLConnection connection = null;
		int responseCode = 0;
		try
		{
			// Open the connection
			// The system property "garlevo.serverUrl" overrides the configured server.
			final String urlWSService = System.getProperty("garlevo.serverUrl", BuildConfig.SERVER_URL);
			// The resulting URL has the form "<server>?c=lp", with the call structure as the whole
			// query.
			URL url = new URL(String.format("%1$s?%2$s", urlWSService, callStructure));
			connection = (HttpsURLConnection) url.openConnection();
			
			// Clear existing cookies from previous sessions
			CookieManager cookieManager = (CookieManager)CookieHandler.getDefault();
			if (cookieManager != null && cookieManager.getCookieStore() != null 
					&& cookieManager.getCookieStore().getCookies() != null
					&& !cookieManager.getCookieStore().getCookies().isEmpty())
				cookieManager.getCookieStore().removeAll();
			
			// Set the session cookie
			if (sessionCookie != null)
				connection.setRequestProperty("Cookie", String.format("%1$s=%2$s", 
						sessionCookie.getName(), sessionCookie.getValue()));
			
			// Set content and accept type
			connection.setRequestProperty("Content-Type", "application/xml; charset=UTF-8");
			connection.setRequestProperty("Accept", "application/xml, application/gzip");

			// Get the response
			if (isInternetAvailable())
			{
				connection.connect();
				// Any status other than 200 is passed through unchanged, e.g. 404 becomes
				// ServerCommunicationException(404), shown with the generic download message.
				responseCode = connection.getResponseCode();
			}
			else
				responseCode = RC_NO_INTERNET_CONNECTION;
            // The password parameter is masked in the log
            Timber.d("%1$d -- Request: %2$s", responseCode, url.toString().replaceAll("([?;])p=[^;]*", "$1p=***"));
		}
		catch (IOException error)
		{
			Timber.e("Server connection failed: %1$s", error.getMessage());
			responseCode = RC_SERVER_NOT_ACCESSIBLE;
		}
		finally
		{
			// Errors are thrown from finally so that both the IOException path and the non-200
			// path disconnect before throwing.
			if (responseCode != HttpsURLConnection.HTTP_OK)
			{
				if (connection != null)
					connection.disconnect();
				throw new ServerCommunicationException(responseCode);
			}
		}
		return connection;
	}
	
	// Check for network availability
	private static boolean isInternetAvailable()
	{
		// Uses the application context, so it works without an Activity; only an active network in
		// state CONNECTED counts as online.
		ConnectivityManager connectivityManager = (ConnectivityManager)
				ApplicationInstance.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();

		return (activeNetworkInfo != null && 
				activeNetworkInfo.getState() == NetworkInfo.State.CONNECTED);
	}
	
	// Get the zipped input stream from the server to read the content
	private static InputStream getInputStream(HttpsURLConnection connection)
			throws IOException, ServerCommunicationException
	{
		// Get the data input stream
		InputStream inputStream = connection.getInputStream();

		// The content type must match exactly, so a value with parameters such as
		// "application/gzip; charset=UTF-8" falls through to the raw stream.
		if (connection.getContentType().equals("application/gzip"))
			return new GZIPInputStream(inputStream);
		else if (connection.getContentType().equals("application/octet-stream"))
		{
			// Manage ZIPped data
			ZipInputStream stream = new ZipInputStream(inputStream);
			// Only the first zip entry is used; it must end in ".xml", and the returned
			// ZipInputStream then reads just that entry's bytes.
			ZipEntry entry = stream.getNextEntry();
		    if (entry != null && entry.getName().matches(".*\\.xml"))
		        return stream;
            else
            	throw new ServerCommunicationException(RC_INVALID_SERVER_REQSPONSE);
		}
		else
			return inputStream;
	}
	
	// Read from the server stream and check the <status> element
	// <response>
	//   <status>0</status>
	// </response>
	private static XmlPullParser getXmlParserAndCheckStatusField(InputStream inputStream) 
			throws IOException, XmlPullParserException, ServerCommunicationException
	{
		// Se-up the XML parser
		XmlPullParser parser = Xml.newPullParser();
		// Namespaces are off, so the element names passed to require match the raw tag names; the
		// null encoding in setInput lets the parser detect it from the stream.
		parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
		parser.setInput(inputStream, null);
		
		// Read and evaluate the status field
		parser.nextTag();
		parser.require(XmlPullParser.START_TAG, null, "response");
		parser.nextTag();
		parser.require(XmlPullParser.START_TAG, null, "status");
		// nextText leaves the parser on </status>; text that is not a number throws
		// NumberFormatException, which every caller maps to RC_INVALID_SERVER_REQSPONSE.
		int statusCode = Integer.parseInt(parser.nextText());
		// Status 0 means success; for example, status 3 becomes RC_ACCESS_DENIED (1004), and any
		// value above 3 becomes RC_INVALID_SERVER_REQSPONSE.
		switch (statusCode)
		{
			case 0: break;
			case 1: throw new ServerCommunicationException(RC_INVALID_SERVER_REQUEST);
			case 2: throw new ServerCommunicationException(RC_EMAIL_OR_PASSWORD_MISSING);
			case 3: throw new ServerCommunicationException(RC_ACCESS_DENIED);
			default:
				throw new ServerCommunicationException(RC_INVALID_SERVER_REQSPONSE);
		};
		parser.require(XmlPullParser.END_TAG, null, "status");
		// Moves to the tag after </status> so each caller can require its own element first.
		parser.nextTag();
		return parser;
	}
	
	// Cleanup
	private static void cleanUp(HttpsURLConnection connection, InputStream inputStream)
	{
		// A failure while closing is ignored so that disconnect still runs.
		if (inputStream != null)
		{
			try
			{
				inputStream.close();
			}
			catch (IOException e)
			{
				// Nothing to do
			}
		}
		if (connection != null)
			connection.disconnect();
	}
	
	// Get an error text for a response code
	public static String getErrorMessageForReturnCode(int responseCode)
	{
		// Codes without their own case, such as HTTP 404 or 0, go through messageDownloadError
		// with the number inserted as text, e.g. "404".
		switch (responseCode)
		{
			case RC_NO_INTERNET_CONNECTION:
				return ApplicationInstance.getContext().getResources().getString(R.string.messageNoNetworkAvailable);
			case RC_SERVER_NOT_ACCESSIBLE:
				return ApplicationInstance.getContext().getResources().getString(R.string.messageServerNotAccessible);
			case RC_INVALID_SERVER_REQUEST:
				return ApplicationInstance.getContext().getResources().getString(R.string.messageInvalidRequest);
			case RC_EMAIL_OR_PASSWORD_MISSING:
				return ApplicationInstance.getContext().getResources().getString(R.string.messageNoUserOrPassword);
			case RC_ACCESS_DENIED:
				return ApplicationInstance.getContext().getResources().getString(R.string.messageAccessDenied);
			case RC_INVALID_SERVER_REQSPONSE:
				return ApplicationInstance.getContext().getResources().getString(R.string.messageInvalidAnswer);
			default:
				return String.format(ApplicationInstance.getContext().getResources().
						getString(R.string.messageDownloadError), String.valueOf(responseCode));
		}
	}
}
