/*
 * Shows a rotating text-and-image ad banner inside a TextView. SetUserID starts the work: a
 * background thread waits until onMeasure has chosen a banner height, builds a request URL from
 * the ID, size and a hashed device identifier, and hands it to performRequest, which uses today's
 * cached XML or fetches it over HTTP. THandler receives a RESPONSE message, has ReadXML fill the
 * per-ad arrays, and from then on gets a timer tick every 15 seconds that spins the view and moves
 * to the next ad and title through goNext and SetTextSize. onDraw paints the current ad and title,
 * and onClick opens its download link, hit link or detail dialog.
 */
package com.obmedor.adtutu;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Camera;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.client.ResponseHandler;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class TutuAdView extends TextView implements View.OnClickListener {
	/**
	 * Suffix appended to every ad request URL.
	 */
	private static String adVersion = "/V/3";
	/**
	 * Base of every request URL; a "tutu.url" system property overrides the built-in address.
	 */
	private static String TuURL = System.getProperty("tutu.url", "http://adserver.example/index/softer/sdk");  //生产环境
    /**
     * Drives the 15-second rotation; it is replaced on each SetUserID call because a cancelled
     * Timer cannot be reused.
     */
    private Timer timer;
	private String userID;
	
	/**
	 * Each ad's "code" attribute, used as the ad id in the hitAdv URL.
	 */
	private String[] adUrl;
	/**
	 * Each ad's "downApk" link; only a value longer than 4 characters shows the download button
	 * and makes it clickable.
	 */
	private String[] downUrl;
	/**
	 * Per-ad list of title strings from the "v" elements; curKey picks which one is shown.
	 */
	private String[][] adTitle;
	/**
	 * Per-ad "showtag" value: "1" draws the text tag, "2" draws the flag bitmap, anything else
	 * draws neither.
	 */
	private String[] adShowTag;
	private String[] adShowMode;
	private Bitmap[] adBitmap;
	/**
	 * Per-ad index into adTitle, advanced by goNext so each ad cycles through its own titles.
	 */
	private int[] curKey;
	/**
	 * Index of the shown ad; -1 after ReadXML has sized the arrays but before goNext has picked
	 * one, which keeps onDraw and the timer idle.
	 */
	private int curAd;
	
	/**
	 * Per-ad "detail" text; when present a click shows it in a dialog instead of opening the link
	 * directly.
	 */
	private String[] adDetail;
	
	private float txtSize;
	/**
	 * Baseline position for the title, set by SetTextSize.
	 */
	private int xText;
	private int yText;

	/**
	 * Position of the "ads by" tag text; -1 means not yet computed from the view size.
	 */
	private int xTextTag;
	private int yTextTag;
	Bitmap tagBitmap;
	Bitmap downBitmap;
	private Rect tag1Rect;
	private Rect tag2Rect;
	private Rect btnRect;
	
	/**
	 * Pixel margin used for the tag text position and for widening the download button's click
	 * area to the left.
	 */
	final int OFFSET = 10;
	
	private Paint axisPaint;
	private Paint paint;
	private THandler handler;
	/**
	 * Banner height in the 60..100 range chosen by onMeasure; 0 until the first measure, which the
	 * request thread waits for.
	 */
	private int needBmpHeight = 0;
	
	/**
	 * Must run on a thread with a Looper, normally the UI thread, because the THandler created
	 * here binds to the calling thread.
	 */
	public void SetUserID(String myID)
	{
		// A null ID or one shorter than 6 characters is replaced with a fixed default ID.
		if (myID != null && myID.length() >= 6) {
			this.userID = new String(myID);
		} else {
			this.userID = new String("YOUR_DEFAULT_SID");  //Default
		}
		// 获取更新信息
		if (timer == null) {
			timer = new Timer();
		}
		else {
			// Cancels the old rotation schedule so calling SetUserID again does not stack two
			// timers.
			timer.cancel();
			timer = new Timer();
		}
		
		if (handler == null) {
			handler = new THandler();
		}
		
		Thread thread = new Thread() {
			public void run() {
				int[] SizeList = new int[]{240, 320, 480, 640, 800};
				
				// Polls every half second because onMeasure may not have run yet; the size table
				// below needs needBmpHeight to be 60..100.
				do {
					try {
						sleep(500);
					} catch (InterruptedException e) { }
				} while(needBmpHeight == 0);
				
				
				if (userID != null) { 
    			 	String URL = TuURL + "/getAdv/sid/";
    			 	URL += userID;
    			 	URL += "/w/";
    			 	// Maps height back to the width class, e.g. needBmpHeight 80 gives index
    			 	// 80/10-6 = 2, so "/w/480".
    			 	URL += String.valueOf(SizeList[needBmpHeight / 10 - 6]);
    			 	URL += "/h/";
    			 	URL += String.valueOf(needBmpHeight);
    			 	
        			TelephonyManager  tPhone=(TelephonyManager)TutuAdView.this.getContext().getSystemService(Context.TELEPHONY_SERVICE);
        			URL += "/id/";
    				// Device identifier fallback chain: device ID, then SIM serial, then phone
    				// number, then Wi-Fi MAC, with "Empty" when Wi-Fi has no connection info.
    				String deviceId = tPhone.getDeviceId();
    				if (deviceId == null) {deviceId = tPhone.getSimSerialNumber();}
    				if (deviceId == null) {deviceId = tPhone.getLine1Number();}
    				if (deviceId == null) {
						WifiManager manager = (WifiManager)getContext().getSystemService(Context.WIFI_SERVICE);
						if (manager != null) { 
							WifiInfo info = manager.getConnectionInfo();
							if (info == null) {
								deviceId = "Empty";
							} else {
								deviceId = info.getMacAddress(); 
							}
						}
					}
    				
    				try {
	    				// Still null here only when there is no Wi-Fi service either.
	    				if (deviceId == null) {deviceId = "Unknown";}
	    				MessageDigest cript = MessageDigest.getInstance("MD5");
    					cript.update(userID.getBytes());
    					cript.update(deviceId.getBytes());
						byte []buff = cript.digest();
    					StringBuffer idHash = new StringBuffer();
    					// Appends the hex of digest bytes 8 through 15 of MD5(userID + deviceId),
    					// so the raw identifier itself is not placed in the URL.
    					int i = 8;
    					while (i < buff.length && i < 16)
    					{
    						idHash.append(Integer.toHexString(0xFF & buff[i]));
    						++i;
    					}
    					URL +=  idHash;
    				}
    				catch(NoSuchAlgorithmException e) {
    					URL += "NoSuchAlgorith";
    				}
		 			URL += TutuAdView.adVersion;
        			performRequest(URL, needBmpHeight);
        			return;
    			}
			}
		};
		thread.start();
	}
	
	/**
	 * Called with 0 by the constructors, leaving the ad arrays null, and with the ad count by
	 * ReadXML, which reallocates every per-ad array and resets title positions.
	 */
	private void initView(int count) {
		if (count > 0) {
			curAd = -1;
			adUrl = new String[count];
			downUrl = new String[count];
			adShowTag = new String[count];
			adDetail = new String[count];
			adBitmap = new Bitmap[count];
			adTitle = new String[count][];
			adShowMode = new String[count];
			curKey = new int[count];
		}
		else {
			// With no arrays yet, onDraw still returns early because adTitle is null.
			curAd = 0; // 第一次调用
		}
		
		yText = -1;
		xText = -1;
		for(int i = 0; i < count; ++i)
		{
			curKey[i] = 0;
		}
		// The paints, bitmaps and rectangles are created only once, on the first call.
		if (axisPaint == null) {
			yTextTag = -1;
			xTextTag = -1;
			axisPaint = new Paint();
			axisPaint.setStrokeWidth(1.0f);
			axisPaint.setStyle(Paint.Style.FILL);
			axisPaint.setColor(Color.YELLOW);
			
			paint = new Paint();
			paint.setTypeface(Typeface.DEFAULT_BOLD);
			paint.setAntiAlias(true);
			paint.setTextAlign(Paint.Align.LEFT);
			
			AssetManager asset = getContext().getAssets();
			try {
				InputStream is = asset.open("flag16.png");
				tagBitmap = BitmapFactory.decodeStream(is);
				// If the 16-pixel flag decodes narrower than 16, the 32-pixel flag and 48-pixel
				// download button are used instead.
				if (tagBitmap.getWidth() < 16) {
					tagBitmap = BitmapFactory.decodeStream(asset.open("flag32.png"));
					downBitmap = BitmapFactory.decodeStream(asset.open("down48.png"));
				} else {
					downBitmap = BitmapFactory.decodeStream(asset.open("down32.png"));
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			btnRect = new Rect();
			tag1Rect = new Rect();
			tag2Rect = new Rect();
		}
	}

	/**
	 * Steps curAd to the next ad (wrapping to 0) and that ad's curKey to its next title (wrapping
	 * to 0). It keeps stepping while the chosen ad has no bitmap yet and an empty title, but stops
	 * after 10 tries so a list of all-empty ads cannot loop forever.
	 */
	private void goNext(){
		int next;
		int key;
		int round = 0;
		
		do {
			next = curAd + 1;
			if (next >= adUrl.length) {
				next = 0;
			}
			key = curKey[next] + 1;
			if (key == adTitle[next].length) {
				key = 0;
			}
			curAd = next;
			curKey[curAd] = key;
			round++;
		} while (adBitmap[curAd] == null && adTitle[curAd][curKey[curAd]].length() == 0 && round < 10);
		
        // Recomputes button and text layout because the new ad may have a different tag mode and
        // title width.
        SetTextSize();
	}
	
    /**
     * Plays a one-second full Y-axis spin about the view centre; goNext runs only when the spin
     * ends, so the content changes after the turn.
     */
    private void applyRotation() {
        // Find the center of the container
        final float centerX = getWidth() / 2.0f;
        final float centerY = getHeight() / 2.0f;
        // Peak push-back along Z is half of this, reached mid-spin; for a 480-pixel width depthZ
        // is 96, so the view recedes up to 48.
        final float depthZ = 0.2f * getWidth();
 
        // Create a new 3D rotation with the supplied parameter
        // The animation listener is used to trigger the next animation
        final Rotate3dAnimation rotation =
                new Rotate3dAnimation(0, -360, centerX, centerY, depthZ);
        rotation.setDuration(1000);
        rotation.setFillAfter(true);
        rotation.setInterpolator(new AccelerateInterpolator());
        rotation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {				
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				TutuAdView.this.goNext();
			}

			@Override
			public void onAnimationRepeat(Animation animation) {				
			}
        });
 
        startAnimation(rotation);
    }
    
    /**
     * Per-frame transform for the spin; mCamera is created in initialize, which the animation
     * framework calls before applyTransformation.
     */
    class Rotate3dAnimation extends Animation {
        private final float mFromDegrees;
        private final float mToDegrees;
        private final float mCenterX;
        private final float mCenterY;
        private final float mDepthZ;
 
        private Camera mCamera;
 
        /**
         * 构建旋转动画
         *
         * @param fromDegrees 旋转开始角度值
         * @param toDegrees 旋转结束角度值
         * @param centerX X轴的坐标
         * @param centerY Y轴的坐标
         * @param depthZ Z轴方向的最大位移
         */
        public Rotate3dAnimation(float fromDegrees, float toDegrees,
                float centerX, float centerY, float depthZ) {
            mFromDegrees = fromDegrees;
            mToDegrees = toDegrees;
            mCenterX = centerX;
            mCenterY = centerY;
            mDepthZ = depthZ;
        }
 
        @Override
        public void initialize(int width, int height, int parentWidth, int parentHeight) {
            super.initialize(width, height, parentWidth, parentHeight);
            mCamera = new Camera();
        }
 
        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            final float fromDegrees = mFromDegrees;
            float degrees = fromDegrees + ((mToDegrees - fromDegrees)
                    * interpolatedTime);
 
            final float centerX = mCenterX;
            final float centerY = mCenterY;
            final Camera camera = mCamera;
 
            final Matrix matrix = t.getMatrix();
 
            if (matrix != null) {
                camera.save();
                // Depth rises linearly to mDepthZ/2 at the midpoint and falls back to 0 at the
                // end, e.g. at t=0.25 the offset is mDepthZ*0.25.
                if (interpolatedTime < 0.5f) {
                    camera.translate(0.0f, 0.0f, mDepthZ * interpolatedTime);
                }
                else
                {
                	camera.translate(0.0f, 0.0f, mDepthZ * (1.0f - interpolatedTime));
                }
                camera.rotateY(degrees);
                camera.getMatrix(matrix);
                camera.restore();
 
                // Moves the pivot to the view centre so the rotation turns around the middle
                // rather than the top-left corner.
                matrix.preTranslate(-centerX, -centerY);
                matrix.postTranslate(centerX, centerY);
            }
        }
    }	
    
	@Override
	protected void onMeasure(int widthMeasureSpec,
			int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		
		// The standard widths 240, 320, 480, 640 and 800 get fixed heights 60..100; others get a
		// proportional height and the next larger size class for the image request.
		int measuredWidth = getMeasuredWidth();
		int measuredHeight = 100;
		switch(measuredWidth)
		{
			case 240:
				measuredHeight = 60;
				needBmpHeight = 60;
				break;
			case 320:
				measuredHeight = 70;
				needBmpHeight = 70;
				break;
			case 480:
				measuredHeight = 80;
				needBmpHeight = 80;
				break;
			case 640:
				measuredHeight = 90;
				needBmpHeight = 90;
				break;
			case 800:
				measuredHeight = 100;
				needBmpHeight = 100;
				break;
			default:
				if (measuredWidth < 240) {
					// E.g. width 200 gives (200*60/240)+0.5 = 50.5, truncated to 50, while images
					// are still requested at height 60.
					measuredHeight = (int)((measuredWidth * 60.0f / 240) + 0.5f);
					needBmpHeight = 60;
				} else if (measuredWidth < 320) {
					measuredHeight = (int)((measuredWidth * 70.0f / 320) + 0.5f);
					needBmpHeight = 70;
				} else if (measuredWidth < 480) {
					// E.g. width 360 gives 360*80/480 = 60, rounded to 60, with image height class
					// 80.
					measuredHeight = (int)((measuredWidth * 80.0f / 480) + 0.5f);
					needBmpHeight = 80;
				} else if (measuredWidth < 640) {
					measuredHeight = (int)((measuredWidth * 90.0f / 640) + 0.5f);
					needBmpHeight = 90;
				} else if (measuredWidth < 800) {
					measuredHeight = (int)((measuredWidth * 100.0f / 800) + 0.5f);
					needBmpHeight = 100;
				} else {
					// Widths above 800 keep the default height of 100.
					needBmpHeight = 100;
				}
				break;
		}
		setMeasuredDimension(measuredWidth, measuredHeight);
	}	

	/**
	 * Lays out the download button and fits the current title. The font starts at half the view
	 * height and shrinks by 5 until the title fits inside the width or the size reaches 5; e.g.
	 * h=80 starts at 40 and a title too wide at 40 tries 35, then 30.
	 */
	private void SetTextSize() {
		Rect rect = new Rect();
	    int w = this.getWidth();
	    int h = this.getHeight();
	    
		// Runs once the view has a height; for h=80 the tag baseline is 72 and the tag text size
		// is 20.
		if (xTextTag == -1 && h > 0) {
	    	yTextTag = h * 9 / 10;
			paint.setTextSize(this.getHeight() / 4);
			paint.getTextBounds("ads by adnetwork", 0, "ads by adnetwork".length(), tag1Rect);
			xTextTag = w - tag1Rect.width() - OFFSET;
			if (xTextTag < 0) {
				xTextTag = 0;
			}
			
			// Places the flag bitmap flush with the bottom-right corner.
			tag2Rect.left = w - tagBitmap.getWidth();
			tag2Rect.right = w;
			tag2Rect.top = h - tagBitmap.getHeight();
			tag2Rect.bottom = h;
		}
		
		if (adShowTag[curAd].equals("2")) {
	        // With the flag shown, the button is vertically centred and shifted left by two thirds
	        // of the flag width so the two do not overlap.
	        btnRect.left = w - downBitmap.getWidth() - tagBitmap.getWidth() * 2 / 3;
	        btnRect.right = w - tagBitmap.getWidth() * 2 / 3;
	        btnRect.bottom = h / 2 + downBitmap.getHeight() / 2;
	        btnRect.top = btnRect.bottom - downBitmap.getHeight();
		} else if (adShowTag[curAd].equals("1")) {
	        btnRect.left = w - downBitmap.getWidth();
	        btnRect.right = w;
	        // With the text tag shown, the button sits just above the tag line.
	        btnRect.bottom = yTextTag - tag1Rect.height();
	        btnRect.top = btnRect.bottom - downBitmap.getHeight();
		} else {
	        btnRect.left = w - downBitmap.getWidth();
	        btnRect.right = w;
	        btnRect.bottom = h / 2 + downBitmap.getHeight() / 2;
	        btnRect.top = btnRect.bottom - downBitmap.getHeight();
		}
		
		txtSize = this.getHeight() / 2;
		paint.setColor(this.getTextColors().getDefaultColor());
		paint.setTextSize(txtSize);
		do {
			paint.getTextBounds(adTitle[curAd][curKey[curAd]], 0, adTitle[curAd][curKey[curAd]].length(), rect);
			if (adShowTag != null && adShowTag[curAd] != null && !adShowTag[curAd].equals("0")) {
				// The baseline is roughly centred and lifted 10 pixels when a tag occupies the
				// bottom, otherwise 3.
				yText = (rect.height() + h)/2 - 10;
			}
			else {
				yText = (rect.height() + h)/2 - 3;
			}
			xText = (w - rect.width()) / 2;
			
			if (xText <= 0 && txtSize > 5.0) {
				txtSize -= 5.0;
				paint.setTextSize(txtSize);
			}
			else
			{
				break;
			}
		}  while(true);
		
		// A title taller than the view could put the baseline above the top.
		if (yText < 0) {
			yText = 0;
		}
	}
	
	void startFadeIn()
	{
        AlphaAnimation alpha=new AlphaAnimation(0.0f, 1.0f);
        alpha.setDuration(2000); 
        alpha.startNow(); 
        // Keeps the view fully opaque after the fade ends.
        alpha.setFillAfter(true); // 逗留器 保持动画完毕后的状态
        alpha.setInterpolator(new AccelerateInterpolator());
        startAnimation(alpha);
	}
	
	void startFadeOut()
	{
        AlphaAnimation alpha=new AlphaAnimation(1.0f, 0.0f);
        alpha.setDuration(2000); 
        alpha.startNow(); 
        // Keeps the view fully transparent after the fade ends.
        alpha.setFillAfter(true); // 逗留器 保持动画完毕后的状态
        alpha.setInterpolator(new AccelerateInterpolator());
        startAnimation(alpha);
	}
	
	/**
	 * Runs on the thread that created it. A message carrying "RESPONSE" is parsed as ad XML; timer
	 * messages carry only "FadeIn" and skip parsing. The first message that gets past parsing also
	 * wires up touch handling and fades the view in, and each later one spins to the next ad.
	 */
	class THandler extends Handler {
		boolean first = true;
		
		@Override
		public void handleMessage(Message msg) {
			Bundle bundle = msg.getData();
			String bundleResult = bundle.getString("RESPONSE");
			if (bundleResult != null) {
				// A response that does not parse as ad XML hides the banner and leaves first set,
				// so a later response can still start it.
				if (!ReadXML(bundleResult.getBytes(), needBmpHeight)) {
					TutuAdView.this.setVisibility(View.GONE);
					return;
				}
				else {
					// goNext steps from 0, so with several ads the first one shown is index 1.
					TutuAdView.this.curAd = 0;
					TutuAdView.this.goNext();
					TutuAdView.this.setVisibility(View.VISIBLE);

					// First tick after 15 s, then every 15 s; each tick posts a message back here,
					// which becomes a rotation.
					timer.schedule(new TimerTask() {
			        	public void run() {
			        		// curAd is -1 while ReadXML is replacing the arrays, so no tick is
			        		// posted then.
			        		if (curAd != -1 && adUrl.length > 0) {
		            			Message message = handler.obtainMessage();
		            	        Bundle bundle = new Bundle();
		            	        message.setData(bundle);
		            	        bundle.putString("FadeIn", "yes");
		            	        handler.sendMessage(message);
		        			}
			        	}
					}, 1000*15, 1000*15);
				}
			}
		    if (first)
		    {
				TutuAdView.this.setOnClickListener(TutuAdView.this);
		    	// Records the touch x position for onClick; returning false lets the click still
		    	// be delivered.
		    	TutuAdView.this.setOnTouchListener(new View.OnTouchListener() {
					
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						xTouch = event.getX();
						return false;
					}
				});
		    	TutuAdView.this.SetTextSize();
		    	TutuAdView.this.startFadeIn();
		    	first = false;
		    }
		    else
		    {
		    	TutuAdView.this.applyRotation();
		    }
		}
	}
	// 构造函数
	public TutuAdView(Context context)
	{
		super(context);
		initView(0);
	}
	
	public TutuAdView(Context context,AttributeSet attrs)
	{
		super(context, attrs);
		initView(0);
	} 

	public TutuAdView(Context context,AttributeSet attrs,int defStyle)
	{
		super(context, attrs, defStyle);
		initView(0);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		// With the debug ID, each edge of the view is outlined in its own colour to show the
		// measured bounds.
		if (userID != null && userID.equals("YOUR_DEBUG_SID")) {
			axisPaint.setColor(Color.WHITE);
			
			int w = this.getWidth();
		    int h = this.getHeight();
		    // Left
		    canvas.drawLine(0, 0, 0, h, axisPaint);
		    
		    axisPaint.setColor(Color.RED);
		    // Bottom
		    canvas.drawLine(1, h-1, w-1, h-1, axisPaint);
		    
			axisPaint.setColor(Color.GREEN);
		    // Right
		    canvas.drawLine(w-1, h, w-1, 0, axisPaint);

		    axisPaint.setColor(Color.BLUE);
		    // Top
		    canvas.drawLine(w-1, 0, 0, 0, axisPaint);
		}
		
		// Nothing more is drawn until ReadXML has loaded ads and goNext has chosen one.
		if ( curAd == -1 || adTitle == null) return;
		
		int w = this.getWidth();
	    int h = this.getHeight();
	    
		// Fallback if SetTextSize has not yet computed the tag position.
		if (xTextTag == -1) {
			Rect rect = new Rect();
	    	yTextTag = h * 9 / 10;
			paint.setTextSize(this.getHeight() / 4);
			paint.getTextBounds("ads by adnetwork", 0, "ads by adnetwork".length(), rect);
			xTextTag = w - rect.width() - OFFSET;
			if (xTextTag < 0) {
				xTextTag = 0;
			}
		}
		
		if (curAd != -1 && adBitmap != null) {
			if (adBitmap[curAd] != null) {
		    	Rect src = new Rect();
		        src.top = 0;
		        src.left = 0;
		        src.right = adBitmap[curAd].getWidth();
		        src.bottom = adBitmap[curAd].getHeight();
		        Rect dst = new Rect();
		        // The image keeps its natural width, centred when the view is wider, but is always
		        // stretched to the full view height; e.g. w=480 and a 400-pixel image give left
		        // 40, right 440.
		        if (w > src.width()) {
		        	dst.left = (w - src.width() + 1)/2;
		        	dst.right = dst.left + src.width();
		        } else {
		        	dst.left = 0;
		        	dst.right = w;
		        }
		        dst.top = 0;
		        dst.bottom = h;
		        canvas.drawBitmap(adBitmap[curAd], src, dst, axisPaint);
			}
		}
		
		Rect src = new Rect();
		if (adShowTag != null && adShowTag[curAd] != null) {
			if (adShowTag[curAd].equals("1")) {
				paint.setTextSize(this.getHeight() / 4);
				canvas.drawText("ads by adnetwork", xTextTag,yTextTag, paint);
			} else if (adShowTag[curAd].equals("2")) {
		        src.right = tagBitmap.getWidth();
		        src.bottom = tagBitmap.getHeight();
		        // Drawn into tag2Rect, laid out by SetTextSize at the bottom-right corner.
		        canvas.drawBitmap(tagBitmap, null, tag2Rect, axisPaint);
			}
		}
		
		if ( adTitle != null && adTitle[curAd] != null && adTitle[curAd][curKey[curAd]] != null) { 
			paint.setTextSize(txtSize);
			canvas.drawText(adTitle[curAd][curKey[curAd]], xText,yText, paint);
		}
		// Draws the button into btnRect, the same area onClick tests against.
		if (downUrl[curAd] != null && downUrl[curAd].length() > 4) {
			src.right = downBitmap.getWidth();
	        src.bottom = downBitmap.getHeight();
			canvas.drawBitmap(downBitmap, src, btnRect, axisPaint);
		}
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
	}
	/**
	 * Last touch x, written by the touch listener set in THandler before each click is delivered.
	 */
	float xTouch = 0.0f;
	@Override
	public void onClick(View v) {
		if (xTouch >= btnRect.left - OFFSET && downUrl[curAd] != null && downUrl[curAd].length() > 4) {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(downUrl[curAd]));  
	        getContext().startActivity(intent);  
		} else if (adDetail != null && adDetail[curAd] != null && adDetail[curAd].length() > 0) {
			// The network call runs off the UI thread.
			Thread thread = new Thread() {
				public void run() {
						String URL = TuURL + "/hitAdv/id/";
						URL += adUrl[curAd];
					
						CommitURL(URL);
				}
			};
			thread.start();
			
			AlertDialog.Builder dlg = new AlertDialog.Builder(this.getContext());
			dlg.setMessage(adDetail[curAd]);
			dlg.setTitle("你要查看此广告：");
			dlg.setNeutralButton("进入浏览", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Checks the index again because the ad list may have been replaced while the
					// dialog was open.
					if (adUrl != null && curAd >= 0 && curAd < adUrl.length) {
						String URL = TuURL + "/hitAdv/id/";
						URL += adUrl[curAd];
					
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(URL));  
						getContext().startActivity(intent);
					    dialog.dismiss();
					}
				}
			});
			dlg.show();
		} else if (adUrl != null && curAd >= 0 && curAd < adUrl.length) {
			String URL = TuURL + "/hitAdv/id/";
			URL += adUrl[curAd];
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(URL));  
	        getContext().startActivity(intent);  
		}
	}
	
	/**
	 * Sends a GET and ignores the result, which is why no response handler is given.
	 */
	private void CommitURL(String url){
		  HTTPRequestHelper<String> helper = new HTTPRequestHelper<String>(null);
		  helper.performGet(url, null, null, null);
	}

	/**
	 * Tries today's cache file first, named from the date digits plus ".ad" and the height, e.g.
	 * ending ".ad80", and posts its contents as a RESPONSE message. Only when it is missing or
	 * unreadable does it fetch the URL, with the response handler built around THandler.
	 */
	private void performRequest(final String url, final int needHeight) {
		final ResponseHandler<String> responseHandler = HTTPRequestHelper
				.getResponseHandlerInstance(handler);
		Thread thread = new Thread() {
			public void run() {
				Date today = new Date();
				SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd");
				String fileName = df.format(today) + ".ad" + needHeight;
				FileInputStream is;
				try {
					is = TutuAdView.this.getContext().openFileInput(fileName);
					String response = HTTPRequestHelper.inputStreamToString(is);
					if (response != null) {
						Message message = TutuAdView.this.handler.obtainMessage();
						Bundle bundle = new Bundle();
						bundle.putString("RESPONSE", response);
						message.setData(bundle);
						TutuAdView.this.handler.sendMessage(message);
						return;
					}
				} catch (FileNotFoundException e) {
				} catch (IOException e) {
				}
				HTTPRequestHelper<String> helper = new HTTPRequestHelper<String>(
						responseHandler);
				helper.performGet(url, null, null, null);
			}
		};
		thread.start();
	}

	/**
	 * Parses the ad XML into the per-ad arrays, then caches the raw bytes as today's file for this
	 * height. Returns false when the XML cannot be parsed or has no AdInfo element, leaving the
	 * existing arrays untouched.
	 */
	private boolean ReadXML(byte[] xml, final int Height){
		
		ByteArrayInputStream xmlStream = new ByteArrayInputStream(xml);
		
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
	    DocumentBuilder builder;
	    try {
	      builder = dbf.newDocumentBuilder();
	    }
	    catch (ParserConfigurationException e) {
	      System.err.println(e);
	      return false;
	    }
	    // 不解析外部实体
	    builder.setEntityResolver(new EntityResolver() {
	      @Override
	      public InputSource resolveEntity(String publicId, String systemId) {
	        return new InputSource(new StringReader(""));
	      }
	    });
	    
	    Document doc;
	    try {
	      doc = builder.parse(xmlStream);
	      if (doc == null) {
	        return false;
	      }
	    }
	    catch (SAXException se) {
	      return false;
	    }
	    catch (Exception e) {
	      return false;
	    }

	    Element root = doc.getDocumentElement();
	    if (root == null) {
	    	return false;
	    }
	    
	    NodeList adList = root.getElementsByTagName("AdInfo");
		if (adList == null || adList.getLength() == 0) {
			return false;
		}
		
		// Must come before the loop, as it allocates arrays sized to the ad count and sets curAd
		// to -1.
		initView(adList.getLength());
		
		for (int i = 0; i < adList.getLength(); ++i) {
			Element elem = (Element)adList.item(i);
			// getAttribute returns an empty string for a missing attribute, so these fields are
			// never null.
			adShowMode[i] = new String(elem.getAttribute("advmode"));
			adUrl[i] = new String(elem.getAttribute("code"));
			downUrl[i] = new String(elem.getAttribute("downApk"));
			adDetail[i] = new String(elem.getAttribute("detail"));
			adShowTag[i] = new String(elem.getAttribute("showtag"));
			
			// Mode "1" is text only; other modes fetch the image when showimg is longer than 6
			// characters.
			if (!adShowMode[i].equals("1")) {			
				final String url = elem.getAttribute("showimg");
			    if(url.length() > 6)
			    {
					final ResponseHandler<Bitmap> responseHandler = HTTPRequestHelper.getResponseHandlerInstanceEx();
					// Each image loads on its own thread and is stored by index when done; until
					// then adBitmap[i] stays null and only text is drawn.
					class TThread extends Thread {
						String url;
						int index;
						
						TThread(String u, int id) {
							url = u;
							index = id;
						}
						
						public void run() {
							HTTPRequestHelper<Bitmap> helper = new HTTPRequestHelper<Bitmap>(responseHandler);
							adBitmap[index] = helper.performGet(url, null, null, null);
					    }
					}
					
					new TThread(url, i).start();
			    }
			}
			
			NodeList list = elem.getElementsByTagName("v");
			// An ad with no titles gets one empty title, as the rotation and drawing read one.
			adTitle[i] = new String[Math.max(1, list.getLength())];
			adTitle[i][0] = new String();
			for (int j = 0; j < list.getLength(); j++) {
				Node node = list.item(j);
				String mytext;
                // Uses the element's first child text; if that is null the title becomes empty.
                if (node.hasChildNodes()) {
                	mytext = node.getFirstChild().getNodeValue();
                } else {
                	mytext = node.getNodeValue();
                }
                
                if (mytext != null) {
    		    	adTitle[i][j] = new String(mytext);
    		    } else {
    		    	adTitle[i][j] = new String();
    		    }
			}
		}
		
		FileOutputStream os = null;
		Date today = new Date();
		SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd");
		File myFile = getContext().getFilesDir();
		String fileName = df.format(today) + ".ad" + Height;
		File cacheFile =  new File(myFile.getAbsolutePath() + "/" + fileName);

		// A response read from today's cache returns here, so the file is not rewritten.
		if (cacheFile.exists()) {
			return true; //  今天已经存在 不用再写
		}
		
		// Matches cache files for this height from any day so older ones are deleted before
		// today's is written.
		FilenameFilter filter = new FilenameFilter() {
			  @Override
			  public boolean accept(File dir, String filename) {
				  return filename.matches("\\d*.ad" + Height);
			  }
		};
		
		File[] files = myFile.listFiles(filter);
		for(int i = 0; i < files.length; ++i)
		{
			files[i].delete();
		}
		
		// Write failures are ignored; the ads are already loaded, so the result is still true.
		try {
			os = getContext().openFileOutput(fileName, Context.MODE_PRIVATE);
			os.write(xml);
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
		} finally {
			if (os != null) {
				try {
					os.flush();
					os.close();
				} catch (IOException e) {
				}
			}
		}
		return true;
	}
}
