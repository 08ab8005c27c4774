/*
 * Runs background sync jobs for a news app inside a wakeful intent service. Each intent names a
 * function in its "function" extra; doWakefulWork reads the extras, creates the shared HTTP
 * client, calls one refresh, search or upload method, shuts the client down and broadcasts an
 * integer result code. The refresh methods fetch JSON through downloadIfNewer, parse it with
 * org.json and write the items through the db helper. The client and db fields are assigned only
 * in doWakefulWork, so every fetch and database method depends on being called from there.
 * uploadArticle uses its own client and sends report files in 100 KB parts.
 */
package hu.selvavel;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.SQLException;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.commonsware.cwac.wakeful.WakefulIntentService;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each intent is handled on the service's worker thread, and the client and db fields are assigned
 * again for every intent in doWakefulWork.
 */
public class Updater extends WakefulIntentService {

	/**
	 * Shared by downloadIfNewer for every server request. It stays null until doWakefulWork
	 * creates it, so a refresh method called from anywhere else would fail at the first request.
	 */
	private DefaultHttpClient client=null;
	public final int uploadStatus=0;
	
	/**
	 * Result codes broadcast as "result". Each catch block maps its exception to a code:
	 * SQLException gives DB_ERROR, IO and network failures give NIO_ERROR, parse failures give
	 * JSON_ERROR, and anything else gives MISC_ERROR. OK is zero.
	 */
	public static final int MISC_ERROR = -10;
	public static final int DB_ERROR = -7;
	public static final int NIO_ERROR = -6; 
	public static final int JSON_ERROR = -5;
	public static final int OK = 0;
	public static final int NO_UPDATE = 11;
	
	/**
	 * Assigned from DatabaseHelper.getHelper at the start of doWakefulWork, before any method that
	 * uses it runs.
	 */
	private DatabaseHelper db = null; 
	
	/**
	 * Action of the broadcast sent once per handled intent. Its int extra "result" carries the
	 * result code.
	 */
	static final public String BROADCAST_ACTION = "com.fps.borsonline.updaterbroadcast";
	
	
	public Updater() {
		// The string is passed to the superclass as the service's name.
		super("Updater");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
	}
	
	@Override
    public void onDestroy()
	{
	    super.onDestroy();
	}
	
	/**
	 * Downloads the given url. Unless forced, the server is first asked for the time of its last change
	 * and the download is skipped when the cached copy is newer.
	 */
	protected String downloadIfNewer(String url, String cacheID, boolean forced) throws ClientProtocolException, IOException
	{
		try
		{
			// Any exception thrown by the connectivity check is also reported as "Offline", so
			// callers see an IOException in both cases.
			if(!Util.isOnline(getApplicationContext())) 
				throw new IOException("Offline");
		}
		catch(Exception e)
		{
			throw new IOException("Offline");
		}
		
		
		Date d1;
		boolean needUpdate = true;
		String ret = "";
		String rmURL = "";
		
		// The last successful download time is stored per cacheID under the key cacheID +
		// "_modified", in seconds (see the division by 1000 below). The default 0 means no copy
		// has been recorded yet, which skips the time check and forces a full download.
		final SharedPreferences prefs = getSharedPreferences("status", MODE_PRIVATE);
		final long lastModified = prefs.getLong(cacheID + "_modified", 0);
		
		// site_id is appended with '?' or '&' depending on whether the URL already has a query.
		// For example, "gallery.php?id=5" becomes "gallery.php?id=5&site_id=2".
		if (url.indexOf("?") == -1) 
		{
			rmURL = url + "?site_id=2";
		}
		else 
		{
			rmURL = url + "&site_id=2";
		}
		
		
		
		// The time check runs only when a timestamp is stored and the caller did not force the
		// download. The server must answer with a plain number, which is compared against the
		// stored seconds. With stored 1000 and server 900, the download is skipped. With server
		// 1000 or later, it goes ahead.
		if(lastModified > 0 && forced == false)
		{
			try
			{
				String timeURL = rmURL;
				
				// By now rmURL always contains '?', so getTime is added with '&'.
				if (timeURL.indexOf("?") == -1) 
				{
					timeURL += "?getTime=true";
				}
				else 
				{
					timeURL += "&getTime=true";
				}
				
				Log.d("test - Updater debug", "debug " + timeURL);
				
				final HttpUriRequest timeRequest = new HttpGet(timeURL);
			
				final HttpResponse timeResponse = client.execute(timeRequest);
				final StatusLine timeStatus = timeResponse.getStatusLine();
				
				if (timeStatus.getStatusCode() != HttpURLConnection.HTTP_OK)
				{
					throw new IOException("Invalid status code returned");
				}
			
				// The body is parsed as a long. Text that is not a number throws
				// NumberFormatException, which is caught below.
				final long lastCache = Long.parseLong(inputStreamToString(timeResponse.getEntity().getContent()).toString());

				if (lastModified > lastCache) needUpdate = false;
				
			} catch (NumberFormatException e) {
				needUpdate = true;
				e.printStackTrace();
			} catch (ClientProtocolException e) {
				needUpdate = true;
				e.printStackTrace();
			} catch (IOException e) {
				needUpdate = true;
				e.printStackTrace();
			}
		} 
		
		if (needUpdate || forced==true){
			Log.d("debug","debug: loading data");

			SharedPreferences.Editor prefsEditor = prefs.edit();
			final HttpUriRequest request = new HttpGet(rmURL);
	
			// Exceptions from the main request are not caught here; they propagate to the calling
			// refresh method, which turns them into NIO_ERROR or MISC_ERROR.
			final HttpResponse response = client.execute(request);
			// The timestamp is taken right after the response arrives and before the body is read.
			d1 = new Date();
			
			InputStream content = response.getEntity().getContent();
			Log.d("test - Updater - downloadIfNewer - debug", "debug: " + rmURL);
			
			// The body is read whatever the status code is. The timestamp is saved only for HTTP
			// 200, so after an error response the next unforced call downloads again.
			ret = inputStreamToString(content).toString();
			if (response.getStatusLine().getStatusCode() == HttpURLConnection.HTTP_OK)
			{
				prefsEditor.putLong(cacheID + "_modified", d1.getTime()/1000);
				prefsEditor.commit();
			}
		}
		// Returns "" when the download was skipped. Callers treat an empty body as nothing to
		// parse and still report OK.
		return ret;
	}
	
	
	
