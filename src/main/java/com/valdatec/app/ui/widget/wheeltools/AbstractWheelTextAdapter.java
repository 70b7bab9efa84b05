/*
 * Turns an index into a row view for WheelView: getItem reuses or inflates the row layout and
 * fills its text from getItemText, while getItemsCount bounds the indexes callers may ask for.
 */
package com.valdatec.app.ui.widget.wheeltools;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * 滚轮的文字适配器：每项由 itemResource 布局生成，文字写到其中 id 为 itemTextResource 的 TextView
 * （为 0 时布局本身就是 TextView）。子类给出项数和每项文字，也可以重写 getItem 自己生成项。
 */
public abstract class AbstractWheelTextAdapter {

    private LayoutInflater inflater;
    private int itemResourceId;
    private int itemTextResourceId;

    protected AbstractWheelTextAdapter(Context context, int itemResource, int itemTextResource) {
        inflater = LayoutInflater.from(context);
        itemResourceId = itemResource;
        itemTextResourceId = itemTextResource;
    }

    public abstract int getItemsCount();

    protected abstract CharSequence getItemText(int index);

    /** 生成第 index 项的视图，convertView 不为空时复用它 */
    public View getItem(int index, View convertView, ViewGroup parent) {
        // With attachToRoot false the row comes back unattached; parent may be null, as WheelView
        // passes it.
        View view = convertView != null ? convertView : inflater.inflate(itemResourceId, parent, false);
        // With a text id of 0 the layout's root must be a TextView, or the cast throws.
        TextView text = itemTextResourceId == 0 ? (TextView) view : (TextView) view.findViewById(itemTextResourceId);
        text.setText(getItemText(index));
        return view;
    }
}
