/*
 * Runs the settings screen of a wallpaper app: a preference list whose entries open a two-column
 * thumbnail grid of bundled wallpapers, rate and share links, and an ad. At startup a background
 * thread lists the "wallpapers" asset folder, decodes each thumbnail and adds it to the layout on
 * the UI thread. Tapping a thumbnail opens a full-screen viewer whose arrows step currentIndex and
 * scroll the viewer. From the viewer the image can be saved to the gallery, or its index can be
 * stored under "imageindex" before the live wallpaper chooser opens. The back key closes the
 * viewer first, then the grid, and only then leaves the activity.
 */
package com.zenretro.wallpapers.common;

import android.annotation.SuppressLint;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.Toast;

import com.zenretro.wallpapers.MySecondWallpaperService;
import com.zenretro.wallpapers.R;
import com.crashlytics.android.Crashlytics;
import com.flurry.android.FlurryAgent;
import com.ironsource.mobilcore.AdUnitEventListener;
import com.ironsource.mobilcore.MobileCore;
import com.startapp.android.publish.StartAppAd;
import com.startapp.android.publish.StartAppSDK;
import com.startapp.android.publish.model.AdPreferences;
import com.startapp.android.publish.splash.SplashConfig;
import com.startapp.android.publish.splash.SplashHideListener;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

@SuppressWarnings("deprecation")
public class SettingsActivity extends PreferenceActivity {
    /**
     * Static, and set in onCreate from the default display. Every thumbnail size, viewer size and
     * arrow scroll distance is derived from these two values.
     */
    public static int screenWidth, screenHeight;
    /**
     * Null until the background thread assigns the asset listing. Its positions match the
     * thumbnail tags and currentIndex.
     */
    String[] fileNames;
    /**
     * These two flags let onBackPressed close the innermost open layer: the viewer before the
     * grid.
     */
    private boolean thumbsShown;
	private boolean imageViewerShown;
	/**
	 * 4dp converted to pixels in onCreate. It is used as the spacing between thumbnails and as the
	 * viewer margin, and it is subtracted from the arrow scroll step.
	 */
	int thumbMargin;
	Preference setAsWallpaperPref;
	/**
	 * Position in fileNames of the image shown in the viewer. It is also the value saved as
	 * "imageindex" when Choose is pressed.
	 */
	public int currentIndex;
	private StartAppAd startAppAd = new StartAppAd(this);
	private String assetFolder = null, currentPath = null;
    /**
     * One shared instance is passed to every cropBitmap call.
     */
    private final Matrix matrix = new Matrix();
    private SharedPreferences prefs = null;
    float limit = 7000.0f;

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Fabric.with(this, new Crashlytics());
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		// ** START APP SPLASH**
		StartAppAd.showSplash(this, savedInstanceState,
				new SplashConfig()
						.setTheme(SplashConfig.Theme.OCEAN)
						.setLogo(R.mipmap.ic_launcher)
						.setOrientation(SplashConfig.Orientation.PORTRAIT)
						.setMinSplashTime(SplashConfig.MinSplashTime.SHORT),
				new AdPreferences(), new SplashHideListener() {

					@Override
					public void splashHidden() {
						// When the splash closes, an interstitial is requested.
						MobileCore.showInterstitial(SettingsActivity.this, null);
					}
				});
		
		// Points the preference screen at the "preferences" file, so the entries inflated next
		// read and write there. prefs is later opened on the same file.
		getPreferenceManager().setSharedPreferencesName("preferences");
		addPreferencesFromResource(R.xml.preferences);

		setContentView(R.layout.settings_layout);

		// For example, a density of 2.0 gives 8 pixels.
		thumbMargin = (int) TypedValue
				.applyDimension(
						TypedValue.COMPLEX_UNIT_DIP,
						4,
						getResources().getDisplayMetrics()
								);

