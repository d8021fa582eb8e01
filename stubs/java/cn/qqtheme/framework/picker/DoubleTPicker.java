// Stand-in for the AndroidPicker-style two-column picker cn.qqtheme.framework.picker.DoubleTPicker (not
// served here), a small working replacement: a dialog with two linked lists (first and second column)
// with cancel and submit; tapping a first-column row selects it and calls onFirstWheeled (where the app
// replaces the second column through setSecondData), tapping a second-column row calls onSecondWheeled,
// submit calls onPicked with both selected indexes.
package cn.qqtheme.framework.picker;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class DoubleTPicker<T> {

    public interface OnWheelListener<T> {
        void onFirstWheeled(int index, T item);

        void onSecondWheeled(int index, T item);
    }

    public interface OnPickListener {
        void onPicked(int selectedFirstIndex, int selectedSecondIndex);
    }

    private final Activity activity;
    private final Dialog dialog;
    private final Column firstColumn;
    private final Column secondColumn;
    private final ListView firstList;
    private final ListView secondList;
    private final TextView titleView;
    private final View topLine;
    private final Button cancelButton;
    private final Button submitButton;
    private int textColor = 0xFF0288CE;
    private OnWheelListener<T> onWheelListener;
    private OnPickListener onPickListener;

    public DoubleTPicker(Activity activity, List<T> firstData, List<T> secondData) {
        this.activity = activity;
        firstColumn = new Column(firstData);
        secondColumn = new Column(secondData);

        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.WHITE);

        LinearLayout top = new LinearLayout(activity);
        top.setOrientation(LinearLayout.HORIZONTAL);
        top.setGravity(Gravity.CENTER_VERTICAL);
        cancelButton = new Button(activity);
        cancelButton.setId(android.R.id.button2);
        cancelButton.setText(android.R.string.cancel);
        titleView = new TextView(activity);
        titleView.setId(android.R.id.title);
        titleView.setGravity(Gravity.CENTER);
        submitButton = new Button(activity);
        submitButton.setId(android.R.id.button1);
        submitButton.setText(android.R.string.ok);
        top.addView(cancelButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        top.addView(titleView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        top.addView(submitButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        root.addView(top, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        topLine = new View(activity);
        topLine.setBackgroundColor(Color.LTGRAY);
        root.addView(topLine, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 2));

        LinearLayout lists = new LinearLayout(activity);
        lists.setOrientation(LinearLayout.HORIZONTAL);
        firstList = new ListView(activity);
        firstList.setId(android.R.id.text1);
        firstList.setAdapter(firstColumn);
        secondList = new ListView(activity);
        secondList.setId(android.R.id.text2);
        secondList.setAdapter(secondColumn);
        int listHeight = Math.round(240 * activity.getResources().getDisplayMetrics().density);
        lists.addView(firstList, new LinearLayout.LayoutParams(0, listHeight, 1f));
        lists.addView(secondList, new LinearLayout.LayoutParams(0, listHeight, 1f));
        root.addView(lists, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // Selection changes only when a row is tapped, because these are plain lists rather than
        // wheels; in the wheel picker this imitates, scrolling a column to a row selects it and
        // fires the wheel callbacks, but scrolling here selects nothing and calls no listener.
        firstList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                firstColumn.select(position);
                secondColumn.select(0);
                if (onWheelListener != null) onWheelListener.onFirstWheeled(position, firstColumn.getItem(position));
            }
        });
        secondList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                secondColumn.select(position);
                if (onWheelListener != null) onWheelListener.onSecondWheeled(position, secondColumn.getItem(position));
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (onPickListener != null) onPickListener.onPicked(firstColumn.selected, secondColumn.selected);
            }
        });

        dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(root);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setGravity(Gravity.BOTTOM);
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    public Window getWindow() {
        return dialog.getWindow();
    }

    public void show() {
        if (!activity.isFinishing()) dialog.show();
    }

    public void setCanceledOnTouchOutside(boolean cancel) {
        dialog.setCanceledOnTouchOutside(cancel);
    }

    /** The lists never wrap round, so both columns are always cycle-disabled. */
    public void setCycleDisable(boolean cycleDisable) {
    }

    public void setTopLineColor(int color) {
        topLine.setBackgroundColor(color);
    }

    public void setCancelTextColor(int color) {
        cancelButton.setTextColor(color);
    }

    public void setSubmitTextColor(int color) {
        submitButton.setTextColor(color);
    }

    public void setTitleTextColor(int color) {
        titleView.setTextColor(color);
    }

    /** Colour of the selected row in each column. */
    public void setTextColor(int color) {
        textColor = color;
        firstColumn.notifyDataSetChanged();
        secondColumn.notifyDataSetChanged();
    }

    public void setDividerColor(int color) {
        firstList.setDivider(new ColorDrawable(color));
        firstList.setDividerHeight(1);
        secondList.setDivider(new ColorDrawable(color));
        secondList.setDividerHeight(1);
    }

    public void setSelectedIndex(int firstIndex, int secondIndex) {
        firstColumn.select(firstIndex);
        secondColumn.select(secondIndex);
        firstList.setSelection(firstIndex);
        secondList.setSelection(secondIndex);
    }

    /** Replaces the second column's rows and selects the row at selectedIndex. */
    public void setSecondData(List<T> secondData, int selectedIndex) {
        secondColumn.setData(secondData);
        secondColumn.select(selectedIndex);
        secondList.setSelection(selectedIndex);
    }

    public void setOnWheelListener(OnWheelListener<T> listener) {
        this.onWheelListener = listener;
    }

    public void setOnPickListener(OnPickListener listener) {
        this.onPickListener = listener;
    }

    public T getSelectedFirstItem() {
        return firstColumn.getItem(firstColumn.selected);
    }

    public T getSelectedSecondItem() {
        return secondColumn.getItem(secondColumn.selected);
    }

    private class Column extends BaseAdapter {
        private final List<T> data = new ArrayList<>();
        private int selected;

        Column(List<T> data) {
            setData(data);
        }

        void setData(List<T> newData) {
            data.clear();
            if (newData != null) data.addAll(newData);
            notifyDataSetChanged();
        }

        void select(int position) {
            selected = position;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return data.size();
        }

        @Override
        public T getItem(int position) {
            return position >= 0 && position < data.size() ? data.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView view = convertView instanceof TextView ? (TextView) convertView : new TextView(activity);
            int padding = Math.round(12 * activity.getResources().getDisplayMetrics().density);
            view.setPadding(padding, padding, padding, padding);
            view.setGravity(Gravity.CENTER);
            view.setText(String.valueOf(getItem(position)));
            view.setTextColor(position == selected ? textColor : Color.GRAY);
            return view;
        }
    }
}
