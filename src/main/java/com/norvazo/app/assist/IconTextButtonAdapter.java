/*
 * Fills each list row from an IconTextButtonItem: a recycled row view is reused, or else the given
 * layout is inflated, and then the views tagged "icon" and "text" get the item's icon resource and
 * text.
 */
package com.norvazo.app.assist;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class IconTextButtonAdapter extends ArrayAdapter<IconTextButtonItem> {

    public final LayoutInflater inflater;

    public final int layoutResource;

    public final List items;

    public IconTextButtonAdapter(Context context, int layoutResource, List<IconTextButtonItem> items) {

        super(context, layoutResource, items);

        this.layoutResource = layoutResource;

        this.items = items;

        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View view;

        if (convertView != null) {

            view = convertView;

        } else {

            // Inflated without a parent, so the list does not apply the layout root's layout
            // parameters.
            view = inflater.inflate(layoutResource, null);
        }

        IconTextButtonItem item;

        item = (IconTextButtonItem) items.get(position);

        // Views are found by tag, so the layout must carry the tags "icon" and "text"; otherwise
        // the lookup gives null and the set calls throw.
        ImageView imageView1 = (ImageView) view.findViewWithTag("icon");

        imageView1.setImageResource(item.getIconResource());

        TextView textView1 = (TextView) view.findViewWithTag("text");

        textView1.setText(item.getText());

        return view;
    }
}