		MobileCore.setAdUnitEventListener(new AdUnitEventListener() { //** MOBILECORE **
			@Override
			public void onAdUnitEvent(
					MobileCore.AD_UNITS adUnit,
					AdUnitEventListener.EVENT_TYPE eventType,
					MobileCore.AD_UNIT_TRIGGER... params) {

				// Once the interstitial unit has initialised, an ad is loaded for the app-start
				// trigger.
				if (adUnit == MobileCore.AD_UNITS.INTERSTITIAL
						&& eventType == AdUnitEventListener.EVENT_TYPE.AD_UNIT_INIT_SUCCEEDED) {
					MobileCore.loadAdUnit(MobileCore.AD_UNITS.INTERSTITIAL,
							MobileCore.AD_UNIT_TRIGGER.APP_START);
				} else if (adUnit == MobileCore.AD_UNITS.INTERSTITIAL
						&& eventType == AdUnitEventListener.EVENT_TYPE.AD_UNIT_READY) {

					for (MobileCore.AD_UNIT_TRIGGER trigger : params) {
						if (trigger
								.equals(MobileCore.AD_UNIT_TRIGGER.APP_START)) {
						}
					}
				}
			}
		});

		MobileCore.init(this, "YOUR_MOBILECORE_DEV_HASH", MobileCore.LOG_TYPE.DEBUG,
				MobileCore.AD_UNITS.INTERSTITIAL);

		StartAppSDK.init(SettingsActivity.this, "YOUR_STARTAPP_APP_ID", true);
		FlurryAgent.init(SettingsActivity.this, "YOUR_FLURRY_API_KEY");
		// Both overlays and all three navigation buttons start hidden, so only the preference list
		// shows.
		thumbsShown = false;
		imageViewerShown = false;
		findViewById(R.id.images_scroll_container).setVisibility(View.GONE);
		findViewById(R.id.thumbs_scroll).setVisibility(View.GONE);
		findViewById(R.id.backBtn).setVisibility(View.GONE);
		findViewById(R.id.leftbackBtn).setVisibility(View.GONE);
		findViewById(R.id.rightbackBtn).setVisibility(View.GONE);
		
