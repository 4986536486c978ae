/*
 * Lists the user's feedback entries, showing content, time and whether a reply exists, and opens
 * FeedBackDetailActivity for a tapped entry. setData swaps in a new list and refreshes the view; a
 * null list gives zero rows. Each row's click listener passes its FeedBack object as a
 * Serializable extra under the key feedBack.
 */
package com.zendetro.r2.zsjt.sjsp.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zendetro.r2.zsjt.sjsp.activity.FeedBackDetailActivity;
import com.zendetro.r2.zsjt.sjsp.activity.R;
import com.zendetro.r2.zsjt.sjsp.data.FeedBack;

import java.util.List;

/**我的反馈中消息列表的适配器**/
public class FeedBackReplyAdapter extends BaseAdapter {

    private List<FeedBack> feedBackList;
    private Context mContext;

    public FeedBackReplyAdapter(Context context) {
        mContext = context;
    }

    public void setData(List<FeedBack> list) {
        feedBackList = list;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return feedBackList != null ? feedBackList.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return feedBackList != null ? feedBackList.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView= LayoutInflater.from(mContext).inflate(R.layout.feedback_reply_item, null);
            holder.replyCount = (TextView) convertView
                    .findViewById(R.id.replyCount);
            holder.createTime = (TextView) convertView
                    .findViewById(R.id.createTime);
            holder.reply = (TextView) convertView
                    .findViewById(R.id.reply);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Only reached for positions below getCount, so the list is non-null here.
        final FeedBack feedBack = feedBackList.get(position);
        holder.replyCount.setText(feedBack.getContent());
        holder.createTime.setText(feedBack.getFeedTime());

        // Only status "0" counts as unreplied; any other value, null included, shows 有回复 in red.
        if ("0".equals(feedBack.getStatus())) {
            holder.reply.setText("未回复");
            holder.reply.setTextColor(mContext.getResources().getColor(R.color.black));
        } else {
            holder.reply.setText("有回复");
            holder.reply.setTextColor(mContext.getResources().getColor(R.color.red));
        }

        // The listener is replaced on every bind, so a recycled row opens the entry now at its
        // position, not the one it first showed.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, FeedBackDetailActivity.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable("feedBack", feedBack);
                intent.putExtras(bundle);
                mContext.startActivity(intent);
            }
        });

        return convertView;
    }

    // 定义Holder，对控件的实例进行缓存
    final class ViewHolder {

        TextView replyCount;
        TextView createTime;
        TextView reply;
    }
}
