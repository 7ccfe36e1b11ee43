/*
 * Feeds a ListView of taxi orders, binding each row to either its route addresses or a
 * voice-playback control, and asks the owning page for more orders when the last row is bound. One
 * shared click listener on every row's replay text starts a background DownloadRunnable that saves
 * the order's audio to a single sound-file path and hands the file to a speech decoder. Progress
 * and animation changes come back through a Handler as message 1 (download finished: hide the
 * spinner, start the animation) and message 2 (playback over or failed: stop the animation). The
 * page drives paging through resetLoading, notifyNoMore and notifyHaveMore.
 */
package com.baidu.newtaxicomponent.order.adapter;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.baidu.EncodeDecode.SpeechDecoder;
import com.baidu.components.api.extra.APIProxy;
import com.baidu.newtaxicomponent.audio.AudioPlayer;
import com.baidu.newtaxicomponent.cache.DateFormatHelper;
import com.baidu.newtaxicomponent.cache.DebugLog;
import com.baidu.newtaxicomponent.cache.TaxiFileStore;
import com.baidu.newtaxicomponent.models.MyOrderInfo;
import com.baidu.newtaxicomponent.order.TaxiMyOrderPage;
import com.baidu.newtaxicomponent.util.FileUtils;
import com.baidu.taxicomponent.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

public class TaxiMyOrderListAdapter extends BaseAdapter {
    /**
     * Null until setOrderItems is called; getCount and getItem treat null as an empty list.
     */
    private List<MyOrderInfo.MyOrderItem> orderItems = null;

    /**
     * True while a load started by loadMoreIfNeeded is in flight; only resetLoading clears it, so
     * the page must call that when a load ends.
     */
    private boolean isLoadingMore = false;
    /**
     * Set by notifyNoMore; while true, binding the last row no longer requests more orders.
     */
    private boolean noMore = false;
    TaxiMyOrderPage page;
    /**
     * Animation and spinner of the most recently clicked replay view, shared by all rows, so the
     * handler always acts on whichever row was clicked last.
     */
    private AnimationDrawable currentAnimation;
    private ProgressBar currentProgressBar;


    public TaxiMyOrderListAdapter(Context context, TaxiMyOrderPage page){
        this.page = page;
    }

    public void setOrderItems(List<MyOrderInfo.MyOrderItem> orderItems){
        // Keeps the caller's list reference as is; passing null shows an empty list.
        this.orderItems = orderItems;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return orderItems == null ? 0 : orderItems.size();
    }

