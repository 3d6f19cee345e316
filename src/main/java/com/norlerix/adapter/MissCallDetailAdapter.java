/*
 * Backs a chat-style list of missed-call records and text messages exchanged with one contact,
 * read page by page from the local MissCallDetail table. The inherited InitData and ShowMore call
 * LoadInitData or LoadShowMoreData on a worker thread. The results come back through onDataInited
 * or onShowMoreLoad on the handler thread, where they replace or extend the shared data list that
 * getView renders in reverse. Tapping a voice bar streams its file through one MediaUtil, whose
 * play tag holds the icon currently animating so StopPlay can reset it. Rows that become read are
 * reported to the server with setreadmsg, then updated locally and announced by broadcast.
 */
package com.norlerix.adapter;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.AnimationDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norlerix.app.AppClient;
import com.norlerix.app.AppContext;
import com.norlerix.comm.bean.WinSize;
import com.norlerix.comm.util.DBHelper;
import com.norlerix.comm.util.MediaUtil;
import com.norlerix.comm.util.StringUtil;
import com.norlerix.comm.util.WindowUtil;
import com.norlerix.dindin.R;
import com.norlerix.model.MissCallDetail;
import com.norlerix.model.MissCallDetailList;
import com.norlerix.model.MissCallGroup;
import com.norlerix.model.UserInfo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class MissCallDetailAdapter extends PullBaseAdapter {

    /**
     * Holds a row's child views and is stored as the row's tag, so a recycled row skips the
     * findViewById lookups.
     */
    private class ListItemView {
        public LinearLayout lyAudio;
        public TextView txtDate;
        public TextView txtMissType;
        public TextView txtVideoLen;
        public ImageView imgNewVideo;
        public ImageView imgType;
        public ImageView imgPlay;
        public RelativeLayout imgVideoLen;
        public TextView txtReason;
        public View laySms;
        public ImageView imgFaild;
        public TextView txtSms;
    }

    /**
     * Row count estimated by LoadData. After a full page it is one more than the rows loaded so
     * far, so LoadShowMoreData still asks for the next page.
     */
    public int totalSize = 0;
    /**
     * Rows in query order, newest first; getView reads it from the end, so the newest row is shown
     * last.
     */
    private List<MissCallDetail> data = new ArrayList<MissCallDetail>();
    /**
     * Must match the stored CallTime text, or parse throws and the whole page load fails.
     */
    private static final SimpleDateFormat format = new SimpleDateFormat(
            "yyyy-MM-dd HH:mm:ss.S");

    private MediaUtil myMediaUtil;

    /**
     * Widest and narrowest voice bar in pixels, set from the window width in the constructor.
     */
    private int maxLen;
    private int minLen;
    private int white;
    private int black;

    private MissCallGroup group;

    private Activity activity;

    public MissCallDetailAdapter(PullAdapterCallBack callBack,
                                 Activity activity, AppContext context, MissCallGroup group) {
        super(callBack, context);
        myMediaUtil = new MediaUtil(activity);
        this.group = group;

        this.activity = activity;
        WinSize winSize = WindowUtil.GetWinSize(activity);
        maxLen = (int) (winSize.Width * 0.6);
        minLen = (int) (winSize.Width * 0.22);
        white = context.getResources().getColor(R.color.white);
        black = context.getResources().getColor(R.color.black);
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Inserts at index 0, the newest end of the list, so getView shows it as the last row; it does
     * not call notifyDataSetChanged.
     */
    public void AddItem(MissCallDetail mItem) {
        data.add(0, mItem);
    }

    /**
     * Removes only the first row whose Id matches, ignoring case; with no match the list is
     * unchanged.
     */
    public void RemoveItem(String strId) {
        MissCallDetail dlt_item = null;
        for (MissCallDetail item : data) {
            if (item.Id.equalsIgnoreCase(strId)) {
                dlt_item = item;
                break;
            }
        }

        if (dlt_item != null) {
            data.remove(dlt_item);
        }
    }

    /**
     * Uses the same case-insensitive match and returns null when no row has that Id.
     */
    public MissCallDetail GetItem(String strId) {
        for (MissCallDetail item : data) {
            if (item.Id.equalsIgnoreCase(strId)) {
                return item;
            }
        }
        return null;
    }

    public void ClearItem() {
        data.clear();
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ListItemView listItemView = null;
        if (view == null) {
            view = inflater.inflate(R.layout.item_miss_detail, null);
            listItemView = new ListItemView();

            // 视频
            listItemView.lyAudio = (LinearLayout) view
                    .findViewById(R.id.lyAudio);
            listItemView.txtDate = (TextView) view.findViewById(R.id.txtDate);
            listItemView.txtMissType = (TextView) view
                    .findViewById(R.id.txtMissType);
            listItemView.txtVideoLen = (TextView) view
                    .findViewById(R.id.txtVideoLen);
            listItemView.imgNewVideo = (ImageView) view
                    .findViewById(R.id.imgNewVideo);
            listItemView.imgType = (ImageView) view.findViewById(R.id.imgType);
            listItemView.imgPlay = (ImageView) view.findViewById(R.id.imgPlay);
            listItemView.imgVideoLen = (RelativeLayout) view
                    .findViewById(R.id.imgVideoLen);
            listItemView.txtReason = (TextView) view
                    .findViewById(R.id.txtReason);
            listItemView.txtReason.setVisibility(View.GONE);
            // 短信
            listItemView.laySms = view.findViewById(R.id.laySms);
            listItemView.txtSms = (TextView) view.findViewById(R.id.txtSms);
            listItemView.imgFaild = (ImageView) view.findViewById(R.id.imgFaild);

            // 绑定事件
            listItemView.imgVideoLen.setOnClickListener(new MyVideoOnClick(
                    view));
            view.setTag(listItemView);
        } else {
            listItemView = (ListItemView) view.getTag();
        }

        // Rows are displayed in reverse of data. With 5 rows, position 0 shows data[4], the oldest
        // loaded row, and position 4 shows data[0]. The index is stored on imgPlay so the click
        // listener can find the row that the recycled view now shows.
        int mindex = data.size() - position - 1;
        listItemView.imgPlay.setTag(mindex);

        MissCallDetail info = data.get(mindex);
        LinearLayout.LayoutParams lp_time = (LinearLayout.LayoutParams) listItemView.txtDate
                .getLayoutParams();
        listItemView.txtDate.setText(StringUtil.friendly_time_2(appContext,
                info.CallTime));

        // An empty Content marks a call record and any other text is shown as a message bubble;
        // Content must be non-null here.
        if (info.Content.length() == 0) {
            listItemView.lyAudio.setVisibility(View.VISIBLE);
            listItemView.laySms.setVisibility(View.GONE);
            lp_time.gravity = Gravity.LEFT;

            if (info.HasVoice) {
                listItemView.imgType.setImageResource(R.drawable.misscall_video_ico);
                int vlen = info.Duration;
                if (vlen > 30) {
                    vlen = 30;
                }
                // Width grows in whole steps of maxLen / 30, capped at 30 seconds and floored at
                // minLen. With a width of 720, maxLen is 432 and the step is 14, so 10 seconds
                // gives 140, raised to minLen (158), and 30 seconds gives 420.
                vlen = vlen * (maxLen / 30);
                if (vlen < minLen) {
                    vlen = minLen;
                }
                ViewGroup.LayoutParams lplen = listItemView.imgVideoLen.getLayoutParams();
                lplen.width = vlen;
                listItemView.imgVideoLen.setLayoutParams(lplen);

                // The label shows the real duration, even past the 30-second cap on the bar width.
                listItemView.txtVideoLen.setText(info.Duration + "\"");
                listItemView.imgPlay.setVisibility(View.VISIBLE);
                listItemView.txtMissType.setText("");
                listItemView.txtMissType.setVisibility(View.GONE);
            } else {
                listItemView.imgType.setImageResource(R.drawable.misscall_tel_ico);
                ViewGroup.LayoutParams lplen = listItemView.imgVideoLen.getLayoutParams();
                lplen.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                listItemView.imgVideoLen.setLayoutParams(lplen);

                listItemView.txtVideoLen.setText("");
                listItemView.imgPlay.setVisibility(View.GONE);
                listItemView.txtMissType
                        .setText(R.string.record_log_detail_no_audio);
                listItemView.txtMissType.setVisibility(View.VISIBLE);
                // A call without voice counts as read once shown. This only changes the in-memory
                // row, since LoadData already queued its server update.
                info.ReadState = true;
            }

            // Only values 1 and 2 set a reason; any other value leaves the text a recycled row
            // had. txtReason was set to GONE when the row was inflated.
            switch (info.CallInState) {
                case 1:
                    listItemView.txtReason
                            .setText(R.string.record_log_detail_call_type_0);
                    break;
                case 2:
                    listItemView.txtReason
                            .setText(R.string.record_log_detail_call_type_1);
                    break;
                default:
                    break;
            }

            // 是否已读
            if (!info.ReadState) {
                listItemView.imgNewVideo.setVisibility(View.VISIBLE);
            } else {
                listItemView.imgNewVideo.setVisibility(View.GONE);
            }

        } else {
            listItemView.lyAudio.setVisibility(View.GONE);
            listItemView.laySms.setVisibility(View.VISIBLE);

            listItemView.txtSms.setText(info.Content);
            // Message bubbles may be a third wider than the longest voice bar (60% of the window
            // width), so up to 80% of the window width.
            listItemView.txtSms.setMaxWidth(maxLen * 4 / 3);

            RelativeLayout.LayoutParams lp_sms = (RelativeLayout.LayoutParams) listItemView.txtSms
                    .getLayoutParams();
            UserInfo myUser = UserInfo.getInstall(appContext);

            // Messages whose UserId matches the signed-in user are drawn as sent, right-aligned
            // with black text; all others are drawn as received, left-aligned with white text.
            if (info.UserId.equalsIgnoreCase(myUser.UserId)) {
                listItemView.txtSms.setBackgroundResource(R.drawable.miss_send_sms);
                listItemView.txtSms.setTextColor(black);
                lp_time.gravity = Gravity.RIGHT;
                // A recycled view may carry the other side's rule and margin, so they are cleared.
                lp_sms.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
                lp_sms.leftMargin = 0;
                lp_sms.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                lp_sms.rightMargin = 10;

                // SendNote false shows the failure icon on the inner side of the bubble. The
                // opposite RIGHT_OF or LEFT_OF rule, which a recycled row may carry, is removed
                // first.
                if (info.SendNote) {
                    listItemView.imgFaild.setVisibility(View.GONE);
                } else {
                    listItemView.imgFaild.setVisibility(View.VISIBLE);
                    RelativeLayout.LayoutParams rp_icon = (RelativeLayout.LayoutParams) listItemView.imgFaild
                            .getLayoutParams();
                    rp_icon.leftMargin = 0;
                    rp_icon.addRule(RelativeLayout.RIGHT_OF, 0);
                    rp_icon.rightMargin = 5;
                    rp_icon.addRule(RelativeLayout.LEFT_OF, R.id.txtSms);
                    listItemView.imgFaild.setLayoutParams(rp_icon);
                }
            } else {
                listItemView.txtSms.setBackgroundResource(R.drawable.miss_rev_sms);
                listItemView.txtSms.setTextColor(white);

                lp_time.gravity = Gravity.LEFT;
                lp_sms.rightMargin = 0;
                lp_sms.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
                lp_sms.leftMargin = 10;
                lp_sms.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

                if (info.SendNote) {
                    listItemView.imgFaild.setVisibility(View.GONE);
                } else {
                    listItemView.imgFaild.setVisibility(View.VISIBLE);
                    RelativeLayout.LayoutParams rp_icon = (RelativeLayout.LayoutParams) listItemView.imgFaild
                            .getLayoutParams();
                    rp_icon.rightMargin = 0;
                    rp_icon.addRule(RelativeLayout.LEFT_OF, 0);
                    rp_icon.leftMargin = 5;
                    rp_icon.addRule(RelativeLayout.RIGHT_OF, R.id.txtSms);
                    listItemView.imgFaild.setLayoutParams(rp_icon);
                }
            }

            listItemView.txtSms.setLayoutParams(lp_sms);
        }

        // The date's gravity follows the row: left for calls and received messages, right for sent
        // ones.
        listItemView.txtDate.setLayoutParams(lp_time);
        return view;
    }

    /**
     * Plays the voice file of the row its view currently shows, or only stops playback when that
     * same row is already playing.
     */
    class MyVideoOnClick implements View.OnClickListener {
        private View mView;

        public MyVideoOnClick(View mView) {
            this.mView = mView;
        }

        @Override
        public void onClick(View v) {

            ImageView imgPlay = (ImageView) mView.findViewById(R.id.imgPlay);
            // The tag is the data index set in getView. The bounds check covers a list that
            // changed after the row was bound.
            int index = Integer.valueOf(imgPlay.getTag().toString());
            if (index < 0 || index >= data.size())
                return;

            final MissCallDetail info = data.get(index);
            if (!info.HasVoice)
                return;

            // StopPlay clears the play tag, so the old icon is read first. A tap on the icon that
            // is playing ends at the comparison below, which makes the bar a stop toggle.
            ImageView oldPlay = (ImageView) myMediaUtil.GetPlayTag();
            StopPlay();

            if (imgPlay == oldPlay) {
                return;
            }

            // The row is marked read in memory and its badge hidden at once. The server and
            // database update runs on a new thread because SetReadState does network and database
            // work. The Id is quoted to match the items format that LoadData builds.
            if (!info.ReadState) {
                info.ReadState = true;
                Thread thread = new Thread() {
                    @Override
                    public void run() {
                        SetReadState("'" + info.Id + "'", 1);
                    }
                };
                thread.start();

                ImageView imgNewVideo = (ImageView) mView
                        .findViewById(R.id.imgNewVideo);
                imgNewVideo.setVisibility(View.GONE);
            }

            String fileName = AppClient.getHostUrl(activity) + "/"
                    + info.VoxFile;

            // The tag is set before starting, so the error and completion callbacks, which call
            // StopPlay, reset this icon.
            myMediaUtil.SetPlayTag(imgPlay);

            boolean suc = myMediaUtil.startPlaying(fileName, true, activity,
                    new MediaUtil.PlayCallback() {
                        @Override
                        public void onError(String mfile) {
                            StopPlay();
                        }

                        @Override
                        public void onCompletion(String mfile) {
                            StopPlay();
                        }
                    });

            // Only a successful start swaps in the animated drawable; StopPlay later restores the
            // static one.
            if (suc) {
                imgPlay.setImageResource(R.anim.miss_call_play);
                AnimationDrawable draw = (AnimationDrawable) imgPlay
                        .getDrawable();
                draw.start();
            }
        }
    }

    /**
     * Stops any playback and resets the icon held in the play tag. Exceptions are printed and
     * dropped, so callers never see them.
     */
    public void StopPlay() {
        try {
            if (myMediaUtil.isPlaying()) {
                myMediaUtil.stopPlaying();
            }

            Object tag = myMediaUtil.GetPlayTag();
            if (tag != null) {
                ImageView imgPlay = (ImageView) tag;
                imgPlay.setImageResource(R.drawable.chatfrom_voice_playing_f3);
                myMediaUtil.SetPlayTag(null);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void RePlay() {
        if (myMediaUtil != null) {
            myMediaUtil.RePlay();
        }
    }

    /**
     * rditems is a comma-separated list of quoted Ids and count is how many it holds. The local
     * rows are updated and the broadcast sent only when the reply's state is true; a null reply or
     * any exception leaves both untouched. Both callers run it off the UI thread.
     */
    private void SetReadState(String rditems, int count) {
        try {
            HashMap<String, String> args = new HashMap<String, String>();
            args.put("items", rditems);
            JSONObject json = AppClient.SendRequest(appContext, "setreadmsg",
                    args, null);
            if (json != null) {
                boolean state = json.getBoolean("state");
                if (state) {
                    MissCallDetail.UpdateState(appContext, group.UserId,
                            group.CallInTel, rditems);
                    SendReadBroad(count);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The broadcast carries the contact's number and the number of entries just marked read.
     */
    public void SendReadBroad(int count) {
        Intent intent = new Intent();
        intent.setAction("Miss_Call_NewNum_Changed_Action");
        intent.putExtra("telNum", group.CallInTel);
        intent.putExtra("change_count", count);
        appContext.sendBroadcast(intent);
    }

    /**
     * Reads one page of this contact's rows, newest first. With isRefresh false it returns an
     * empty list without touching the database.
     */
    private MissCallDetailList LoadData(int pageIndex, boolean isRefresh)
            throws Exception {
        MissCallDetailList temp_data = new MissCallDetailList();
        if (isRefresh) {
            SQLiteDatabase dbHelper = null;
            Cursor cursor = null;
            try {
                List<String> msgList = new ArrayList<String>();
                // Page 2 with pageSize 10 gives offset 10 and the limit clause "10,10".
                int first = (pageIndex - 1) * pageSize;

                dbHelper = DBHelper.GetDataBase(appContext);

                // 获取对应联系人号码的未接来电记录
                String[] columns = new String[]{"Id", "VoxFile", "Duration",
                        "CallinState", "NoteType", "Content", "ReadState",
                        "CallTime", "SendNote"};
                String selection = "UserId=? and TelNum=?";
                String[] selectionArgs = new String[]{group.UserId,
                        group.CallInTel};
                // offset,count
                String limit = first + "," + pageSize;
                String orderBy = "CallTime desc";

                cursor = dbHelper.query("MissCallDetail", columns, selection,
                        selectionArgs, null, null, orderBy, limit);
                while (cursor.moveToNext()) {
                    MissCallDetail model = new MissCallDetail();
                    model.Id = cursor.getString(0);
                    model.UserId = group.UserId;
                    model.TelNum = group.CallInTel;
                    String voxfile = cursor.getString(1);
                    model.Duration = cursor.getInt(2);
                    model.CallInState = cursor.getInt(3);
                    model.NoteType = cursor.getInt(4);
                    model.Content = cursor.getString(5);
                    model.ReadState = cursor.getInt(6) == 1;
                    // A CallTime that does not match format throws here, and the exception fails
                    // the whole load.
                    model.CallTime = format.parse(cursor.getString(7));
                    model.SendNote = cursor.getInt(8) > 0;
                    model.CallType = 1;

                    // Rows without a voice file count as read as soon as they load. Their unread
                    // Ids are collected and sent in one request after the loop.
                    if (voxfile != null && voxfile.length() > 0) {
                        model.HasVoice = true;
                        model.VoxFile = voxfile;
                    } else {
                        model.HasVoice = false;
                        if (!model.ReadState) {
                            // 更新已读状态
                            model.ReadState = true;
                            msgList.add("'" + model.Id + "'");
                        }
                    }

                    temp_data.dataList.add(model);
                }

                if (msgList.size() > 0) {
                    String rditems = StringUtil.join(",", msgList.toArray());
                    SetReadState(rditems, msgList.size());
                }

                // A full page means more rows may exist: 10 rows on page 2 give 21, so 20 loaded
                // rows still allow another load. A short page marks the end: 7 rows on page 2 give
                // 17.
                if (temp_data.dataList.size() == pageSize) {
                    totalSize = pageSize * pageIndex + 1;
                } else {
                    totalSize = temp_data.dataList.size() + (pageIndex - 1)
                            * pageSize;
                }
            } finally {
                // Runs even when parsing throws, closing the cursor before the database.
                if (cursor != null)
                    cursor.close();

                if (dbHelper != null) {
                    dbHelper.close();
                }
            }
        }
        return temp_data;
    }

    @Override
    public Object LoadInitData() throws Exception {
        return LoadData(1, true);
    }

    @Override
    public Object LoadShowMoreData() throws Exception {
        // Once the loaded rows reach totalSize this throws, and the base adapter turns that into a
        // failed load carrying the message lost_page.
        if (data.size() >= totalSize) {
            throw new Exception("lost_page");
        }
        // 20 loaded rows with pageSize 10 request page 3.
        int pageIndex = (data.size() / pageSize) + 1;
        return LoadData(pageIndex, true);
    }

    @Override
    protected void onDataInited(boolean suc, Object obj) {
        if (suc) {
            MissCallDetailList temp_data = (MissCallDetailList) obj;
            data.clear();
            data.addAll(temp_data.dataList);
            notifyDataSetChanged();
        }
    }

    @Override
    protected void onShowMoreLoad(boolean suc, Object obj) {
        if (suc) {
            MissCallDetailList temp_data = (MissCallDetailList) obj;
            data.addAll(temp_data.dataList);
            notifyDataSetChanged();
        }
    }
}
