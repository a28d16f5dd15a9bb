/*
 * Shows random images fetched over HTTP and lets the user save the current one to external
 * storage. At startup InitList reads an asset properties file and splits its "address" value into
 * imageList. Each touch on the image view runs ImageDownload, whose background step calls
 * getBitMap: it builds a URL from a random list entry and a random file number, decodes the
 * response, and records that URL in currentImage. The save menu item runs SavePic, which requests
 * currentImage again and writes the raw bytes to a timestamped file. imageList and currentImage
 * are the state shared between the activity and its background tasks.
 */
package bruce.dyj;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Properties;
import java.util.Random;

import net.youmi.android.AdListener;
import net.youmi.android.AdManager;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class BeautySearch extends Activity implements AdListener {
	Random random;
	ImageView imageView;
	List<String> imageList;
	String currentImage;
	/**
	 * Runs once when the class is loaded, before any onCreate, so the ad library is configured
	 * before the first screen appears.
	 */
	static
	{
		AdManager.init("YOUR_APP_ID","YOUR_APP_SECRET", 20, false, "2.0");
	}
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.main);
		random = new Random();
		imageView = this.findViewById(R.id.imageView1);
		imageView.setImageResource(R.drawable.init);
		imageView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View view, MotionEvent event) {
				// Only ACTION_DOWN starts a fetch, so one touch gesture triggers one download;
				// returning true consumes the gesture, and its later move and up events are
				// ignored.
				if(event.getAction()==MotionEvent.ACTION_DOWN)
				{
					getNext();
				}
				return true;
			}
		});
		
		InitList initList = new InitList();
		// The list loads off the UI thread; the asset name comes from a string resource.
		initList.execute(new String[]{this.getResources().getString(R.string.fileName)});
	}
	
	private void getNext()
	{
		ImageDownload imageDownload = new ImageDownload();
		// The argument is never read, because doInBackground ignores its params.
		imageDownload.execute(new String[]{""});
	}

	@Override
	public void onReceiveAd() {
		
	}

	

	@Override
	public void onConnectFailed() {
		
	}

	private Bitmap getBitMap()
	{
		Bitmap bitmap = null;
		HttpClient httpClient = new DefaultHttpClient();
		Boolean isOk = false;
		// The system property replaces the default base URL; the entry is appended with no
		// separator, so the base must end in a slash.
		String url  = System.getProperty("beautysearch.server", "http://www2.ff369.com/tupian/");
		// pick random list entries until one has the form "a/b"
		while(!isOk)
		{
			// Draws again until an entry splits into exactly two parts, e.g. "x/y" is accepted
			// while "x" or "x/y/z" is rejected.
			int index = random.nextInt(imageList.size());
			String result = this.imageList.get(index);
			
			if(result!=null&&result.split("/").length==2)
			{
				url += result;
				isOk = true;
			}
		}
		
		try{
			// index runs 0 to 4, so the file number is 1 to 5; e.g. entry "a/b" and index 2 give
			// base + "a/b/3.jpg".
			int index = random.nextInt(5);
			url = url + "/" + (index+1) + ".jpg";
			Log.e("download", url);
			HttpGet httpget = new HttpGet(url);
			HttpResponse httpresponse = httpClient.execute(httpget);
			HttpEntity httpEntity = httpresponse.getEntity();
			Log.e("length", httpEntity.getContentLength()+"");
			// decodeStream returns null when the body is not a decodable image, which leaves
			// currentImage unchanged below.
			bitmap = BitmapFactory.decodeStream(httpEntity.getContent());
		}
		catch(Exception e)
		{
			return null;
		}
		finally
		{
			// Each call creates its own client, so shutting down its connection manager releases
			// that call's connections, including on the early return.
			httpClient.getConnectionManager().shutdown();
		}
		// Set only when the request threw nothing and the body decoded, so a failed fetch keeps
		// the previous currentImage for saving.
		if(bitmap!=null)
			this.currentImage = url;
		return bitmap;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Ids: 3 opens about, 0 saves, 2 exits; onOptionsItemSelected dispatches on these, and any
		// id other than 0, 1 or 2 shows the about dialog.
		menu.add(0,3,0,R.string.about);
		menu.add(0,0,0,"保存");
		menu.add(0,2,0,R.string.exit);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId()==0)
		{
			SavePic savePic = new SavePic();
			savePic.execute(new Boolean[]{false});
		}
		else if(item.getItemId()==1)
		{
			SavePic savePic = new SavePic();
			savePic.execute(new Boolean[]{true});
		}
		else if(item.getItemId()==2)
		{
			// Ends the whole process rather than just finishing this activity.
			System.exit(0);
		}
		else 
		{
			
			new AlertDialog.Builder(this).setTitle(R.string.about).setMessage(R.string.aboutMessage)
			.setNegativeButton("关闭", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			})
			.show();
		}
		return true;
	}


	class InitList extends AsyncTask<String, Integer, Boolean>
	{
		ProgressDialog progressDialog;
		@Override
		protected void onPreExecute() {
			// The dialog cannot be cancelled, so it blocks the screen until onPostExecute
			// dismisses it.
			progressDialog = ProgressDialog.show(BeautySearch.this, "Loading......", BeautySearch.this.getResources().getString(R.string.initTip), false, false);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			Properties properties = new Properties();
			try{
			InputStream inputStream = BeautySearch.this.getAssets().open(params[0]);
			properties.load(inputStream);
			inputStream.close();
			// Entries are separated by "--"; e.g. "a/b--c/d" yields ["a/b", "c/d"].
			String result = properties.get("address").toString();
			String[] resultArray = result.split("--");
			// Arrays.asList gives a fixed-size list backed by the array; imageList is only read
			// afterwards.
			List<String> list = Arrays.asList(resultArray); 
			BeautySearch.this.imageList = list;
			}
			catch(IOException ioException)
			{
				return false;
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// Both branches dismiss the dialog; only a failure also shows an error toast.
			if(result.equals(true))
				progressDialog.dismiss();
			else
			{
				progressDialog.dismiss();
				Toast toast = Toast.makeText(BeautySearch.this, "程序读取资源文件时发生错误.", Toast.LENGTH_LONG);
				toast.show();
			}
		}
		
		
		
	}
	
	class ImageDownload extends AsyncTask<String, Integer, Bitmap>
	{
		ProgressDialog progressDialog;
		
		@Override
		protected void onPreExecute() {
			progressDialog = ProgressDialog.show(BeautySearch.this, "Loading......", BeautySearch.this.getResources().getString(R.string.loadingTips), false, false);
			
		}
		
		@Override
		protected Bitmap doInBackground(String... params) {
			return getBitMap();
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			// result is null when getBitMap failed, and that null is passed to the view as is.
			imageView.setImageBitmap(result);
			progressDialog.dismiss();
		}

	}
	
	class SavePic extends AsyncTask<Boolean, Integer, Boolean>
	{
		ProgressDialog progressDialog;
		/**
		 * Remains empty when no image has been shown yet, because doInBackground then skips the
		 * download.
		 */
		String fileNameString = "";
		
		@Override
		protected void onPreExecute() {
			progressDialog  = ProgressDialog.show(BeautySearch.this, "Loading......", "正在保存图片......", false, false);
		}
		
		@Override
		protected Boolean doInBackground(Boolean... params) {
			HttpClient httpClient = null;
			// With no currentImage, nothing is fetched and true is returned, so the success branch
			// of onPostExecute runs.
			if(BeautySearch.this.currentImage!=null&&BeautySearch.this.currentImage!="")
			{
				try{
					String url = BeautySearch.this.currentImage;
					
					Log.e("download", url);
					httpClient = new DefaultHttpClient();
					HttpGet httpget = new HttpGet(url);
					HttpResponse httpresponse = httpClient.execute(httpget);
					HttpEntity httpEntity = httpresponse.getEntity();
					// The millisecond timestamp gives each save its own name, of the form
					// jpg<millis>.jpg.
					fileNameString = Environment.getExternalStorageDirectory() + "/beautySearch/jpg" + Calendar.getInstance().getTimeInMillis() + ".jpg";
					File file = new File(fileNameString);
					// Creates the beautySearch folder when it is absent; the boolean result is
					// ignored.
					file.getParentFile().mkdirs();
					FileOutputStream fileOutputStream = new FileOutputStream(file);
					// The whole response body is read into memory before it is written.
					fileOutputStream.write(EntityUtils.toByteArray(httpEntity));
					fileOutputStream.close();
					
				}
				catch(Exception e)
				{
					return false;
				}
				finally{
					httpClient.getConnectionManager().shutdown();
				}
			}
			
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if(result.equals(true))
				{
					progressDialog.dismiss();
					Toast toast = Toast.makeText(BeautySearch.this, "图片已经保存在sdcard/beautySearch/" + fileNameString, Toast.LENGTH_SHORT);
					toast.show();
				}
			else
			{
				progressDialog.dismiss();
				Toast toast = Toast.makeText(BeautySearch.this, "程序读取资源文件时发生错误.", Toast.LENGTH_LONG);
				toast.show();
			}
		}
		
		
		
	}
}