		findViewById(R.id.download).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Decodes the asset at full size rather than reusing the cropped viewer bitmap.
				// The saved copy therefore has the asset's dimensions.
				String currentPath = assetFolder + "/" + fileNames[currentIndex];
				Bitmap myBitmap = loadAssetBitmap(currentPath);
				saveToGallery(myBitmap, fileNames[currentIndex]);
			}
		});
		
		// Choose
		findViewById(R.id.choose).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            	// Closes the viewer and the grid at once, without animations, before handing off
            	// to the chooser.
            	imageViewerShown = false;
				findViewById(R.id.images_scroll_container).setVisibility(
						View.GONE);
				findViewById(R.id.leftbackBtn)
						.setVisibility(View.GONE);
				findViewById(R.id.rightbackBtn)
						.setVisibility(View.GONE);
				((LinearLayout) findViewById(R.id.images_container))
						.removeAllViews();
				thumbsShown = false;
				findViewById(R.id.backBtn)
						.setVisibility(View.GONE);
				findViewById(R.id.thumbs_scroll)
						.setVisibility(View.GONE);
				// Written to the default shared preferences, not to the "preferences" file used by
				// this screen. commit writes synchronously, so the value is stored before the
				// chooser starts.
				PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putInt("imageindex", currentIndex).commit(); 
				Intent intent = new Intent();
				// From API 16 the intent can name this app's own service directly. Older versions
				// open only the general live wallpaper list.
				if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) { // check for android os version(jelly bean)
	                intent.setAction(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER);
	                String packageName = MySecondWallpaperService.class.getPackage().getName();
	                String className = MySecondWallpaperService.class.getCanonicalName();
	                intent.putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT, new ComponentName(packageName, className));
	            } else {
	                intent.setAction(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER);
	            }
	
	            startActivityForResult(intent, 0);
	            }
		});
		
		// Left Arrow
		findViewById(R.id.leftbackBtn).setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				// The guards keep currentIndex within 0..fileNames.length-1. For example, with 5
				// files at index 1, a tap moves to 0, hides the left arrow and shows the right
				// one.
				if (currentIndex > 0) currentIndex--;
				if (currentIndex == 0) findViewById(R.id.leftbackBtn).setVisibility(View.GONE);
				if (currentIndex < fileNames.length-1) findViewById(R.id.rightbackBtn).setVisibility(View.VISIBLE);
				showImage(currentIndex);
				final ObservableScrollView sv = findViewById(R.id.images_scroll);
				// Posted to the UI queue so the scroll runs after this handler returns and
				// showImage has replaced the view. The step is one screen width less the margin,
				// and a negative value moves left.
				sv.post(new Runnable() { // to move image view
		   	        @Override
		   	        public void run() {
		   	        	sv.smoothScrollBy(-(screenWidth - thumbMargin), 0);
		   	        }
		   	    });

			}
		});
		
		// Right Arrow
		findViewById(R.id.rightbackBtn).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Mirror of the left arrow. For example, with 5 files at index 3, a tap moves to
				// 4, hides the right arrow and keeps the left one visible.
				if (currentIndex < fileNames.length-1) currentIndex++;
				if (currentIndex == fileNames.length-1) findViewById(R.id.rightbackBtn).setVisibility(View.GONE);
				if (currentIndex > 0) findViewById(R.id.leftbackBtn).setVisibility(View.VISIBLE);
				showImage(currentIndex);
				final ObservableScrollView sv = findViewById(R.id.images_scroll);
				sv.post(new Runnable() { // to move image view
		   	        @Override
		   	        public void run() {
		   	        	sv.smoothScrollBy((screenWidth - thumbMargin), 0);
		   	        }
		   	    });
			}
		});
		
		// Back Button
		findViewById(R.id.backBtn).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Same closing sequence as the grid branch of onBackPressed: the back button hides
				// as the slide starts, and the grid is removed only when the slide ends.
				thumbsShown = false;
				Animation slideDown = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.moreapps_bottomup);
				findViewById(R.id.thumbs_scroll).startAnimation(slideDown);
				slideDown.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
						findViewById(R.id.backBtn).setVisibility(View.GONE);
					}
					@Override
					public void onAnimationRepeat(Animation animation) {
					}
					@Override
					public void onAnimationEnd(Animation animation) {			
						findViewById(R.id.thumbs_scroll).setVisibility(View.GONE);
					}
				});
			}
		});
		
		// some initial work
        prefs = getSharedPreferences("preferences", Context.MODE_PRIVATE);

		// Find the dimensions of the screen
        Display display = getWindowManager().getDefaultDisplay();
        // Display.getSize exists from API 13. Older devices fall back to the deprecated width and
        // height getters.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB_MR2) {
	        Point size = new Point();
	        display.getSize(size);
	        screenWidth = size.x;
	        screenHeight = size.y;
        }
        else {
        	screenWidth = display.getWidth();
        	screenHeight = display.getHeight();
        }
	
		assetFolder = "wallpapers";
		// Listing and decoding run off the UI thread. Each finished ImageView is passed back
		// through runOnUiThread, so thumbnails appear one at a time as they decode.
		new Thread(new Runnable() {
			public void run() {
				try {
					fileNames = getAssets().list(assetFolder);

					if (fileNames != null && fileNames.length >= 1) {
						Log.d("Wallpaper Slideshow", " .. found "
								+ fileNames.length);
						Log.d("Wallpaper Slideshow", " .. "
								+ fileNames[0]);
					} else {
						Log.d("Wallpaper Slideshow", " .. none found");
					}

					// If the listing is null, this length access throws, and the outer catch ends
					// the thread.
					for (int i = 0; i < fileNames.length; i++) {
						final int index = i;
						final ImageView thumb = new ImageView(
								getApplicationContext());
						// Also stored in the currentPath field, which ends holding the path of the
						// last file processed.
						currentPath = assetFolder + "/" + fileNames[i];

						try {
							// Decodes a square of half the screen width minus 12; loadScaledBitmap
							// shows the derivation.
							Bitmap thumbBitmap = loadScaledBitmap(currentPath);

							LayoutParams lp = new LayoutParams(
									LayoutParams.MATCH_PARENT,
									LayoutParams.WRAP_CONTENT);
							lp.bottomMargin = thumbMargin;
							thumb.setLayoutParams(lp);

							thumb.setTag(index);
							thumb.setImageBitmap(thumbBitmap);

							thumb.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									// The index is saved as soon as a thumbnail is tapped, even if
									// Choose is never pressed.
									PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putInt("imageindex", index).commit(); // saving index
									currentIndex = index;
									imageViewerShown = true;
									findViewById(R.id.images_scroll_container)
											.setVisibility(View.VISIBLE);
									// An arrow shows only where a neighbour exists. Index 0 shows
									// only the right arrow, and the last index shows only the
									// left.
									if (index > 0) findViewById(R.id.leftbackBtn).setVisibility(View.VISIBLE);
									if (index < fileNames.length-1) findViewById(R.id.rightbackBtn).setVisibility(View.VISIBLE);
									showImage(currentIndex);

									// The viewer is made visible and filled first, and then it
									// scales up.
									Animation slideUp = AnimationUtils
											.loadAnimation(
													getApplicationContext(),
													R.anim.scaleup);

									findViewById(R.id.images_scroll_container)
											.startAnimation(slideUp);
								}
							});							
							
							runOnUiThread(new Runnable() {
								public void run() {
									// Even indices go to the first column and odd ones to the
									// second, so files 0, 2 and 4 fill the left column and 1, 3
									// and 5 the right.
									if (index % 2 == 0) ((LinearLayout) findViewById(R.id.thumbs_wrapper))
											.addView(thumb);
									else ((LinearLayout) findViewById(R.id.thumbs_wrapper2))
											.addView(thumb);										
								}
							});

						} catch (Exception e) {
							// A failed thumbnail ends the loop, so no later file gets a thumbnail.
							Log.e("Wallpaper Slideshow", e.toString());
							break;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();

		setAsWallpaperPref = findPreference("setaswallpaper");

		setAsWallpaperPref
				.setOnPreferenceClickListener(new OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						// The grid is made visible before it slides in. The back button appears
						// only when the slide ends.
						findViewById(R.id.thumbs_scroll).setVisibility(
								View.VISIBLE);
						Animation slideUp = AnimationUtils.loadAnimation(
								getApplicationContext(),
								R.anim.moreapps_bottomdown);
						findViewById(R.id.thumbs_scroll).startAnimation(
								slideUp);
						slideUp.setAnimationListener(new Animation.AnimationListener() {
							@Override
							public void onAnimationStart(Animation animation) {
							}
							@Override
							public void onAnimationRepeat(Animation animation) {
							}
							@Override
							public void onAnimationEnd(Animation animation) {
								findViewById(R.id.backBtn).setVisibility(
										View.VISIBLE);
							}
						});
						thumbsShown = true;
						// Returning false leaves the default click handling in place.
						return false;
					}
				});

		Preference ratePref = findPreference("rate");
		ratePref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				String url = getApplicationContext().getPackageName();

				try {
					// The market: scheme is tried first. If no app handles it, startActivity
					// throws ActivityNotFoundException and the web store URL from resources is
					// used instead.
					i.setData(Uri.parse("market://details?id=" + url));
					startActivity(i);
				} catch (android.content.ActivityNotFoundException anfe) {
					i.setData(Uri.parse(getString(R.string.playstore_url)
							+ "?id=" + url));
					startActivity(i);
				}

				return false;
			}
		});

		Preference sharePref = findPreference("share");
		sharePref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				String url = getString(R.string.playstore_url) + "?id="
						+ getApplicationContext().getPackageName();
				String title = "app title whatever";

				// The store URL and the title are both URL-encoded because they travel as the u
				// and t query parameters of the share link.
				i.setData(Uri.parse(getString(R.string.share_facebook_url)
						+ "?u=" + Uri.encode(url) + "&t=" + Uri.encode(title)));
				startActivity(i);

				return false;
			}
		});
		
		Preference morePref = findPreference("morewallpapers");

		morePref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// Shows the ad that is already loaded, then loads the next one for a later tap.
				startAppAd.showAd();
				startAppAd.loadAd();
				return false;
			}
		});
		
	}// end on create

	@Override
	public void onResume() {
		super.onResume();
		startAppAd.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onBackPressed() {
		// Each back press closes one layer: the viewer, then the thumbnail grid. Only when neither
		// is open does the ad hook run and the activity finish.
		if (imageViewerShown) {
			imageViewerShown = false;
			Animation slideDown = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.scaledown);
			slideDown.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}
				@Override
				public void onAnimationRepeat(Animation animation) {
				}
				@Override
				public void onAnimationEnd(Animation animation) {
					// Teardown waits for onAnimationEnd so the image stays on screen while it
					// scales down. The flag was already cleared above, so a second press in the
					// meantime goes on to the grid branch.
					findViewById(R.id.images_scroll_container).setVisibility(View.GONE);
					findViewById(R.id.leftbackBtn).setVisibility(View.GONE);
					findViewById(R.id.rightbackBtn).setVisibility(View.GONE);
					((LinearLayout) findViewById(R.id.images_container)).removeAllViews();
				}
			});
			findViewById(R.id.images_scroll_container).startAnimation(slideDown);
			} else if (thumbsShown) {
			thumbsShown = false;
			Animation slideDown = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.moreapps_bottomup);
			findViewById(R.id.thumbs_scroll).startAnimation(slideDown);
			slideDown.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
					findViewById(R.id.backBtn).setVisibility(View.GONE);
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					findViewById(R.id.thumbs_scroll).setVisibility(View.GONE);
				}
			});
		} else  {
			// The ad SDK handles the press before the default back behaviour finishes the
			// activity.
			startAppAd.onBackPressed();
			super.onBackPressed();
		}
	}
	
    @Override
    protected void onStart() {
        super.onStart();
    }
	
    @Override
    protected void onStop() {
        super.onStop();
        // Ends the analytics session every time the activity stops.
        FlurryAgent.onEndSession(this);
    }

    private Bitmap loadScaledBitmap(String currentPath) throws IOException {
    	// The thumbnail target is a square. For example, a screen 1080 wide gives 1080/2 - 12 =
    	// 528, so 528x528.
    	final int scaledWidth = screenWidth / 2 - 12;
		final int scaledHeight = screenWidth / 2 - 12;
		
        // The second argument evaluates left to right as ((screenWidth/2)*screenWidth)/2. For 1080
        // that is 540*1080/2 = 291600, which equals 540 squared.
        Bitmap decodedSampleBitmap = BitmapUtil.decodeSampledBitmap(screenWidth / 2, screenWidth / 2 * screenWidth / 2, getAssets().open(currentPath), null);
        if (decodedSampleBitmap == null) {
	        // A null decode becomes a blank ARGB_8888 bitmap of the target size, so the grid cell
	        // still takes up its space.
	        decodedSampleBitmap = Bitmap.createBitmap(scaledWidth, scaledHeight, Config.ARGB_8888);
        }
        else {
	        final int bitmapWidth = decodedSampleBitmap.getWidth();
	        final int bitmapHeight = decodedSampleBitmap.getHeight();

	        // If the bitmap isn't the exact size, create and return a resized bitmap
	        if (bitmapWidth != scaledWidth || bitmapHeight != scaledHeight) {
		        try {
		            // If cropping throws, the decoded bitmap is kept uncropped.
		            decodedSampleBitmap = BitmapUtil.cropBitmap(matrix, decodedSampleBitmap, scaledWidth, scaledHeight, true, true);
	        	}
		        catch(Exception ex) {
		        	ex.printStackTrace();
		        }
	        }
		}
        return decodedSampleBitmap;
    }

    private Bitmap loadFullBitmap(String currentPath) throws IOException {
    	// The viewer target is the screen less one margin on each side. For example, 1080x1920
    	// with an 8 px margin gives 1064x1904.
    	final int scaledWidth = screenWidth - (thumbMargin + thumbMargin);
		final int scaledHeight = screenHeight - (thumbMargin + thumbMargin);

		
        Bitmap decodedSampleBitmap = null;
        try {
	        // Only OutOfMemoryError is caught around this call, so an IOException from opening the
	        // asset reaches showImage.
	        decodedSampleBitmap = BitmapUtil.decodeSampledBitmap(screenWidth, screenWidth * screenHeight, getAssets().open(currentPath), null);
	        if (decodedSampleBitmap == null) {
		        decodedSampleBitmap = Bitmap.createBitmap(scaledWidth, scaledHeight, Config.ARGB_8888);
	        }
	        else {
		        final int bitmapWidth = decodedSampleBitmap.getWidth();
		        final int bitmapHeight = decodedSampleBitmap.getHeight();

		        // If the bitmap isn't the exact size, create and return a resized bitmap
		        if (bitmapWidth != scaledWidth || bitmapHeight != scaledHeight) {
			        try {
			            decodedSampleBitmap = BitmapUtil.cropBitmap(matrix, decodedSampleBitmap, scaledWidth, scaledHeight, true, true);
		        	}
			        catch(Exception ex) {
			        	// Unlike the thumbnail path, a crop failure here returns null, and
			        	// showImage then shows an empty view.
			        	decodedSampleBitmap = null;
			        }
		        }
			}
        }
        catch(OutOfMemoryError mex) {
        	// Running out of memory during decode or crop also returns null rather than throwing.
        	decodedSampleBitmap = null;
        }
        return decodedSampleBitmap;
    }
	
   private Bitmap loadAssetBitmap(String fileName) {
    	Bitmap bitmap = null;
    	AssetManager mgr = getAssets();
    	try {
    		InputStream is = mgr.open(fileName);
    		if (is.equals(null)) {
    			Log.i("getBitmapFromAsst isStr",""+is);
    			bitmap = BitmapFactory.decodeStream(mgr.open("save_fatwa.jpg")); // fall back to a default image
    		} else {
    			try {
    				// Decodes at full resolution with no sampling. Running out of memory shows a
    				// toast and leaves the result null.
    				bitmap = BitmapFactory.decodeStream(is);
    			} catch (OutOfMemoryError e) {
					Toast.makeText(getApplicationContext(), "Out of memory", Toast.LENGTH_SHORT).show();
    			} catch (Exception e) {}
    		}
    		// The stream is closed after decoding. Any IOException also leaves the result null.
    		is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
    	return bitmap;
    }
   
   private void saveToGallery(Bitmap myBitmap, String name) {
	   // Files go to a Wallpapers folder under DCIM, created if it is absent, under the same name
	   // as the asset.
	   String     root  = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).toString();
	   File       myDir = new File(root + "/Wallpapers"); 
	   myDir.mkdirs(); 
	   File file = new File(myDir, name);
	   // An existing file with the same name is deleted and then written again.
	   if (file.exists()) { 
		   Log.i("file exists", ""+name);
		   file.delete();
	   } else {
		   Log.i("file does not exists", ""+name);
	   }
	   // The try-with-resources block closes the stream on every path. Any exception, including
	   // one from a null bitmap, shows the failure toast.
	   try (FileOutputStream out = new FileOutputStream(file)) {
		   // Always written as JPEG at quality 90, whatever format the asset was in.
		   myBitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		   out.flush();
		   out.close();
		   Toast.makeText(getApplicationContext(), "File downloaded to gallery", Toast.LENGTH_LONG).show();
		   // Runs only after the bitmap has been written successfully.
		   new FileScanner(SettingsActivity.this, file);
	   } catch(Exception e) {
		   e.printStackTrace();
		   Toast.makeText(getApplicationContext(), "Failed to download to gallery", Toast.LENGTH_LONG).show();
           }
   } 

    /**
     * The viewer holds one image at a time: the container is cleared, then exactly one view is
     * added.
     */
    public void showImage(int index) { // display image in image view viewer 
    	((LinearLayout) findViewById(R.id.images_container))
		.removeAllViews();

    	String path = assetFolder +"/"+ fileNames[index];
    	Bitmap fullBitmap = null;
    	try {
			fullBitmap = loadFullBitmap(path);
		} catch (IOException e) {
			e.printStackTrace();
			// On IOException the container stays empty and no view is added.
			return;
		}
    	final ImageView iv = new ImageView(
    			getApplicationContext());
    	LayoutParams lp = new LayoutParams(
    			LayoutParams.MATCH_PARENT,
    			LayoutParams.WRAP_CONTENT);
    	// The right margin keeps a gap between pages. The arrow scroll step subtracts the same
    	// thumbMargin.
    	lp.rightMargin = thumbMargin;
    	iv.setLayoutParams(lp);
    	iv.setImageBitmap(fullBitmap);
    	// CENTER_CROP scales the image to fill the view and trims whatever overflows.
    	iv.setScaleType(ScaleType.CENTER_CROP);
    	((LinearLayout) findViewById(R.id.images_container))
    		.addView(iv);
	}
    
}
