/*
 * Stand-in for the fastscroll library's SectionTitleProvider (com.futuremind:recyclerview-fastscroll), which is
 * not served. AppListAdapter implements it; the fast-scroll bubble that would call it is not part of the layout.
 */
package com.futuremind.recyclerviewfastscroll;

public interface SectionTitleProvider {
    String getSectionTitle(int position);
}
