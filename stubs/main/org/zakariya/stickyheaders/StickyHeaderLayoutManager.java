// Stand-in for the sticky-headers library's layout manager (served by no registry here): lays the
// sections out as a vertical list; headers scroll with their section.
package org.zakariya.stickyheaders;

import androidx.recyclerview.widget.LinearLayoutManager;

public class StickyHeaderLayoutManager extends LinearLayoutManager {
    public StickyHeaderLayoutManager() {
        super(null);
    }
}
