/*
 * Shows a music stave in a WebView by loading a bundled HTML page from the app's private files
 * directory and passing a file name in its query string. onCreate reads the extras and takes
 * basePath from the app's data directory. It then copies the page, its scripts and a background
 * image from assets into that directory before setting up the views and starting the display. With
 * toPublish set, filePath is shown directly. Otherwise it is treated as a URL: DownloadTask saves
 * it under the MD5 of that URL, drives the sector progress view and then shows the saved file.
 */
package com.jalritec.ychmusic.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.jalritec.common.PFHeader;
import com.jalritec.player.PTTJDownLoadUtil;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.MusicApplication;
import com.jalritec.ychmusic.R;
import com.timqi.sectorprogressview.SectorProgressView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class PFViewRecordStaveActivity extends BaseActivity implements
PFHeader.PFHeaderListener{

	
	private static final String TAG = PFViewRecordStaveActivity.class.getSimpleName();
    private PFHeader mHeaderLayout = null;
    private WebView mWebView = null;
    /**
     * A local file name when toPublish is true, otherwise a URL to download.
     */
    private String filePath = "";
    private boolean toPublish = true;
    
    private String basePath="";
    
    SectorProgressView spinner;
	public static PFViewRecordStaveActivity instance = null;
	private String xmlPath="";
	/**
	 * 显示曲谱界面
	 */
    public static Intent createIntent(Context context,String filePath){
    	Intent intent=new Intent();
    	intent.setClass(context, PFViewRecordStaveActivity.class);
    	intent.putExtra("filePath",filePath);
    	intent.putExtra("toPublish",false);
    	return intent;
    }
	/**
	 * toPublish true shows filePath as an already local file; false downloads it first.
	 */
	public static Intent createIntent(Context context,String filePath,boolean toPublish){
    	Intent intent=new Intent();
    	intent.setClass(context, PFViewRecordStaveActivity.class);
    	intent.putExtra("filePath",filePath);
    	intent.putExtra("toPublish",toPublish);
    	return intent;
    }
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_view_record_stave);

		Intent intent=getIntent();
		filePath=intent.getStringExtra("filePath");
		// A missing extra means true, but both createIntent methods always set it, and the
		// two-argument one sets false, which leads to a download.
		toPublish=intent.getBooleanExtra("toPublish", true);
		xmlPath=intent.getStringExtra("xmlPath");


        PackageManager manager=this.getPackageManager();
        String packageName=this.getPackageName();
        PackageInfo info=null;
        try {
            info=manager.getPackageInfo(packageName,0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        basePath=info.applicationInfo.dataDir;


		// The copy runs before initEvents because the page loaded there needs these files beside
		// it.
		copyTestFiles();
		initViews();
		initEvents();
	}
private void copyTestFiles() {
        copyFile("octave.html");
        copyFile("octave_web.html");
        copyFile("bg_webview_ipad.png");
        copyFile("jquery.js");
        copyFile("vexflow-min.js");
    }

	@Override
	protected void initViews() {
        mHeaderLayout=(PFHeader)findViewById(R.id.view_record_header);
        mHeaderLayout.setDefaultTitle(getString(R.string.view_record_stave), "");
        mHeaderLayout.setListener(this);
        mWebView = (WebView) findViewById(R.id.stave_web_view);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setAllowFileAccess(true);
        mWebView.getSettings().setAllowContentAccess(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) { 
            mWebView.getSettings().setAllowFileAccessFromFileURLs(true); 
            mWebView.getSettings().setAllowUniversalAccessFromFileURLs(true); 
        } 
        mWebView.setBackgroundColor(0);
        mWebView.getBackground().setAlpha(2);
        mWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);	
        spinner=(SectorProgressView)findViewById(R.id.spv);
	}
	
	/**
	 * 复制assets单个文件到安卓存储目录
	 * @param fileName
	 */
	private void copyFile(String fileName){
		
		File file = new File(fileName);
        if(file.exists()) return;
        //通过asset管理器获取输入流
        InputStream inStream= null;
        FileOutputStream fs= null;
		try {
			// Reads the asset with the same name and writes it into the files directory with
			// MODE_PRIVATE, in 1 KB chunks until read returns -1; errors are only printed.
			inStream = this.getAssets().open(fileName);
	        //getFilesDir()自动获取data/data/项目包名/files
	        fs=this.openFileOutput(fileName, Context.MODE_PRIVATE);
	        int bytesum=0;
	        int byteread=0;
	        byte[] buffer=new byte[1024];
	        while ( (byteread = inStream.read(buffer)) != -1) { 
	            bytesum += byteread; //字节数 文件大小 
	            fs.write(buffer, 0, byteread); 
	        } 
	        inStream.close(); 
		}catch(Exception e){
			System.out.println("复制单个文件操作出错"); 
            e.printStackTrace(); 
		}finally{
			try {
				if (inStream != null) inStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			try {
				if (fs != null) fs.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	}
	@Override
	protected void initEvents() {
        // Branch order matters: only the download path leaves the progress view visible until the
        // task finishes.
        if (toPublish) {
            showStave(filePath);
        }
        else {
            putAsyncTask(new DownloadTask().executeOnExecutor(MusicApplication.FULL_TASK_EXECUTOR,filePath));
        }

	}
	
	private void showStave(String filename){
        spinner.setVisibility(View.GONE);
        // "/" is left unescaped so a relative path keeps its separators, e.g. "a b/c.xml" becomes
        // "a%20b/c.xml".
        String url = "file://"+basePath+"/files/octave.html?filename=" + Uri.encode(filename, "/");
		System.out.print(url);
		mWebView.loadUrl(url);
	}

    private void showWebStave(String url){
        spinner.setVisibility(View.GONE);
        String urlStr = "file://"+basePath+"/files/octave_web.html?filename=" + Uri.encode(url, "/:");
        System.out.print(urlStr);
        mWebView.loadUrl(urlStr);
    }
	@Override
	public void onLeftClicked() {
		finish();
	}

	@Override
	public void onRightClicked() {
		
	}

    public class DownloadTask extends AsyncTask<String, Float, Boolean> {

        @Override
        protected Boolean doInBackground(String... params) {
            // The file is saved under the MD5 of the URL, so onPostExecute can rebuild the same
            // name from filePath, which is the URL passed here.
            return downFiletoDecive(PFViewRecordStaveActivity.this, params[0],PTTJDownLoadUtil.MD5Encode(params[0] ));
        }

        @Override
        protected void onProgressUpdate(Float... values) {
            super.onProgressUpdate(values);
            // Progress arrives as a fraction and is shown as a percent, e.g. 0.25 becomes 25.
            spinner.setPercent(values[0]*(float)100.0);
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            if (aBoolean){
                // A false result from the download shows an alert and loads no page.
                showStave(PTTJDownLoadUtil.MD5Encode(filePath));
            } else {
                showAlertDialog("提示", "文件下载失败");
            }
        }

        public boolean downFiletoDecive(Context context,String url,String filename){

            if (url==null||"".equals(url)||filename==null||"".equals(filename)){

                return true;
            }

            InputStream input = null;
            HttpURLConnection conn = null;
            int fileLen  = 0;
            int downloadedLen = 0;

            try {
                URL connectURL = new URL(url);
                conn = (HttpURLConnection) connectURL .openConnection();
                // Asking for an unencoded body keeps the reported Content-Length equal to the
                // bytes actually read, so progress can reach 1.0.
                conn.setRequestProperty("Accept-Encoding", "identity");
                conn.setRequestMethod("GET");
                conn.setReadTimeout(8000);

                input = conn.getInputStream();
                fileLen = conn.getContentLength();

            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // Any failure while connecting leaves input null, so the method returns false and the
            // alert is shown.
            if (input==null){
                if (conn != null) conn.disconnect();
                return false;
            }

            FileOutputStream outStream = null;
            try{
                outStream = context.openFileOutput(filename, Context.MODE_PRIVATE);
                byte[] data =new byte[1024];
                int temp=0;
                while((temp=input.read(data))!=-1){
                    outStream.write(data, 0, temp);

                    downloadedLen += temp;

                    // getContentLength returns -1 when the length is unknown; then no progress is
                    // published and the view does not advance.
                    if (fileLen>0){
                        // Example: 512 of 2048 bytes read publishes 0.25.
                        publishProgress(downloadedLen * 1.0F / fileLen);
                    }
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return false;
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }finally{
                try {
                    input.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                conn.disconnect();
                try {
                    outStream.flush();
                    outStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // Reached only when every chunk was written, since both catch blocks return false.
            return true;
        }

    }
}
