package com.galnovan.prefs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.galnovan.lib.AnimExpandableListView;
import com.galnovan.popdiary.POPdiary;
import com.galnovan.popdiary.R;
import com.galnovan.utils.ThemeUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Release notes as an animated expandable list: one group per version, each with a single child
 * holding that version's text.
 */
public class PrefsInfoNoticeDialog extends Dialog {
    private Context context;
    private AnimExpandableListView listView;

    public PrefsInfoNoticeDialog(final Context context) {
        super(context, R.style.MaterialTranslucent);
        this.context = context;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.prefs_info_notice_dialog);
        ThemeUtils.setWindowCustomColor(POPdiary.POPActivity, R.color.s_cyan_dark);
        getWindow().setWindowAnimations(R.style.DialogAnimationSlideUp);

        ImageView back = findViewById(R.id.notice_back);
        back.setOnClickListener(mCloseListener);
        // The adapter keeps this same list rather than a copy, and it is never changed after
        // setData.
        ArrayList<GroupItem> items = new ArrayList<GroupItem>();

        AddGroupItems(items);
        final NoticeAdapter adapter = new NoticeAdapter(context);
        adapter.setData(items);
        listView = findViewById(R.id.notice_list);
        listView.setAdapter(adapter);
        // Returning true consumes the click, so the list's default instant expand and collapse
        // never run; only the animated calls toggle a group.
        listView.setOnGroupClickListener((parent, v, groupPosition, id) -> {
            if (listView.isGroupExpanded(groupPosition)) {
                listView.collapseGroupWithAnimation(groupPosition);
            } else {
                listView.expandGroupWithAnimation(groupPosition);
            }
            return true;
        });
    }

    /**
     * Child rows are supplied through the getReal* overrides. Group rows use the usual
     * getGroupView.
     */
    private class NoticeAdapter extends AnimExpandableListView.AnimatedExpandableListAdapter {
        private LayoutInflater inflater;
        private List<GroupItem> items;

        public NoticeAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        /**
         * Must be called before the adapter is attached. While items is null, every count and
         * getter throws NullPointerException.
         */
        public void setData(List<GroupItem> items) {
            this.items = items;
        }

        @Override
        public ChildItem getChild(int groupPosition, int childPosition) {
            return items.get(groupPosition).childItems.get(childPosition);
        }

        /**
         * Ids are plain positions. hasStableIds returning true holds only because the list never
         * changes once set.
         */
        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        /**
         * Recycles rows through the view tag. Any convertView passed back must be one inflated
         * here, since its tag is cast to ChildHolder.
         */
        @Override
        public View getRealChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            ChildItem item = getChild(groupPosition, childPosition);
            ChildHolder holder;
            if (convertView == null) {
                holder = new ChildHolder();
                convertView = inflater.inflate(R.layout.prefs_info_notice_child, parent, false);
                holder.content = convertView.findViewById(R.id.notice_content);
                convertView.setTag(holder);
            } else {
                holder = (ChildHolder) convertView.getTag();
            }
            holder.content.setText(item.contentStr);
            return convertView;
        }

        @Override
        public int getRealChildrenCount(int groupPosition) {
            return items.get(groupPosition).childItems.size();
        }

        @Override
        public GroupItem getGroup(int groupPosition) {
            return items.get(groupPosition);
        }

        @Override
        public int getGroupCount() {
            return items.size();
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        /**
         * Every field, including the arrow icon, is rebound on each call because a recycled row
         * may still show another group's text or the opposite arrow.
         */
        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            GroupItem item = getGroup(groupPosition);
            GroupHolder holder;
            if (convertView == null) {
                holder = new GroupHolder();
                convertView = inflater.inflate(R.layout.prefs_info_notice_group, parent, false);
                holder.header = convertView.findViewById(R.id.notice_header);
                holder.title = convertView.findViewById(R.id.notice_title);
                holder.date = convertView.findViewById(R.id.notice_date);
                holder.icon = convertView.findViewById(R.id.notice_icon);
                convertView.setTag(holder);
            } else {
                holder = (GroupHolder) convertView.getTag();
            }
            holder.header.setText(item.headerStr);
            holder.title.setText(item.titleStr);
            holder.date.setText(item.dateStr);
            if (isExpanded) {
                holder.icon.setBackgroundResource(R.drawable.ic_iv_up);
            } else {
                holder.icon.setBackgroundResource(R.drawable.ic_iv_down);
            }
            return convertView;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }
    }

    private class ChildHolder {
        TextView content;
    }

    private class GroupItem {
        String headerStr;
        String titleStr;
        String dateStr;
        /**
         * Starts empty. AddGroupItems gives each group exactly one child, so getRealChildrenCount
         * is always 1.
         */
        List<ChildItem> childItems = new ArrayList<ChildItem>();

        private GroupItem(String headerStr, String titleStr, String dateStr) {
            this.headerStr = headerStr;
            this.titleStr = titleStr;
            this.dateStr = dateStr;
        }
    }

    private class ChildItem {
        String contentStr;

        private ChildItem(String contentStr) {
            this.contentStr = contentStr;
        }
    }

    private class GroupHolder {
        TextView header;
        TextView title;
        TextView date;
        ImageView icon;
    }

    /**
     * Add order is display order, newest release first, and each position doubles as the group id.
     * Every group shares the update_10 title. A new release goes at the top.
     */
    private void AddGroupItems(List<GroupItem> items) {
        GroupItem item_330 = new GroupItem(context.getString(R.string.update_version_3_3_0), context.getString(R.string.update_10), context.getString(R.string.update_date_3_3_0));
        ChildItem child_item_330 = new ChildItem(context.getString(R.string.update_content_3_3_0));
        item_330.childItems.add(child_item_330);
        items.add(item_330);

        GroupItem item_320 = new GroupItem(context.getString(R.string.update_version_3_2_0), context.getString(R.string.update_10), context.getString(R.string.update_date_3_2_0));
        ChildItem child_item_320 = new ChildItem(context.getString(R.string.update_content_3_2_0));
        item_320.childItems.add(child_item_320);
        items.add(item_320);

        GroupItem item_310 = new GroupItem(context.getString(R.string.update_version_3_1_0), context.getString(R.string.update_10), context.getString(R.string.update_date_3_1_0));
        ChildItem child_item_310 = new ChildItem(context.getString(R.string.update_content_3_1_0));
        item_310.childItems.add(child_item_310);
        items.add(item_310);

        GroupItem item_301 = new GroupItem(context.getString(R.string.update_version_3_0_1), context.getString(R.string.update_10), context.getString(R.string.update_date_3_0_1));
        ChildItem child_item_301 = new ChildItem(context.getString(R.string.update_content_3_0_1));
        item_301.childItems.add(child_item_301);
        items.add(item_301);

        GroupItem item_300 = new GroupItem(context.getString(R.string.update_version_3_0_0), context.getString(R.string.update_10), context.getString(R.string.update_date_3_0_0));
        ChildItem child_item_300 = new ChildItem(context.getString(R.string.update_content_3_0_0));
        item_300.childItems.add(child_item_300);
        items.add(item_300);

        GroupItem item_28 = new GroupItem(context.getString(R.string.update_version_2_8_0), context.getString(R.string.update_10), context.getString(R.string.update_date_2_8_0));
        ChildItem child_item_28 = new ChildItem(context.getString(R.string.update_content_2_8_0));
        item_28.childItems.add(child_item_28);
        items.add(item_28);

        GroupItem item_27 = new GroupItem(context.getString(R.string.update_version_2_7_0), context.getString(R.string.update_10), context.getString(R.string.update_date_2_7_0));
        ChildItem child_item_27 = new ChildItem(context.getString(R.string.update_content_2_7_0));
        item_27.childItems.add(child_item_27);
        items.add(item_27);


        GroupItem item_26 = new GroupItem(context.getString(R.string.update_version_2_6_0), context.getString(R.string.update_10), context.getString(R.string.update_date_2_6_0));
        ChildItem child_item_26 = new ChildItem(context.getString(R.string.update_content_2_6_0));
        item_26.childItems.add(child_item_26);
        items.add(item_26);

        GroupItem item_23 = new GroupItem(context.getString(R.string.update_version_2_3_0), context.getString(R.string.update_10), context.getString(R.string.update_date_2_3_0));
        ChildItem child_item_23 = new ChildItem(context.getString(R.string.update_content_2_3_0));
        item_23.childItems.add(child_item_23);
        items.add(item_23);
    }

    private View.OnClickListener mCloseListener = view -> dismiss();
}
