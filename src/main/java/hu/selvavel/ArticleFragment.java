/*
 * Shows one article from the local database in a WebView by filling an HTML template asset with
 * the article's fields, the chosen stylesheets, tag and related-article links, and comments.
 * onCreate reads the font-size and night-mode preferences, asks the Updater service to refresh the
 * article, and installs a custom action bar. onCreateView wires the toolbar buttons and renders at
 * once if the row already has a body. While the fragment is resumed, an OK broadcast from the
 * Updater makes updateView re-read the row and re-render. Links in the page are intercepted and
 * turned into fragment transactions for articles, tags, headings and galleries, or handed to other
 * apps.
 */
package hu.selvavel;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.commonsware.cwac.wakeful.WakefulIntentService;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Iterator;
import java.util.Map;

public class ArticleFragment extends SherlockFragment {	
	LinearLayout adult;
	WebView body;
	WebView myWebView;
	View view;
	/**
	 * Asset name of the HTML template whose bracketed placeholders updateView replaces.
	 */
	static final String myAddr = "ArticleBO.html";
	String myUrl;
	/**
	 * 0 selects the small-font stylesheet and 1 the large one; loaded from and saved to the
	 * "olvaso" preferences under "text_size".
	 */
	private int fontSize = 0;
	/**
	 * 0 is day and 1 is night; saved under "night_mode". It also picks the light or dark value for
	 * the FB_COLOR_SCHEME placeholder.
	 */
	private int nightMode = 0;
	long articleId;
	View actionbarview;
	View actionbarviewbookmarked;
	ActionBar actionBar;
	ImageView bookmarkButton;
	LayoutInflater abli;
	TextView actionBarTitle;
	int updaterStatus = -1;
	/**
	 * Makes updateView reload the WebView even when it is called with false. The font and night
	 * toggles set it, and so does onCreateView when the article has no body yet, so the Updater's
	 * first OK broadcast loads the page. Nothing in this class clears it again.
	 */
	private boolean updateView = false;
	/**
	 * Tracks whether the action bar is hidden. The long-press handler toggles it, and onResume
	 * re-reads it from the action bar.
	 */
	private boolean fullScreen = false;
	private boolean bookmarked = false;
	private SharedPreferences settings;
	SherlockFragment mContent;
	/**
	 * Assigned in onCreateView. onResume builds an Article from it, which works because
	 * onCreateView runs before onResume in the fragment lifecycle.
	 */
	private DatabaseHelper db = null;
	LinearLayout buttons;
	 /**
	  * Private "olvaso" preferences hold the reading options. The default preferences in settings
	  * hold "age".
	  */
	 private SharedPreferences mSharedPrefs;
	 private SharedPreferences.Editor mEditor;
	 ProgressBar progress1;

