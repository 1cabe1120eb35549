/*
 * Builds a two-level settings menu: a first-level list of Title items and, for items that have
 * children, a second-level list shown beside it. initSettingData supplies the titles and the child
 * map, creates both adapters and wires the item clicks. It must therefore run before
 * showMenuController or hideMenuController, which use the adapters. Each selection is reported to
 * OnMenuControllerListener as a pair of indexes, with -1 for the second level when a first-level
 * item is chosen. While first-level item 1 is active, a once-a-second check calls
 * hideMenuController after five seconds without clicks.
 */
package com.vellelin.binocular.widget;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.vellelin.binocular.MainActivity;
import com.vellelin.binocular.R;
import com.vellelin.binocular.widget.adpter.Title1Adapter;
import com.vellelin.binocular.widget.adpter.Title2Adapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

public class MenuController extends FrameLayout implements View.OnClickListener {
    private static final String TAG = "MenuController";
    private View mView;
    private LinearLayout lay_title1,lay_title2;
    private ImageView imgv_setting;
    private OnMenuControllerListener listener;
    private ListView lv_title1,lv_title2;
    /**
     * Handler on the looper of the thread that builds the view, used only to run timerRun.
     */
    private Handler handler = new Handler();

    private Title1Adapter title1Adapter;
    private Title2Adapter title2Adapter;

    private List<Title> title1List = new ArrayList<>();
    /**
     * Children for each first-level Title, looked up by Title equality; a title with no entry has
     * no second-level list.
     */
    private HashMap<Title,List<Title>> title2Map = new HashMap<>();
    /**
     * The same list object backs title2Adapter, so it is cleared and refilled in place and never
     * replaced.
     */
    private List<Title> title2List = new ArrayList<>();
    /**
     * A value of -1 means nothing is selected at that level.
     */
    private int crruTitle1Index = -1;
    private int crruTitle2Index = -1;

    private MainActivity mainActivity;

    private static int SECOND = 5;
    private long operateTime;
    /**
     * Calls hideMenuController once SECOND*1000 ms have passed since operateTime, checking each
     * second; clicks while first-level item 1 is open push operateTime forward.
     */
    private Runnable timerRun = new Runnable() {
        @Override
        public void run() {
            if(System.currentTimeMillis() - operateTime >= SECOND*1000){
                hideMenuController();
            }else {
                handler.postDelayed(timerRun,1000);
            }
        }
    };
    private Context mContext;

    public MenuController(Context context) {
        this(context, null);
    }

    public MenuController(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MenuController(Context context,  AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
        initView();
    }

    public void initView() {
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Attaching returns this widget, so mView is the widget itself.
        mView = inflater.inflate(R.layout.layout_setting,this,true);
        lay_title1 = mView.findViewById(R.id.lay_title1);
        lay_title2 = mView.findViewById(R.id.lay_title2);
        // The second-level panel starts hidden and appears only for a title that has children.
        lay_title2.setVisibility(View.GONE);
        imgv_setting = mView.findViewById(R.id.imgv_setting);
        imgv_setting.setOnClickListener(this);
        lv_title1 = mView.findViewById(R.id.lv_title1);
        lv_title2 = mView.findViewById(R.id.lv_title2);
    }

    /**
     * Sets the first-level column to a fixed pixel width; the cast requires its layout params to
     * be LinearLayout ones.
     */
    public void initWidthSize(int widthSize){
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) lay_title1.getLayoutParams();
        layoutParams.width = widthSize;
        lay_title1.setLayoutParams(layoutParams);
    }

