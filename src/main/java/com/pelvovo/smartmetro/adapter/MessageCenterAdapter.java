/*
 * Shows message-center rows in a RecyclerView, one per NoticeItem, in three kinds: event, order
 * and notice. Binding sets text, colours and the unread dot, and for order and notice rows it also
 * requests the first page of that category, then overwrites the row with an unread count and the
 * newest message. The adapter remembers which holder now shows the order row and which shows the
 * notice row, so refreshHeaders can reload them and so a late response is dropped if its holder
 * was rebound in the meantime. Each computed summary is also put in the application cache under
 * the request path plus "tmpText".
 */
package com.pelvovo.smartmetro.Adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvovo.smartmetro.R;
import com.pelvovo.smartmetro.Util.TimeUtil;
import com.pelvovo.smartmetro.Util.Util;
import com.pelvovo.smartmetro.activity.MessageCenterAboutActivity;
import com.pelvovo.smartmetro.activity.WebViewActivity;
import com.pelvovo.smartmetro.application.MyApplication;
import com.pelvovo.smartmetro.common.MessageType;
import com.pelvovo.smartmetro.http.HttpRequest;
import com.pelvovo.smartmetro.model.NoticeItem;

import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageCenterAdapter extends RecyclerView.Adapter {


    /**
     * The holder currently bound to a 通知 entry. It is null while no holder shows such a row.
     */
    private MessageCenterHolder noticeHolder;
    /**
     * The holder currently bound to an 订单相关 entry. It is null while no holder shows such a row.
     */
    private MessageCenterHolder orderHolder;
    /**
     * Held by reference from the constructor and read by position, so changes to the caller's list
     * show up on the next bind.
     */
    private List<NoticeItem> items;
    /**
     * Taken from the parent in createHolder; binding, clicks and summary requests all rely on it,
     * and several places cast it to Activity.
     */
    private Context context;

    public MessageCenterAdapter(List<NoticeItem> items) {
        this.items = items;
    }

    /**
     * Every row uses the same layout, so viewType is not consulted.
     */
    public MessageCenterHolder createHolder(ViewGroup parent, int viewType) {
        context = parent.getContext();
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_message_center, parent, false);
        MessageCenterHolder holder = new MessageCenterHolder(view);
        return holder;
    }

    public void bindHolder(MessageCenterHolder holder, int position) {
        final NoticeItem entry = items.get(position);
        // A recycled holder can still be registered for the row it showed before; clearing it
        // first means that, if it now shows another kind of row, it no longer gets refreshes or
        // late summary responses meant for the old row.
        if (orderHolder == holder) {
            orderHolder = null;
        }
        if (noticeHolder == holder) {
            noticeHolder = null;
        }
        MyApplication.imageLoader.displayImage(holder.icon, entry.getImageUrl(),
                "drawable://2131231312");
        holder.title.setText(entry.getTitle());
        holder.content.setText(entry.getText());
        holder.time.setText(entry.getTime());
        holder.divider.setVisibility(View.VISIBLE);
        // Only expired events are greyed. Every other row has its normal colours set again,
        // because a recycled holder may still carry the grey from an earlier expired event.
        if (entry.getType() == MessageType.活动 && isEventExpired(entry.getTimeInvalidMillis())) {
            holder.title.setTextColor(context.getResources().getColor(R.color.message_about_expire));
            holder.content.setTextColor(context.getResources().getColor(R.color.message_about_expire));
            holder.time.setTextColor(context.getResources().getColor(R.color.message_about_expire));
        } else {
            holder.title.setTextColor(context.getResources().getColor(R.color.message_about_title));
            holder.content.setTextColor(context.getResources().getColor(R.color.message_about_text));
            holder.time.setTextColor(context.getResources().getColor(R.color.message_about_time));
        }
        // Event rows never show the dot. Order and notice rows take it from the entry ("1" shows
        // it) and are registered before loadSummary runs, since the response is applied only while
        // the holder is still the registered one.
        if (entry.getType() == MessageType.活动) {
            holder.dot.setVisibility(View.GONE);
        } else if (entry.getType() == MessageType.订单相关) {
            orderHolder = holder;
            loadSummary(holder, "/itps/message/order", "订单相关");
            holder.dot.setVisibility(entry.getDot().equals("1") ? View.VISIBLE : View.GONE);
        } else if (entry.getType() == MessageType.通知) {
            noticeHolder = holder;
            loadSummary(holder, "/itps/message/notice", "通知");
            holder.dot.setVisibility(entry.getDot().equals("1") ? View.VISIBLE : View.GONE);
        }
        // The listener captures this bind's entry and replaces any listener left from an earlier
        // bind of the holder.
        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Order and notice rows open the list screen with a title, the entry type and the
                // path to load. Event rows open the web page only when the jump URL is non-empty,
                // but they are marked read in either case.
                switch (entry.getType()) {
                    case 订单相关:
                        context.startActivity(new Intent(context, MessageCenterAboutActivity.class)
                                .putExtra("title", context.getString(R.string.orderabout))
                                .putExtra("EnumMessageType", entry.getType())
                                .putExtra("loadUrl", "/itps/message/order"));
                        break;
                    case 通知:
                        context.startActivity(new Intent(context, MessageCenterAboutActivity.class)
                                .putExtra("title", context.getString(R.string.noticeabout))
                                .putExtra("EnumMessageType", entry.getType())
                                .putExtra("loadUrl", "/itps/message/notice"));
                        break;
                    case 活动:
                        String url = entry.getJumpUrl();
                        if (!TextUtils.isEmpty(url)) {
                            context.startActivity(new Intent(context, WebViewActivity.class)
                                    .putExtra("title", context.getString(R.string.eventdetail))
                                    .putExtra("URL", url));
                        }
                        markEventRead(entry.getCode());
                        break;
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public class MessageCenterHolder extends RecyclerView.ViewHolder {
        public ImageView icon;
        public TextView title;
        public TextView content;
        public TextView time;
        public ConstraintLayout container;
        public View divider;
        public ImageView dot;

        public MessageCenterHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.image);
            title = itemView.findViewById(R.id.tv_title);
            content = itemView.findViewById(R.id.tv_content);
            time = itemView.findViewById(R.id.tv_time);
            container = itemView.findViewById(R.id.ll_holder);
            divider = itemView.findViewById(R.id.view_divider);
            dot = itemView.findViewById(R.id.dot);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((MessageCenterHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    /**
     * Reloads the summary only for the order and notice rows that a holder currently shows.
     */
    public void refreshHeaders() {
        // Each field is null when no holder has been bound to that kind, or when its holder was
        // rebound to another kind of row.
        if (orderHolder != null) {
            loadSummary(orderHolder, "/itps/message/order", "订单相关");
        }
        if (noticeHolder != null) {
            loadSummary(noticeHolder, "/itps/message/notice", "通知");
        }
    }

    /**
     * Posts a request for page 1 with 20 items of the given path, with a token attached, and on
     * success builds a headline, text, time and dot flag for the row. On error nothing happens and
     * the row keeps what bindHolder set.
     */
    private void loadSummary(MessageCenterHolder holder, String path, String title) {
        new HttpRequest(context).setUrl("https://messages.example" + path).addToken()
                .addParam("PageIndex", 1)
                .addParam("PageSize", 20)
                .setCallback(new HttpRequest.RequestCallback() {
                    @Override
                    public void onError(int code, String msg) {

                    }

                    @Override
                    public void onSuccess(Object jo) {
                        try {
                            List<HashMap<String, Object>> list = Util.toList(((JSONObject) jo).getJSONArray("Items"));
                            int noRead = 0;
                            for (HashMap<String, Object> item : list) {
                                Boolean isRead = (Boolean) item.get("IsRead");
                                // An item counts as unread only if the server says IsRead is false
                                // and isNoticeRead finds no local mark for its Id. For example,
                                // with items (false, id 5), (false, id 7, marked locally) and
                                // (true, id 9), noRead is 1 and the headline becomes "通知 (1)".
                                if (!isRead && !isNoticeRead((Integer) item.get("Id"))) {
                                    noRead++;
                                }
                            }
                            final String headline;
                            final String text;
                            final String time;
                            final String dot;
                            if (noRead > 0) {
                                dot = "1";
                                headline = title + " (" + noRead + ")";
                                // Text and time come from the first item of the page, whether or
                                // not that item is one of the unread ones.
                                HashMap<String, Object> item = list.get(0);
                                time = TimeUtil.formatTime(item.get("TimeCreate").toString());
                                text = item.get("Content").toString();
                            } else {
                                // With no unread items the row shows the plain title, an empty
                                // time and the string resource for no new messages.
                                dot = "0";
                                headline = title;
                                time = "";
                                text = context.getString(R.string.no_new_message);
                            }
                            ((Activity) context).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The path picks which registration to check. If bindHolder
                                    // has since cleared or moved it, the holder now shows another
                                    // row and the update is skipped.
                                    MessageCenterHolder current = path.equals("/itps/message/order") ? orderHolder : noticeHolder;
                                    if (current != holder) {
                                        return;
                                    }
                                    holder.dot.setVisibility(dot.equals("1") ? View.VISIBLE : View.GONE);
                                    holder.title.setText(headline);
                                    holder.content.setText(text);
                                    holder.time.setText(time);
                                }
                            });

                            // The cache is written even when the UI update was skipped, so the
                            // cached summary follows the latest response and not the visible row.
                            JSONObject object = new JSONObject();
                            object.put("title", headline);
                            object.put("text", text);
                            object.put("time", time);
                            object.put("dot", dot);
                            MyApplication.cache.put(path + "tmpText", object);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                }).doPost();
    }

    /**
     * Stores "1" under "eventRead" plus the code; apply writes the preference in the background.
     */
    private void markEventRead(int code) {
        MyApplication.editor.putString("eventRead" + code, "1").apply();
    }

    /**
     * The argument is multiplied by 1000 before being compared with the current epoch
     * milliseconds, so it is read as seconds: 1,700,000,000 becomes 1,700,000,000,000 ms. The
     * result is true only when now is strictly later. Both values are logged on every call.
     */
    public static boolean isEventExpired(Long timeInvalidMillis) {
        Log.e("EventInvalid", "" + timeInvalidMillis + new Date().getTime());
        long nowTime = new Date().getTime();
        return nowTime - timeInvalidMillis * 1000 > 0;
    }

    /**
     * Any stored value under "noticeRead" plus the code counts as read, whatever its content.
     */
    public static boolean isNoticeRead(int code) {
        return MyApplication.preferences.getString("noticeRead" + code, null) != null;
    }


}