	/**
     * Updates the galleries of a gallery category
     */

	protected int doGalleryRefresh(long g_cat, String mode) {
		
		// res moves from NIO_ERROR to JSON_ERROR once the download succeeds, then to OK after
		// parsing. A failed download therefore returns NIO_ERROR.
		int res = NIO_ERROR;
		String RawGallery;
		
		String API_URL;
		
		// In "next10" mode the stored position for this category is sent as pos to get the next
		// page. Any other mode fetches the first page.
		if (mode.equals("next10"))
		{ 
			API_URL = "gallerylist.php?id=" + g_cat + "&pos=" + db.getPosGCategory(g_cat); 
		}
		else
		{
			API_URL = "gallerylist.php?id=" + g_cat;
		}
		
		try 
		{
			// This call is forced, so it always downloads. It still records a timestamp under
			// cacheID "gallery", which the unforced overload below then compares against.
			RawGallery = downloadIfNewer("https://m.news-portal.example/mobilapi/v1.1/" + API_URL, "gallery", true);

			res = JSON_ERROR;
		}
		catch(Exception e)
		{
			return res;
		}
		
		try
		{
			// An empty body inserts nothing and still returns OK.
			if(RawGallery.length()>0) 
			{
				
				// Create a JSON object hierarchy from the results
				final JSONArray jArray = new JSONArray(RawGallery);
	
				// Insert the elements into the DB
				for(int i=0;i<jArray.length();i++){
					JSONObject jObj = jArray.getJSONObject(i);
					// Here the photographer column is filled with "0". Each gallery is then linked
					// to the requested category through insertGCVSG.
					db.insertGallery(jObj.getLong("id"),
							 jObj.getString("galleryMainPictureUrl_150"), "0", 
							 jObj.getString("seoLink"), jObj.getString("title"));
					
					db.insertGCVSG(jObj.getLong("id"), g_cat, 0);			
		    		
		    	}
		    }
			res = OK;
		} catch (JSONException e) {
			res = JSON_ERROR;
		} 
		catch(SQLException e)
		{
			res = DB_ERROR;
		}
		
		    
		return res;
			
	}
	
	
	/**
	 * Unforced refresh of the full gallery list. When the server's time under cacheID "gallery" is
	 * older than the stored one, nothing is downloaded and OK is returned with the database
	 * unchanged.
	 */
	protected int doGalleryRefresh() {
		
		 int res = NIO_ERROR;
		 String RawGallery;
		
		try 
		{
			RawGallery = downloadIfNewer("https://m.news-portal.example/mobilapi/v1.1/gallerylist.php",
		                   "gallery", false);
		    
			res = JSON_ERROR;
		}
		catch(Exception e)
		{
			return res;
		}
		
		try
		{
		    if(RawGallery.length()>0) 
		    {
				
			// Create a JSON object hierarchy from the results
			final JSONArray jArray = new JSONArray(RawGallery);

			// Insert the elements into the DB
			for(int i=0;i<jArray.length();i++){
				JSONObject jObj = jArray.getJSONObject(i);
				db.insertGallery(jObj.getLong("id"),
						 jObj.getString("galleryMainPictureUrl_150"), jObj.getString("photographer"), 
						 jObj.getString("seoLink"), jObj.getString("title"));
				
				// Galleries from this list are linked to gallery type 1, while galleries attached
				// to articles elsewhere in this class use type 2.
				db.insertGalleryTypesVsGalleries(jObj.getLong("id"), 1L, 0);
	    	}
		   }
		    res = OK;
		} catch (JSONException e) {
			res = JSON_ERROR;
		}  		
		catch(SQLException e)
		{
			res = DB_ERROR;
		}

		    
		return res;
			
	}
	
	/**
     * Updates the gallery categories
     */
	public int doGalleryCategoryRefresh() {
		
		// MISC_ERROR is only the starting value. Every path below replaces it with NIO_ERROR,
		// JSON_ERROR, DB_ERROR or OK.
		int res = MISC_ERROR;
		String RawGC;
		
		try 
		{
			RawGC = downloadIfNewer("https://m.news-portal.example/mobilapi/v1.1/gallerytype.php", "gallerytype", true);
		
			Log.d("debug","api URL: https://m.news-portal.example/mobilapi/v1.1/gallerytype.php");
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return NIO_ERROR;
		}
		
		try
		{
		    if(RawGC.length()>0) 
			    {
				// Create a JSON object hierarchy from the results
				    final JSONArray jArray = new JSONArray(RawGC);
			    
		    // Insert the elements into the DB
				    for(int i=0;i<jArray.length();i++){
					JSONObject jObj = jArray.getJSONObject(i);
					
					Log.d("DEBUG", "GC: " + jObj);
					// Each category is stored with its server id, name and image value.
					db.insertGalleryCategory(jObj.getLong("id"), jObj.getString("name"), 
							jObj.getString("image"));
				    
					
				    }
			    }
		    res = OK;
		    } catch (JSONException e) {
				res = JSON_ERROR;
				e.printStackTrace();
			} catch(SQLException e)
				  {
					res = DB_ERROR;
					e.printStackTrace();
				  }
		return res;
			
		}
	