    public void initSettingData(MainActivity mainActivity,List<Title> title1List,HashMap<Title,List<Title>> title2Map){
        this.mainActivity = mainActivity;
        if(this.title1List != null){
            this.title1List = title1List;
        }
        if(this.title2Map != null){
            this.title2Map = title2Map;
        }

        title1Adapter = new Title1Adapter(mContext,this.title1List);
        lv_title1.setAdapter(title1Adapter);
        // This listener uses title2Adapter, which is only created below. That works because clicks
        // can only arrive after this method has returned.
        lv_title1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Choosing any first-level item except position 5 (storage, which toggles the
                // store view itself) closes the store view.
                if(position != 5){
                    MenuController.this.mainActivity.closeStoreView();
                }
                // Only item 1 starts the idle auto-hide; choosing any other item cancels a pending
                // one.
                if(position == 1){
                    operateTime = System.currentTimeMillis();
                    handler.postDelayed(timerRun,1000);
                }else {
                    handler.removeCallbacks(timerRun);
                }
                crruTitle1Index = position;
                // Any earlier second-level choice is reset before the new item's children are
                // loaded.
                title2Adapter.setCrruIndex(-1);
                title2List.clear();
                crruTitle2Index = -1;

                // Finds the children of the clicked Title. For example, a title mapped to a
                // two-entry list shows the panel with those two rows, while a title with no map
                // entry hides the panel.
                List<Title> listtemp = MenuController.this.title2Map.get(MenuController.this.title1List.get(position));
                if(listtemp == null){
                    lay_title2.setVisibility(View.GONE);
                }else {
                    lay_title2.setVisibility(View.VISIBLE);
                    title2List.addAll(listtemp);
                    title2Adapter.notifyDataSetChanged();
                }


                if(listener != null){
                    // The second-level index is -1 here, because only a first-level item has been
                    // chosen.
                    listener.onClickTitleItem(crruTitle1Index,crruTitle2Index);
                }
            }
        });

        title2Adapter = new Title2Adapter(mContext,title2List);
        lv_title2.setAdapter(title2Adapter);

        lv_title2.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Inside item 1, each second-level click restarts the idle countdown.
                if(crruTitle1Index == 1){
                    operateTime = System.currentTimeMillis();
                    handler.postDelayed(timerRun,1000);
                }
                crruTitle2Index = position;
                title2Adapter.setCrruIndex(position);
                // Picking a child closes the second-level panel before both indexes are reported.
                lay_title2.setVisibility(View.GONE);

                if(listener != null){
                    listener.onClickTitleItem(crruTitle1Index,crruTitle2Index);
                }


                crruTitle1Index = position;
                title1Adapter.setCrruIndex(-1);
            }
        });
    }

    public void updateView() {

    }

    public void setOnMenuControllerListener(OnMenuControllerListener listener){
        this.listener = listener;
    }

    /**
     * Clears any selection at both levels and redraws the first-level list without a highlight.
     */
    public void showMenuController() {
        if(mView != null){
            mView.setVisibility(View.VISIBLE);
        }

        crruTitle1Index = -1;
        crruTitle2Index = -1;
        title1Adapter.setCrruIndex(-1);
        title1Adapter.notifyDataSetChanged();
    }
    public void hideMenuController() {
        handler.removeCallbacks(timerRun);

        title1Adapter.setCrruIndex(-1);
        title2Adapter.setCrruIndex(-1);
        lay_title2.setVisibility(View.GONE);
    }

    public boolean isShowing(){
        return mView.getVisibility() == View.VISIBLE;
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == imgv_setting.getId()){
            if(listener != null){
                listener.onClickSetting();
            }
        }
    }

    public interface OnMenuControllerListener{
        void onClickSetting();
        void onClickTitleItem(int title1Index,int title2Index);
    }

    /**
     * A menu entry. Equality and hash use only the icon id and name, so isSelect can change
     * without breaking lookups in title2Map.
     */
    public static class Title{
        public int  titleIconResId;
        public String titleName;
        public boolean isSelect;
        public Title(int titleIconResId,String titleName){
            this.titleIconResId = titleIconResId;
            this.titleName = titleName;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            Title title = (Title) o;

            if (titleIconResId != title.titleIconResId) return false;
            return Objects.equals(titleName, title.titleName);
        }

        @Override
        public int hashCode() {
            return Arrays.hashCode(new Object[]{titleIconResId, titleName});
        }
    }
}
