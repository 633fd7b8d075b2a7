/*
 * Backs a grid of photos and videos stored under the directory from FileUtil.getBrilevexFile(),
 * where each item is addressed by its url relative to that directory. getView resets each cell to
 * a placeholder. If the file exists it loads it with Glide, and if not it asks
 * GlanceFileActivity.instance to delete the record. Taps and long presses share one static mode:
 * read mode opens a .jpg in an outside viewer or hands an .mp4 to the activity, while choose mode
 * toggles the url in the static GlanceFileActivity.selectedImgList and shows or hides the
 * activity's operation bar. A long press enters choose mode, and deselecting the last item returns
 * to read mode.
 */
package com.brilevex.snoppam1.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.brilevex.common.utils.FileUtil;
import com.brilevex.snoppam1.R;
import com.brilevex.snoppam1.activity.GlanceFileActivity;
import com.brilevex.snoppam1.model.BrilevexMedia;
import com.brilevex.common.utils.Logger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Grid of media files under FileUtil.getBrilevexFile(). The selection lives in the static
 * GlanceFileActivity.selectedImgList, keyed by each item's relative url string.
 */
public class BrilevexFileAdapter extends BaseAdapter {
    private static final String TAG = "BrilevexFileAdapter";
    public static final String CHOOSE_MODE = "choose_mode";
    public static final String READ_MODE = "read_mode";
    /**
     * Records whether this adapter has asked the activity to show the operation bar, so the bar is
     * shown once when the selection gains its first item and hidden once when it empties. It
     * belongs to each instance, while the mode below is shared.
     */
    private boolean isShowPictureOperate = false;
    /**
     * Static, so every instance of this adapter sees the same mode and a newly created adapter
     * keeps the current one; it starts in read mode.
     */
    private static String OpreateMode = READ_MODE;

    /**
     * Screen width in pixels, read once in the constructor; each cell's image is capped at a third
     * of it.
     */
    private int mScreenWidth;
    private List<BrilevexMedia> mediaDataList;
    private Context mContext;
    private LayoutInflater mInflater;
    /**
     * Fixed when the adapter is built; every item url is appended to it after "/" to form a file
     * path.
     */
    private String mDirPath = FileUtil.getBrilevexFile().toString();

    /**
     * A null list becomes an empty one so getCount returns 0 instead of throwing. The shared
     * selection list is created here if it does not exist yet, because getView and both listeners
     * use it without null checks.
     */
    public BrilevexFileAdapter(Context context, List<BrilevexMedia> mDatas) {
        mediaDataList = mDatas;
        if (mediaDataList == null) {
            mediaDataList = new ArrayList<>();
        }
        this.mInflater = LayoutInflater.from(context);
        mContext = context;
        if (GlanceFileActivity.selectedImgList == null) {
            GlanceFileActivity.selectedImgList = new ArrayList<>();
        }
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics outMetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(outMetrics);
        mScreenWidth = outMetrics.widthPixels;
    }

    /**
     * true 为 读取查看模式 false 为批量选择模式
     */
    public void ChooseReadMode(boolean isCheck) {
        // Writes the static mode, so all instances switch at once; the selection list and the
        // operation bar flag are left as they are.
        OpreateMode = isCheck ? READ_MODE : CHOOSE_MODE;
    }

    public String getCurrentMode() {
        return OpreateMode;
    }

    /**
     * Swaps in the new list and turns null into an empty list; it does not call
     * notifyDataSetChanged, so the grid only redraws when the caller notifies it.
     */
    public void dessignData(List<BrilevexMedia> mDatas) {
        mediaDataList = null;
        mediaDataList = mDatas;
        if (mediaDataList == null) {
            mediaDataList = new ArrayList<>();
        }
    }

    @Override
    public int getCount() {
        return mediaDataList.size();
    }