	public int doSearch(String keyword) {
		// The keyword is percent-encoded before being put into the query string. flushSearch runs
		// before the download, so it runs even when the download then fails.
		keyword = Uri.encode(keyword);
		db.flushSearch();
		String RawArticle;
		int res = NIO_ERROR;
		
		try 
		{
		RawArticle = downloadIfNewer("https://m.news-portal.example/mobilapi/v1.1/search.php?keyword=" + keyword,
		               "search", true);
		}
		catch(Exception e)
		{
			return res;
		}
	
		try
		{
	    if(RawArticle.length()>0) 
	    {
			 
			// Create a JSON object hierarchy from the results
		    final JSONObject jObj = new JSONObject(RawArticle);
		    // The response must be an object with a "search" array. If the key is missing,
		    // JSONException is thrown and the method returns JSON_ERROR.
		    final JSONArray jArray = jObj.getJSONArray( "search" );
			
			// Insert the elements into the DB
			for(int i=0;i<jArray.length();i++){
				final JSONObject itemObj = jArray.getJSONObject(i);
	    	
		       Log.d("DEBUG", "item " + itemObj);
		       
		       // Optional fields default to "0". adultContent becomes 1 only when its string value
		       // equals "true".
		       String pictureUrl = "0";
		       if (itemObj.has("pictureUrl_150"))
			      pictureUrl= itemObj.getString("pictureUrl_150");
		       
		       String sLink = "0";
		       if (itemObj.has("SEOlink"))
			      sLink = itemObj.getString("SEOlink");
		       
		       int adultContent = 0;
		       if (itemObj.has("adultContent"))
		       {
		    	   if ("true".equals(itemObj.getString("adultContent")))
		    		   adultContent = 1;
		       }
		       
		       db.insertSearch(itemObj.getLong("id"), itemObj.getString("title"),
		    		    itemObj.getString("lead"), pictureUrl,
		    		   itemObj.getString("time"), sLink, 
		    		   adultContent);
		       
		    }
			  
		    }
	    res = OK;
	    } catch (JSONException e) {
			res = JSON_ERROR;
			e.printStackTrace();
		} 
	    catch(SQLException e)
		  {
			res = DB_ERROR;
		  }
		
		   
		return res;
			
	}
	
	
	
	protected int refreshGalleryItem(long galleryID) {
		
		 int res = MISC_ERROR;
		 String RawGallery;
		 
			// removePictures runs before the download is attempted, so it runs even when the
			// download fails.
			db.removePictures();
			
			try {
				
			    // Each gallery has its own cacheID, "gallery_" + id, so its timestamp is kept
			    // apart from other galleries.
			    RawGallery = downloadIfNewer("https://m.news-portal.example/mobilapi/v1.1/gallery.php?id=" + galleryID,
	                   "gallery_" + galleryID, true);
			    
			} catch (Exception e) {
				e.printStackTrace();
				return NIO_ERROR;
			}
			
			try
			{
				
			    if(RawGallery.length()>0) 
			    {
			    	Log.d("DEBUG", "RawGallery: " + RawGallery);
			    	
					final JSONObject jObj = new JSONObject(RawGallery);
					final JSONArray jArray = jObj.getJSONArray( "gallery" );
					for(int i=0;i<jArray.length();i++){
						final JSONObject itemObj = jArray.getJSONObject(i);
				    	
						String photographer = "";
						
						// The loop index i is passed as the picture's position, which keeps the
						// server's order. The photographer is always passed as an empty string.
						db.insertPicture(itemObj.getLong("id"), 
								galleryID, itemObj.getString("description"), i, photographer,
								itemObj.getString("pictureUrl_900"), itemObj.getString("title"));
						
					}
				   
			    }
			    
			    res = OK;
			} catch (JSONException e) {
				res = JSON_ERROR;
				e.printStackTrace();
			} catch (SQLException e) {
				res = DB_ERROR;
				e.printStackTrace();
			}
			
		    return res;
			
			
	}
		
		
	/**
     * Updates the articles of a label
     */

	public int doTag(long labelID, String mode)
	{
		// This first value is replaced in both branches below. "next10" adds the stored position
		// for the label as pos.
		String apiUrl   = "articlelist.php?type=label&typeID=" + labelID;
		String RawArticle;
		int res = MISC_ERROR;
		
		if (mode.equals("next10"))
		{ 		
			String pos = db.getPosTag(labelID);
			apiUrl = "articlelist.php?type=label&typeID=" + labelID + "&pos=" + pos;
			Log.d("debug","debug " + apiUrl);
		}
		else 
		{ 
			apiUrl = "articlelist.php?type=label&typeID=" + labelID; 
			Log.d("debug","debug " + apiUrl);
		}
		
		try 
		{
		// Every label shares cacheID "label". The call is forced, so the shared timestamp is only
		// recorded, never checked.
		RawArticle = downloadIfNewer("https://m.news-portal.example/mobilapi/v1.1/" + apiUrl,
		               "label", true);
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return NIO_ERROR;
		}
	
		try
		{
	    if(RawArticle.length()>0) 
	    {
			// Create a JSON object hierarchy from the results
		    final JSONObject jObj = new JSONObject(RawArticle);
		    final JSONArray jArray = jObj.getJSONArray( "articles" );
			
			// Insert the elements into the DB
			for(int i=0;i<jArray.length();i++){
				final JSONObject itemObj = jArray.getJSONObject(i);
	    	    
			    // List items are stored with 0 in the four numeric slots and "label" as the
			    // category, then linked to the label with insertLabelVsArticles.
			    db.insertArticle(itemObj.getLong("id"), itemObj.getString("time"),
		    		   0, 0, 0,
	    		   0, itemObj.getString("lead"),
			       itemObj.getString("pictureUrl_550"), itemObj.getString("pictureUrl_150"), 
			       itemObj.getString("title"), "label");

			    db.insertLabelVsArticles(itemObj.getLong("id"), labelID, 0);
			    
		    }
			  
			// The optional "galleries" array is linked to gallery type 2 before each gallery row
			// is inserted.
			if (jObj.has("galleries"))
			{
				final JSONArray aArray = jObj.getJSONArray("galleries");
				
				for (int j = 0; j<aArray.length(); j++)
				{
					Log.d("Gallery", j+"");
					final JSONObject aObj = aArray.getJSONObject(j);
					db.insertGalleryTypesVsGalleries(aObj.getLong("id"), 2L, 0);
					db.insertGallery(aObj.getLong("id"), aObj.getString("imageURL_550"), "", "", aObj.getString("title"));
				}
			}
		    }
	    res = OK;
	    } catch (JSONException e) {
			res = JSON_ERROR;
			e.printStackTrace();
		} 
	    catch(SQLException e)
		  {
			res = DB_ERROR;
			e.printStackTrace();
		  }
	    
	    return res;
			
	}
	
	
	/**
     * Updates the article list of the main page, of the new articles or of a heading
     */

