/*
 * Lets the user pick a front and a back image for a two-cell grid, by camera or gallery, shrinks
 * each pick in the background and hands the resulting paths back to the caller. A tap on a cell
 * sets imageUri to a per-cell file and opens an action sheet. The chosen picker is started with a
 * request code that carries both the pick type and the cell. onActivityResult splits that code and
 * routes to the camera or gallery handler. Each handler runs BitmapCompressTask; its callback
 * stores the result in localBitmapMap, updates path_f or path_b and resultIntent, calls setResult
 * and redraws the grid.
 */
package com.jalritec.ychmusic.activity;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baoyz.actionsheet.ActionSheet;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.fresco.sample.instrumentation.InstrumentedDraweeView;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.jalritec.api.PFInterface;
import com.jalritec.common.PFHeader;
import com.jalritec.util.BitmapCompressTask;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.MusicApplication;
import com.jalritec.ychmusic.R;

import java.io.File;
import java.util.HashMap;

public class PFUploadIDActivity extends BaseActivity implements
		PFHeader.PFHeaderListener, AdapterView.OnItemClickListener {

	private static final String TAG = PFUploadIDActivity.class.getSimpleName();
	
	private RelativeLayout photoLayout = null;
	private PFHeader mHeaderLayout = null;
	private GridView mGridView = null;

	
	/**
	 * Hold the caller-supplied values from createIntent until a pick replaces them with the
	 * compressed file path; getView reads them for cells 0 and 1.
	 */
	private String path_f = null;
	private String path_b = null;

	
	private IdAdapter mAdapter = null;
	
	/**
	 * Keyed by grid position; an entry here is drawn last in getView, so it overrides whatever
	 * path_f or path_b showed.
	 */
	private HashMap<Integer, BitmapCompressTask.CompressBean> localBitmapMap = new HashMap<Integer, BitmapCompressTask.CompressBean>();

	/**
	 * These must stay 0 and 1, because a request code is built as type + index * 2 and decoded
	 * with % 2 and / 2.
	 */
	int REQUEST_CAMERA = 0;
	int SELECT_FILE = 1;
	
	/**
	 * One Intent is reused across picks, so extras accumulate; a side not picked in this session
	 * has no extra in it.
	 */
	private Intent resultIntent=new Intent();
	
	public static Intent createIntent(Context context,String path_f,String path_b){
		Intent intent = new Intent(context,PFUploadIDActivity.class);
		intent.putExtra("path_f", path_f);
		intent.putExtra("path_b", path_b);
		return intent;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The camera handler compresses from imageUri, not from the returned Intent, so the target
		// Uri must survive the activity being recreated while the camera app is in front.
		if (savedInstanceState != null) {
			imageUri = savedInstanceState.getParcelable("imageUri");
		}
		setContentView(R.layout.activity_upload_id);
		
		
		Intent intent=getIntent();
		path_f= intent.getStringExtra("path_f");
		path_b=intent.getStringExtra("path_b");
		
		initViews();
		initEvents();
		
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable("imageUri", imageUri);
	}

	@Override
	protected void initViews() {
		mHeaderLayout = (PFHeader) findViewById(R.id.chatlist_header);
		mHeaderLayout.getmRightBtn().setVisibility(View.GONE);
		mHeaderLayout.setDefaultTitle("上传身份证", "");
		mHeaderLayout.setListener(this);
		
		
		photoLayout = (RelativeLayout) findViewById(R.id.id_pic_layout);
		// The picture area is kept at a 2:1 ratio, e.g. a 1080 px wide screen gives a 1080 x 540
		// layout.
		photoLayout.setLayoutParams(new RelativeLayout.LayoutParams(getWindow()
				.getWindowManager().getDefaultDisplay().getWidth(), getWindow()
				.getWindowManager().getDefaultDisplay().getWidth() / 2));
		
		mGridView = (GridView) findViewById(R.id.id_gridview);
		mGridView.setSelector(new ColorDrawable(0));
		mAdapter = new IdAdapter();
		mGridView.setAdapter(mAdapter);
		mGridView.setOnItemClickListener(this);
		
	}

	@Override
	protected void initEvents() {
		
	}
	
 
	@Override
	public void onLeftClicked() {
		finish();
	}

	@Override
	public void onRightClicked() {
		
	}

	private void selectImageForIndex(final int gridIndex){

        setTheme(R.style.ActionSheetStyleIOS7);
	
        ActionSheet.createBuilder(this, getSupportFragmentManager())
                .setCancelButtonTitle("取消")
                .setOtherButtonTitles("拍照","相册")
                .setCancelableOnTouchOutside(true)
                .setListener(new ActionSheet.ActionSheetListener() {

					@Override
					public void onDismiss(ActionSheet actionSheet, boolean isCancel) {
						
					}

					@Override
					public void onOtherButtonClick(ActionSheet actionSheet,
							int index) {
						switch (index) {
						case 0:
							{
								// The camera writes to the file chosen in onItemClick; for the
								// back cell the request code is 0 + 1 * 2 = 2.
								Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
								intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
								startActivityForResult(
										intent,
										REQUEST_CAMERA + gridIndex * 2);
								break;
							}
						case 1:
							{
								// For the back cell the request code is 1 + 1 * 2 = 3.
								Intent intent = new Intent(Intent.ACTION_PICK,MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
								intent.setType("image/*");
								startActivityForResult(Intent.createChooser(intent, "相册"),
										SELECT_FILE + gridIndex * 2);
								break;
							}
						default:
							break;
						}
					}
				}).show();
	}
	Uri imageUri;
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// request codes encode the grid index: index * 2 + request type
		int realRequestCode = requestCode % 2;
		int gridIndex = requestCode / 2;
		// A cancelled or failed pick is ignored, leaving the cell's previous image and result as
		// they were.
		if (resultCode == RESULT_OK) {
			if (realRequestCode == SELECT_FILE) {
				onSelectFromGalleryResult(data,gridIndex);
			} else if (realRequestCode == REQUEST_CAMERA) {
				onCaptureImageResult(data,gridIndex);
			}
		}
	}

	/**
	 * data is not read here; the photo is taken from imageUri, where EXTRA_OUTPUT told the camera
	 * to write it.
	 */
	private void onCaptureImageResult(Intent data,final int index) {
		BitmapCompressTask task = new BitmapCompressTask(new BitmapCompressTask.CompressListener() {
			@Override
			public void onResult(BitmapCompressTask.CompressBean bitmap) {
				dismissLoadingDialog();

				// A null path from compression leaves the map, the paths and the result unchanged;
				// only the loading dialog is closed.
				if (bitmap.path != null) {
					localBitmapMap.put(index, bitmap);
					// Only cells 0 and 1 map to a side; any other index is stored in the map but
					// adds no extra.
					switch (index) {
					case 0:
						path_f=bitmap.path;
						resultIntent.putExtra("path_f", path_f);
						break;
					case 1:
						path_b=bitmap.path;
						resultIntent.putExtra("path_b", path_b);
						break;
					default:
						break;
					}
					// setResult is called after every successful pick, so leaving through the
					// header's back button returns RESULT_OK with the latest extras.
					setResult(RESULT_OK,resultIntent);
					mAdapter.notifyDataSetChanged();
				}
			}
		});
		putAsyncTask(task.executeOnExecutor(MusicApplication.TWO_TASK_EXECUTOR,imageUri));
		showLoadingDialog("图片处理中");
	}
	
	@SuppressWarnings("deprecation")
	private void onSelectFromGalleryResult(Intent data,final int index) {
		// The gallery's content Uri is resolved to a file path through the DATA column. With no
		// row, no column or a null value, the method returns before starting a task or showing the
		// dialog.
		Uri selectedImageUri = data.getData();
		String[] projection = { MediaStore.MediaColumns.DATA };
		Cursor cursor = managedQuery(selectedImageUri, projection, null, null,
				null);
		if (cursor == null || !cursor.moveToFirst()) {
			return;
		}
		int column_index = cursor
				.getColumnIndex(MediaStore.MediaColumns.DATA);
		String selectedImagePath = column_index < 0 ? null : cursor.getString(column_index);// 图库图片的路径
		if (selectedImagePath == null) {
			return;
		}
		// The path is turned into a file Uri so the compress task gets the same kind of input as
		// in the camera case.
		Uri uri = Uri.fromFile(new File(selectedImagePath));
		BitmapCompressTask task = new BitmapCompressTask(new BitmapCompressTask.CompressListener() {
			@Override
			public void onResult(BitmapCompressTask.CompressBean bitmap) {
				dismissLoadingDialog();
				if (bitmap.path != null) {
					localBitmapMap.put(index, bitmap);
					switch (index) {
					case 0:
						path_f=bitmap.path;
						resultIntent.putExtra("path_f", path_f);
						break;
					case 1:
						path_b=bitmap.path;
						resultIntent.putExtra("path_b", path_b);
						break;
					default:
						break;
					}
					setResult(RESULT_OK,resultIntent);
					mAdapter.notifyDataSetChanged();
				}
			}
		});
		putAsyncTask(task.executeOnExecutor(
				MusicApplication.TWO_TASK_EXECUTOR, uri));
		showLoadingDialog("图片处理中");
	}
	 
	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position,
			long id) {
		
		// Each cell gets its own capture file, id_pic_0.jpg or id_pic_1.jpg, in the root of
		// external storage, so a front photo is not overwritten by a back one.
		String fileName = String.format("id_pic_%d.jpg", position);
		imageUri = Uri.fromFile(new File(Environment.getExternalStorageDirectory(), fileName));
		selectImageForIndex(position);

	}
	
	class IdAdapter extends BaseAdapter {

		private LayoutInflater mInflater = null;

		public IdAdapter() {
			mInflater = LayoutInflater.from(getApplicationContext());
		}

		@Override
		public int getCount() {
			// Always two cells: position 0 is the front, position 1 the back.
			return 2;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup viewGroup) {
			
			// 30 px is taken off the screen width and each cell is half the rest, e.g. 1080 - 30 =
			// 1050, giving 525 x 525 cells.
			final int itemWidth = (getWindowManager().getDefaultDisplay().getWidth() - 30);
			
			IdHolder holder = null;
			// The holder is rebuilt only when there is no recycled view or the view carries no
			// tag.
			if (convertView == null || convertView.getTag() == null) {
				holder = new IdHolder();
				convertView = mInflater.inflate(R.layout.list_item_id_item,
						null);
				holder.icon = (ImageView) convertView.findViewById(R.id.id_icon);
				holder.pic = (InstrumentedDraweeView) convertView
						.findViewById(R.id.id_pic);
				
				holder.tip = (TextView) convertView.findViewById(R.id.id_tip);
				convertView.setTag(holder);
			} else {
				holder = (IdHolder) convertView.getTag();
			}
			
		
			if(position==0){
				holder.path=path_f;
				holder.tip.setText("点击上传 (正面)");
			}else if(position==1){
				holder.path=path_b;
				holder.tip.setText("点击上传 (反面)");
			}
			// A null or empty path hides the picture. A path containing ".jpg" anywhere is shown
			// as a local file; any other value is passed to PFInterface.imageAttachmentUrl and
			// requested at half the screen width, square.
			if(holder.path != null && !holder.path.isEmpty()){
			if(holder.path.contains(".jpg")){
				Log.i("Holder.pic", "holder.path.contains"+holder.path);
				holder.pic.setVisibility(View.VISIBLE);
				File file = new File(holder.path);
				holder.pic.setImageURI(Uri.fromFile(file));
			
			}
			else{
				// not a local file: load the uploaded attachment from the server
				Log.i("Holder.pic", "!holder.path.contains"+holder.path);
				holder.pic.setVisibility(View.VISIBLE);
				String url = PFInterface.imageAttachmentUrl(holder.path,new PFInterface.Size(getWindow()
						.getWindowManager().getDefaultDisplay().getWidth()/2, getWindow()
						.getWindowManager().getDefaultDisplay().getWidth() /2));
				ImageRequest imageRequest = ImageRequestBuilder
		                .newBuilderWithSource(Uri.parse(url))
		                .build();
                DraweeController draweeController = Fresco.newDraweeControllerBuilder()
                        .setImageRequest(imageRequest)
                        .setOldController(holder.pic.getController())
                        .setControllerListener(holder.pic.getListener())
                        .setAutoPlayAnimations(true)
                        .build();
                holder.pic.setController(draweeController);
                // The cell position is stored on the picture view under the view's own id as key.
                holder.pic.setTag(holder.pic.getId(), position);
			}
			}
			else
			{
				holder.pic.setVisibility(View.GONE);
			}
			
			convertView.setLayoutParams(new AbsListView.LayoutParams(
					itemWidth/2, itemWidth/2));
			// A compressed local pick is drawn after the path-based image and center-cropped, so
			// it wins when both exist.
			BitmapCompressTask.CompressBean bitmap = localBitmapMap.get(position);
			if(bitmap != null){
				holder.pic.setScaleType(ImageView.ScaleType.CENTER_CROP);
				holder.pic.setImageURI(Uri.fromFile(new File(bitmap.path)));
			}
			return convertView;
		}
	}

	/**
	 * Caches one cell's child views along with the path last bound to it.
	 */
	class IdHolder {
		public ImageView icon;
		public InstrumentedDraweeView pic;
		public String path;
		public TextView tip;
	}

}
