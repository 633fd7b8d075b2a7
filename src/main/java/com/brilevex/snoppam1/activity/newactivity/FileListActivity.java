/*
 * Shows the JPEG and MP4 files of the app's media directory as a grid, backed by a database table
 * that holds one row per file and a favorite flag. Each load first runs makeAdapterList, which
 * scans the directory and inserts rows for files not yet in the table. initGridView then reads all
 * rows, fills in duration, resolution and date for each file, and splits them into favorite and
 * normal lists; one of these feeds a GridViewAdapter. A select mode, entered from the header
 * button or from a long press reported by the adapter, lets the user select items and favorite,
 * unfavorite, delete or media-scan them. The partition lists hold the same row objects as the full
 * list, so clearing selection on the full list also clears it in the tab shown.
 */
package com.brilevex.snoppam1.activity.newactivity;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brilevex.common.utils.FileUtil;
import com.brilevex.common.utils.ToastUtils;
import com.brilevex.snoppam1.R;
import com.brilevex.snoppam1.adapter.GridViewAdapter;
import com.brilevex.snoppam1.dao.BrilevexMediaDBDao;
import com.brilevex.snoppam1.model.BrilevexMedia;
import com.brilevex.snoppam1.utils.ImageUtils;
import com.brilevex.common.utils.Logger;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class FileListActivity extends BaseActivity implements View.OnClickListener {
	private TextView tv_selete_all;
	private ImageView iv_setting_back;
	private TextView tv_setting_title;
	private TextView tv_cancel_selete;
	private ImageView iv_favorite;
	private TextView tv_favorite;
	public GridView gridView;
	/**
	 * Which tab is shown: true for the favorites list, false for the normal list. It picks the
	 * list used by the adapter, select-all and getSelectedCount.
	 */
	private boolean favorite = false;
	/**
	 * Static handle to the live activity; onDestroy clears it only if it still points to this
	 * instance.
	 */
	public static FileListActivity instance;

	private BrilevexMediaDBDao mDBDao;
	private File mBrilevexDir;
	private List<String> mFileNames;
	private LinearLayout ll_pic_operate;
	private ImageView iv_pic_trash;
	private ImageView iv_pic_share;
	private ImageView pic_favorite;
	private ImageView pic_unfavorite;
	/**
	 * Created with the activity, so posted runnables run later on the thread that built it rather
	 * than inside the calling lifecycle method.
	 */
	private Handler myHandler = new Handler() {

	};
	/**
	 * Callback the adapter invokes on a long press; setclick uses it to switch the header into
	 * select mode.
	 */
	public interface LongClickFromAdapter{
		void itemLongClick();
	}
	/**
	 * Callback the adapter invokes with the tapped position; the handler registered in setclick
	 * does nothing.
	 */
	public interface ClickFromAdapter{
		void itemClick(int pos);
	}
	
	/**
	 * Counts resumes so that the first one skips reloading: -1 becomes 0 on the first onResume,
	 * and every later resume pushes it above 0, reloads, then sets it back to 1.
	 */
	private int isResume = -1;
	private ArrayList<BrilevexMedia> resultImgList;

	/**
	 * 用到的Adapter
	 */
	private GridViewAdapter adapter;
	/**
	 * Every row returned by the last queryAll; favorite_brilevexMedias and normal_brilevexMedias
	 * split these same objects by isFavorite.
	 */
	ArrayList<BrilevexMedia> brilevexMedias = new ArrayList<BrilevexMedia>();
	ArrayList<BrilevexMedia> normal_brilevexMedias = new ArrayList<BrilevexMedia>();
	ArrayList<BrilevexMedia> favorite_brilevexMedias = new ArrayList<BrilevexMedia>();
	/**
	 * Whether the select-all button last selected everything; it decides whether the next press
	 * selects or deselects.
	 */
	private boolean all_sele = false;
	/**
	 * Grid position returned by the child screen in onActivityResult.
	 */
	private int resultindex = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, false);
		Logger.i(TAG, "onCreate");
		// The database stays open for the activity's lifetime and is closed in onDestroy.
		mDBDao = new BrilevexMediaDBDao(this);
		mDBDao.openDataBase();
		instance = this;
		initViews();
	}

	@Override
	protected void initEvent() {

	}

	@Override
	protected int setContentResID() {
		return R.layout.activity_file_list;
	}

	@Override
	protected void initData() {
		InData();
	}

	@Override
	protected void onResume() {
		super.onResume();
		isResume++;
		// Example: on the first resume isResume goes from -1 to 0, so nothing reloads; on the
		// second it goes from 0 to 1 and initData runs.
		if (isResume > 0) {
			initData();
			isResume = 1;
		}
	}

	@Override
	protected void initView() {

	}

	@Override
	public void InData() {
		myHandler.post(new Runnable() {

			@Override
			public void run() {
				// makeAdapterList must run first: it sets mBrilevexDir and inserts new files into
				// the database, and initGridView reads both.
				makeAdapterList();
				initGridView();
			}
		});
	}

	/**
	 * Rebuilds the grid from the database and always leaves select mode off and the action bar
	 * hidden. It needs mBrilevexDir, which makeAdapterList sets.
	 */
	private void initGridView() {
		ll_pic_operate.setVisibility(View.GONE);
		brilevexMedias = (ArrayList<BrilevexMedia>) mDBDao.queryAll();
		favorite_brilevexMedias.clear();
		normal_brilevexMedias.clear();
		if (brilevexMedias == null) {
			return;
		}
		for (BrilevexMedia m : brilevexMedias) {
			// The stored url is the bare file name written by makeAdapterList, so the full path is
			// the directory plus that name.
			String filename = mBrilevexDir.toString() + "/" + m.url;
			String detial = ImageUtils.getPlayDetial(filename, this);
			// getPlayDetial must return two fields joined by '#', duration first and resolution
			// second; without a '#', reading percent[1] throws.
			String[] percent = detial.split("#");
			m.timeLong = percent[0];
			m.dpi = percent[1];
			m.date = ImageUtils.url2date(m.url);
			// 这里是拿到所有图片的信息
			if (m.isFavorite == 1) {
				favorite_brilevexMedias.add(m);
			} else {
				normal_brilevexMedias.add(m);
			}
		}
		// The new adapter gets whichever partition matches the current tab, so a reload keeps the
		// user on the same tab.
		if (favorite) {
			adapter = new GridViewAdapter(this, favorite_brilevexMedias);
		} else {
			adapter = new GridViewAdapter(this, normal_brilevexMedias);
		}
		adapter.selecting = false;
		gridView.setAdapter(adapter);
		// Each new adapter needs its callbacks registered again; they are not carried over from
		// the old one.
		setclick(adapter);
	}

	/**
	 * 设置适配器的长按和点击回调
	 */
	private void setclick(GridViewAdapter adapter) {
		adapter.setLongClickFromAdapter(new LongClickFromAdapter() {
			@Override
			public void itemLongClick() {
				// A long press enters select mode: the action bar and select-all button appear,
				// the back arrow hides, and select-all starts in its "select all" state.
				ll_pic_operate.setVisibility(View.VISIBLE);
				tv_cancel_selete.setText(getString(R.string.sp_cancel));
				iv_setting_back.setVisibility(View.GONE);
				tv_selete_all.setVisibility(View.VISIBLE);
				tv_selete_all.setText(getString(R.string.select_all));
				all_sele = false;
			}
		});

		adapter.setClickFromAdapter(new ClickFromAdapter() {

			@Override
			public void itemClick(int pos) {

			}
		});
	}

	/**
	 * 界面控件初始化
	 */
	protected void initViews() {
		tv_selete_all = (TextView) findViewById(R.id.tv_selete);
		iv_setting_back = (ImageView) findViewById(R.id.iv_setting_back);
		tv_setting_title = (TextView) findViewById(R.id.tv_setting_title);
		tv_cancel_selete = (TextView) findViewById(R.id.tv_cancel_selete);
		tv_cancel_selete.setVisibility(View.VISIBLE);
		tv_setting_title.setText(getString(R.string.sp_media_library));
		tv_cancel_selete.setText(getResources().getString(R.string.select));
		iv_favorite = (ImageView) findViewById(R.id.iv_favorite);
		tv_favorite = (TextView) findViewById(R.id.tv_favorite);
		gridView = (GridView) findViewById(R.id.gv_preview);
		ll_pic_operate = (LinearLayout) findViewById(R.id.ll_pic_operate);
		iv_pic_trash = (ImageView) findViewById(R.id.pic_delete);
		pic_favorite = (ImageView) findViewById(R.id.pic_favorite);
		pic_unfavorite = (ImageView) findViewById(R.id.pic_unfavorite);
		iv_pic_share = (ImageView) findViewById(R.id.pic_share);
		iv_pic_share.setVisibility(View.VISIBLE);
		tv_selete_all.setOnClickListener(this);
		iv_setting_back.setOnClickListener(this);
		tv_selete_all.setOnClickListener(this);
		tv_cancel_selete.setOnClickListener(this);
		iv_favorite.setOnClickListener(this);
		iv_pic_trash.setOnClickListener(this);
		pic_favorite.setOnClickListener(this);
		pic_unfavorite.setOnClickListener(this);
		iv_pic_share.setOnClickListener(this);
	}

	protected void onActivityResult(int requestCode, int resultCode, android.content.Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 2 carries back a position and a media list. The grid is rebuilt from that
		// list and scrolled to the position.
		if (requestCode == 2) {
			if (data != null) {
				// 显示第几张图片
				resultindex = data.getIntExtra("resultindex", 0);
				// 关于图片的信息
				resultImgList = (ArrayList<BrilevexMedia>) data.getSerializableExtra("resultImgList");
				adapter = new GridViewAdapter(this, resultImgList);
				// 为了执行ones回调里的东西
				adapter.index = resultindex;
				// The index and ones flag are read by the adapter.
				adapter.ones = true;
				gridView.setAdapter(adapter);
				gridView.setSelection(resultindex);
			}
		}
	}

	/**
	 * 控件点击
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_selete:
			// Select-all acts only on the list of the tab shown. Example: on the normal tab with
			// all_sele false, every normal item is selected, the label changes to "deselect all",
			// and all_sele becomes true.
			if (favorite) {
				if (all_sele) {
					for (BrilevexMedia s : favorite_brilevexMedias) {
						s.selected = false;
					}
					tv_selete_all.setText(getResources().getString(R.string.select_all));
				} else {
					for (BrilevexMedia s : favorite_brilevexMedias) {
						s.selected = true;
					}
					tv_selete_all.setText(getResources().getString(R.string.deselect_all));
				}
			} else {
				if (all_sele) {
					for (BrilevexMedia s : normal_brilevexMedias) {
						s.selected = false;
					}
					tv_selete_all.setText(getResources().getString(R.string.select_all));
				} else {
					for (BrilevexMedia s : normal_brilevexMedias) {
						s.selected = true;
					}
					tv_selete_all.setText(getResources().getString(R.string.deselect_all));
				}
			}
			// 修改为相反
			all_sele = !all_sele;
			adapter.notifyDataSetChanged();

			break;
		case R.id.iv_setting_back:
			finish();
			break;
		case R.id.tv_cancel_selete:
			if (adapter == null) {
				return;
			}
			if (brilevexMedias == null) {
				return;
			}
			// Toggles select mode. Both branches then clear every selection, so entering or
			// leaving the mode always starts from nothing selected.
			if (adapter.selecting) {
				ll_pic_operate.setVisibility(View.GONE);
				adapter.selecting = false;
				adapter.notifyDataSetChanged();
				tv_cancel_selete.setText(getResources().getString(R.string.select));
				iv_setting_back.setVisibility(View.VISIBLE);
				tv_selete_all.setVisibility(View.GONE);

			} else {
				ll_pic_operate.setVisibility(View.VISIBLE);
				adapter.selecting = true;
				adapter.notifyDataSetChanged();
				tv_cancel_selete.setText(getResources().getString(R.string.sp_cancel));
				iv_setting_back.setVisibility(View.GONE);
				tv_selete_all.setVisibility(View.VISIBLE);
				tv_selete_all.setText(getResources().getString(R.string.select_all));
				all_sele = false;

			}
			for (BrilevexMedia s : brilevexMedias) {
				s.selected = false;
			}
			break;
		case R.id.iv_favorite:
			// 切换收藏列表和普通列表
			brilevexMedias = (ArrayList<BrilevexMedia>) mDBDao.queryAll();
			if (brilevexMedias == null) {
				return;
			}
			favorite_brilevexMedias.clear();
			normal_brilevexMedias.clear();
			for (BrilevexMedia m : brilevexMedias) {
				String filename = mBrilevexDir.toString() + "/" + m.url;
				String detial = ImageUtils.getPlayDetial(filename, this);
				String[] percent = detial.split("#");
				m.timeLong = percent[0];
				m.dpi = percent[1];
				m.date = ImageUtils.url2date(m.url);
				// 这里是拿到所有图片的信息
				if (m.isFavorite == 1) {
					favorite_brilevexMedias.add(m);
				} else {
					normal_brilevexMedias.add(m);
				}
			}
			// Resets select mode on the outgoing adapter only; the new adapter is built right
			// after and registered through setclick.
			adapter.selecting = false;
			if (!favorite) {
				// 显示收藏的
				favorite = true;
				tv_favorite.setText(R.string.sp_my_choice);
				iv_favorite.setImageResource(R.mipmap.unfavorite);
				pic_favorite.setVisibility(View.GONE);
				pic_unfavorite.setVisibility(View.VISIBLE);
				adapter = new GridViewAdapter(this, favorite_brilevexMedias);

			} else {
				// 显示非收藏的
				favorite = false;
				tv_favorite.setText(R.string.sp_my_shot);
				iv_favorite.setImageResource(R.mipmap.favorite);
				pic_favorite.setVisibility(View.VISIBLE);
				pic_unfavorite.setVisibility(View.GONE);
				adapter = new GridViewAdapter(this, normal_brilevexMedias);
			}
			gridView.setAdapter(adapter);
			setclick(adapter);
			break;

		case R.id.pic_delete:
			int selectedNum = getSelectedCount(favorite);
			if (selectedNum < 1) {
				ToastUtils.showShort(this,R.string.sp_media_dialog_select_tips);
				return;
			}
			showTrashDialog();
			break;
		case R.id.pic_favorite:
			selectedNum = getSelectedCount(favorite);
			if (selectedNum < 1) {
				ToastUtils.showShort(this,R.string.sp_media_dialog_select_tips);
				return;
			}
			// 收藏选中的数据
			for (int i = 0; i < normal_brilevexMedias.size(); i++) {
				BrilevexMedia m = normal_brilevexMedias.get(i);
				if (m.selected) {
					mDBDao.updateFavoriteByUrl(m.url, 1);
				}
			}
			// notifyData clears and refills the same list objects that were passed to the adapter,
			// so the grid is refreshed in place without a new adapter.
			notifyData();
			tv_cancel_selete.setText(getResources().getString(R.string.select));
			iv_setting_back.setVisibility(View.VISIBLE);
			tv_selete_all.setVisibility(View.GONE);
			ToastUtils.show(this, getString(R.string.sp_already_collect));
			break;
		case R.id.pic_unfavorite:
			selectedNum = getSelectedCount(favorite);
			if (selectedNum < 1) {
				ToastUtils.showShort(this,R.string.sp_media_dialog_select_tips);
				return;
			}
			// 取消选中数据的收藏
			for (int i = 0; i < favorite_brilevexMedias.size(); i++) {
				BrilevexMedia m = favorite_brilevexMedias.get(i);
				if (m.selected) {
					mDBDao.updateFavoriteByUrl(m.url, 0);
				}
			}
			notifyData();
			tv_cancel_selete.setText(getResources().getString(R.string.select));
			iv_setting_back.setVisibility(View.VISIBLE);
			tv_selete_all.setVisibility(View.GONE);
			ToastUtils.show(this, getString(R.string.sp_cancle_collect));
			break;
		case R.id.pic_share:
			selectedNum = getSelectedCount(favorite);
			if (selectedNum < 1) {
				ToastUtils.showShort(this,R.string.sp_media_dialog_select_tips);
				return;
			}
			// The dialog performs the media scan only if the user confirms it.
			showShareDialog();
		default:
			break;
		}
	}

	/**
	 * Re-reads all rows into the existing partition lists, turns select mode off and hides the
	 * action bar. Unlike initGridView, it keeps the current adapter.
	 */
	private void notifyData() {
		brilevexMedias = (ArrayList<BrilevexMedia>) mDBDao.queryAll();
		favorite_brilevexMedias.clear();
		normal_brilevexMedias.clear();
		for (BrilevexMedia m : brilevexMedias) {
			String filename = mBrilevexDir.toString() + "/" + m.url;
			String detial = ImageUtils.getPlayDetial(filename, this);
			String[] percent = detial.split("#");
			m.timeLong = percent[0];
			m.dpi = percent[1];
			m.date = ImageUtils.url2date(m.url);
			// 这里是拿到所有图片的信息
			if (m.isFavorite == 1) {
				favorite_brilevexMedias.add(m);
			} else {
				normal_brilevexMedias.add(m);
			}
		}
		adapter.selecting = false;
		// 重新加载
		adapter.notifyDataSetChanged();
		ll_pic_operate.setVisibility(View.GONE);
	}

	/**
	 * 得到当前实例中已经选中的数量
	 */
	private int getSelectedCount(boolean favorite) {
		// Example: on the favorites tab with three items, two of them selected, the result is 2;
		// the actions above refuse to run when the result is 0.
		int result = 0;
		if (favorite) {
			for (BrilevexMedia s : favorite_brilevexMedias) {
				if (s.selected) {
					result++;
				}
			}
		} else {
			// Outside the favorites tab this counts selections across the full brilevexMedias list,
			// not just normal_brilevexMedias.
			for (BrilevexMedia s : brilevexMedias) {
				if (s.selected) {
					result++;
				}
			}
		}
		return result;
	}

	/**
	 * 构建文件存储列表，对于每一张图都要有个标记来区分选中状态，默认进来是false，所有可以不用构建
	 * 但是要把文件名字写到库里面去，因为有video的文件所以要根据类型来了。这种时候涉及到标记，建议用该字段
	 */
	private void makeAdapterList() {
		// 获取当前文件列表
		mBrilevexDir = FileUtil.getBrilevexFile();
		// 进行过滤操作
		mFileNames = Arrays.asList(mBrilevexDir.list(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String filename) {
				// The match is case-sensitive, so names ending in ".JPG" or ".MP4" are not listed.
				return filename.endsWith(".jpg") || filename.endsWith(".jpeg") || filename.endsWith(".mp4");
			}
		}));// 得到`dir`下面的所有文件
		if (!mFileNames.isEmpty()) {
			// The DAO is normally created in onCreate; this recreates and opens it when the field
			// is null.
			if (mDBDao == null) {
				// 链接数据库
				mDBDao = new BrilevexMediaDBDao(this);
				// 打开数据库
				mDBDao.openDataBase();
			}
			for (String fileName : mFileNames) {
				// 如果查到本地有这个数据，就不插入了
				if (!mDBDao.queryDataIsHave(fileName)) {
					mDBDao.insertData(new BrilevexMedia(fileName));
				}
			}
		}
	}

	/**
	 * Removes only the database row for the given file name and returns the DAO's result; the file
	 * itself is left on disk.
	 */
	public long deleteFileByUrl(String url) {
		return mDBDao.deleteDataByUrl(url);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// 关闭数据库
		mDBDao.closeDataBase();
		// The check stops a destroyed instance from clearing the handle when a newer instance has
		// already replaced it.
		if (instance == this) {
			instance = null;
		}
	}

	@Override
	public void onBackPressed() {
		if (adapter == null) {
			super.onBackPressed();
			return;
		}
		if (brilevexMedias == null) {
			super.onBackPressed();
			return;
		}
		// In select mode, Back leaves select mode and clears selections instead of finishing the
		// activity; otherwise it behaves normally.
		if (adapter.selecting) {
			ll_pic_operate.setVisibility(View.GONE);
			tv_cancel_selete.setText(getString(R.string.select));
			iv_setting_back.setVisibility(View.VISIBLE);
			tv_selete_all.setVisibility(View.GONE);
			for (BrilevexMedia s : brilevexMedias) {
				s.selected = false;
			}
			adapter.selecting = false;
			adapter.notifyDataSetChanged();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void onAppBackgroundListener(boolean isForeground) {

	}

	/**
	 * Broadcasts a media-scanner request for the file, so the system media store picks up a file
	 * that exists or drops one that was deleted.
	 */
	private void notyfiy2MediaLibary(String path) {
		Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		File f = new File(path);
		Uri contentUri = Uri.fromFile(f);
		mediaScanIntent.setData(contentUri);
		sendBroadcast(mediaScanIntent);
	}

	private void showShareDialog() {
		// Reuses the delete dialog's layout with different text. setCancelable(false) means only
		// its two buttons close it.
		final Dialog shareDialog = new Dialog(this, R.style.NoDialogTitle);
		shareDialog.setCancelable(false);
		shareDialog.setContentView(R.layout.dialog_thrash_file);
		TextView tv_mark_words = (TextView) shareDialog.findViewById(R.id.tv_trash_mark_words);
		TextView tv_sure = (TextView) shareDialog.findViewById(R.id.tv_trash_sure);
		TextView tv_cancel = (TextView) shareDialog.findViewById(R.id.tv_trash_cancel);
		tv_mark_words.setText(R.string.sp_media_save_to_library_tips);
		tv_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				shareDialog.dismiss();
			}
		});
		tv_sure.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 通知媒体库扫描选中的文件
				for (BrilevexMedia m : brilevexMedias) {
					if (m.selected) {
						String path = FileUtil.getBrilevexFile() + "/" + m.url;
						notyfiy2MediaLibary(path);
					}
				}
				shareDialog.dismiss();
				// 界面刷新
				adapter.notifyDataSetChanged();
				// initGridView reads the rows again and builds a fresh adapter, which ends select
				// mode and hides the action bar.
				initGridView();
				tv_cancel_selete.setText(getResources().getString(R.string.select));
				iv_setting_back.setVisibility(View.VISIBLE);
				tv_selete_all.setVisibility(View.GONE);
				ToastUtils.show(FileListActivity.this, getString(R.string.sp_media_save_to_library_success));
			}
		});
		shareDialog.show();
	}

	private void showTrashDialog() {
		final Dialog trashDialog = new Dialog(this, R.style.NoDialogTitle);
		trashDialog.setCancelable(false);
		trashDialog.setContentView(R.layout.dialog_thrash_file);
		TextView tv_mark_words = (TextView) trashDialog.findViewById(R.id.tv_trash_mark_words);
		TextView tv_sure = (TextView) trashDialog.findViewById(R.id.tv_trash_sure);
		TextView tv_cancel = (TextView) trashDialog.findViewById(R.id.tv_trash_cancel);
		tv_mark_words.setText(R.string.sp_media_dialog_content);
		tv_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				trashDialog.dismiss();
			}
		});
		tv_sure.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 删除选中的文件及本地库中的数据
				for (Iterator<BrilevexMedia> iterator = brilevexMedias.iterator(); iterator.hasNext();) {
					BrilevexMedia m = iterator.next();
					if (m.selected) {
						// For each selected item, the row is deleted first and then the file, so
						// the scan broadcast afterwards finds the file gone.
						mDBDao.deleteDataByUrl(m.url);
						String path = FileUtil.getBrilevexFile() + "/" + m.url;
						FileUtil.deleteFile(path);
						iterator.remove();
						notyfiy2MediaLibary(path);
					}
				}
				trashDialog.dismiss();
				// 界面刷新
				adapter.notifyDataSetChanged();
				// Rebuilds both partitions and the adapter from the table, which no longer holds
				// the deleted rows.
				initGridView();
				tv_cancel_selete.setText(getResources().getString(R.string.select));
				iv_setting_back.setVisibility(View.VISIBLE);
				tv_selete_all.setVisibility(View.GONE);
				ToastUtils.show(FileListActivity.this, getString(R.string.sp_already_deleted));
			}
		});
		trashDialog.show();
	}

}
