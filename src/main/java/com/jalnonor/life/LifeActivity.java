/*
 * Wraps a web portal in a WebView activity. onCreate checks connectivity, loads the portal's
 * mobile home page (or a message page when opened from a notification), exposes a JavaScript
 * bridge named inApk and starts a background version check. Once page script hands over a user
 * key, a polling thread fetches the newest message every three seconds. Worker threads never touch
 * the UI; they post what codes 1–4 to myHandler, which raises notifications, reports updates and
 * handles APK download results. The fields code, newEdition and msgTime carry data between those
 * threads and the handler.
 */
package com.jalnonor.life;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class LifeActivity extends Activity {

	WebView mWebView;
	WebSettings webSettings;
	/**
	 * Base of every URL built here; it also decides which links stay inside the WebView and which
	 * go to an external viewer.
	 */
	final String webUrl = "http://www.life-portal.example/life";
	
	String newUrl = "";
	/**
	 * Page that Back reloads once history is empty: the home page, the message page from a
	 * notification, or the last URL page script passed to androidGoto.
	 */
	String gotoUrl = "";
	/**
	 * Stays empty until runGetMsg starts polling; being non-empty is what stops a second polling
	 * thread from starting.
	 */
	String msgUrl = "";
	String nowEdition = "1.0";
	/**
	 * Stays "0" until check_update accepts a numeric reply, so by default every version comparison
	 * reports no update.
	 */
	String newEdition = "0";
	
	private ActivityManager activityMan;
	private List<ActivityManager.RunningAppProcessInfo> process; 
	private SharedPreferences sharedPreferences;    
	/**
	 * Highest message id already notified, sent as the mid parameter of each poll; loaded from
	 * preferences in onCreate and reset to 0 by the Exit menu.
	 */
	private long msgTime = 0;
	/**
	 * Latest poll body, written by the polling thread and read by send_msg on the main thread; ""
	 * or "0" means nothing to report.
	 */
	private String code = "";
	private String userKey = "";
	/**
	 * Shared by the page-load dialog and the download dialog, so whichever is showing is the one
	 * that gets dismissed.
	 */
	private ProgressDialog progressDialog=null;
	private Thread msgThread;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		
		// Returns 0 only when there is no active network; the non-zero codes are not distinguished
		// here.
		int nType = checkNet(LifeActivity.this);
		if (nType == 0){
			Toast.makeText(LifeActivity.this, "网络处于断开状态,请先设置开通网络！", Toast.LENGTH_SHORT).show();
			ProgressDialog.show(LifeActivity.this, "网络处于断开状态", "请先设置开通网络！");
			new AlertDialog.Builder(LifeActivity.this)
			.setTitle("网络处于断开状态，请先设置开通网络后才能访问！")
			.setPositiveButton("退出",new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					Intent intent = new Intent(Intent.ACTION_MAIN);
					intent.addCategory(Intent.CATEGORY_HOME);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
					// Launches the home screen, then ends the whole process, including any worker
					// threads.
					System.exit(0);  
				}
			}).show();
			
		}else{
			mWebView = (WebView) findViewById(R.id.webview);
			//设置主页URL的缩放比例
	        mWebView.setInitialScale(50);
	        gotoUrl = webUrl+"/3g/";
	        
	        // Extras come from the notification built in toptitle, which supplies page, mid and
	        // user_key.
	        Bundle bd=getIntent().getExtras();
			if(bd!=null){
				String page=bd.getString("page");
				String user_key=bd.getString("user_key");
				if(page.equals("pm")){
					gotoUrl=webUrl+"/3g/pm.php?job=read&mid="+bd.getString("mid")+"&user_key="+user_key;
					Log.e("909","===mid="+bd.getString("mid"));
				}
			}	
			
			// Java和JavaScript交互
			webSettings = mWebView.getSettings();			
			// Required for the inApk bridge below to be callable from page script.
			webSettings.setJavaScriptEnabled(true);			
			webSettings.setDefaultTextEncodingName("GB2312");    
	        webSettings.setUseWideViewPort(true); 
	        //设置是否显示缩放工具
	        webSettings.setBuiltInZoomControls(true);    
	        webSettings.setSupportZoom(true); 	
	     
	        webSettings.setPluginsEnabled(true);
	        // The fixed string on the next line replaces this default, so the portal always sees
	        // the same browser identity.
	        webSettings.setUserAgent(0); //android默认USER_AGENT
	        webSettings.setUserAgentString("Mozilla/5.0 (Linux; U; Android 2.2.1; zh-cn; MB525 Build/3.4.2-117) AppleWebKit/533.1 (KHTML, like Gecko) Version/4.0 Mobile Safari/533.1");
	        
	        mWebView.addJavascriptInterface(new Object(){
				// Opens the URL in an external viewer and also records it in gotoUrl, so a later
				// Back reloads it if it lies under webUrl.
				public void androidGoto(String url){
					gotoUrl=url;					
					Handler handler = new Handler();  
				    handler.post(new Runnable() {  				  
				      public void run() {
				         Intent intent = new Intent();
				         intent.setAction(Intent.ACTION_VIEW);
				         intent.setData(Uri.parse(gotoUrl));
				         startActivity(intent);
				      }});				
				}
				public void notify_user_key(final String user_key){	
		        	// Only the first non-empty key starts polling; later calls are ignored by
		        	// runGetMsg.
		        	runGetMsg(user_key);
				}
			}, "inApk");	        

			mWebView.loadUrl(gotoUrl);
			mWebView.setWebChromeClient(new MyWebChromeClient());
	        mWebView.setWebViewClient(new HelloWebViewClient());

			sharedPreferences = this.getSharedPreferences("user", Context.MODE_PRIVATE);
			// The stored id survives restarts, so messages notified before are not announced
			// again.
			msgTime = sharedPreferences.getLong("msg_time", 0);
			
			// Runs on a worker thread; its result arrives later as handler message 2.
			check_update();   //升级		
			
			String path = getSDPath();  
			Log.e("名称=", path + "");
		}
    }

	/**
	 * Keeps portal URLs inside the WebView and hands any other URL to the system via ACTION_VIEW;
	 * returning true means the WebView never loads a URL on its own.
	 */
	class HelloWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {			
			if(url.startsWith(webUrl)){
				view.loadUrl(url);
			}else{
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
			}
			return true;
		}
	}
	// 点击硬件按钮事件：
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Check if the key event was the Back button and if there's history
		boolean r;
		Log.e("", "-0000000000-");
		 // Back never leaves the activity. With history it steps back; without history it closes
		 // the loading dialog and reloads gotoUrl if that is a portal URL, else the home page.
		 // Only the Exit menu closes the app.
		 if ((keyCode == KeyEvent.KEYCODE_BACK) && mWebView.canGoBack()) {  
        	mWebView.goBack();  
            r = true;  
        } else if ((keyCode == KeyEvent.KEYCODE_BACK)) {	
        	if(progressDialog!=null && progressDialog.isShowing()==true){
        		progressDialog.dismiss();
        	}
        	if(gotoUrl.startsWith(webUrl)){
        		mWebView.loadUrl(gotoUrl);
        	}else{
        		mWebView.loadUrl(webUrl);
        	}
            r = true;  
        }  else {  
            r = super.onKeyDown(keyCode, event);  
        }  
		return r;
		
	}


	//创建一个继承自WebChromeClient的类来监控到WebView的加载状态	
	class MyWebChromeClient extends WebChromeClient{
		public void onProgressChanged(WebView view,int newProgress){
			// Window progress runs from 0 to 10000, so page progress is scaled by 100; 45 becomes
			// 4500.
			LifeActivity.this.setProgress(newProgress*100);
			
			// The dialog appears only when progress is exactly 10, and any later value above 10
			// closes it; a page that never reports 10 shows no dialog.
			if (newProgress == 10 ){
				if(progressDialog==null || progressDialog.isShowing()==false){
					progressDialog = ProgressDialog.show(LifeActivity.this, "请稍候", "正加载数据...！"); 
				}
			}else if(newProgress > 10 && progressDialog!=null && progressDialog.isShowing()==true){
	    		progressDialog.dismiss();
	    	}
			
			if(newProgress== 100 ){
				LifeActivity.this.setTitle(R.string.app_name);
			}else{
				LifeActivity.this.setTitle("数据加载中...");
			}
			
			super.onProgressChanged(view, newProgress);			
		}
	}


	/***********  更新软件开始 ***********/
	private void downloadAPK(){		
		// Shows the dialog, downloads the APK to the external storage root on a worker thread, and
		// posts 3 on success or 4 on failure or exception; the handler dismisses the dialog in
		// both cases.
		progressDialog = ProgressDialog.show(LifeActivity.this, "请耐心等候", "正在下载数据，需要一些时间！"); 
		new Thread() {
			public void run()       
			{ 
				try{        
					String path = getSDPath() + "/qb_life.apk";  
					String urlStr = webUrl+"/3g/3g.apk";
					File file = new File(path);  
					boolean ret = NetTool.downFile(urlStr, file);				
					if(ret==true){
						myHandler.sendMessage(myHandler.obtainMessage(3));
					}else{  
						myHandler.sendMessage(myHandler.obtainMessage(4));
					}  				
				}  
				catch(Exception e) {		          
					Log.e("get", "获取下载数据失败!"); 
					myHandler.sendMessage(myHandler.obtainMessage(4));
				}     
			}
		}.start();    	
	}
	
	private void check_update(){
		new Thread() {
			public void run()       
			{ 
				String str;  
				try{  			
					str = NetTool.http_get(webUrl+"/3g/apk.txt");
					Log.e("new", "新版数据库是：" + str); 
					
					// Accepts only an unsigned number with at most one decimal part, such as 12 or
					// 1.5; "1.5.2", text or a failed request leave newEdition unchanged.
					Pattern p=Pattern.compile("^([0-9]+(\\.[0-9]+)?)$");        
					Matcher m=p.matcher(str);	
					if(m.find()){				
						newEdition = str;
						myHandler.sendMessage(myHandler.obtainMessage(2));
					}			

				}  
				catch(Exception e) {		          
					Log.e("get", "获取更新信息数据失败!"); 
				}     
			}
		}.start();    	
	}

	/***********  更新软件结束 *************/


	/***********  接收信息开始 *************/
	private void runGetMsg(final String user_key) {
		// Polling starts at most once per activity: it needs a non-empty key and msgUrl still
		// empty.
		if(user_key.equals("")==false && msgUrl.equals("")==true){
			userKey=user_key;
			msgUrl=webUrl+"/3g/job.php?job=msg&user_key="+user_key;
			Log.i("msgUrl", webUrl+"/3g/job.php?job=msg");		
			msgThread = new Thread() {
				public void run(){
					// Each cycle polls with the last notified id and posts message 1 even after a
					// failed request, when code keeps its old value and send_msg finds nothing
					// newer. It then sleeps three seconds. An interrupt during the sleep re-sets
					// the flag so the loop ends.
					while( !Thread.currentThread().isInterrupted()){
						try{        		
							code = NetTool.http_get(msgUrl+"&mid="+msgTime);
						}catch(Exception e) {                                           
							Log.e("get", "获取数据失败!");  
						} 
						myHandler.sendMessage(myHandler.obtainMessage(1)); 
						
						try {
							Thread.sleep(3000); 
						} catch (InterruptedException e) {
							Thread.currentThread().interrupt();
						}				
					}
				}
			};
			msgThread.start();    
		}
		Log.e("runGetMsg", "------"+(user_key.equals("") ? "" : "***"));
	}


	/**
	 * Reads mid, title and username from the JSON in code and notifies only when mid is all digits
	 * and greater than msgTime. For example, with msgTime 40 a reply with mid "42" notifies and
	 * stores 42; a repeated 42 is ignored.
	 */
	private void send_msg(){
		long d;               
    	String mid="0";
    	String _title="";
    	String _from="";
    	
    	if(code.equals("")==false){
	    	// "0" is the poll's empty reply, so nothing is parsed or notified.
	    	if(code.equals("0")!=true){	    		
				try {
					JSONObject result = new JSONObject(code); 
					mid = result.getString("mid");
					_title = result.getString("title")+"";
					_from = result.getString("username")+"";						
				} catch (JSONException e) {
					e.printStackTrace();
				}
	    	}else{
	    		return;
	    	}
	    	
	    	// 消息编号必须是纯数字
	    	if(!Pattern.compile("^([0-9]+)$").matcher(mid).find()){
	    		return;
	    	}
    	}	    	
	    	
    	d = Long.valueOf(mid).longValue();
    	if(d>msgTime){
			msgTime = d;
			toptitle(_title,_from,mid);
			// Persisting the id keeps a restarted activity from notifying the same message again.
			SharedPreferences.Editor editor = sharedPreferences.edit();			    
		    editor.putLong("msg_time", d);
		    editor.commit();
    	}		    	
	}

    /**
     * Always posts notification id 1, so a new message replaces the previous one. Tapping it
     * reopens this activity with page=pm, the message id and the user key, which onCreate turns
     * into the message-read URL.
     */
    private void toptitle(String _title,String _from,String _mid){
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        
        Notification notification = new Notification(android.R.drawable.stat_notify_chat,"网站有新消息了",System.currentTimeMillis());
        notification.defaults = Notification.DEFAULT_SOUND;
        notification.flags = Notification.FLAG_AUTO_CANCEL;

        Intent notificationIntent = new Intent(this, LifeActivity.class).putExtra("page", "pm").putExtra("mid", _mid).putExtra("user_key", userKey); // 设置要启动的Activity
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT keeps a single pending intent whose extras are
        // replaced by the newest message.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        notification.setLatestEventInfo(this, "网站的消息，发件人："+_from,_title, contentIntent);
        nm.notify(1, notification);
    }

	
	/***********  接收消息动态结束 *************/

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
	     super.onCreateOptionsMenu(menu);
	     // Rebuilt on every menu opening; item ids 2 and 1 are the cases handled in
	     // onOptionsItemSelected.
	     menu.clear();
	     menu.add(0, 2, 0, "检查更新");
	     menu.add(0, 1, 0, "退出系统");
	     menu.findItem(1);
	     return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {	
		AlertDialog.Builder builder = new AlertDialog.Builder(LifeActivity.this); 
		
		switch (item.getItemId()) {				
			case 1://点“退出系统”，退出			
				AlertDialog.Builder normalDialog = new AlertDialog.Builder(LifeActivity.this);
				normalDialog.setTitle("你要退出系统吗?");
				normalDialog.setMessage("点击“马上退出”将可完全退出本程序");
				normalDialog.setNegativeButton("不要退出",new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});
				normalDialog.setPositiveButton("马上退出",new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {	
				        	
						SharedPreferences.Editor editor = sharedPreferences.edit();			    
					    // Resetting to 0 means the next launch treats the newest message on the
					    // server as new and notifies it again.
					    editor.putLong("msg_time", 0);
					    editor.commit();
						
				        Intent intent = new Intent(Intent.ACTION_MAIN);
						intent.addCategory(Intent.CATEGORY_HOME);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(intent);
						System.exit(0);  													
					}
				});
				normalDialog.show();
				break;

			case 2:
				TextView tv = new TextView(this);
				WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
						WindowManager.LayoutParams.FILL_PARENT,
						WindowManager.LayoutParams.FILL_PARENT);
				lp.height = 300;
				tv.setLayoutParams(lp);
				
				// Unless check_update succeeded, newEdition is "0" and this always takes the
				// up-to-date branch.
				double newVer = Double.valueOf(newEdition).doubleValue();
				double nowVer = Double.valueOf(nowEdition).doubleValue();
				
				if( newVer > nowVer ){
					tv.setText("当前版本比较旧了，请尽量升级为最新版："+newEdition);
					tv.setTextColor(Color.parseColor("#000000"));
					new AlertDialog.Builder(LifeActivity.this)
					.setView(tv)
					.setTitle("当前版本号是：" + nowEdition)
					.setPositiveButton("立即更新",  
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,	int which) {    
								downloadAPK(); 
							} 
					}).setNegativeButton("不更新", null).show(); 					
					
				}else{
					tv.setText("当前版本已经是最新的，不需要更新！");
					tv.setTextColor(Color.parseColor("#000000"));
					new AlertDialog.Builder(LifeActivity.this)
					.setView(tv)
					.setTitle("当前版本号是：" + nowEdition)
					.setNegativeButton("确定", null).show(); 
				}				
				break;				
			}
	
		return super.onOptionsItemSelected(item);
	}

	/**
	*  根据NetworkInfo类中的getType()方法返回值进行判断，即可得到当前联网方式
	*/
	private int checkNet(Context context) {
	     // Returns 0 for no network, 1 for Wi-Fi, 2 for mobile and 3 for any other type.
	     int nRet = 0;
	     ConnectivityManager connectivity =(ConnectivityManager) context .getSystemService(Context.CONNECTIVITY_SERVICE);
	     NetworkInfo info = connectivity.getActiveNetworkInfo();
	     if (info != null) {
	         int nType = info.getType();
	         if(nType == ConnectivityManager.TYPE_WIFI){
	              nRet = 1;        //连接的是wifi
	         } else if (nType == ConnectivityManager.TYPE_MOBILE) {
	              nRet = 2;       //连接的是GPRS／3G
	         }else {
	              nRet = 3;       //连接的是其它无线设备
	         }
	     }
	     return nRet;
	}

	
	private String getSDPath(){ 
        File sdDir = null; 
        boolean sdCardExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);           //判断sd卡是否存在 
        if(sdCardExist)                               
        { 
           sdDir = Environment.getExternalStorageDirectory();//获取根目录 
        } 
        // Returns null when external storage is not mounted.
        return sdDir == null ? null : sdDir.toString();  
	}
	 
	@Override
	public void finish() {
     	super.finish();
     	// Stops the polling loop whenever the activity finishes, including after case 3 opens the
     	// installer.
     	if(msgThread!=null){
     		msgThread.interrupt();
     	}
	}

	/**
	 * Created on the main thread, so every case below runs on the UI thread even when posted by a
	 * worker.
	 */
	private Handler myHandler = new Handler() {  
        @Override  
        public void handleMessage(Message msg) {   
            switch (msg.what) {  
		          case 1:
		        		Log.i("pp", code+"---"+msgTime);
		        		// Handles one poll result; send_msg decides whether it is new.
		        		send_msg();		        		
		          	break;
		          case 2: 
					double newVer = Double.valueOf(newEdition).doubleValue();
					double nowVer = Double.valueOf(nowEdition).doubleValue();
					// Only a strictly newer server version produces the toast; an equal version
					// stays silent.
					if( newVer > nowVer ){
						Log.i("pp", "有新版本要更新");
						Toast.makeText(LifeActivity.this, "有新版，请尽快升级为最新版！", Toast.LENGTH_SHORT).show();    
		
					}
		          	break;
		          case 3: 
	        		  Log.i("pp", "下载数据成功"); 		        		     		        		     	
	        		  progressDialog.dismiss();
						//用Toast来显示提醒消息            
						Toast.makeText(LifeActivity.this, "数据下载成功！", Toast.LENGTH_SHORT).show();   
						
						String file = getSDPath() + "/qb_life.apk";  
						Intent intent = new Intent(Intent.ACTION_VIEW);
						// Opens the system package installer on the downloaded file, then finishes
						// this activity.
						intent.setDataAndType(Uri.fromFile(new File(file)), "application/vnd.android.package-archive");
						startActivity(intent);
						
						LifeActivity.this.finish();
		          	break;
		          case 4: 
		        	  	Log.i("pp", "下载数据失败"); 			        		     		        		     	
							//用Toast来显示提醒消息            
		        	  	Toast.makeText(LifeActivity.this, "数据下载失败！", Toast.LENGTH_SHORT).show();   	
		        	  	// Dismisses the download dialog that downloadAPK opened.
		        	  	progressDialog.dismiss();
		          	break;
            }
        }  
	};
	
}