    @Override
    public Object getItem(int position) {
        return orderItems == null ? null : orderItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions, so an item's id changes if the list is reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        // A new or untagged view is inflated and its child lookups cached in a ViewHolder; the
        // replay listener is attached once here, per inflated row.
        if (convertView == null || convertView.getTag() == null) {
            convertView = APIProxy.res().inflate(R.layout.new_taxi_setting_myorder_listview_item, null);
            holder = new ViewHolder();
            holder.timeTextView = (TextView)convertView.findViewById(R.id.taxi_setting_myorder_time_textview);
            holder.statusImageView = (ImageView) convertView.findViewById(R.id.taxi_setting_myorder_status_imageview);
            holder.startAddrTextView = (TextView) convertView.findViewById(R.id.taxi_settting_start_addr_textview);
            holder.endAddrTextView = (TextView) convertView.findViewById(R.id.taxi_settting_end_addr_textview);
            holder.statusTextView = (TextView) convertView.findViewById(R.id.taxi_setting_myorder_status_textview);
            holder.voiceContainer = convertView.findViewById(R.id.taxi_setting_voice_container);
            holder.replayTextView = (TextView) convertView.findViewById(R.id.taxi_setting_replay_textview);
            holder.voiceProgressBar = (ProgressBar) convertView.findViewById(R.id.taxi_setting_voice_progressbar);
            holder.startEndAddrContainer = convertView.findViewById(R.id.taxi_setting_start_end_addr_container);
            holder.replayTextView.setOnClickListener(itemClickListener);
            convertView.setTag(holder);
        } else {
            Object tag = convertView.getTag();
            if (tag instanceof ViewHolder) {
              holder = (ViewHolder) tag;
            } else{
                // A recycled view tagged with something other than a ViewHolder is handed back
                // unbound.
                return convertView;
            }
        }

        if (orderItems == null) {
            return convertView;
        }
        MyOrderInfo.MyOrderItem tempItem = orderItems.get(position);
        if (tempItem == null) {
            return convertView;
        }
        // The shared listener finds its row only through these tags, so they are refreshed on
        // every bind, recycled views included.
        holder.replayTextView.setTag(R.id.tag_order_adapter_data, tempItem);
        holder.replayTextView.setTag(R.id.tag_order_adapter_progressbar, holder.voiceProgressBar);
        // Type 0 rows show the route only when there is no audio URL, otherwise the voice
        // container instead; type 1 rows always show the route.
        if (tempItem.getOrderType() == 0) {
          if (TextUtils.isEmpty(tempItem.getAudioUrl())) {

            String endTemp = tempItem.getRouteEnd();
            holder.endAddrTextView.setText(endTemp);
            String startTmp = tempItem.getRouteStart();
            holder.startAddrTextView.setText(startTmp);

            holder.startEndAddrContainer.setVisibility(View.VISIBLE);
            holder.voiceContainer.setVisibility(View.GONE);
          } else {
            holder.startEndAddrContainer.setVisibility(View.GONE);
            holder.voiceContainer.setVisibility(View.VISIBLE);
          }
          long ctime = tempItem.getCreateTime();
          // Creation time is in seconds and is scaled to milliseconds for formatting, e.g. 1,000
          // becomes 1,000,000.
          holder.timeTextView.setText(DateFormatHelper.getInstance().formatTime(ctime * 1000l));
          // Status 1 shows its own icon and hides the status text; statuses 2 and 3 are handled
          // below.
          if (tempItem.getStatus() == 1) {
            holder.statusImageView.setVisibility(View.VISIBLE);
            holder.statusImageView.setImageResource(R.drawable.taxi_ordercenter_status_not_geton);
            holder.statusTextView.setVisibility(View.GONE);
          } else if (tempItem.getStatus() == 2) { // 还没有评论
            if (tempItem.getPayStatus() == 2) { // 2支付成功 1 待支付
              holder.statusImageView.setVisibility(View.VISIBLE);
              holder.statusImageView.setImageResource(R.drawable.taxi_ordercenter_status_not_comment);
              holder.statusTextView.setVisibility(View.GONE);
            } else if (tempItem.getPayStatus() == 1) {
              holder.statusImageView.setVisibility(View.VISIBLE);
              holder.statusImageView.setImageResource(R.drawable.taxi_ordercenter_status_not_pay);
              holder.statusTextView.setVisibility(View.GONE);
            }
          } else if (tempItem.getStatus() == 3) { // 3 已评价
            holder.statusImageView.setVisibility(View.GONE);
            holder.statusTextView.setVisibility(View.VISIBLE);
            holder.statusTextView.setText("已评价");
          }

        } else if (tempItem.getOrderType() == 1) {
          String startTmp = tempItem.getRouteStart();
          holder.startAddrTextView.setText(startTmp);
          String endTemp = tempItem.getRouteEnd();
          holder.endAddrTextView.setText(endTemp);
          holder.endAddrTextView.setVisibility(View.VISIBLE);
          holder.startEndAddrContainer.setVisibility(View.VISIBLE);
          holder.voiceContainer.setVisibility(View.GONE);

          // Type 1 rows show the reserve time, also in seconds, in place of the creation time.
          long cTime = tempItem.getReserveTime();
          holder.timeTextView.setText(DateFormatHelper.getInstance().formatTime(cTime * 1000l));
          holder.statusImageView.setVisibility(View.VISIBLE);
          holder.statusTextView.setVisibility(View.GONE);
          // A reserve timeout of 0 picks the reservation icon; any other value reuses the icon
          // shown for status 2 with pay status 2.
          if (tempItem.getReserveTimeout() == 0) {
            holder.statusImageView.setImageResource(R.drawable.taxi_ordercenter_status_reservation);
          } else {
            holder.statusImageView.setImageResource(R.drawable.taxi_ordercenter_status_not_comment);
          }
        }
        // Binding the last row is the paging trigger, e.g. with 20 items, binding position 19
        // calls loadMoreIfNeeded unless notifyNoMore has been called.
        if (position == getCount() - 1 && !noMore) {
          DebugLog.logError("dbg11", "call loadMore:" + getCount());
          loadMoreIfNeeded();
        }
        return convertView;
    }