    @Override
    public Object getItem(int i) {
        return mediaDataList.get(i);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;
        WindowManager wm = ((Activity) mContext).getWindowManager();
        int width = wm.getDefaultDisplay().getWidth();
        int height = wm.getDefaultDisplay().getHeight();
        if (convertView == null) {
            convertView = mInflater.inflate(
                    R.layout.item_gridview, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.mIvGlance = (ImageView) convertView
                    .findViewById(R.id.iv_item_image);
            viewHolder.mSelect = (ImageView) convertView.findViewById(R.id.iv_item_select);
            viewHolder.mIvVideo = (ImageView) convertView.findViewById(R.id.iv_item_video);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // Clears whatever a recycled cell last showed (image, tint, play icon) before this item is
        // bound, so a cell reused from a video or a missing file shows nothing stale.
        viewHolder.mIvGlance.setImageResource(R.mipmap.pictures_no);
        viewHolder.mIvGlance.setColorFilter(null);
        viewHolder.mIvVideo.setVisibility(View.GONE);
        //设置item的具体宽度
        viewHolder.mIvGlance.setMaxWidth(mScreenWidth / 3);

        // For a missing file the record is deleted through the activity and the cell keeps the
        // placeholder; the in-memory list is not changed here.
        File filePath  = new File(mDirPath + "/" + mediaDataList.get(position).url);
        if (!filePath.exists()) {
            Logger.d(TAG, "删除 不存在 的文件 = " + GlanceFileActivity.instance.deleteFromDB(mediaDataList.get(position).url));
        } else {
            Logger.d(TAG, "mediaDataList.get(position).url = " + mediaDataList.get(position).url);
            // The type is picked by substring, not suffix: "a.jpg" loads as an image, "b.mp4"
            // loads with the play icon, a url containing neither keeps the placeholder, and one
            // containing both is treated as an image because "jpg" is tested first.
            if (mediaDataList.get(position).url.contains("jpg")) {
                viewHolder.mIvVideo.setVisibility(View.GONE);
                Glide.with(mContext).load(Uri.fromFile(new File(mDirPath + "/" + mediaDataList.get(position).url))).into(viewHolder.mIvGlance);
            } else if ((mediaDataList.get(position).url.contains("mp4"))) {
                viewHolder.mIvVideo.setVisibility(View.VISIBLE);
                // thumbnail(0.1f) makes Glide show a one-tenth-size load of the same file while
                // the full frame decodes.
                Glide.with(mContext).load(Uri.fromFile(new File(mDirPath + "/" + mediaDataList.get(position).url))).thumbnail(0.1f).into(viewHolder.mIvGlance);
            }
        }
        // Final copies let the anonymous listeners capture this cell's holder and url; because the
        // listeners are replaced on every bind, a recycled cell always acts on the item it now
        // shows.
        ViewHolder finalViewHolder = viewHolder;
        String fileUrl = mediaDataList.get(position).url;
        viewHolder.mIvGlance.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Read mode matches ".jpg" and ".mp4" with the dot, so a url must carry the
                // extension to open; anything else does nothing on tap.
                if (OpreateMode.equals(READ_MODE)) {
                    Logger.d(TAG, "阅览模式");
                    Logger.d(TAG, " filePath = "+ fileUrl);
                    Uri uri = Uri.parse("file://" + FileUtil
                            .getBrilevexFile() + "/" + fileUrl);
                    if (fileUrl.contains(".jpg") ) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setDataAndType(uri, "image/*");
                        mContext.startActivity(intent);
                    } else if (fileUrl.contains(".mp4")){
                       GlanceFileActivity.instance.showThumbnail(fileUrl);
                    }
                } else if(OpreateMode.equals((CHOOSE_MODE))) {
                    Logger.d(TAG, "选择模式");
                    // Toggles membership: a selected url is removed and its tick hidden, otherwise
                    // it is added and the tick shown. The list is keyed by url, so two positions
                    // with the same url share one selection.
                    if (GlanceFileActivity.selectedImgList.contains(fileUrl)) {
                            GlanceFileActivity.selectedImgList.remove(fileUrl);
                            finalViewHolder.mSelect.setVisibility(View.GONE);
                    } else {
                        GlanceFileActivity.selectedImgList.add(fileUrl);
                            finalViewHolder.mSelect.setVisibility(View.VISIBLE);
                    }
                    // The bar is shown only on the change from nothing selected to something
                    // selected. When the list empties, the bar is hidden, the activity refreshes
                    // its preview state, and the static mode falls back to read, so the next tap
                    // opens a file.
                    if (GlanceFileActivity.selectedImgList.size() > 0) {
                        if (!isShowPictureOperate){
                            GlanceFileActivity.instance.showPictureOperateContainer();
                            isShowPictureOperate = true;
                        }
                    } else {
                        if (isShowPictureOperate) {
                            GlanceFileActivity.instance.hidePictureOperateContainer();
                            GlanceFileActivity.instance.updatePriviewState();
                            isShowPictureOperate = false;
                            OpreateMode = READ_MODE;
                        }
                    }

                }
            }
        });
        viewHolder.mIvGlance.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // A long press always enters choose mode and shows the bar, then toggles this
                // item, so long-pressing an already selected item deselects it while the bar stays
                // up. Returning true keeps the click listener from firing as well.
                OpreateMode = CHOOSE_MODE;
                GlanceFileActivity.instance.updateChooseState();
                //弹出选择后的布局
                GlanceFileActivity.instance.showPictureOperateContainer();
                isShowPictureOperate = true;
                if (GlanceFileActivity.selectedImgList.contains(fileUrl)) {
                    GlanceFileActivity.selectedImgList.remove(fileUrl);
                    finalViewHolder.mSelect.setVisibility(View.GONE);
                } else {
                    GlanceFileActivity.selectedImgList.add(fileUrl);
                    finalViewHolder.mSelect.setVisibility(View.VISIBLE);
                }
                Logger.d(TAG,"LongClick filePath = " + fileUrl);
                return true;
            }
        });
        // Tick visibility is reset from the shared list on every bind, so a recycled cell shows
        // the selection state of its new url.
        if (GlanceFileActivity.selectedImgList.contains(fileUrl)) {
            viewHolder.mSelect.setVisibility(View.VISIBLE);
        } else {
            viewHolder.mSelect.setVisibility(View.GONE);
        }
        return convertView;
    }

    /**
     * Grabs a representative frame with MediaMetadataRetriever and returns null if the path cannot
     * be opened or extraction throws; the retriever is released in finally on both paths.
     */
    public Bitmap getVideoThumbnail(String filePath) {
        Bitmap bitmap = null;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(filePath);
            bitmap = retriever.getFrameAtTime();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (RuntimeException e) {
            e.printStackTrace();
        } finally {
            try {
                retriever.release();
            } catch (RuntimeException | java.io.IOException e) {
                e.printStackTrace();
            }
        }
        return bitmap;
    }
    /**
     * Starts at JPEG quality 100 and lowers the quality by 10 while the encoded size / 1024
     * exceeds 20. Integer division means the loop stops below 21 × 1024 = 21504 bytes: for example
     * 35 KB at 100, then 26 KB at 90, then 19 KB at 80 stops. The final bytes are decoded back
     * into a Bitmap.
     */
    private Bitmap compressImage(Bitmap image) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.JPEG, 100, baos);//质量压缩方法，这里100表示不压缩，把压缩后的数据存放到baos中
        int options = 100;
        while ( baos.toByteArray().length / 1024>20) {  //循环判断如果压缩后图片是否大于20kb,大于继续压缩
            baos.reset();//重置baos即清空baos
            options -= 10;//每次都减少10
            image.compress(Bitmap.CompressFormat.JPEG, options, baos);//这里压缩options%，把压缩后的数据存放到baos中
        }
        ByteArrayInputStream isBm = new ByteArrayInputStream(baos.toByteArray());//把压缩后的数据baos存放到ByteArrayInputStream中
        Bitmap bitmap = BitmapFactory.decodeStream(isBm, null, null);//把ByteArrayInputStream数据生成图片
        return bitmap;
    }
    /**
     * Stored as the cell's tag so findViewById runs only when a cell is first inflated.
     */
    private class ViewHolder {
        ImageView mIvGlance;
        ImageView mSelect;
        ImageView mIvFavorite;
        //播放图标
        ImageView mIvVideo;
    }
}
