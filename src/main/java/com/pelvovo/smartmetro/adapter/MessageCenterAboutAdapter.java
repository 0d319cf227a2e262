/*
 * Row views come from item_message_center_about; RecyclerView callbacks forward to inflateHolder
 * and bindHolder, and the context captured during inflation serves later binding, activity starts
 * and requests. Taps are routed by the item's type: order items go to the QR metro record detail
 * screen, notices go to WebViewActivity when a jump URL exists, and other types do nothing. Each
 * handled tap reports to its own read-state endpoint, and notices also store a local read flag in
 * shared preferences and recolour the row in place.
 */
package com.pelvovo.smartmetro.Adapter;

import android.content.Context;
import android.content.Intent;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelvovo.smartmetro.R;
import com.pelvovo.smartmetro.Util.DateUtil;
import com.pelvovo.smartmetro.activity.WebViewActivity;
import com.pelvovo.smartmetro.activity.qrmetro.QrMetroRecordDetailActivity;
import com.pelvovo.smartmetro.application.MyApplication;
import com.pelvovo.smartmetro.model.NoticeItem;
import com.pelvovo.smartmetro.http.HttpRequest;

import java.util.List;

/**
 * Binds NoticeItem rows. Read or expired messages are greyed out, and a tap opens the message and
 * reports it as read.
 */
public class MessageCenterAboutAdapter extends RecyclerView.Adapter {

    private List<NoticeItem> messages;
    private Context context;

    public class MessageCenterHolder extends RecyclerView.ViewHolder {
        public TextView title, text, time;
        public ConstraintLayout container;

        public MessageCenterHolder(View itemView) {
            super(itemView);

            title = itemView.findViewById(R.id.tv_title);
            text = itemView.findViewById(R.id.tv_text);
            time = itemView.findViewById(R.id.tv_time);
            container = itemView.findViewById(R.id.ll_holder);
        }
    }

    public MessageCenterAboutAdapter(List<NoticeItem> messages) {

        this.messages = messages;
    }

    public MessageCenterHolder inflateHolder(ViewGroup parent, int viewType) {
        context = parent.getContext();
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_message_center_about, parent, false);

        return new MessageCenterHolder(view);
    }

    public void bindHolder(final MessageCenterHolder holder, int position) {
        final NoticeItem item = messages.get(position);
        holder.title.setText(item.getTitle());
        holder.text.setText(item.getText());
        holder.time.setText(DateUtil.formatDate(item.getTime()));

        // read (orderable holds IsRead; notices are also read by their local flag) or expired
        // messages are greyed out; -1 is a message without an expiry time
        if (item.getOrderable() || MessageCenterAdapter.isNoticeRead(item.getCode())
                || item.getTimeInvalidMillis() != -1L && MessageCenterAdapter.isEventExpired(item.getTimeInvalidMillis())) {
            holder.title.setTextColor(context.getResources().getColor(R.color.message_about_expire));
            holder.text.setTextColor(context.getResources().getColor(R.color.message_about_expire));
            holder.time.setTextColor(context.getResources().getColor(R.color.message_about_expire));
        } else {
            holder.title.setTextColor(context.getResources().getColor(R.color.message_about_title));
            holder.text.setTextColor(context.getResources().getColor(R.color.message_about_text));
            holder.time.setTextColor(context.getResources().getColor(R.color.message_about_time));
        }

        // The listener captures this item and is replaced on every bind, so a recycled row never
        // acts for its previous item.
        holder.container.setOnClickListener((v) -> {
            handleClick(item, holder, v);
        });
    }

    private void handleClick(NoticeItem item, MessageCenterHolder holder, View view) {
        switch (item.getType()) {
            case 订单相关:
                // The detail screen receives the order code, a from marker and the loadUrl path;
                // the read report that follows uses the item's code as Id.
                context.startActivity(new Intent(context, QrMetroRecordDetailActivity.class)
                        .putExtra("OrderCode", item.getOrderCode()).putExtra("from", "message_center")
                        .putExtra("loadUrl", "/itps/message/order"));
                markAsRead("/itps/message/orders/changeread", item.getCode(), true);
                break;
            case 通知:
                String url = item.getJumpUrl();
                // A null or empty jump URL skips navigation, but the notice is still marked read
                // locally and on the server.
                if (!TextUtils.isEmpty(url))
                    context.startActivity(new Intent(context, WebViewActivity.class).putExtra("URL", url));
                markNoticeRead(item.getCode());
                markAsRead("/itps/message/notice/changeread", item.getCode(), true);
                // No rebind is requested here, so the row is greyed directly to make the change
                // show at once.
                holder.title.setTextColor(context.getResources().getColor(R.color.message_about_expire));
                holder.text.setTextColor(context.getResources().getColor(R.color.message_about_expire));
                holder.time.setTextColor(context.getResources().getColor(R.color.message_about_expire));
                break;
            default:
                break;
        }
    }

    private void markNoticeRead(int id) {
        // Stores the flag under noticeRead plus the code, for example noticeRead7; apply writes
        // asynchronously, so the tap is not blocked.
        MyApplication.prefsEditor.putString("noticeRead" + id, "1").apply();
    }

    private void markAsRead(String path, int id, boolean isRead) {
        // Codes below 1 send no request, so items with a zero or negative code are handled only
        // locally.
        if (id < 1) return;
        // The request carries Id, IsRead and the current MyApplication token as parameters.
        new HttpRequest(context)
                .url("https://api.transit.example" + path)
                .addParam("Id", id)
                .addParam("IsRead", isRead)
                .addParam("ITPS_TOKEN", MyApplication.token)
                .setCallback(new HttpRequest.ResponseCallback() {
                    @Override
                    public void onSuccess(Object result) {

                    }

                    @Override
                    public void onError(int code, String msg) {

                    }
                }).execute();
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((MessageCenterHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateHolder(parent, viewType);
    }
}
