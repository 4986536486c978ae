/*
 * Shows local video files as rows of name, date and size read from each map's "name", "date" and
 * "size" keys. It extends SimpleAdapter but overrides getView to inflate local_video_file itself,
 * so that method never uses the from and to arrays passed to super. The same data list is kept in
 * arrayList and drives getCount, getItem and the row text.
 */
package com.zendetro.r2.zsjt.sjsp.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.zendetro.r2.zsjt.sjsp.activity.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LocalListAdapter extends SimpleAdapter {

    List<HashMap<String, String>> arrayList = null;
    Context mContext;
    LayoutInflater inflater;
    View view;
    ButtonLayoutHolder buttonLayoutHolder;
    RelativeLayout buttonLayout = null;
    TextView nameText;
    TextView dateText;
    TextView sizeText;
    TextView buttonText = null;
    private int selectedPosition = -1;// 选中的位置

    public LocalListAdapter(Context context, List<? extends Map<String, ?>> data,
                            int resource, String[] from, int[] to) {
        super(context, data, resource, from, to);
        this.mContext = context;
        // Unchecked cast: each row map must hold String values under name, date and size, or the
        // implicit String cast when the text is set throws ClassCastException.
        this.arrayList = (List<HashMap<String, String>>) (List) data;
    }

    @Override
    public int getCount() {
        return arrayList.size();
    }

    @Override
    public Object getItem(int position) {
        return arrayList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Defers to SimpleAdapter, which uses the position as the id.
        return super.getItemId(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // local_video_file为自定义的item布局文件
        inflater = (LayoutInflater) mContext.
                getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A fresh row is inflated on every call and convertView is not used, so the tag read next
        // is null and a new holder is built each time.
        view = inflater.inflate(R.layout.local_video_file, null, false);
        buttonLayoutHolder = (ButtonLayoutHolder) view.getTag();

        // if the view's tag is null ;it means the view isn't from the
        //resource,
        //so create a new Holder.
        if (buttonLayoutHolder == null) {
            buttonLayoutHolder = new ButtonLayoutHolder();
            buttonLayoutHolder.buttonLayout =
                    (RelativeLayout) view.findViewById(R.id.relatv);
            //name
            buttonLayoutHolder.nameTextView =
                    (TextView) view.findViewById(R.id.file_name);
            //date
            buttonLayoutHolder.dateTextView =
                    (TextView) view.findViewById(R.id.file_creation_date);

            //size
            buttonLayoutHolder.sizeTextView =
                    (TextView) view.findViewById(R.id.file_size);
        }

        nameText = buttonLayoutHolder.nameTextView;
        dateText = buttonLayoutHolder.dateTextView;
        sizeText = buttonLayoutHolder.sizeTextView;
        buttonLayout = buttonLayoutHolder.buttonLayout;
        buttonText = buttonLayoutHolder.nameTextView;

        // selectedPosition starts at -1, which no row index equals, so rows draw unselected on a
        // transparent background unless it changes; a match paints the row 0xffff00ff.
        if (selectedPosition == position) {
            // 更改背景颜色
            buttonLayout.setSelected(true);
            buttonLayout.setPressed(true);
            buttonLayout.setBackgroundColor(0xffff00ff);
        } else {
            buttonLayout.setSelected(false);
            buttonLayout.setPressed(false);
            buttonLayout.setBackgroundColor(android.graphics.Color.TRANSPARENT);
        }
        nameText.setText(arrayList.get(position).get("name"));
        dateText.setText(arrayList.get(position).get("date"));
        sizeText.setText(arrayList.get(position).get("size"));

        return view;
    }

    class ButtonLayoutHolder {
        RelativeLayout buttonLayout;
        TextView nameTextView;
        TextView dateTextView;
        TextView sizeTextView;
    }

    class ButtonView {
        int textViewId;

        ButtonView(int tId) {
            this.textViewId = tId;
        }
    }
}
