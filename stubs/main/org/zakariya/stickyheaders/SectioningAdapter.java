// Stand-in for the sticky-headers library's SectioningAdapter (served by no registry here): sections of an
// optional header, items and an optional footer, mapped onto RecyclerView positions and view types.
// Every section change notice re-reads the sections and redraws the list.
package org.zakariya.stickyheaders;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public class SectioningAdapter extends RecyclerView.Adapter<SectioningAdapter.ViewHolder> {
    private static final int HEADER = 0, ITEM = 1, FOOTER = 2;

    /**
     * The library's ViewHolder also reports its section, its position in that section and its
     * kind; this one holds only the view.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ViewHolder(View itemView) {
            super(itemView);
        }
    }

    public static class HeaderViewHolder extends ViewHolder {
        public HeaderViewHolder(View itemView) {
            super(itemView);
        }
    }

    public static class ItemViewHolder extends ViewHolder {
        public ItemViewHolder(View itemView) {
            super(itemView);
        }
    }

    public static class FooterViewHolder extends ViewHolder {
        public FooterViewHolder(View itemView) {
            super(itemView);
        }
    }

    /** Position -> {kind, section, item in section}. */
    private final List<int[]> positions = new ArrayList<>();

    public int getNumberOfSections() {
        return 0;
    }

    public int getNumberOfItemsInSection(int sectionIndex) {
        return 0;
    }

    public boolean doesSectionHaveHeader(int sectionIndex) {
        return false;
    }

    public boolean doesSectionHaveFooter(int sectionIndex) {
        return false;
    }

    public int getSectionHeaderUserType(int sectionIndex) {
        return 0;
    }

    public int getSectionItemUserType(int sectionIndex, int itemIndex) {
        return 0;
    }

    public int getSectionFooterUserType(int sectionIndex) {
        return 0;
    }

    public HeaderViewHolder onCreateHeaderViewHolder(ViewGroup parent, int headerUserType) {
        return null;
    }

    public ItemViewHolder onCreateItemViewHolder(ViewGroup parent, int itemUserType) {
        return null;
    }

    public FooterViewHolder onCreateFooterViewHolder(ViewGroup parent, int footerUserType) {
        return null;
    }

    public void onBindHeaderViewHolder(HeaderViewHolder viewHolder, int sectionIndex, int headerUserType) {
    }

    public void onBindItemViewHolder(ItemViewHolder viewHolder, int sectionIndex, int itemIndex, int itemUserType) {
    }

    public void onBindFooterViewHolder(FooterViewHolder viewHolder, int sectionIndex, int footerUserType) {
    }

    private void index() {
        positions.clear();
        for (int s = 0; s < getNumberOfSections(); s++) {
            if (doesSectionHaveHeader(s)) positions.add(new int[]{HEADER, s, -1});
            for (int i = 0; i < getNumberOfItemsInSection(s); i++) positions.add(new int[]{ITEM, s, i});
            if (doesSectionHaveFooter(s)) positions.add(new int[]{FOOTER, s, -1});
        }
    }

    @Override
    public int getItemCount() {
        index();
        return positions.size();
    }

    /** The kind in the low two bits, the user type above them. */
    @Override
    public int getItemViewType(int position) {
        int[] p = positions.get(position);
        int userType = p[0] == HEADER ? getSectionHeaderUserType(p[1])
                : p[0] == ITEM ? getSectionItemUserType(p[1], p[2]) : getSectionFooterUserType(p[1]);
        return userType * 4 + p[0];
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        int kind = viewType & 3, userType = viewType >> 2;
        if (kind == HEADER) return onCreateHeaderViewHolder(parent, userType);
        if (kind == ITEM) return onCreateItemViewHolder(parent, userType);
        return onCreateFooterViewHolder(parent, userType);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        int[] p = positions.get(position);
        int userType = getItemViewType(position) >> 2;
        if (p[0] == HEADER) onBindHeaderViewHolder((HeaderViewHolder) holder, p[1], userType);
        else if (p[0] == ITEM) onBindItemViewHolder((ItemViewHolder) holder, p[1], p[2], userType);
        else onBindFooterViewHolder((FooterViewHolder) holder, p[1], userType);
    }

    public void notifyAllSectionsDataSetChanged() {
        notifyDataSetChanged();
    }

    /**
     * Unlike the library, which sends RecyclerView a matching notice for just the affected rows,
     * every section notice in this stub redraws the whole list.
     */
    public void notifySectionRemoved(int sectionIndex) {
        notifyDataSetChanged();
    }

    public void notifySectionItemRemoved(int sectionIndex, int itemIndex) {
        notifyDataSetChanged();
    }

    public void notifySectionItemRangeRemoved(int sectionIndex, int fromItemIndex, int count) {
        notifyDataSetChanged();
    }

    public void notifySectionItemRangeChanged(int sectionIndex, int fromItemIndex, int count) {
        notifyDataSetChanged();
    }

    public void notifySectionItemChanged(int sectionIndex, int itemIndex) {
        notifyDataSetChanged();
    }

    public void notifySectionFooterChanged(int sectionIndex) {
        notifyDataSetChanged();
    }
}
