/*
 * Renders Text2RowItem rows with two text columns and two optional icons, and lets each item
 * decide whether its row is enabled. A row whose first text is empty is shown instead as a single
 * grayed line carrying the second text. getView reads rows from the list handed to the
 * constructor, while getItemList, isEnabled and remove go through the adapter's own accessors.
 */
package com.norvazo.app.assist;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.LinearLayoutCompat;

import com.norvazo.app.pdemo.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import androidx.core.content.ContextCompat;

public class Text2RowAdapter extends ArrayAdapter<Text2RowItem> {

    public final LayoutInflater inflater;

    public final int layoutResource;

    public final List items;

    static {

        Objects.requireNonNull(new Object() {}.getClass().getEnclosingClass());
    }

    public Text2RowAdapter(Context context, int layoutResource, List<Text2RowItem> items) {

        super(context, layoutResource, items);

        this.layoutResource = layoutResource;

        this.items = items;

        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Forwards to ArrayAdapter.addAll, which appends the items in order.
     */
    public void addAll(ArrayList<Text2RowItem> items) {

        super.addAll(items);
    }

    /**
     * Returns a new list of the current items in order; changing that list does not change the
     * adapter.
     */
    public ArrayList<Text2RowItem> getItemList() {

        ArrayList<Text2RowItem> result;

        int count = this.getCount();

        result = new ArrayList<>(count);

        for (int i = 0; i < count; i++) {

            result.add(this.getItem(i));
        }

        return result;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View view;

        if (convertView != null) {

            view = convertView;

        } else {

            view = inflater.inflate(layoutResource, null);
        }

        Text2RowItem item;

        item = (Text2RowItem) items.get(position);

        // Column 0
        TextView text1 = view.findViewById(R.id.text2row_Text01);

        text1.setText(item.getText1());

        // Column 1
        TextView text2 = view.findViewById(R.id.text2row_Text02);

        text2.setText(item.getText2());

        int icon1Show;

        int icon2Show;

        ImageView icon1 = view.findViewById(R.id.text2row_Icon01);

        Bitmap bitmap1 = item.getBitmap1();

        // A bitmap wins over a resource id, and an id of zero or less hides the icon; the second
        // icon follows the same order.
        if (bitmap1 != null) {

            icon1.setImageBitmap(item.getBitmap1());

            icon1Show = View.VISIBLE;

        } else if (item.getIconResource1() > 0) {

            icon1.setImageResource(item.getIconResource1());

            icon1Show = View.VISIBLE;

        } else {

            icon1Show = View.GONE;
        }

        ImageView icon2 = view.findViewById(R.id.text2row_Icon02);

        if (item.getBitmap2() != null) {

            icon2.setImageBitmap(item.getBitmap2());

            icon2Show = View.VISIBLE;

        } else if (item.getIconResource2() > 0) {

            icon2.setImageResource(item.getIconResource2());

            icon2Show = View.VISIBLE;

        } else {

            icon2Show = View.GONE;
        }

        int  text2Show;

        // For example, text1 "" and text2 "Misc" give one line reading "Misc" on the disabled
        // background, with both icons and column 1 hidden.
        if (text1.getText().toString().equalsIgnoreCase("")) {

            text1.setText(text2.getText());

            icon1Show = View.GONE;

            icon2Show = View.GONE;

            text2Show = View.GONE;

            LinearLayoutCompat layout = view.findViewById(R.id.text2row_LinearLayout00);

            int copyColor = R.color.textColorBackgroundDisabled;

            layout.setBackgroundColor((ContextCompat.getColor(getContext(), copyColor)));

        } else {

            text2Show = View.VISIBLE;

            LinearLayoutCompat layout = view.findViewById(R.id.text2row_LinearLayout00);

            int copyColor = item.getBackgroundColor();

            // getBackgroundColor is used as a color resource id; a value of zero or below falls
            // back to the default row color.
            if (copyColor <= 0) {

                copyColor = R.color.textColorBackground;
            }

            layout.setBackgroundColor((ContextCompat.getColor(getContext(), copyColor)));
        }

        // ===============
        // If the column 02 data is blank then the Text2 is disabled.
        // ===============

        if (text2.getText().toString().isEmpty()) {

            text2Show = View.GONE;
        }

        // Every visibility and the background are set on each call because a recycled view keeps
        // whatever the previous row left.
        text1.setVisibility(View.VISIBLE);

        text2.setVisibility(text2Show);

        icon1.setVisibility(icon1Show);

        icon2.setVisibility(icon2Show);

        return view;
    }

    @Override
    public boolean isEnabled(int position) {

        boolean res;

        // Out-of-range positions report disabled instead of throwing.
        if (position < 0 || position >= getCount()) {

            return false;
        }

        Text2RowItem textItem = getItem(position);

        if (textItem == null) {

            res = false;

        } else {

            res = textItem.isEnabled();
        }

        return res;
    }

    public void remove(int index) {

        if (index < 0 || index >= getCount()) {

            return;
        }

        // Removes by object, so among equal duplicates the first equal element goes, which may sit
        // before index.
        remove(getItem(index));
    }
}
