package com.baidu.taxicomponent.state;

/**
 * 需要记录和恢复状态的页面
 */
public interface PageStateListener<T extends PageState<?>> {
    /**
     * Returns true when the page has already dealt with the state, so it must not be restored.
     */
    boolean isStateApplied(T state);

    /**
     * Copies the state into the page.
     */
    void applyState(T state);

    /**
     * Copies the page into the state before it is saved.
     */
    void setPageState(T state);
}
