/*
 * Callback contract with one void method that the implementer uses to reload its adapter's data.
 */
package com.evtetia.lensfly.ui.pulltorefresh;

/**
 * 刷新适配器数据。
 * 
 */
public interface OnRefreshAdapterDataListener {
	public void refreshAdapterData();
}