    private void loadMoreIfNeeded() {

      // Blocks repeat requests while the list keeps rebinding its last row during a load.
      if (isLoadingMore || page == null) {
        return;
      }
      boolean result = page.loadMoreOrders();
      // Only a true result from the page marks a load in flight; false leaves the flag clear, so
      // the next bind of the last row tries again.
      isLoadingMore = result;
    }

    /**
     * The page must call this when a load finishes, or no later load will be started.
     */
    public void resetLoading() {
      this.isLoadingMore = false;
    }

    /**
     * Stops further paging requests and lets the page show its end-of-list state.
     */
    public void notifyNoMore() {
      DebugLog.logError("dbg10", "call notifyNoMore");
      this.noMore = true;
      if (page != null) {
        page.showNoMore();
      }
    }

    /**
     * Re-enables paging and has the page show its loading state.
     */
    public void notifyHaveMore() {
      DebugLog.logError("dbg10", "call notifyHaveMore");
      this.noMore = false;
      if (page != null) {
        page.showLoading();
      }
    }

    /**
     * Caches a row's child views so recycled rows skip the findViewById lookups.
     */
    class ViewHolder{
        public TextView timeTextView;
        public ImageView statusImageView;
        public TextView startAddrTextView;
        public TextView endAddrTextView;
        public TextView statusTextView;
        public View voiceContainer;
        public View startEndAddrContainer;
        public TextView replayTextView;
        public ProgressBar voiceProgressBar;
    }

