/*
 * Shows a list of photo attachment strings as a draggable grid of square thumbnails and keeps that
 * string list in step with the grid's children. setAttachmentsWithStrngs rebuilds both the list
 * and the grid. Rearranging, removeViewAt and addLocalItem then change both together, so entry i
 * in the list matches child i in the grid. In Edit mode an add button sits after the photos while
 * there are fewer than eight. That button takes the listener stored by setOnClickListener, so
 * setMode and setOnClickListener should be called before the attachments are set.
 */
package com.jalritec.common;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.generic.RoundingParams;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.fresco.sample.instrumentation.InstrumentedDraweeView;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.jalritec.api.PFInterface;
import com.jalritec.ychmusic.R;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;

public class PhotoCell extends RelativeLayout {
    public enum Mode {
        Normal,
        Edit
    }

    /**
     * Null until setMode runs, and a null mode counts as neither Normal nor Edit, so no add button
     * is added.
     */
    Mode mode;
    ImageButton addBtn;
    DraggableGridView mDragView;

    public PhotoCell(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;

        mInflater = LayoutInflater.from(getContext());
        init(attrs, defStyle);
    }

    public PhotoCell(Context context) {
        this(context, null);
    }

    public PhotoCell(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private int mExampleColor = Color.RED;
    private float mExampleDimension = 0;
    private Drawable mExampleDrawable;
    private String mExampleString;

    private Context mContext;
    private LayoutInflater mInflater;
    private View mLayoutRoot;

    /**
     * Reads the styled attributes, then creates the drag grid as this layout's child and links the
     * grid's reordering to the attachment list.
     */
    private void init(AttributeSet attrs, int defStyle) {
        // Load attributes
        final TypedArray a = getContext().obtainStyledAttributes(
                attrs, R.styleable.PhotoCell, defStyle, 0);

        mExampleString = a.getString(R.styleable.PhotoCell_exampleString);
        mExampleColor = a.getColor(R.styleable.PhotoCell_exampleColor, mExampleColor);
        // Use getDimensionPixelSize or getDimensionPixelOffset when dealing with
        // values that should fall on pixel boundaries.
        mExampleDimension = a.getDimension(R.styleable.PhotoCell_exampleDimension, mExampleDimension);

        if (a.hasValue(R.styleable.PhotoCell_exampleDrawable)) {
            mExampleDrawable = a.getDrawable(R.styleable.PhotoCell_exampleDrawable);
            mExampleDrawable.setCallback(this);
        }

        a.recycle();


        mDragView = new DraggableGridView(getContext());
        addView(mDragView);
        // When a cell is dragged from oldIndex to newIndex, the same string is moved in
        // attachments. For example, moving 0 to 2 in [a, b, c] removes a to give [b, c], then
        // inserts it to give [b, c, a], so the list order matches the grid order.
        mDragView.setOnRearrangeListener(new OnRearrangeListener() {
            @Override
            public void onRearrange(int oldIndex, int newIndex) {
                String word = attachments.remove(oldIndex);
                if (oldIndex < newIndex)
                    attachments.add(newIndex, word);
                else
                    attachments.add(newIndex, word);
            }
        });
    }

    /**
     * Normal turns off touch focus and long clicks on the grid, and Edit sets the grid's edit
     * flag.
     */
    public void setMode(Mode exampleMode) {
        mode = exampleMode;
        if (mode == Mode.Normal) {
            mDragView.setFocusableInTouchMode(false);
            mDragView.setLongClickable(false);
        } else if (mode == Mode.Edit) {
            mDragView.edit = true;
        }
    }

    public Mode getMode() {
        return mode;
    }

    /**
     * Builds a new add button on each call. The button gets the listener stored when it is
     * created, or null if setOnClickListener has not run yet.
     */
    private ImageButton getAddBtn(){
        ImageButton addBtn = new ImageButton(mContext);
        addBtn.setBackgroundResource(R.drawable.btn_jiazhaopian_hd);
        addBtn.setOnClickListener(clickListener);
        return addBtn;
    }

    ArrayList<String> attachments;
    /**
     * Replaces every cell and the whole list with mUrls. With an empty array the grid holds only
     * the add button in Edit mode, or nothing in other modes.
     */
    public void setAttachmentsWithStrngs(String[] mUrls){
        mDragView.removeAllViews();
        attachments = new ArrayList<String>();

        WindowManager wm = (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);
        // Each cell is a square one fifth of the display width, for example 216 pixels on a
        // 1080-pixel display.
        int width = wm.getDefaultDisplay().getWidth()/5;

        for(int i = 0; i < mUrls.length; i++) {
            attachments.add(mUrls[i]);
            GenericDraweeHierarchy hd = new GenericDraweeHierarchyBuilder(mContext.getResources())
                    .setFadeDuration(100)
                    .setRoundingParams(RoundingParams.fromCornersRadius(mContext.getResources().getDimension(R.dimen.dp_4)))
                    .build();
            InstrumentedDraweeView vi = new InstrumentedDraweeView(mContext);
            vi.setHierarchy(hd);
            vi.setLayoutParams(new LinearLayout.LayoutParams(width,width));
            vi.setBackgroundResource(R.drawable.pic_touxiang_bg_hd);
            int photoW = (int) getResources().getDimension(R.dimen.photo_vactor_size_normal);
            // The remote image is requested at the square photo_vactor_size_normal size, whatever
            // the cell width is.
            String uri = PFInterface.imageAttachmentUrl(mUrls[i], new PFInterface.Size(photoW, photoW));
            ImageRequest imageRequest = ImageRequestBuilder
                    .newBuilderWithSource(Uri.parse(uri))
                    .build();
            DraweeController draweeController = ((PipelineDraweeControllerBuilder) Fresco.newDraweeControllerBuilder()
                    .setImageRequest(imageRequest)
                    .setOldController(vi.getController()))
                    .setControllerListener(vi.getListener())
                    .setAutoPlayAnimations(true)
                    .build();
            vi.setController(draweeController);

            mDragView.addView(vi);

            // Entries containing "sdcard" are handled as local files. addLocalPhoto removes the
            // drawee cell just added and puts an ImageView that loads the file directly in its
            // place.
            if(mUrls[i].contains("sdcard")) {
                String path = mUrls[i];

                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = 8;

                this.addLocalPhoto(path);
            }

        }

        // Eight photos is the limit. The add button is appended only below eight, and a full set
        // of eight clears the grid's edit flag.
        if(mode == Mode.Edit && mUrls.length<8) {
            mDragView.addView(getAddBtn());
        }

        if(mUrls.length == 8)
            mDragView.edit = false;
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener){
        mDragView.setOnItemClickListener(listener);
    }

    OnClickListener clickListener;
    /**
     * Forwards the listener to the grid and also keeps it for the add buttons created later.
     */
    @Override
    public void setOnClickListener(OnClickListener l) {
        mDragView.setOnClickListener(l);
        clickListener = l;
    }

    /**
     * The index is used both for a grid child and for a list entry, so it must point at a photo
     * cell. If exactly seven entries remain in Edit mode, an add button is appended, because none
     * is shown at eight. Any count of seven or fewer turns the edit flag back on.
     */
    @Override
    public void removeViewAt(int index) {
        mDragView.removeViewAt(index);

        attachments.remove(index);

        if(mode == Mode.Edit &&
                attachments.size()==7)
            mDragView.addView(getAddBtn());
        if(mode == Mode.Edit && attachments.size()<=7)
            mDragView.edit = true;
    }

    /**
     * Removes whatever the grid's last child is and appends a center-cropped ImageView of the
     * file. The attachments list is left unchanged.
     */
    public void addLocalPhoto(String path) {
        ImageView vi = new ImageView(getContext());
        vi.setImageURI(Uri.fromFile(new File(path)));
        vi.setScaleType(ImageView.ScaleType.CENTER_CROP);

        // Replace the last child with the local image
        mDragView.removeViewAt(mDragView.getChildCount()-1);
        mDragView.addView(vi);
    }

    /**
     * Expects the add button to be the last child, which the photo then replaces. A new add button
     * is appended if there were fewer than seven entries before; otherwise this is the eighth
     * photo and the edit flag is cleared. For example, with 6 entries the button comes back and
     * the list grows to 7; with 7 entries no button is added and the list reaches 8.
     */
    public void addLocalItem(String path) {
        addLocalPhoto(path);

        if(attachments.size() <7)
            mDragView.addView(getAddBtn());
        else
            mDragView.edit = false;

        attachments.add(path);
    }

    /**
     * Returns the live list itself, so a caller's changes alter this widget's state. It is null
     * before setAttachmentsWithStrngs has run.
     */
    public ArrayList<String> getAttachments(){
        return attachments;
    }

    /**
     * Joins the entries with commas, so [a, b] gives "a,b" and an empty list gives an empty
     * string. The result is also logged.
     */
    public String getAttachmentsString(){
        String finishedPoem = "";
        for(String image : getAttachments()){
            if (finishedPoem.length() > 0) finishedPoem += ",";
            finishedPoem += image;
        }
        Log.i("albumString", finishedPoem);
        return finishedPoem;
    }

    /**
     * Holds the same entries as a JSON array of strings, in grid order.
     */
    public JSONArray getAttachmentsIntsArray(){
        JSONArray finishedPoem = new JSONArray();
        for (int i =0; i< attachments.size();i++){
            finishedPoem.put(attachments.get(i));
        }
        return finishedPoem;
    }

}