	/**
	 * Registered only between onResume and onPause. Every broadcast hides the spinner, but only a
	 * result equal to Updater.OK calls updateView(false), and that reloads the page only when the
	 * updateView flag is set.
	 */
	private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			int updaterStatus = intent.getExtras().getInt( "result" );
			progress1.setVisibility(View.GONE);
			if(updaterStatus==Updater.OK) {
				updateView(false);
			}
		}
	};
	
	@Override
	public void onStart() {
        super.onStart();

        // Get tracker.
        Tracker t = GoogleAnalytics.getInstance((this.getSherlockActivity())).getTracker("UA-0000000-0");

        // Set screen name.
        t.send(MapBuilder
            .createAppView()
            .set("&cd", "Cikkoldal")

            .build());
	}
	
	@Override
	public void onResume() {
		super.onResume();
		actionBar = this.getSherlockActivity().getSupportActionBar();
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#BABABA")));
        
        ImageView shareButton = (ImageView) actionbarview.findViewById(R.id.share_icon);
        // Read once here to get the bookmark state. The share click builds a fresh Article so it
        // uses the row's current link and title.
        final DatabaseHelper.Article article = db.new Article(articleId);
        shareButton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				DatabaseHelper.Article article = db.new Article(articleId);
				shareIt(article.SEOlink, "news.example: " + article.title);
			}
		});
        
        if(bookmarked) {
        	bookmarkButton.setImageResource(R.drawable.bookmarked);
        } else {
        	bookmarkButton.setImageResource(R.drawable.notbookmarked);
        }
        
        // Re-syncs fullScreen with the action bar so the next long press toggles in the right
        // direction.
        if(!actionBar.isShowing()) {
        	fullScreen = true;
        } else {
        	fullScreen = false;
        }
        
        
        // The favorite column of the current row decides the final icon, after the icon set just
        // above from the previous bookmarked value.
        if(article.favorite == 1) {
			bookmarked = true;
            ((ImageView) view.findViewById(R.id.bookmark)).setImageResource(R.drawable.bookmarked);
        } else {
			bookmarked = false;
            ((ImageView) view.findViewById(R.id.bookmark)).setImageResource(R.drawable.notbookmarked);
        }
        
        actionBar.setCustomView(actionbarview);
        actionBar.setDisplayShowCustomEnabled(true);
        // Paired with unregisterReceiver in onPause, so broadcasts reach this fragment only while
        // it is resumed.
        this.getSherlockActivity().registerReceiver(broadcastReceiver, new IntentFilter(Updater.BROADCAST_ACTION));
        ((MainActivity)getSherlockActivity()).subContent = this;
	}
	
	@Override
	public void onPause() {
		super.onPause();
		this.getSherlockActivity().unregisterReceiver(broadcastReceiver);
        ((MainActivity)getSherlockActivity()).subContent = null;
	}
    
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        settings = PreferenceManager.getDefaultSharedPreferences(getSherlockActivity());
        mSharedPrefs = getActivity().getSharedPreferences("olvaso", Context.MODE_PRIVATE);
        mEditor = mSharedPrefs.edit();
        nightMode = mSharedPrefs.getInt("night_mode", 0);
        fontSize = mSharedPrefs.getInt("text_size", 0);
        long id = this.getArguments().getLong("articleId");
		articleId = id;
		Intent i = new Intent(getSherlockActivity(), Updater.class);
		i.putExtra("function", "updateArticle");
		i.putExtra("articleid", id);
		i.putExtra("force_reload", 0);
		WakefulIntentService.sendWakefulWork(getSherlockActivity(), i);
        if (savedInstanceState != null) {
            mContent = (SherlockFragment) getFragmentManager().getFragment(savedInstanceState, "mContent");
        }
        actionBar = this.getSherlockActivity().getSupportActionBar();
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#BABABA")));
        // Both custom layouts are inflated without a parent because the action bar adopts them
        // through setCustomView.
        abli = (LayoutInflater) getSherlockActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		actionbarview = abli.inflate(R.layout.actionbar_article, null);
		actionbarviewbookmarked = abli.inflate(R.layout.actionbar_article_bookmarked, null);
		actionBar.setCustomView(actionbarview);
        actionBar.setDisplayShowCustomEnabled(true);
        
        
        // The heading title lives in the custom action-bar layout, not in the fragment layout.
        actionBarTitle = (TextView) actionbarview.findViewById(R.id.news_text);
	}
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_article, container, false);
        this.view = view;
		db = DatabaseHelper.getHelper(getSherlockActivity());
        body = (WebView) view.findViewById(R.id.article);
        body.setLongClickable(true);
        // long press toggles full-screen reading
        body.setOnLongClickListener(new View.OnLongClickListener() {
			
			public boolean onLongClick(View v) {
				if(!fullScreen) {
                	ArticleFragment.this.view.findViewById(R.id.InnerRelativeLayout).setVisibility(View.GONE);
                	actionBar.hide();
                	fullScreen = true;
				} else {
					ArticleFragment.this.view.findViewById(R.id.InnerRelativeLayout).setVisibility(View.VISIBLE);
					fullScreen = false;
					actionBar.show();
				}
				
				return true;
			}
		});
        progress1 = (ProgressBar) view.findViewById(R.id.progressBar1);
        adult = (LinearLayout) view.findViewById(R.id.adult);
        buttons = (LinearLayout) view.findViewById(R.id.buttons);
        
        ImageView fontButton = (ImageView) view.findViewById(R.id.fontSize);
        // This local ImageView shadows the nightMode int field, which is why the click handler
        // below writes ArticleFragment.this.nightMode.
        ImageView nightMode = (ImageView) view.findViewById(R.id.nightmode);
        bookmarkButton = (ImageView) view.findViewById(R.id.bookmark);
        
        
        if(this.nightMode == 1) {
        	nightMode.setImageResource(R.drawable.night_mode_on);
        } else {
        	nightMode.setImageResource(R.drawable.night_mode);
        }
        
        if(fontSize == 1) {
        	fontButton.setImageResource(R.drawable.minus);
        } else {
        	fontButton.setImageResource(R.drawable.plus);
        }
        
        // Flips fontSize between 0 and 1, commits the preference, and sets the updateView flag so
        // updateView(false) actually reloads the page with the other stylesheet.
        fontButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				if (fontSize == 0) {
					((ImageView)arg0).setImageResource(R.drawable.minus);
					fontSize = 1;
					mEditor.putInt("text_size", 1);
				} else {
					fontSize = 0;
					((ImageView)arg0).setImageResource(R.drawable.plus);
					mEditor.putInt("text_size", 0);
				}
				mEditor.commit();
				updateView = true;
				updateView(false);
				
			}
		});
                
        
        bookmarkButton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View arg0) {
				setBookmark();
			}
		});
                
        nightMode.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				if (ArticleFragment.this.nightMode == 0) {
					ArticleFragment.this.nightMode = 1;
					((ImageView)arg0).setImageResource(R.drawable.night_mode_on);
					mEditor.putInt("night_mode", 1);
				} else {
					ArticleFragment.this.nightMode = 0;
					((ImageView)arg0).setImageResource(R.drawable.night_mode);
					mEditor.putInt("night_mode", 0);
				}
				mEditor.commit();
				updateView = true;
				updateView(false);
			}
		});
        
        // The page is built now only when the row exists (_id is not -1) and already has a body.
        // Otherwise the updateView flag is set so the Updater's OK broadcast triggers the first
        // load. Here prev/next listeners are attached only for positive ids; updateView later
        // attaches both arrows in every case.
        final DatabaseHelper.Article article = db.new Article(articleId);
        if (article._id != -1 && article.body != null) {
        	ImageView prevArticle = (ImageView)view.findViewById(R.id.prevArticle);
            ImageView nextArticle = (ImageView)view.findViewById(R.id.nextArticle);

    		if (article.preArticle > 0) {
    			prevArticle.setOnClickListener(new View.OnClickListener() {

    				@Override
    				public void onClick(View arg0) {
    					Bundle bundle = new Bundle();
    					long article_id = article.preArticle;
    					SherlockFragment mContent = new ArticleFragment();
    					bundle.putLong("articleId", article_id);
    					mContent.setArguments(bundle);
    					android.support.v4.app.FragmentTransaction th = getSherlockActivity().getSupportFragmentManager().beginTransaction();
    					th.replace(R.id.content_frame, mContent);
    					th.addToBackStack(null);
    					th.commit();
    				}
    			});
    		}

        	if (article.postArticle > 0) {
        		nextArticle.setOnClickListener(new View.OnClickListener() {
        			
        			@Override
        			public void onClick(View arg0) {
        				Bundle bundle = new Bundle();
        				long article_id = article.postArticle;
        				SherlockFragment mContent = new ArticleFragment();
        				bundle.putLong("articleId", article_id);
        				mContent.setArguments(bundle);
        				android.support.v4.app.FragmentTransaction th = getSherlockActivity().getSupportFragmentManager().beginTransaction();
        				th.replace(R.id.content_frame, mContent);
        				th.addToBackStack(null);
        				th.commit();
        			}
        		});
        	}
		

	        // A missing "age" reads as 0, so an unknown age counts as under 18.
	        int age = settings.getInt("age", 0);
	        
		    
		    
		    
	        if(article.headingName.equals("primary")) {
	        	actionBarTitle.setText("Címlap");
	        } else {
	        	actionBarTitle.setText(article.headingName);
	        }

	        // Age gate: the toolbar and body are hidden behind the adult panel. The first button
	        // pops the back stack. The second stores age 18, so later adult articles skip the
	        // gate, and then reveals the content.
	        if(article.adultContent == 1 && age < 18) {
	        	adult.setVisibility(View.VISIBLE);
				buttons.setVisibility(View.GONE);
				body.setVisibility(View.GONE);
				ImageView iam17 = (ImageView) view.findViewById(R.id.im17);
				ImageView iam18 = (ImageView) view.findViewById(R.id.im18);
				iam17.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						getSherlockActivity().getSupportFragmentManager().popBackStack();
					}
				});
	    		
				iam18.setOnClickListener(new View.OnClickListener() {
		    		public void onClick(View v) {
				    	SharedPreferences.Editor editor = settings.edit();
			    		editor.putInt("age", 18);
			    		editor.commit();
				    	adult.setVisibility(View.GONE);
						buttons.setVisibility(View.VISIBLE);
						body.setVisibility(View.VISIBLE);
		    		}
		    	});
	        }
	        body.getSettings().setJavaScriptEnabled(true);
	        body.getSettings().setPluginState(WebSettings.PluginState.OFF);
		    
	        // forceUpdate is true, so this first render loads the page whatever the updateView
	        // flag holds.
	        updateView(true);        	
        } else {
        	updateView = true;
        }

        return view;
}
    
    /**
     * Re-reads the article row on every call so data stored by the Updater shows up. It re-applies
     * the title, the age gate and the arrow listeners, then builds the full HTML. The page is
     * loaded, and the row marked seen, only when the updateView flag or forceUpdate is true;
     * otherwise the built HTML is dropped.
     */
    public void updateView(boolean forceUpdate) {
    	final View view = this.view;
    	db = DatabaseHelper.getHelper(getSherlockActivity());
    	final DatabaseHelper.Article article = db.new Article(articleId);
    	
    	
    	final WebView body = (WebView) view.findViewById(R.id.article);
		if(article.headingName.equals("primary")) {
        	actionBarTitle.setText("Címlap");
        } else {
        	actionBarTitle.setText(article.headingName);
        }
		
		
    	// Re-checked on each render because the stored age may have changed since onCreateView.
    	if(article.adultContent == 1 && settings.getInt("age", 0) < 18) {
            adult.setVisibility(View.VISIBLE);
			buttons.setVisibility(View.GONE);
			body.setVisibility(View.GONE);
			ImageView iam17 = (ImageView) view.findViewById(R.id.im17);
			ImageView iam18 = (ImageView) view.findViewById(R.id.im18);
			iam17.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					getSherlockActivity().getSupportFragmentManager().popBackStack();
				}
			});
    		
			iam18.setOnClickListener(new View.OnClickListener() {
	    		public void onClick(View v) {
			    	SharedPreferences.Editor editor = settings.edit();
		    		editor.putInt("age", 18);
		    		editor.commit();
			    	adult.setVisibility(View.GONE);
					buttons.setVisibility(View.VISIBLE);
					body.setVisibility(View.VISIBLE);
	    		}
	    	});
        }



    	ImageView prevArticle = (ImageView)view.findViewById(R.id.prevArticle);
        ImageView nextArticle = (ImageView)view.findViewById(R.id.nextArticle);
        
    	// With no neighbour id, the arrow shows a toast instead of navigating.
    	if (article.preArticle > 0) {
    		prevArticle.setOnClickListener(new View.OnClickListener() {

    			@Override
    			public void onClick(View arg0) {
    				Bundle bundle = new Bundle();
					long article_id = article.preArticle;
					SherlockFragment mContent = new ArticleFragment();
					bundle.putLong("articleId", article_id);
					mContent.setArguments(bundle);
					android.support.v4.app.FragmentTransaction th = getSherlockActivity().getSupportFragmentManager().beginTransaction();
					th.replace(R.id.content_frame, mContent);
					th.addToBackStack(null);
					th.commit();
    			}
    		});
    	} else {
    		prevArticle.setOnClickListener(new View.OnClickListener() {
    			public void onClick(View arg0) {
    				Toast.makeText(getSherlockActivity(),"Nincs több cikk.",Toast.LENGTH_SHORT).show();
    				
    			}
    		});
    	}

    	if (article.postArticle > 0) {
    		nextArticle.setOnClickListener(new View.OnClickListener() {

    			@Override
    			public void onClick(View arg0) {
    				Bundle bundle = new Bundle(); 
					long article_id = article.postArticle;
					SherlockFragment mContent = new ArticleFragment();
					bundle.putLong("articleId", article_id);
					mContent.setArguments(bundle);
					android.support.v4.app.FragmentTransaction th = getSherlockActivity().getSupportFragmentManager().beginTransaction();
					th.replace(R.id.content_frame, mContent);
					th.addToBackStack(null);
					th.commit();
    			}
    		});
    	} else {
    		nextArticle.setOnClickListener(new View.OnClickListener() {
    			
    			@Override
    			public void onClick(View arg0) {
    				Toast.makeText(getSherlockActivity(),"Nincs újabb cikk.",Toast.LENGTH_SHORT).show();
    				
    			}
    		});
    	}
    	

    	// The template is read fresh on each render. String.replace substitutes every occurrence,
    	// so a placeholder used more than once is filled everywhere. If the asset cannot be read,
    	// readAssetToString returns an empty string and every replacement does nothing.
    	String html = readAssetToString(myAddr);
    	String fontCss;
    	if (fontSize == 0)
    		fontCss = readAssetToString("ArticleSmallFontCSS.css");
    	else
    		fontCss = readAssetToString("ArticleLargeFontCSS.css");
    	String dayCss;
    	if (nightMode == 0) {
    		dayCss = readAssetToString("ArticleDayCSS.css");
    	} else {
    		dayCss = readAssetToString("ArticleNightCSS.css");
    	}
			html = html.replace("[FONTSIZE]", fontCss);		
  		html = html.replace("[DAYTIME]", dayCss);
  		if(article.title!=null) {
  			html = html.replace("[TITLE]", article.title);
  		} else {
  			html = html.replace("[TITLE]", "");
  		}
  		String labelhtml;
  		// Each tag becomes a link whose href encodes id and name, for example id 12 named Sport
  		// gives [TAG_12_TAGNAME_Sport]; shouldOverrideUrlLoading parses this back. Links follow
  		// the map's iteration order, and the final substring drops the trailing ", " after the
  		// last link.
  		if(article.tags.size()==0) {
  			html = html.replace("[LABELS]", "");
  		} else {
	  		String tags ="";
	  		Iterator<Map.Entry<Integer, String>> it = article.tags.entrySet().iterator();
	  	    while (it.hasNext()) {
	  	        Map.Entry<Integer, String> pairs = it.next();
	  	        tags = tags + "<a href=\"[TAG_" + pairs.getKey() + "_TAGNAME_" + pairs.getValue() + "]\">" + pairs.getValue() + "</a>, ";
	  	    }
	  		if(tags.length()==0) {
	  			html = html.replace("[LABELS]", "");
	  		} else {
		  		labelhtml = "<div class=\"article_labels\"><b>Címkék: </b> <span>"	+ tags.substring(0,tags.length()-2) + "</span></div>";
		  		html = html.replace("[LABELS]", labelhtml);
	  		}
  		}
  		if(article.lead!=null) {
  			html = html.replace("[LEAD]", article.lead);
  		} else {
  			html = html.replace("[LEAD]", "");
  		}
  		
  		// The desktop comment URL is the site root with SEOlink appended.
  		if(article.SEOlink!=null) {
  			html = html.replace("[COMMENT_DESKTOP_URL]", "http://news.example" + article.SEOlink);
  		} else {
  			html = html.replace("[COMMENT_DESKTOP_URL]", "");
  		}
  		
  		if(article.activeFromTS!=null) {
  			html = html.replace("[ACTIVE_FROM]", article.activeFromTS);
  		} else {
  			html = html.replace("[ACTIVE_FROM]", "");
  		}
  		
  		if(nightMode==1) {
  			html = html.replace("[FB_COLOR_SCHEME]", "dark");
  		} else {
  			html = html.replace("[FB_COLOR_SCHEME]", "light");
  		}
  		
  		if(article.body!=null) {
  			// strip embedded <object> elements from the body
  			String body1 = article.body.replaceAll("<object\\b[^>]*>[^<]*(?:(?!</?object\\b)<[^<]*)*</object\\s*>","");
  			html = html.replace("[BODY]", body1);
  		} else {
  			html = html.replace("[BODY]", "");
  		}
  		
  		if(article.activeFrom!=null) {
  			// Dashes become dots, which keeps the length, so the original length is still valid
  			// for substring. The last three characters are dropped; for a 19-character value the
  			// first 16 remain.
  			html = html.replace("[DATE]", article.activeFrom.replace("-", ".").substring(0,article.activeFrom.length()-3));
  		} else {
  			html = html.replace("[DATE]", "");
  		}
  		
  		if(article.author!=null) {
  			html = html.replace("[ARTICLE_AUTHOR]", article.author);
  		} else {
  			html = html.replace("[ARTICLE_AUTHOR]", "");
  		}
  		
  		// HEADING_ID gets the raw heading name. HEADING_NAME is blank for "primary" and for null.
  		html = html.replace("[HEADING_ID]", article.headingName);
  		if(article.headingName!=null) {
  			if(article.headingName.equals("primary")) {
  				html = html.replace("[HEADING_NAME]", "");
  			} else {
  				html = html.replace("[HEADING_NAME]", article.headingName);
  			}
  		} else {
  			html = html.replace("[HEADING_NAME]", "");
  		}
  		if(article.headingHTML!=null) {
  			html = html.replace("[CITY_NEWS]", article.headingHTML);
  		} else {
  			html = html.replace("[CITY_NEWS]", "");
  		}
  		
  		if(article.newHeadingArticleHTML!=null) {
  			html = html.replace("[HOT_ARTICLE]", article.newHeadingArticleHTML);
  		} else {
  			html = html.replace("[HOT_ARTICLE]", "");
  		}
  		
  		if(article.newHomeArticleHTML!=null) {
  			html = html.replace("[OPEN_ARTICLE]", article.newHomeArticleHTML);
  		} else {
  			html = html.replace("[OPEN_ARTICLE]", "");
  		}
  		
  		// Each related article becomes a link to [ARTICLE_<id>], which the URL handler below turns
  		// into a new ArticleFragment.
  		if(article.relatedArticles.size() > 0) {        		
	  		String relatedArticles ="";
	  		Iterator<Map.Entry<Long, String>> it = article.relatedArticles.entrySet().iterator();
	  	    while (it.hasNext()) {
	  	        Map.Entry<Long, String> pairs = it.next();
	  	        relatedArticles = relatedArticles + "<a href=\"[ARTICLE_" + pairs.getKey() + "]\">" + pairs.getValue() + "</a><br/>";
	  	    }

	  		String rhtml = "<div id=\"kapcsolodo_cikk\"><h4>Kapcsolódó cikkek:</h4><ul>" + relatedArticles + "</ul></div>";
	  		html = html.replace("[RELATED_ARTICLES]", rhtml);
  		} else {
  			html = html.replace("[RELATED_ARTICLES]", "");
  		}
  		
  		// Cursor columns used: 4 is printed as a number with a dot, 3 is bold, then 2, and 1 is
  		// the paragraph. Every text is HTML-escaped, and the cursor is closed once all rows are
  		// read.
  		Cursor c = db.getComments(articleId);
	  	String commenthtml = "";
	  	while(c.moveToNext()) {
	  		commenthtml = commenthtml + "<div class=\"megjegyzes\"><div class=\"megjegyzes_header\">" +
	  				"<b>" + c.getInt(4) + ".</b> " +
	  						"<b>" + htmlText(c.getString(3)) + "</b> " + 
	  						htmlText(c.getString(2)) + "<div class=\"clear\"></div></div>" +
	  								"<p>" + htmlText(c.getString(1)) + "</p></div>";
	  	}
	  	html = html.replace("[ARTICLE_COMMENTS]", commenthtml);
	  	c.close();
        body.getSettings().setJavaScriptEnabled(true);
        // updateView turns plugins on, after onCreateView had set them off.
        body.getSettings().setPluginState(WebSettings.PluginState.ON);
        
        body.setWebChromeClient(new WebChromeClient());
        body.setWebViewClient(new WebViewClient() {
           public void onPageFinished(WebView view, String url) {
        	// The page has finished loading, so the spinner started with the Updater request is
        	// hidden.
        	progress1.setVisibility(View.GONE);
           }

			// Decodes the URL first so the bracket and brace markers match in plain form. Checks
			// run in a fixed order: GALLERY_[ first, then [TAG_, [ARTICLE_, {ARTICLE_, {HEADING_,
			// then "facebook", and anything else goes to another app. It returns true in every
			// case, so the WebView never navigates on its own; facebook pages are loaded
			// explicitly with loadUrl.
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Bundle bundle = new Bundle();
				try {
					url = java.net.URLDecoder.decode(url, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				Log.d("test--","mit nyitsz meg apám: " + url);
				if(url.indexOf("GALLERY_[")!=-1) {
					Log.d("test--","mit nyitsz meg apám: " + url);
					// The id is the text after the 9-character "GALLERY_[" marker, minus the URL's
					// last two characters. Long.parseLong throws if anything non-numeric remains.
					String galleryId = url.substring(url.indexOf("GALLERY_[")+9,url.length()-2);
					SherlockFragment mContent = new PictureListPagerFragment();
					bundle.putLong("galleryId", Long.parseLong(galleryId));
					mContent.setArguments(bundle);
					android.support.v4.app.FragmentTransaction th = getSherlockActivity().getSupportFragmentManager().beginTransaction();
					th.replace(R.id.content_frame, mContent);
					th.addToBackStack(null);
					th.commit();
				} else if(url.indexOf("[TAG_")!=-1) {
					// For ...[TAG_12_TAGNAME_Sport] the id is the text between "[TAG_" (5
					// characters) and "_TAGNAME_", here 12. The name runs from after "_TAGNAME_"
					// (9 characters) to before the last character, here Sport.
					long tag = Long.parseLong(url.substring(url.indexOf("[TAG_")+5,url.indexOf("_TAGNAME_")));
					String name = url.substring(url.indexOf("_TAGNAME_")+9,url.length()-1);
					SherlockFragment mContent = new MainFragment();
					bundle.putString("heading", "tags");
					bundle.putLong("tag", tag);
					bundle.putString("tagName", name);
					mContent.setArguments(bundle);
					android.support.v4.app.FragmentTransaction th = getSherlockActivity().getSupportFragmentManager().beginTransaction();
					th.replace(R.id.content_frame, mContent);
					th.addToBackStack(null);
					th.commit();
				} else if(url.indexOf("[ARTICLE_")!=-1) {
					// "[ARTICLE_" is 9 characters and the last character is dropped, so
					// [ARTICLE_77] yields 77.
					long article_id = Long.parseLong(url.substring(url.indexOf("[ARTICLE_")+9,url.length()-1));
					SherlockFragment mContent = new ArticleFragment();
					bundle.putLong("articleId", article_id);
					mContent.setArguments(bundle);
					android.support.v4.app.FragmentTransaction th = getSherlockActivity().getSupportFragmentManager().beginTransaction();
					th.replace(R.id.content_frame, mContent);
					th.addToBackStack(null);
					th.commit();
				} else if(url.indexOf("{ARTICLE_")!=-1) {
					// "{ARTICLE_[" is 10 characters and the last two are dropped, so
					// {ARTICLE_[77]} yields 77.
					long article_id = Long.parseLong(url.substring(url.indexOf("{ARTICLE_[")+10,url.length()-2));
					SherlockFragment mContent = new ArticleFragment();
					bundle.putLong("articleId", article_id);
					mContent.setArguments(bundle);
					android.support.v4.app.FragmentTransaction th = getSherlockActivity().getSupportFragmentManager().beginTransaction();
					th.replace(R.id.content_frame, mContent);
					th.addToBackStack(null);
					th.commit();
				} else if(url.indexOf("{HEADING_")!=-1) {
					// The heading is cut like the article brace form and then decoded a second
					// time before it is passed on as the "heading" argument.
					String heading_name = url.substring(url.indexOf("{HEADING_[")+10,url.length()-2);
					try {
						heading_name = java.net.URLDecoder.decode(heading_name, "UTF-8");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					SherlockFragment mContent = new MainFragment();
					bundle.putString("heading", heading_name);
					mContent.setArguments(bundle);
					getSherlockActivity().getSupportFragmentManager().beginTransaction()
		            .addToBackStack(null)
		            .replace(R.id.content_frame, mContent)
		            .commit();
				} else if(url.contains("facebook")) {
					view.loadUrl(url);
				} else {
					// Any other URL goes to an outside app through ACTION_VIEW. startActivity
					// throws ActivityNotFoundException if no app handles it.
					Intent i = new Intent(Intent.ACTION_VIEW);
		        	i.setData(Uri.parse(url));
		        	startActivity(i);
				}
				return true;
			}
        });
                
        body.setOnKeyListener(new View.OnKeyListener() {
            // On back, if the WebView's URL is not about:blank, the article is rendered again with
            // forceUpdate and the key is consumed. Otherwise it returns false so the key is
            // handled elsewhere.
            public boolean onKey(View v, int keyCode, KeyEvent event) {
               if(event.getAction() == KeyEvent.ACTION_DOWN){
                   switch(keyCode) {
                   case KeyEvent.KEYCODE_BACK:
                	   if(!body.getUrl().contains("about:blank")) {
                		   updateView(true);
                		   return true;
                	   }
                   }
               }
               return false;
            }
          });
        
        // setSeen runs only when the page is actually loaded.
        if(updateView || forceUpdate) {
        	body.loadDataWithBaseURL("http://m.news.example", html, "text/html", null, null);
    		db.setSeen(articleId);
        }
    }

    
    /**
     * String.valueOf turns null into the text "null", which is then HTML-escaped like any other
     * string.
     */
    private static String htmlText(String s) {
    	return TextUtils.htmlEncode(String.valueOf(s));
    }
    
    /**
     * Appends '\n' after each line, so non-empty output ends with a newline. On IOException it
     * logs and returns whatever was read, possibly an empty string.
     */
    private String readAssetToString(String file) {
    	StringBuilder ReturnString = new StringBuilder();
		try {
		InputStream fIn = getSherlockActivity().getAssets()
			       .open(file, AssetManager.ACCESS_RANDOM);
		InputStreamReader isr = new InputStreamReader(fIn);
		BufferedReader input = new BufferedReader(isr);
		String line = "";
		while ((line = input.readLine()) != null) {
			ReturnString.append(line).append('\n');
		}
		input.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return ReturnString.toString();
    }
    
    void setBookmark() {
    	// The toggle runs in an AsyncTask, off the UI thread, and the icon and toast are updated
    	// when it finishes.
    	new toggleBookmark(getSherlockActivity()).execute(articleId); 
    }
    
    /**
     * doInBackground flips the favorite flag in the database and returns the new value.
     * onPostExecute runs on the UI thread and treats 1 as saved and any other value as removed.
     */
    class toggleBookmark extends AsyncTask<Long, Void, Integer>{

		Context ctx;
		
    	public toggleBookmark(Context ctx) {
			super();
			this.ctx = ctx;
		}

    	protected Integer doInBackground(Long... params) {
    		ArticleFragment.this.db = DatabaseHelper.getHelper(ctx);
    		return db.toggleFavorite(params[0]);
    	  }

    	protected void onPostExecute(Integer newstatus) {
    		if(newstatus==1) {
                bookmarkButton.setImageResource(R.drawable.bookmarked);
                Toast.makeText(getSherlockActivity(), "Cikk elmentve", Toast.LENGTH_SHORT).show();
    		} else {
                bookmarkButton.setImageResource(R.drawable.notbookmarked);
                Toast.makeText(getSherlockActivity(), "Cikk törölve az elmentettek közül", Toast.LENGTH_SHORT).show();
    		}
        }
    }
    
    private void shareIt(String URL,String title) {
		// The shared text is the site root followed by the SEOlink path. Intent.createChooser lets
		// the user pick a target app every time.
		Intent sharingIntent = new Intent(Intent.ACTION_SEND);
	    sharingIntent.setType("text/plain");
	    sharingIntent.putExtra(Intent.EXTRA_SUBJECT, title);
	    sharingIntent.putExtra(Intent.EXTRA_TEXT, "http://news.example" + URL);
	    this.startActivity(Intent.createChooser(sharingIntent, "Megosztás"));
	}

}
