/*
 * Hosts a file browser with full-screen previews: a list of FileInfoBean rows, an image overlay
 * (lay_img) and a video overlay (lay_video) holding a CustomVideoView wired to a
 * CustomVideoController. The host fills the list with updateView, which puts a header entry for
 * the current directory at position 0, and receives row clicks and long clicks through
 * onClickFileListener. The host then opens a preview with showPhoto or showVideo. While either
 * overlay is visible the list ignores clicks; tapping the image or the video closes its overlay,
 * and hideController closes both and hides the whole view.
 */
package com.vellelin.binocular.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.vellelin.binocular.R;
import com.vellelin.binocular.bean.FileInfoBean;
import com.vellelin.binocular.utils.BitmapUtils;
import com.vellelin.binocular.widget.adpter.FileInfoAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FileController extends FrameLayout implements View.OnClickListener {
    private static final String TAG = "MenuController";
    private Handler handler = new Handler();
    private Context mContext;
    private View mView;
    private ListView lv_file;
    private ImageView imgv_photo;
    private ImageButton ibtn_left;
    private ImageButton ibtn_right;

    private String crruDir;
    private int crruIndex;
    private File dirFile;

    private FileInfoAdapter fileInfoAdapter;

    /**
     * The adapter holds this same list, so updateView and deleteFile change it in place and notify
     * the adapter; index 0 is the directory header.
     */
    private List<FileInfoBean> fileList = new ArrayList<FileInfoBean>();
    private RelativeLayout lay_img;
    private CustomVideoView videoView;
    private String photoPath;
    private String videoPath;
    private Bitmap crruBitmap;

    private CustomVideoController videoController;
    private RelativeLayout lay_video;
    private RelativeLayout lay_file;

    public FileController(Context context) {
        this(context, null);
    }

    public FileController(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FileController(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
        initView();
    }

    public void initView() {

        LayoutInflater mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With attachToRoot true, inflate returns this FrameLayout itself, so later visibility
        // changes on mView show or hide this whole view.
        mView = mLayoutInflater.inflate(R.layout.layout_file, this, true);
        lay_file = mView.findViewById(R.id.lay_file);
        lay_img = mView.findViewById(R.id.lay_img);
        ibtn_left = mView.findViewById(R.id.ibtn_left);
        ibtn_right = mView.findViewById(R.id.ibtn_right);
        lay_video = mView.findViewById(R.id.lay_video);
        lv_file = mView.findViewById(R.id.lv_file);
        imgv_photo = mView.findViewById(R.id.imgv_photo);
        // Long presses on the image preview are consumed so they trigger nothing further.
        imgv_photo.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });
        videoView = mView.findViewById(R.id.videoView);
        videoView.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });
        videoController = mView.findViewById(R.id.videoController);
        // Links the video view to its control bar; this has to happen before showVideo calls
        // setVideoPath so the controller gets the duration.
        videoView.setCustomVideoController(videoController);

        lv_file.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (onClickFileListener != null) {
                    //先判断图片和视频预览界面是否正在显示，如果是則不响应列表点击事件
                    if (lay_img.getVisibility() == View.VISIBLE || lay_video.getVisibility() == View.VISIBLE) {
                        return;
                    }
                    // The index passed on counts the header row as 0, together with that row's
                    // name and len.
                    onClickFileListener.onClickFile(position, fileList.get(position).getFileName(), fileList.get(position).len);
                }
            }
        });

        lv_file.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is the directory header, so a long press on it is consumed without
                // notifying the listener.
                if (position == 0) {
                    return true;
                }
                if (onClickFileListener != null) {
                    //先判断图片和视频预览界面是否正在显示，如果是則不响应列表点击事件
                    if (lay_img.getVisibility() == View.VISIBLE || lay_video.getVisibility() == View.VISIBLE) {
                        return true;
                    }
                    onClickFileListener.onLongClickFile(position, fileList.get(position).getFileName(), fileList.get(position).len);
                }
                return true;

            }
        });

        imgv_photo.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Closing the image preview recycles its bitmap; showPhoto decodes a new one on
                // each call.
                lay_img.setVisibility(View.GONE);
                if (crruBitmap != null) {
                    crruBitmap.recycle();
                }
            }
        });

        videoView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Stops playback and the controller's timer before hiding the overlay.
                videoView.stopPlay();
                videoView.setVisibility(View.GONE);
                lay_video.setVisibility(View.GONE);

            }
        });
    }

    //删除
    public void deleteFile(int position) {
        // An index at or beyond the list size is ignored; the index includes the header at 0,
        // matching what the listeners report.
        if (fileList.size() > position) {
            fileList.remove(position);
            fileInfoAdapter.notifyDataSetChanged();
        }
    }


    /**
     * 更新文件列表。
     *
     * @param crruDir
     * @param fileInfoBeanList
     */
    public void updateView(String crruDir, List<FileInfoBean> fileInfoBeanList) {
        Log.e(TAG, "syf updateView: " + fileInfoBeanList.toString());
        this.crruDir = crruDir;
        // Rebuilds the list in place so the existing adapter sees the same object; e.g. three
        // beans become four rows with the header first.
        fileList.clear();
        this.fileList.addAll(fileInfoBeanList);
        this.fileList.add(0, new FileInfoBean(this.crruDir));

        crruIndex = 0;
        // The adapter is created on the first call only; later calls reuse it and reset its
        // selected index to 0.
        if (fileInfoAdapter == null) {
            fileInfoAdapter = new FileInfoAdapter(mContext, fileList);
            lv_file.setAdapter(fileInfoAdapter);
        }
        fileInfoAdapter.setCrruIndex(crruIndex);

    }

    /**
     * 显示图片
     *
     * @param filepath
     */
    public void showPhoto(String filepath) {
        photoPath = filepath;
        lay_img.setVisibility(View.VISIBLE);
        // Decodes through BitmapUtils within 1024 by 768; the bitmap is kept so that closing the
        // preview can recycle it.
        crruBitmap = BitmapUtils.getBitmapFromFile(filepath, 1024, 768);
        imgv_photo.setImageBitmap(crruBitmap);
    }

    /**
     * 显示视频
     *
     * @param filepath
     */

    public void showVideo(String filepath) {
        videoPath = filepath;
        // Hides any image preview and stops current playback before the new path is loaded.
        lay_img.setVisibility(View.GONE);
        lay_video.setVisibility(View.VISIBLE);
        videoView.stopPlay();
        // setVideoPath also passes the duration to the controller and makes the view visible again
        // after a tap set it to GONE.
        videoView.setVideoPath(filepath);
        videoView.requestFocus();
        videoView.startPlay();

    }

    /**
     * 显示文件列表
     */
    public void showController() {
        if (mView != null) {
            mView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 隐藏文件列表
     */
    public void hideController() {
        // Tears down both previews before hiding, so playback and its timer stop and the bitmap is
        // recycled.
        if (videoView != null) {
            videoView.stopPlay();
            videoView.setVisibility(View.GONE);
            lay_video.setVisibility(View.GONE);
        }
        lay_img.setVisibility(View.GONE);
        if (crruBitmap != null) {
            crruBitmap.recycle();
        }
        if (mView != null) {
            mView.setVisibility(View.GONE);
        }
    }

    public boolean isShowing() {
        // Reports the visibility of the inflated root, which showController and hideController
        // switch.
        return mView.getVisibility() == View.VISIBLE;
    }

    @Override
    public void onClick(View v) {
    }

    /**
     * Set by the host through setOnClicKFileListener; while it is null, row clicks do nothing.
     */
    private onClickFileListener onClickFileListener;

    public interface onClickFileListener {
        void onClickFile(int index, String fileName, int length);

        void onLongClickFile(int index, String fileName, int length);
    }

    public void setOnClicKFileListener(onClickFileListener onClickFileListener) {
        this.onClickFileListener = onClickFileListener;
    }
}
