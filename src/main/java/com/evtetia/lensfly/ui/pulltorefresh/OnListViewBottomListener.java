/*
 * Callback contract with one boolean query; the implementer decides how the bottom position is
 * measured.
 */
package com.evtetia.lensfly.ui.pulltorefresh;

/**
 * 是否在列表底部
 * 
 */
public interface OnListViewBottomListener {
	public boolean isAtBottom();
}