	public int doMainPageRefresh(boolean forceload, String head, String mode, String date)
	{
		// The URL is chosen in order. "primary" gives type=primary. "new_articles" gives
		// type=new_articles, adding the stored pos in next10 mode. Any other heading name is
		// turned into an id with getHeadingId and gives type=heading, adding pos in next10 mode.
		// Last, a date other than "none" overrides all of these.
		String hId     = "primary";
		String apiUrl  = "articlelist.php?type=" + hId;
	
		
		final SharedPreferences prefs = getSharedPreferences("status", MODE_PRIVATE);
		final SharedPreferences.Editor prefsEditor = prefs.edit();
		
		String RawArticle;
		int res = MISC_ERROR;
		
		String pos;
		
		if (!head.equals("primary"))
		{
			if (head.equals("new_articles"))
			{ 		
				if (mode.equals("next10"))
				{ 
					// In next10 mode, head is renamed before it is used as the cacheID and
					// category. The position is looked up under the fixed heading id 9999999.
					head = "Friss cikkek";
					long tid = 9999999;
					
					pos = db.getPosHeading(tid);
					apiUrl = "articlelist.php?type=new_articles&pos=" + pos;
					Log.d("test-Updater-doMainPageRefresh", apiUrl);
					
					Log.d("debug","debug " + apiUrl);
				}
				else
				{
					apiUrl = "articlelist.php?type=new_articles";
					Log.d("debug","debug " + apiUrl);
				}
			}
			else if (mode.equals("next10"))
			{
				long tid = db.getHeadingId(head);
				
				hId = Long.toString(tid);	
				
				pos = db.getPosHeading(tid);
				apiUrl = "articlelist.php?type=heading&typeID=" + hId + "&pos=" + pos;
				Log.d("test - debug - next10","debug " + apiUrl);
		}
			else
			{
				long tid = db.getHeadingId(head);
				
				hId = Long.toString(tid);	
				apiUrl = "articlelist.php?type=heading&typeID=" + hId;
				Log.d("test- debug - nem a next10", "debug " + apiUrl);
			}
		}
		else
		{ 
			apiUrl = "articlelist.php?type=" + hId; 
		}
		
		// Covers the non-next10 new_articles path. After this line head is never "new_articles",
		// so those rows are stored under the renamed string.
		if (head.equals("new_articles"))
		{
			head = "Friss cikkek";	
		}
		
		// Date paging. The heading id is looked up from the possibly renamed head, and the
		// URL-encoded date is sent as pos. For example, "2020-01-02 10:00" is sent as
		// "2020-01-02+10%3A00". The position read from the database is only logged.
		if (!date.equals("none"))
		{
			long tid = db.getHeadingId(head);
			hId = Long.toString(tid);	
			pos = db.getPosHeading(tid);
			Log.d("test-Update","pos: "+pos);
			String master = null; 
			
			try {
				master = URLEncoder.encode(date, "utf-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			
			apiUrl = "articlelist.php?type=heading&typeID=" + hId+"&pos=" + master;
		}
		
		Log.d("DEBUG", "APIURL :" + apiUrl + " category " + head);
		
		try 
		{
		// head doubles as the cacheID. The download is forced.
		RawArticle = downloadIfNewer("https://m.news-portal.example/mobilapi/v1.1/" + apiUrl,
		               head, true);
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return NIO_ERROR;
		}
	
		try
		{
	    if(RawArticle.length()>0) 
	    {
			// Only for the primary feed, db.updateMainPage is called before any of its rows are
			// inserted.
			if(head.equals("primary")) db.updateMainPage();
			// Create a JSON object hierarchy from the results
		    final JSONObject jObj = new JSONObject(RawArticle);
		    
		    // When "meta" is present, next_article_id is saved under "nextposid", or 0 is saved if
		    // it is absent. Without "meta" the earlier stored value is kept.
		    if (jObj.has("meta"))
		    {
		    	final JSONObject nObj = jObj.getJSONObject("meta");
		    	if (nObj.has("next_article_id"))
		    	{
		    		long nextposid = nObj.getLong("next_article_id");
		    		Log.d("DEBUG","newarticles " + nObj);
		    		prefsEditor.putLong("nextposid", nextposid);
		    		prefsEditor.commit();
		    	}
		    	else
		    	{
		    		prefsEditor.putLong("nextposid", 0);
		    		prefsEditor.commit();
		    	}
		    }
		    
		    
		    // "articles" is required; if it is missing, JSONException is thrown and the method
		    // returns JSON_ERROR.
		    final JSONArray jArray = jObj.getJSONArray( "articles" );
						
			// Insert the elements into the DB
			for(int i=0,limit=jArray.length();i<limit;i++){
				final JSONObject itemObj = jArray.getJSONObject(i);
				
			    if(head.equals("primary"))
			    {
			    	Log.d("debug","I AM PRIMARY: " + i);
			    	db.insertArticle(itemObj.getLong("id"), itemObj.getString("time"), 0,
				    		   i, 1,
			    		   1, itemObj.getString("lead"),
				       itemObj.getString("pictureUrl_550"), itemObj.getString("pictureUrl_150"), 
				       itemObj.getString("title"), head);
			    }
			    else
			    {
			    	db.insertArticle(itemObj.getLong("id"), itemObj.getString("time"),
				    		   0, -1, 0,
			    		   -1, itemObj.getString("lead"),
				       itemObj.getString("pictureUrl_550"), itemObj.getString("pictureUrl_150"), 
				       itemObj.getString("title"), head);
			    }
				
			    // Each tag is stored as a label and linked to the article.
			    if (itemObj.has("tags"))
				{
				final JSONArray aArray = itemObj.getJSONArray("tags");
				
					for (int j = 0; j<aArray.length(); j++)
					{
						final JSONObject aObj = aArray.getJSONObject(j);
						
						db.insertLabel(aObj.getLong("id"), aObj.getString("title"));
						db.insertLabelVsArticles(itemObj.getLong("id"), aObj.getLong("id"), 0);
					}
				}			
		    	}
						
			// Galleries listed with the feed are linked to type 2, the same way doTag does it.
			if (jObj.has("galleries"))
			{
				final JSONArray aArray = jObj.getJSONArray("galleries");
				
				for (int j = 0; j<aArray.length(); j++)
				{
					Log.d("Gallery", j+"");
					final JSONObject aObj = aArray.getJSONObject(j);
					db.insertGalleryTypesVsGalleries(aObj.getLong("id"), 2L, 0);
					db.insertGallery(aObj.getLong("id"), aObj.getString("imageURL_550"), "", "", aObj.getString("title"));
				}
			}
			
			// The nameday text is replaced as a whole: flushNameday, then a single insert.
			if(jObj.has("namedays"))
			{
				String nameday = jObj.getString("namedays");
				db.flushNameday();
				db.insertNameday(nameday);
				Log.d("DEBUG", "NAMEDAYS " + nameday);
			}
					
		}
	    res = OK;
	    } catch (JSONException e) {
			res = JSON_ERROR;
			e.printStackTrace();
		} 
	    catch(SQLException e)
		  {
			res = DB_ERROR;
			e.printStackTrace();
		  }
	    
	    return res;
		
	}
	
	/**
     * Updates an article with its comments, labels, galleries and related articles
     */
	private int updateArticle(boolean forceRefresh, long id, String from)
	{
    	// The article is fetched unforced under cacheID "article_" + id. When the server time
    	// check skips the download, the body is empty and OK is returned without touching the
    	// database.
    	String RawArticle = "";
		final String article_url = "https://m.news-portal.example/mobilapi/v1.1/article.php?id=" + id + "&from=" + from;
		
		
		try {
		RawArticle = downloadIfNewer(article_url, "article_" + id, false);
		
		  // "nincs" is a sentinel meaning no heading is known. Heading linking further down is
		  // skipped while it keeps this value.
		  String article_section = "nincs";
		  
		  if(RawArticle.length()>0) 
			    {
			    	// Create a JSON object hierarchy from the results
		    	    final JSONObject jObj = new JSONObject(RawArticle);
			    	    
		    	    if (jObj.has("meta"))
		    	    {
		    	    	 final JSONObject metaObj = jObj.getJSONObject("meta");
			    	   	
			    		 Log.d("DEBUG", "metaObj: " + metaObj);
			    		 
			    		  // The value is discarded, but when "meta" is present it must contain
			    		  // "article_section". Otherwise JSONException ends the update with
			    		  // JSON_ERROR.
			    		  metaObj.getString("article_section");
			    		  
			    	}
			    	
		    	    if (jObj.has("heading"))
		    	    {
		    	    	 final JSONObject metaObj = jObj.getJSONObject("heading");
		    	    	 
		    	    	 Log.d("DEBUG", "metaObj: " + metaObj);
		    	    	 
		    	    	 article_section = metaObj.getString("name");
		    	    	 long article_sec_id = metaObj.getLong("id"); 
		    	    	 
		    	    	// A heading name that getHeadingId does not know (it returns 0) is
		    	    	// inserted with the server's id and 15 as its third argument.
		    	    	long ids = db.getHeadingId(article_section);
		    	    	 
		    	    	 // unknown heading: store it
		    	    	 if(ids == 0 )
		    	    		 db.insertHeading(article_sec_id, article_section, 15);
		    	    	 
		    	    	 
		    	    }
			

		    	    int adultContent = 0;
				       if (jObj.has("adultContent"))
				       {
				    	   if ("true".equals(jObj.getString("adultContent")))
				    		   adultContent = 1;
				       }
			    	   
			    	       long aid = jObj.getLong("id");
			    	       
			    	       // Uses the full insertArticle form with author, body and the three HTML
			    	       // fields. It differs from the list inserts, which pass numeric slots.
			    	       db.insertArticle(aid, jObj.getString("activeFrom"),
			    	    		   adultContent, jObj.getString("author"),
               			  		    jObj.getString("body"),
               			  		   jObj.getString("lead"),
               			  		 jObj.getString("title"),
               			  		jObj.getString("SEOlink"),
               			  		jObj.getString("newHeadingArticleHTML"),
               			  jObj.getString("newHomeArticleHTML"),
               			  jObj.getString("headingHTML"));
			    	         
			    	       if (!article_section.equals("nincs"))
			    	       	db.updateHeadingVsArticles(aid, article_section);
			    	   
			    	   if (jObj.has("comments"))
			    	   {
			    		  
			    		   // Comments are replaced: removeComments, then one insert per entry.
			    		   // Both use the requested id, not the id read from the JSON.
			    		   db.removeComments(id);
			    		   final JSONArray cArray = jObj.getJSONArray("comments");
			    		   
			    		   for (int j = 0; j<cArray.length(); j++)
								{
								    
									final JSONObject cObj = cArray.getJSONObject(j);
									
									db.insertComment(id, cObj.getString("commentBody"), cObj.getInt("order"), cObj.getString("posttime"), cObj.getString("user"));
								}
				    	}
				    	    
						if (jObj.has("tags"))
						{
						    final JSONArray aArray = jObj.getJSONArray("tags");
							
							for (int j = 0; j<aArray.length(); j++)
							{
								final JSONObject aObj = aArray.getJSONObject(j);
								
								db.insertLabel(aObj.getLong("id"), aObj.getString("title"));
								db.insertLabelVsArticles(jObj.getLong("id"), aObj.getLong("id"), 0);
							}
						}
					
						if (jObj.has("galleries"))
						{
							final JSONArray aArray = jObj.getJSONArray("galleries");
							
							for (int j = 0; j<aArray.length(); j++)
							{
								final JSONObject aObj = aArray.getJSONObject(j);
								db.insertGalleryTypesVsGalleries(aObj.getLong("id"), 2L, 0);
								// Unlike the feed methods, this gallery insert also passes the
								// owning article's id.
								db.insertGallery(aObj.getLong("id"), aObj.getString("imageURL_550"), "", "", aObj.getString("title"), jObj.getLong("id"));
							}
						}
						
						if (jObj.has("relatedArticles"))
						{
							final JSONArray aArray = jObj.getJSONArray("relatedArticles");
							
							for (int j = 0; j<aArray.length(); j++)
							{
								final JSONObject aObj = aArray.getJSONObject(j);
								// Related articles are linked with kind 0, preArticle with 1 and
								// postArticle with 2. Each related article is also stored with
								// only its id and title.
								db.insertRelatedArticle(jObj.getLong("id"), aObj.getLong("id"), 0);
								db.insertArticle(aObj.getLong("id"), aObj.getString("title"));
							}
						}
						
						
							if (jObj.has("preArticle"))
							{
								// A missing "id" inside this object is caught and logged below. A
								// value that is not an object throws from getJSONObject, outside
								// the inner try, and ends the update with JSON_ERROR.
								final JSONObject aObj = jObj.getJSONObject("preArticle");
								
								if (aObj != null)
								{
									try
									{
											long raid = aObj.getLong("id");
										
											db.insertRelatedArticle(jObj.getLong("id"), raid, 1);
									}
									catch (JSONException e)
									{
										Log.d("DEBUG", "nincs prearticle");
									}
								}
						}
						
								if (jObj.has("postArticle"))
							{
								// Follows the same pattern as preArticle, but links with kind 2.
								final JSONObject aObj = jObj.getJSONObject("postArticle");
								
								if(aObj != null)
								{
										try
										{
												long raid = aObj.getLong("id");
								
												db.insertRelatedArticle(jObj.getLong("id"), raid, 2);
										}
										catch(JSONException e)
										{
											Log.d("DEBUG", "nincs postarticle");
										}
									}
							} 
	
			    }

		} catch (JSONException e) {
		e.printStackTrace();
		return JSON_ERROR;
		}
		catch(SQLException e)
		  {
			e.printStackTrace();
			return DB_ERROR;
		  }
		catch(IOException e)
		{
			e.printStackTrace();
			return NIO_ERROR;
		}
		catch(Throwable e)
		{
			e.printStackTrace();
			return MISC_ERROR;
		}

	    
	    return OK;
	}
	
	/**
     * Updates a related article with its comments, labels and galleries
     */
	private void updateRelatedArticle(boolean forceRefresh, long id, String from)
	{
    	String RawArticle = "";
		final String article_url = "https://m.news-portal.example/mobilapi/v1.1/article.php?id=" + id + "&from=" + from;
		
		
		try {
		RawArticle = downloadIfNewer(article_url, "related_article_" + id, false);
		
		  String article_section = "nincs";
		  
		  if(RawArticle.length()>0) 
			    {
			    	// Create a JSON object hierarchy from the results
		    	    final JSONObject jObj = new JSONObject(RawArticle);
		    	    	    
		    	    if (jObj.has("meta"))
		    	    {
		    	    	 final JSONObject metaObj = jObj.getJSONObject("meta");
			    	    
		    	    	 Log.d("DEBUG", "metaObj: " + metaObj);
			    	    
			    		 article_section = metaObj.getString("article_section");
		            }
			

		    	    int adultContent = 0;
				       if (jObj.has("adultContent"))
				       {
				    	   if ("true".equals(jObj.getString("adultContent")))
				    		   adultContent = 1;
				       }
			    	   
			    	       long aid = jObj.getLong("id");
			    	       
			    	       db.insertArticle(aid, jObj.getString("activeFrom"),
			    	    		   adultContent, jObj.getString("author"),
               			  		    jObj.getString("body"),
               			  		   jObj.getString("lead"),
               			  		 jObj.getString("title"),
               			  		jObj.getString("SEOlink"),
               			  		jObj.getString("newHeadingArticleHTML"),
               			  jObj.getString("newHomeArticleHTML"),
               			  jObj.getString("headingHTML"));
			    	         
			    	       if (!article_section.equals("nincs"))
			    	       	db.updateHeadingVsArticles(aid, article_section);
			    	   
			    	   if (jObj.has("comments"))
			    	   {
			    		  
			    		   db.removeComments(id);
			    		   final JSONArray cArray = jObj.getJSONArray("comments");
			    		   
			    		   for (int j = 0; j<cArray.length(); j++)
								{
								    
									final JSONObject cObj = cArray.getJSONObject(j);
									
									db.insertComment(id, cObj.getString("commentBody"), cObj.getInt("order"), cObj.getString("posttime"), cObj.getString("user"));
								}
				    	}
				    	    
						if (jObj.has("tags"))
						{
						    final JSONArray aArray = jObj.getJSONArray("tags");
							
							for (int j = 0; j<aArray.length(); j++)
							{
								final JSONObject aObj = aArray.getJSONObject(j);
								
								db.insertLabel(aObj.getLong("id"), aObj.getString("title"));
								db.insertLabelVsArticles(jObj.getLong("id"), aObj.getLong("id"), 0);
							}
						}
					
						if (jObj.has("galleries"))
						{
							final JSONArray aArray = jObj.getJSONArray("galleries");
							
							for (int j = 0; j<aArray.length(); j++)
							{
								final JSONObject aObj = aArray.getJSONObject(j);
								db.insertGalleryTypesVsGalleries(aObj.getLong("id"), 2L, 0);
								db.insertGallery(aObj.getLong("id"), aObj.getString("imageURL_550"), "", "", aObj.getString("title"), jObj.getLong("id"));
							}
						}
						
						
	
			    }

		} catch (JSONException e) {
		e.printStackTrace();
		}
		catch(SQLException e)
		  {
			e.printStackTrace();
		  }
		catch(Throwable e)
		{
			e.printStackTrace();
		}
	}
	
	


	
	/**
	 * Lines are appended without separators, so the result is the body with its line breaks
	 * removed. The number and JSON responses read through it don't depend on those breaks. A read
	 * error is logged and rethrown to the caller.
	 */
	private StringBuilder inputStreamToString(InputStream is) throws IOException {
		  String line = "";
		  StringBuilder total = new StringBuilder();
		  
		  // Wrap a BufferedReader around the InputStream
		  BufferedReader rd = new BufferedReader(new InputStreamReader(is));

		  // Read response until the end
		  try {
			    while ((line = rd.readLine()) != null) { 
			      total.append(line); 
			    }
			  }
			  catch (IOException e) 
			  {
				  Log.w(getClass().getName(), "Read error", e);
				  throw e;
			  }
		
		  // Return full string
		  return total;
	}

private int uploadArticle(String reporterName, String reporter_email, String report_title, String report_body, List<String> files)
{
	  // Builds a comma-separated list of file lengths. For files of 150000 and 2000 bytes it
	  // builds "150000,2000,", and the trailing comma is cut off below.
	  String filesizes="";
	  int filenum=0;
	  if(files != null && files.size()>0)
	  {
		  filenum = files.size();
		  
		  for (String file : files) {
			  File f = new File(file);
			  filesizes +=f.length()+",";
		  }
	  }
	  String api = "upload/?start=1&site=1&filenums="+filenum+"&filesizes="+(filesizes.length() > 0 ? filesizes.substring(0, filesizes.length()-1) : "")+"&mobileos=ios";
	  String session_id;
	  String upload_api = "upload/?do_upload=1";
  	  Charset charset = Charset.forName("UTF-8");
  	// This client is separate from the shared field. The finally block shuts it down on every
  	// path.
  	DefaultHttpClient httpclient = new DefaultHttpClient();

   	httpclient.getCredentialsProvider().setCredentials(
            new AuthScope("m.report-portal.example", 443), 
            new UsernamePasswordCredentials("root", "YOUR_PASSWORD"));
  	  
    	try
		{	
			
			// The first GET opens an upload session. The response text becomes the session id
			// unless it contains "ERROR", and a status other than 200 aborts the upload.
			HttpResponse response = httpclient.execute(new HttpGet("https://m.report-portal.example/" + api));
			
			if (response.getStatusLine().getStatusCode() != HttpURLConnection.HTTP_OK)
			{
				Log.d("upload status code", ""+response.getStatusLine().getStatusCode());
				throw new IOException("Invalid status code returned");
			}
			
			String response_str = inputStreamToString(response.getEntity().getContent()).toString();
			
			Log.d("API", "sessid: " +response_str);
			
			if(response_str.indexOf("ERROR") != -1)
				throw new IOException("ERROR returned from api call");
			
			session_id = response_str;
			
            // The form fields are serialized to JSON and sent unchanged with every part request.
            JSONObject formdata = new JSONObject();
            formdata.put("reporter_name", reporterName);
            formdata.put("reporter_email", reporter_email);
            formdata.put("report_title", report_title);
            formdata.put("report_body", report_body);
            formdata.put("article_id",0);
            
            
            filenum=0;
            if(files != null && files.size() > 0)
            {
                for (String file : files) {
                	filenum++;
                	File f = new File(file);
                	
                	String fsize = Long.toString(f.length());
                	
                	// each file is sent in parts of 100 KB
                	int iterationCount = (int) Math.ceil(f.length()/102400.0) - 1;
                			
				    int part = 0;
					
                	while(part<=iterationCount) {
                 		   
                 	  HttpPost post = new HttpPost("https://m.report-portal.example/"+upload_api);
                 	  MultipartEntity me = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
                 	  me.addPart("SESSIONID", new StringBody(session_id, charset));
                 	  me.addPart("FORMDATA", new StringBody(formdata.toString(), charset));
                 	  // The file name sent is the file's position in the list plus the extension
                 	  // taken from the path. For example, the third entry "photo.jpg" is sent as
                 	  // "3.jpg".
                 	  me.addPart("FILE_NAME", new StringBody((filenum)+"."+MimeTypeMap.getFileExtensionFromUrl(file), charset));
                 	  me.addPart("FILE_NO", new StringBody(Integer.toString(filenum), charset));
                 	  Log.d("update", "FILE_NO = " + Integer.toString(filenum));
                 	  me.addPart("PARTS_SUM", new StringBody(Integer.toString(iterationCount+1), charset));
                 	  Log.d("update", "PARTS_SUM = " + Integer.toString(iterationCount+1));
                 	  me.addPart("PART_NO",  new StringBody(Integer.toString(part+1), charset));
                 	  Log.d("update", "PART_NO = " + Integer.toString(part+1));
                 	  
                 	  
                 	  // Each part reopens the file, skips part * 102400 bytes and reads up to
                 	  // 102400 bytes into the buffer.
                 	  byte[] bytes = new byte[102400];
                 	  BufferedInputStream buf = new BufferedInputStream(new FileInputStream(f));
                 	  buf.skip(102400*part);
                 	  int readedBytes = buf.read(bytes, 0, 102400);
                 	  Log.d("file upload", "bytes: "+readedBytes);
                
                 	  buf.close();  
                 	  
                 	  // The chunk is copied into a temp file in the cache directory so it can be
                 	  // attached as a FileBody. FILE_SIZE is that chunk's size: for the last part
                 	  // of a 250000-byte file it is 250000 - 204800 = 45200.
                 	  File outputDir = getCacheDir();
                      File tmpFile = File.createTempFile("tmp",  "."+MimeTypeMap.getFileExtensionFromUrl(file), outputDir);
                     
                      BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(tmpFile));
                     
                      bos.write(bytes, 0, readedBytes);
                      bos.flush();
                      bos.close();
                      
                 	  me.addPart("FILE_SIZE",  new StringBody(""+tmpFile.length(), charset));
                 	  Log.d("FILE_SIZE", fsize);
                 	  me.addPart("FILE", new FileBody(tmpFile));
                 	  post.setEntity(me);
                 	   
                 	  response = httpclient.execute(post);
                 	  // The temp file is deleted after each request. Part responses are only
                 	  // logged, and their status codes are not checked.
                 	  tmpFile.delete();
                 	  Log.d("upload response", inputStreamToString(response.getEntity().getContent()).toString());
                 	  part++;
                    } 
               	}
               }
            else
            {

               	  // With no files, a single post is sent with the form data, empty file fields and
               	  // zero counts.
               	  HttpPost post = new HttpPost("https://m.report-portal.example/"+upload_api);
             	  MultipartEntity me = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
             	  me.addPart("SESSIONID", new StringBody(session_id, charset));
             	  me.addPart("FORMDATA", new StringBody(formdata.toString(), charset));
             	  me.addPart("FILE_NAME", new StringBody("", charset));
             	  me.addPart("FILE_NO", new StringBody("0", charset));
             	  me.addPart("FILE_SIZE",  new StringBody("0", charset));
             	  me.addPart("PARTS_SUM", new StringBody("0", charset));
             	  me.addPart("PART_NO",  new StringBody("0", charset));
             	  me.addPart("FILE", new StringBody("", charset));
             	  post.setEntity(me);
             	   
             	  response = httpclient.execute(post);
            }
            
            // The success notification is shown only after every request has been made without an
            // exception.
            Util.showNotification(getApplicationContext(), 0, "Tudósítás", "Sikeresen elküldve.");
            
        } catch (ClientProtocolException e) {
            Util.showNotification(getApplicationContext(), 0, "Tudósítás", "A tudósítás elküldése sikertelen. Kérjük, próbálja meg újra.");
        	e.printStackTrace();
        	return NIO_ERROR;
		} catch (IOException e) {
			Util.showNotification(getApplicationContext(), 0, "Tudósítás", "A tudósítás elküldése sikertelen. Kérjük, próbálja meg újra.");
			e.printStackTrace();
			return NIO_ERROR;
		} catch (JSONException e) {
			Util.showNotification(getApplicationContext(), 0, "Tudósítás", "A tudósítás elküldése sikertelen. Kérjük, próbálja meg újra.");
			e.printStackTrace();
			return JSON_ERROR;
		} finally {
			httpclient.getConnectionManager().shutdown();
		}
  
	return OK;
}

	@Override
	protected void doWakefulWork(Intent intent) {
		// The helper is obtained before any dispatch, because every refresh method uses db.
		db = DatabaseHelper.getHelper(getApplication());
		int result = -1;
		Bundle extras = intent.getExtras();
		
		// The extras bundle must exist, and "function" chooses the method. An unrecognized name
		// leaves result at -1, which is what gets broadcast.
		String fn = extras.getString("function");
		
		boolean forceReload = false;
		
		// Boolean flags arrive as int extras, where 1 means true.
		if(intent.getIntExtra("force_reload", 0) == 1)
			forceReload = true;
		
		boolean firstRun = false;
		
		if(intent.getIntExtra("first_run", 0) == 1)
			firstRun = true;
		
		long articleid = 0;
		if(intent.hasExtra("articleid"))
			articleid = intent.getLongExtra("articleid", 0);
			
		String from = "heading";
		if(intent.hasExtra("from"))
			from = intent.getStringExtra("from");
		
		String heading="primary";
		if(intent.hasExtra("heading"))
			heading = intent.getStringExtra("heading");
		
		
		String keyword = "";
		// The search keyword is read only when the heading extra is "search". Otherwise doSearch
		// receives "".
		if(heading != null && heading.equals("search"))
		{	if(intent.hasExtra("search"))
			keyword = intent.getStringExtra("search");
		}
		
		String mode="normal";
		if (intent.hasExtra("mode"))
			mode = intent.getStringExtra("mode");
		
		// The "grap" extra is a date string. "none" means no date override in doMainPageRefresh.
		String grap_date = "none";
		if (intent.hasExtra("grap"))
			grap_date = intent.getStringExtra("grap"); 
		
		long gallery_id = 0;
		if (intent.hasExtra("gallery_id"))
			gallery_id = intent.getLongExtra("gallery_id", 0);
		
		long tag_id = 0;
		if (intent.hasExtra("tag"))
			tag_id = intent.getLongExtra("tag", 0);
		
		
		try{
			// A fresh client is created for every intent, with credentials for the news host on
			// port 80. It is shut down after dispatch, whatever the outcome.
			client = new DefaultHttpClient();
		    client.getCredentialsProvider().setCredentials(
		            new AuthScope("m.news-portal.example", 80), 
		            new UsernamePasswordCredentials("root", "YOUR_PASSWORD"));
			
			 if(fn.equals("doMainPageRefresh"))
		     {
				if(heading.equals("primary"))
				{
					// A primary request in next10 mode fetches only the next page of new articles.
					if(mode.equals("next10"))
					{	
						result = doMainPageRefresh(forceReload, "new_articles", mode, grap_date);
					}
					else
					{
						// Otherwise the primary feed, then new articles, then on a first run the
						// next new-articles page are fetched. Later failures override earlier
						// results. For example, primary OK, new_articles NIO_ERROR and next10
						// JSON_ERROR broadcast NIO_ERROR. If primary fails and the others are OK,
						// primary's code is kept.
						result = doMainPageRefresh(forceReload, heading, mode, grap_date);
						int newArticlesResult = doMainPageRefresh(forceReload, "new_articles", mode, grap_date);
						int next10Result = newArticlesResult;
						
						if (firstRun)
						{
							Log.d("debug", "FIRSTRUN");
							next10Result = doMainPageRefresh(forceReload, "new_articles", "next10", grap_date);
						}
						
						if(next10Result != OK)
						{
							result = next10Result;
						}
						if(newArticlesResult != OK)
						{
							result = newArticlesResult;
						}
					}
				}
				else
				{
					result = doMainPageRefresh(forceReload, heading, mode, grap_date);
				}
		     }
			 else if(fn.equals("updateArticle"))
			 {
				 result = updateArticle(forceReload, articleid, from);
			 }
			 else if(fn.equals("uploadArticle"))
			 {
			     result = uploadArticle(extras.getString("reporterName"),
								  extras.getString("reporter_email"),
								  extras.getString("report_title"),
								  extras.getString("report_body"),
								  extras.getStringArrayList("image"));
			 }
			 else if(fn.equals("doGalleryRefresh"))
			 {
				 // A positive gallery_id refreshes that category's first page; without one, the
				 // full gallery list is refreshed.
				 if (gallery_id>0)
				 {
					 result = doGalleryRefresh(gallery_id, "normal");
				 }
				 else
				 {
					 result = doGalleryRefresh();
				 }
			 }
			 else if(fn.equals("doGalleryCategoryRefresh"))
			 {
				 result = doGalleryCategoryRefresh();
			 }
			 else if(fn.equals("refreshGalleryItem"))
			 {
				 result = refreshGalleryItem(gallery_id);
			 }
			 else if(fn.equals("doSearch"))
			 {
				 result = doSearch(keyword);
			 }
			 else if (fn.equals("doTag"))
			 {
				 result = doTag(tag_id, mode);
			 }
		}
		catch(Exception e)
		{
			e.printStackTrace();
			result = MISC_ERROR;
		}
		client.getConnectionManager().shutdown();
			 
			// The broadcast is sent for every handled intent, carrying whichever result code was
			// reached.
			Intent returnIntent = new Intent(BROADCAST_ACTION);
			returnIntent.putExtra("result", result);
			sendBroadcast(returnIntent);
				
		
	}

	

}
