/*
 * Callback contract with one boolean query; the implementer decides how the top position is
 * measured.
 */
package com.evtetia.lensfly.ui.pulltorefresh;

/**
 * 是否在列表顶部
 * 
 */
public interface OnListViewTopListener {
	public boolean isAtTop();
}
