/*
 * Adapts a list of LibraryRow items to a ListView and, through SectionIndexer, to its fast-scroll
 * overlay. getView inflates a view through the row's createView when no recycled view is given,
 * and always lets the row's bindView fill it. It passes the adapter along so rows can read the
 * sortable and section flags. The section index is a snapshot: buildSections groups the current
 * items into a SectionIndex, which does not follow later setItems or removeItem calls until it is
 * rebuilt. Without a built index the SectionIndexer methods answer 0 or null.
 */
package com.renvetro.btsport.model.library;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;

import java.text.Collator;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * ライブラリー画面のリスト表示に使うアダプター。
 * セクションガイドの制御を行う。
 */
public class RowAdapter extends BaseAdapter implements SectionIndexer {
    /**
     * The constructor and setItems copy the elements in, so later changes to the caller's list are
     * not seen here.
     */
    private final List<LibraryRow> items = new ArrayList<>();
    private boolean sectionEnabled = false;
    private boolean sortable = false;
    private SectionIndex sections;

    public RowAdapter(List<? extends LibraryRow> items) {
        if (items != null) {
            this.items.addAll(items);
        }
    }

    /**
     * Neither removeItem nor setItems calls notifyDataSetChanged or rebuilds the sections, so a
     * caller has to do both to keep the list and its fast-scroll in step.
     */
    public void removeItem(int position) {
        items.remove(position);
    }

    public void setItems(List<? extends LibraryRow> items) {
        this.items.clear();
        // Here the list must be non-null, unlike in the constructor, which treats null as empty.
        this.items.addAll(items);
    }

    /**
     * セクションガイドの使用を設定または解除する。
     *
     * @param enabled true = セクションガイドを使用、false = セクションガイドを使用しない。
     */
    public void setSectionEnabled(boolean enabled) {
        if (sectionEnabled != enabled) {
            sectionEnabled = enabled;
        }
    }

    /**
     * セクションガイドを使用しているかどうかを返す。
     *
     * @return true = セクションガイドを使用中、false = セクションガイドを未使用。
     */
    public boolean isSectionEnabled() {
        return sectionEnabled;
    }

    /**
     * 並び替え可能かどうかを指定する。
     *
     * @param sortable true = 並び替え可能、false = 並び替え不能。
     */
    public void setSortable(boolean sortable) {
        if (this.sortable != sortable) {
            this.sortable = sortable;
        }
    }

    /**
     * 並び替え可能かどうかを返す。
     *
     * @return true = 並び替え可能、false = 並び替え不能。
     */
    public boolean isSortable() {
        return sortable;
    }

    /**
     * セクションガイドを構築する。
     */
    public void buildSections() {
        // The index records row positions as they are now, so build it after the items are in
        // their final order.
        sections = new SectionIndex(items);
    }

    /**
     * セクションガイドを削除する。
     */
    public void clearSections() {
        sections = null;
    }

    public int size() {
        return items.size();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so a row's id changes after removeItem or setItems.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public int getPositionForSection(int section) {
        // 0 is returned when no index is built, which points at the first row.
        return sections != null ? sections.getPositionForSection(section) : 0;
    }

    @Override
    public int getSectionForPosition(int position) {
        return sections != null ? sections.getSectionForPosition(position) : 0;
    }

    @Override
    public Object[] getSections() {
        return sections != null ? sections.getSections() : null;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LibraryRow row = (LibraryRow) getItem(position);

        if (convertView == null) {
            // Passing a null container makes View.inflate return the inflated row itself instead
            // of attaching it to the ListView.
            convertView = row.createView(parent.getContext(), null);
        }

        row.bindView(this, convertView);

        return convertView;
    }

    /**
     * A fast-scroll section: its key, shown by the overlay, and its first row.
     */
    public static class SectionStart {
        private final String key;
        public final int position;

        public SectionStart(String key, int position) {
            this.key = key;
            this.position = position;
        }

        @Override
        public String toString() {
            return key;
        }
    }

    /**
     * セクションガイドを表すクラス。
     */
    public class SectionIndex implements SectionIndexer {
        private SectionStart[] sectionStarts;
        /**
         * One entry per row, in row order; each entry's displayMode holds the index of the section
         * that row falls in.
         */
        private LibraryRow.EmptyRow[] itemSections;

        public SectionIndex(List<? extends LibraryRow> rows) {
            ArrayList<SectionStart> starts = new ArrayList<>();
            ArrayList<LibraryRow.EmptyRow> sections = new ArrayList<>();

            int sectionIndex = -1;
            String previousKey = null;

            // Keys are compared only with the previous row, so the rows must already be grouped by
            // key for each letter to form one section; keys "a", "b", "a" give three sections.
            for (LibraryRow row : rows) {
                String key = row.getSectionLetter();
                Collator collator = Collator.getInstance(Locale.getDefault());
                // PRIMARY strength ignores case and accent differences, so "a" and "A" fall into
                // one section.
                collator.setStrength(Collator.PRIMARY);

                if (previousKey == null ||
                    collator.compare(previousKey, key) != 0) {
                    sectionIndex = starts.size();
                    // Example: keys "a", "A", "b" give starts a at row 0 and b at row 2, and the
                    // row entries hold sections 0, 0, 1.
                    starts.add(new SectionStart(key, sections.size()));
                }

                LibraryRow.EmptyRow sectionRow = new LibraryRow.EmptyRow();
                sectionRow.displayMode = sectionIndex;
                sections.add(sectionRow);

                previousKey = key;
            }

            sectionStarts = starts.toArray(new SectionStart[0]);
            itemSections = sections.toArray(new LibraryRow.EmptyRow[0]);
        }

        @Override
        public int getPositionForSection(int section) {
            // section must be a valid index into the array from getSections.
            return sectionStarts[section].position;
        }

        @Override
        public int getSectionForPosition(int position) {
            return itemSections[position].displayMode;
        }

        @Override
        public Object[] getSections() {
            return sectionStarts;
        }
    }
}
