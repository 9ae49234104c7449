/*
 * Shrinks an image file on a background thread and reports the result. It first decodes the image
 * downsampled by a power of two and rotates it by the angle read from the file. It then writes
 * JPEGs to a cache file, lowering the quality on each pass, until the file is at most 500 KB. The
 * listener receives the file path and the final bitmap size on the UI thread. The weak references
 * track the working bitmaps so finalize can recycle any that remain.
 */
package com.jalritec.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.jalritec.ychmusic.MusicApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;

public class BitmapCompressTask extends AsyncTask<Uri, Void, BitmapCompressTask.CompressBean>
{
	WeakReference<Bitmap> bitmap;

	WeakReference<Bitmap> oldbitmap;

	private final CompressListener listener;
	
	public interface CompressListener
	{

		void onResult(CompressBean compress);
	}
	
	public static class CompressBean
	{
		public int width;

		public int height;

		public String path;
	}

	public BitmapCompressTask(CompressListener l)
	{
		listener = l;
	}

	@Override
	protected CompressBean doInBackground(Uri... uri)
	{
		Uri imageUri=uri[0];
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		System.gc();
		// With inJustDecodeBounds set, decodeFile only fills outWidth and outHeight and returns no
		// pixels.
		oldbitmap = new WeakReference(BitmapFactory.decodeFile(imageUri.getPath(), o));
		int degree = BitmapUtils.readPictureDegree(imageUri.getPath());
		// 最大范围
		int REQUIRED_SIZE = 1200;

		// The scale doubles until either side divided by it falls below 1200. For 5000x3000, scale
		// 2 gives 2500x1500, and scale 4 gives 1250x750, which stops the loop with inSampleSize 4.
		int width_tmp = o.outWidth, height_tmp = o.outHeight;
		int scale = 1;
		while (true)
		{
			if (width_tmp / scale < REQUIRED_SIZE || height_tmp / scale < REQUIRED_SIZE)
			{
				break;
			}
			scale *= 2;
		}

		o.inJustDecodeBounds = false;
		o.inSampleSize = scale;
		o.inPurgeable = true;
		Bitmap decoded = BitmapFactory.decodeFile(imageUri.getPath(), o);
		oldbitmap = new WeakReference(decoded);
		Bitmap current = BitmapUtils.rotaingImageView(degree, decoded);
		bitmap = new WeakReference(current);
		// The decoded bitmap is recycled only when rotation produced a different bitmap, so the
		// bitmap still in use is never freed here.
		if (current != decoded)
			decoded.recycle();
		oldbitmap = null;

		// JPEG quality starts at 30 and drops by one each pass. Once it reaches 0, every later
		// pass uses quality 1.
		int q = 30;
		File file = new File(MusicApplication.shareInstance().getExternalCacheDir(),
				System.currentTimeMillis() + "jpg");
		try
		{
			do
			{
				FileOutputStream fos = null;
				try
				{
					fos = new FileOutputStream(file);
				}
				catch (FileNotFoundException e)
				{
					e.printStackTrace();
				}

				// From the second pass on, the bitmap being compressed is the one decoded from the
				// previous JPEG, so each pass starts from the last result.
				current.compress(Bitmap.CompressFormat.JPEG, q > 0 ? q-- : 1, fos);
				fos.close();
				current.recycle();
				o.inSampleSize = 1;
				// The file just written is decoded again at full size, so the next pass and the
				// reported width and height use the compressed image.
				current = BitmapFactory.decodeFile(file.getAbsolutePath(), o);
				bitmap = new WeakReference(current);
			}
			while (getFileSize(file) > 500 * 1024); // 循环判断如果压缩后图片是否大于500kb,大于继续压缩
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		CompressBean bean = new CompressBean();
		bean.path = file.getPath();
		if (bitmap != null)
		{
			bean.width = current.getWidth();
			bean.height = current.getHeight();
		}
		return bean;
	}

	// 另一种获取文件大小的方法
	private static long getFileSize(File f) throws Exception
	{
		long size = 0;
		if (f.exists())
		{
			FileInputStream fis = null;
			fis = new FileInputStream(f);
			try
			{
				size = fis.available();
			}
			finally
			{
				fis.close();
			}
		}
		else
		{
			f.createNewFile();
			Log.e("获取文件大小", "文件不存在!");
		}
		return size;
	}

	@Override
	protected void onPostExecute(CompressBean result)
	{
		super.onPostExecute(result);
		if (listener != null)
			listener.onResult(result);
	}

	@Override
	protected void finalize() throws Throwable
	{
		if (bitmap != null)
		{
			bitmap.get().recycle();
			bitmap = null;
		}
		if (oldbitmap != null)
		{
			oldbitmap.get().recycle();
			oldbitmap = null;
		}
		super.finalize();

	}
}