    private View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == null) return;
            // The replay view's right-hand compound drawable, index 2, must be an
            // AnimationDrawable, or this cast throws.
            Drawable[] compoundDrawables = ((TextView) v).getCompoundDrawables();
            currentAnimation = (AnimationDrawable) compoundDrawables[2];
            // Item and spinner come from the tags set in getView, so a click acts on the row last
            // bound to this view.
            MyOrderInfo.MyOrderItem tempItem = (MyOrderInfo.MyOrderItem) v.getTag(R.id.tag_order_adapter_data);
            currentProgressBar = (ProgressBar) v.getTag(R.id.tag_order_adapter_progressbar);

            if (currentProgressBar != null) {
                currentProgressBar.setVisibility(View.VISIBLE);
            }
            // The download runs off the UI thread; every view change it causes goes back through
            // the handler.
            Thread downloadThread = new Thread(new DownloadRunnable(tempItem.getAudioUrl(), new DownloadCallback() {
                @Override
                public void onDownloaded(File bvFile) {
                    DebugLog.logError("dbg10","call LoadingRunnable download success");
                    // Message 1 is sent before the null check, so the spinner hides and the
                    // animation starts even when the download failed; message 2 then stops it.
                    if(handler != null){
                      handler.sendEmptyMessage(1);
                    }
                    if (bvFile == null) {
                        if(handler != null){
                          handler.sendEmptyMessage(2);
                        }
                        return;
                    }
                    // The whole file is read into one buffer sized by its length, using a single
                    // read call.
                    int size = (int) bvFile.length();
                    byte[] buffer = new byte[size];
                    try {
                        FileInputStream fis = new FileInputStream(bvFile);
                        fis.read(buffer);
                        fis.close();

                        // The PlayListener's onPlayComplete sends message 2, so on success the
                        // animation runs until decoding reports completion.
                        SpeechDecoder.getInstance(APIProxy.res().getBaseActivity()).decode(buffer, new AudioPlayer.PlayListener() {
                            @Override
                            public void onPlayComplete() {

                                if(handler != null){
                                  handler.sendEmptyMessage(2);
                                }
                            }
                        });
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                        if(handler != null){
                          handler.sendEmptyMessage(2);
                        }
                    } catch (Exception e){
                        e.printStackTrace();
                        if(handler != null){
                          handler.sendEmptyMessage(2);
                        }
                    }

                    }
            }));
            downloadThread.start();
        }
    };

    /**
     * Built with the no-argument constructor, it binds to the looper of the thread that constructs
     * the adapter, so that thread must have one; download results reach the views through it.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case 1:
                    if (currentProgressBar != null) {
                        currentProgressBar.setVisibility(View.GONE);
                    }
                    if (currentAnimation != null) {
                        currentAnimation.start();
                    }
                    break;
                case 2:
                    if (currentAnimation != null) {
                        currentAnimation.stop();
                    }
                    break;
            }
        }
    };

    private class DownloadRunnable implements Runnable{
        private String url;
        private DownloadCallback callback;
        /**
         * Runs on its own thread and always calls back once the attempt ends: with null if the
         * download throws, else with the file.
         */
        private DownloadRunnable(String url, DownloadCallback callback){
            this.url = url;
            this.callback = callback;
        }
        @Override
        public void run() {
            // Locking on the class serializes downloads across all adapters, and the callback runs
            // inside the lock, so the shared sound file is not rewritten while an earlier callback
            // is still reading it.
            synchronized (TaxiMyOrderListAdapter.class) {
                File bvFile = null;
                HttpURLConnection urlConnection = null;
                FileOutputStream fos = null;
                InputStream in = null;
                try {
                    // Every download reuses this one path, so each replaces the previous order's
                    // audio.
                    String bvOrderCenterString = TaxiFileStore.getInstance().getOrderCenterSoundPath();
                    bvFile = FileUtils.createFile(bvOrderCenterString);

                    // Opening the stream truncates the file, so a non-200 response leaves it
                    // empty, yet it is still passed to the callback.
                    fos = new FileOutputStream(bvFile);
                    URL downUrl = new URL(url);
                    urlConnection = (HttpURLConnection) downUrl.openConnection();
                    urlConnection.setConnectTimeout(5000);

                    if (urlConnection.getResponseCode() == 200) {
                        in = new BufferedInputStream(urlConnection.getInputStream(), 8192);
                        // Copies in 5,120-byte chunks until read returns -1 at the end of the
                        // stream.
                        byte[] fBuf = new byte[1024 * 5];
                        while (true) {
                            int lenght = in.read(fBuf);
                            if (lenght == -1)
                                break;
                            fos.write(fBuf, 0, lenght);
                        }
                        fos.flush();
                        in.close();
                        fos.close();
                    }
                } catch (Exception e) {
                    // a failed download hands no file to the callback below
                    e.printStackTrace();
                    bvFile = null;
                } finally {
                    // On failure the try block may leave streams open, so they are closed here;
                    // errors from a repeat close are ignored.
                    if (in != null) {
                        try { in.close(); } catch (Exception ignored) { }
                    }
                    if (fos != null) {
                        try { fos.close(); } catch (Exception ignored) { }
                    }
                    if(urlConnection != null){
                        urlConnection.disconnect();
                    }
                }
                if(callback != null){
                    callback.onDownloaded(bvFile);
                }
            }
        }
    }

    /**
     * Invoked once per DownloadRunnable, on the download thread rather than the handler's thread.
     */
    interface DownloadCallback{
        void onDownloaded(File bvFile);
    }
}
