/*
 * An adapter for a toolbar of icon buttons with labels, where each EditTbItem carries a drawable,
 * text and flags. getView reuses rows through a ViewHolder, applies the item's state, hides
 * invisible items and sets a width that splits the parent among the visible ones. The visible
 * count is cached and reset by notifyDataSetChanged, which must follow any change to mVisible.
 */
package com.rensazo.camu;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class EditTbAdapter extends ArrayAdapter<EditTbAdapter.EditTbItem>
{
    static class ViewHolder {
        SquareImageButton mBtn;
        TextView mBtnText;
    }

    public static class EditTbItem {
        public Drawable mDrawable;
        public boolean mEnabled = true;
        public boolean mVisible = true;
        public String mText;
        public boolean mSelected;
        public int mUserData;

        public EditTbItem(Drawable drawable, String text) {
            mText = text;
            mDrawable = drawable;
        }
    }

    private int mVisibleItemCount;
    private ArrayList<EditTbItem> mData;
    private LayoutInflater mInflater;

    public EditTbAdapter(Context ctx, ArrayList<EditTbItem> data)
    {
        super(ctx, R.layout.edit_tb_item, data);
        mData = data;
        mInflater = LayoutInflater.from(ctx);
    }

    @Override
    public void notifyDataSetChanged() {
        // Zero means "not counted"; when no items are visible, the count is redone on every call.
        mVisibleItemCount = 0;
        super.notifyDataSetChanged();
    }

    public int getVisibleItemCount() {
        if (mVisibleItemCount == 0) {
            for (EditTbItem item : mData)
            {
                if (item.mVisible)
                    mVisibleItemCount++;
            }
        }
        return mVisibleItemCount;
    }

    public int getItemWidth(EditTbItem item, ViewGroup parent)
    {
        int itemWidth = 0;

        if (item.mVisible) {
            // Uses about 75 dp per column, truncated. For example, a 1080 px parent at density 3
            // fits 4 columns; with 6 visible items each is 270 px, and with 3 visible each is 360
            // px.
            int cnt = (int) (parent.getWidth() / CamuUIHelpers.dipToPixels(getContext(), 75));
            cnt = Math.min(getVisibleItemCount(), cnt);
            // parent narrower than one item still gets one column
            cnt = Math.max(cnt, 1);
            itemWidth = parent.getWidth() / cnt;
        }
        return itemWidth;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        ViewHolder holder;
        View row = convertView;
        EditTbItem item = mData.get(position);

        //Try to reuse a view
        if (row == null) {
            holder = new ViewHolder();

            //Inflate the item layout
            row = mInflater.inflate(R.layout.edit_tb_item, parent, false);
            holder.mBtn = (SquareImageButton) row.findViewById(R.id.edit_item_btn);
            holder.mBtnText = (TextView) row.findViewById(R.id.edit_item_text);
            row.setTag(holder);
        } else {
            holder = (ViewHolder) row.getTag();
        }

        holder.mBtn.setImageDrawable(item.mDrawable);
        holder.mBtnText.setText(item.mText);
        holder.mBtn.setSelected(item.mSelected);
        holder.mBtn.setEnabled(item.mEnabled);

        row.setVisibility(item.mVisible ? View.VISIBLE:View.GONE);
        // Hidden items get width 0.
        row.getLayoutParams().width = getItemWidth(item, parent);

        return row;
    }
}
